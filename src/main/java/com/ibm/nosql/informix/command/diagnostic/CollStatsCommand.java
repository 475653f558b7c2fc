/*
 * Answers collStats, or collstats, for one collection or relational table of the request's
 * database with a statistics document. can() checks the collStats privilege. process() reads the
 * target name and an optional scale, confirms that a matching table exists, and then fills in the
 * count, size, average object size, storage figures and index sizes from the namespace. The
 * figures are gathered with the session's authentication flag switched off, and a finally block
 * switches it back on. Failures become an error entry on the session's ResponseBuilder rather than
 * an exception.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.arcs.basic.unit.ByteUnit;
import com.ibm.arcs.basic.unit.ByteValue;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBNamespace;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.client.InformixDBIndex;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.util.NamespaceUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.MessageFormat;
import java.util.List;

public class CollStatsCommand implements Command {

    private static final String name    = "collStats";
    private static final String oldname = "collstats";

    
    @Override
    public String getName() {
        return name;
    }

    
    @Override
    public boolean is(QueryRequest request) {
        String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
        return CollStatsCommand.name.equals(firstField) ||
                       CollStatsCommand.oldname.equals(firstField);
    }

    
    @Override
    public boolean can(QueryRequest request) {
        return request.getDB().getDBAuthorization().can(request.getSession(),
                PrivilegeAction.collStats, request.getNamespace());
    }

    
    @Override
    public ResponseWrapper process(QueryRequest request) {

        InformixDB db = (InformixDB) request.getDB();

        // get collStats and scale values
        String collName;
        // is() guarantees that one of the two spellings is the first field, so whichever key is
        // present holds the collection name.
        if (request.getQuery().containsField("collStats"))
            collName = request.getQuery().get("collStats").toString();
        else
            collName = request.getQuery().get("collstats").toString();

        // scale may also be given as a Double value
        int scale = 1;
        if (request.getQuery().containsField("scale")) {
            String value = request.getQuery().get("scale").toString();
            try {
                // A scale of "1024" parses directly. "1024.0" fails parseInt and falls back to
                // Double, and "1.9" truncates to 1. Text that is not numeric at all makes new
                // Double throw out of process, because this parsing runs before the try.
                scale = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                scale = new Double(value).intValue();
            }
        }

        // For the collection check, the name is mapped to its table name. A relational table is
        // looked up under the name as given. If neither exists, the reply is the 'ns not found'
        // error with code 0.
        if (db.doesCollectionTableExist(NamespaceUtils.convertCollectionNameToTableName(collName)) ||
                    db.doesRelationalTableExist(collName)) {

            // get collections stats
            try {
                // The flag is turned off before the namespace is read and restored in the finally
                // block, so an exception partway through cannot leave the session with it
                // disabled.
                request.getSession().setAuthenticationEnable(false);

                BasicDBObject stats = new BasicDBObject();

                DBNamespace namespace = db.getNamespace(db.getName() + "." + collName);
                stats.append("ns", namespace.getFullName());
                
                long count = namespace.computeCount();
                BigDecimal size = BigDecimal.ZERO;
                BigDecimal avgObjSize = BigDecimal.ZERO;
                BigDecimal byteSize = BigDecimal.ZERO;
                // An empty collection skips the division by count, which leaves size and
                // avgObjSize at zero.
                if (count != 0) {
                    size = namespace.estimateSize().convertTo(ByteUnit.BYTE).getValue();
                    byteSize = size;
                    BigDecimal countDecimal = new BigDecimal(count, MathContext.DECIMAL128);
                    // The int argument is a rounding mode, not a scale. Mode 6 is HALF_EVEN, and
                    // the quotient keeps size's own scale, so 10000 bytes over 3 documents gives
                    // 3333 when size has scale 0.
                    avgObjSize = size.divide(countDecimal, 6);

                    // update size and avgObjSize for scale size
                    if (scale != 1) {
                        // Mode 5 is HALF_DOWN. With a scale of 1024 and values of scale 0, 10000
                        // bytes becomes 10 and an average of 2500 becomes 2. A scale of 0 makes
                        // these divisions throw, and the catch turns that into an error reply.
                        size = size.divide(BigDecimal.valueOf(scale), 5);
                        avgObjSize = avgObjSize.divide(BigDecimal.valueOf(scale), 6);
                    }
                }

                stats.append("count", (int) count);

                // A zero size, whether from an empty collection or from scaling that rounds down
                // to zero, is reported as 1 for both size and avgObjSize.
                if (size.intValue() == 0) {
                    stats.append("size", 1);
                    stats.append("avgObjSize", 1);
                } else {
                    stats.append("size", size.intValue());
                    stats.append("avgObjSize", avgObjSize.intValue());
                }

            		/*
            		 * Use the page size as the allocation size for these stats.
            		 * At least one page is reported, even for an empty collection.
            		 */
            		ByteValue pageSize = namespace.pageSize();
            		// The unscaled byte size is compared here. Rounding mode 0 rounds
            		// up, so 10000 over 4096-byte pages gives 3 pages and 12288 bytes of storage.
            		BigDecimal pages = BigDecimal.ONE;
            		ByteValue storageSize = pageSize;
            		if (pageSize.compareTo(new ByteValue(byteSize, ByteUnit.BYTE)) < 0) {
            		    pages = byteSize.divide(pageSize.getValueAs(ByteUnit.BYTE), 0);
            		    storageSize = pageSize.multiply(pages);
            		}
            		
                // storageSize and lastExtentSize stay in bytes whatever the scale, and numExtents
                // is the page count computed above.
                stats.append("storageSize", storageSize.getValueAs(ByteUnit.BYTE).intValue());
                stats.append("numExtents", pages.intValue());
                
                List<DBObject> indexInfos = namespace.getIndexInfo();
                stats.append("nindexes", indexInfos.size());
                
                stats.append("lastExtentSize", pageSize.getValueAs(ByteUnit.BYTE).intValue());
                stats.append("paddingFactor", 0);
                stats.append("flags", 1);

                // compute the totalIndexSize and indexSizes
                int totalIndexSize = 0;
                BasicDBObject indexSizes = new BasicDBObject();

                // Only an InformixDBCollection exposes per-index sizes. Other namespaces report an
                // empty indexSizes and a total of 0, although nindexes still counts the
                // getIndexInfo entries.
                if (namespace instanceof InformixDBCollection) {
                    InformixDBCollection collection = (InformixDBCollection) namespace;

                    List<InformixDBIndex> indexes = collection.getIndexes();
                    for (InformixDBIndex index : indexes) {
                        int indexSize = index.computeSize().getValueAs(ByteUnit.BYTE).intValue();
                        totalIndexSize += indexSize;
                        indexSizes.append(index.getName(), indexSize);
                    }
                }

                stats.append("indexSizes", indexSizes);
                stats.append("totalIndexSize", totalIndexSize);

                // add ok field to reflect a successful response
                stats.append("ok", 1f);

                // return the response
                request.getSession().getResponseBuilder().addObject(stats);
            } catch (Exception e) {

                // add error message to response
                String errorMessage =
                                MessageFormat
                                        .format("Unable to get statistics for system namespace {0}",
                                                collName);
                NosqlException me = new NosqlException(errorMessage, e);
                request.getSession().getResponseBuilder().addError(me);

            } finally {
                request.getSession().setAuthenticationEnable(true);
            }
        } else {

        // the collection does not exist in the specified db

            request.getSession().getResponseBuilder().addErrorMessage("ns not found", null, 0);
        }
        return new ResponseWrapper(request.getSession().getResponseBuilder().get());
    }




    @Override
    public String getHelp() {
        return "get statistics about the specified collection.";
    }

    
    @Override
    public DBObject getInfo() {
        BasicDBObject info = new BasicDBObject();
        info.put("help", getHelp());
        info.put("adminOnly", false);
        return new BasicDBObject(getName(), info);
    }

}
