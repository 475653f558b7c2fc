/*
 * Answers the buildInfo command, accepted as either buildInfo or buildinfo in the query's first
 * field, with one document. The document combines the listener's build details, the Mongo API
 * version held in the session options, the JDBC driver version and facts about the local host.
 * can() grants the command to every session, and getInfo() marks it as not admin-only. process()
 * adds the document to the session's ResponseBuilder and wraps the builder's result.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.arcs.host.LocalHostInfo;
import com.ibm.arcs.host.Processor;
import com.ibm.nosql.BuildInformation;
import com.ibm.nosql.SystemInformation;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.MongoAPIVersion;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;

public class BuildInfoCommand implements Command
{

   private static final String name = "buildInfo";
   private static final String oldname = "buildinfo";


   public BuildInfoCommand()
   {
   }



   @Override
   public String getName()
   {
      return name;
   }



   @Override
   public boolean is(QueryRequest request)
   {
      String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
      return BuildInfoCommand.name.equals(firstField) ||
                     BuildInfoCommand.oldname.equals(firstField);
   }



   @Override
   public boolean can(QueryRequest request)
   {
      return true;
   }



   @Override
   public ResponseWrapper process(QueryRequest request)
   {
      // Build the buildInfo response document
      BuildInformation buildInfo = request.getSession().getSessionOptions().getBuildInformation();

      SystemInformation systemInformation = new SystemInformation();

      DBObject doc = new BasicDBObject();
      doc.put("listenerVersion", buildInfo.getVersion());

      MongoAPIVersion mongoAPIVersion = request.getSession().getSessionOptions().getMongoAPIVersion();
      // 'version' carries the session's Mongo API version, while the listener's own build version
      // goes in 'listenerVersion'.
      doc.put("version", mongoAPIVersion.toString());
      doc.put("jdbcDriverVersion", systemInformation.getJdbcDriverVersion());
      doc.put("buildType", buildInfo.getBuildType());
      doc.put("buildLabel", buildInfo.getBuildLabel());
      doc.put("buildEngineHostName", buildInfo.getBuildEngineHostName());
      doc.put("buildEngineId", buildInfo.getBuildEngineId());
      doc.put("repositoryAddress", buildInfo.getRepositoryAddress());
      doc.put("buildDescription", buildInfo.getDescription());
      // Fields that the reply format expects but that have no value here are filled with empty
      // strings.
      doc.put("gitVersion", "");
      doc.put("sysInfo", LocalHostInfo.getOperatingSystemInfo().get("name"));
      doc.put("loaderFlags", "");
      doc.put("compilerFlags", "");
      doc.put("allocator", "");
      // versionArray repeats the same API version as four integers: major, minor, service and
      // build number.
      int versionArrayInt[] =
                     { mongoAPIVersion.getMajor(), mongoAPIVersion.getMinor(),
                                    mongoAPIVersion.getService(), 
                                    mongoAPIVersion.getBuildNum() };
      doc.put("versionArray", versionArrayInt);
      doc.put("javascriptEngine", "");
      // The processor bit size is turned into text and parsed, so that text must be a plain
      // integer such as 64, or parseInt throws out of process.
      doc.put("bits", Integer.parseInt(Processor.getLocalHostAddressBitSize().toString()));
      doc.put("debug", false);
      doc.put("maxBsonObjectSize", request.getSession().getMaxBsonObjectSize());
      doc.put("ok", 1f);

      // Add the buildInfo object to the response builder
      request.getSession().getResponseBuilder().addObject(doc);

      // return the response
      return new ResponseWrapper(request.getSession().getResponseBuilder().get());
   }




   @Override
   public String getHelp()
   {
      return "get version information about the build";
   }



   @Override
   public DBObject getInfo()
   {
      BasicDBObject info = new BasicDBObject();
      info.put("help", getHelp());
      info.put("adminOnly", false);
      return new BasicDBObject(getName(), info);
   }
}
