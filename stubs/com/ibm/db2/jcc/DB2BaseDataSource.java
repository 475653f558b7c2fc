// Stand-in for the DB2 JDBC driver's base data source: the connection properties of a DB2 database.
package com.ibm.db2.jcc;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Properties;

public abstract class DB2BaseDataSource {

    String serverName_ = "localhost";
    int portNumber_ = 50000;
    String databaseName_;
    int driverType_ = 4;
    int loginTimeout_;
    int maxStatements_;
    int maxTransportObjects_ = -1;
    String specialRegisters_;
    String globalSessionVariables_;
    String queryAcceleration_;
    DB2JCCPlugin plugin_;
    Properties properties_ = new Properties();
    PrintWriter logWriter_;

    /** The plug-in that the pluginName property names, or null. */
    public static Object getPlugin(Properties properties) throws SQLException {
        String name = properties == null ? null : properties.getProperty("pluginName");
        if (name == null)
            return null;
        try {
            return Class.forName(name).newInstance();
        } catch (Exception e) {
            throw DB2SqlException.of("The plug-in " + name + " cannot be loaded: " + e, "08001", -4214);
        }
    }

    public void setServerName(String serverName) {
        serverName_ = serverName;
    }

    public void setPortNumber(int portNumber) {
        portNumber_ = portNumber;
    }

    public void setDatabaseName(String databaseName) {
        databaseName_ = databaseName;
    }

    public void setDriverType(int driverType) {
        driverType_ = driverType;
    }

    public void setLoginTimeout(int seconds) {
        loginTimeout_ = seconds;
    }

    public int getLoginTimeout() {
        return loginTimeout_;
    }

    public void setMaxStatements(int maxStatements) {
        maxStatements_ = maxStatements;
    }

    public void setMaxTransportObjects(int maxTransportObjects) {
        maxTransportObjects_ = maxTransportObjects;
    }

    /** Special registers set on each connection, as "register=value;register=value". */
    public void setSpecialRegisters(String specialRegisters) {
        specialRegisters_ = specialRegisters;
    }

    public void setGlobalSessionVariables(String globalSessionVariables) {
        globalSessionVariables_ = globalSessionVariables;
    }

    public void setQueryAcceleration(String queryAcceleration) {
        queryAcceleration_ = queryAcceleration;
    }

    public void setPlugin(DB2JCCPlugin plugin) {
        plugin_ = plugin;
    }

    /** Takes the connection properties (user, currentSchema, serverName, portNumber, databaseName, ...). */
    public void initProperties(Properties properties) {
        if (properties == null)
            return;
        properties_.putAll(properties);
        if (properties.getProperty("serverName") != null)
            serverName_ = properties.getProperty("serverName");
        if (properties.getProperty("portNumber") != null)
            portNumber_ = Integer.parseInt(properties.getProperty("portNumber").trim());
        if (properties.getProperty("databaseName") != null)
            databaseName_ = properties.getProperty("databaseName");
    }

    String getUrl() {
        return "jdbc:db2://" + serverName_ + ":" + portNumber_ + "/" + databaseName_;
    }

    /** Connection properties for the driver: the data source's, then the given ones. */
    Properties connectionProperties(String user, String password, Properties more) {
        Properties p = new Properties();
        p.putAll(properties_);
        if (more != null)
            p.putAll(more);
        if (user != null)
            p.setProperty("user", user);
        if (password != null)
            p.setProperty("password", password);
        if (specialRegisters_ != null)
            p.setProperty("specialRegisters", specialRegisters_);
        return p;
    }
}
