/*
 * Creates, updates and drops database text search indexes over a collection's table by building
 * CALL statements for the sysproc text search procedures and running them on the caller's
 * connection. Each public method first checks the feature flag, uses the JSON schema when no index
 * schema is given, upper-cases the schema and index names, and doubles their quotes before putting
 * them into the SQL text. Creating an index for a named field first inserts a row into the text
 * search model table, and the create call then names that model in its index configuration. Each
 * call registers one VARCHAR out parameter, prints its SQL to the debug stream and closes the
 * statement even when execution throws.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.json.internal.Debug;
import com.ibm.nosql.json.internal.FeatureSet;
import com.ibm.nosql.json.resources.Messages;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Text search index support for collections.
 */
public class DBCollectionTS {

	public static final String FULLTIX_SCHEMA = "JSON";
	public static final String DEFAULT_COLNAME = "DATA";

    /** Throws exception if text search not supported.
     *
     */
    private static void checkSupport() {
        // Runs before any SQL is built, so an unsupported setup fails with a DBException and
        // leaves the database untouched.
        if (!FeatureSet.supportTextSearch)
            throw new DBException(Messages.getText("TXT_0101", "text"));
	}

	/**
	 * Doubles single quotes so the value can be embedded in an SQL string literal.
	 */
	private static String escapeLiteral(String value) {
		// Null passes through unchanged; for example O'Hara becomes O''Hara, which reads back as
		// the original inside single quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
	public static void createTextIndex(String tabschema, 
										String tablename, 
										String fieldName, 
										String functionName, 
										String indexSchema, 
										String indexName,
										Connection con_) throws SQLException {

        checkSupport();
        
		// An empty or missing index schema defaults to JSON here, as in the update and drop calls.
		if ( (indexSchema == null) || (indexSchema.length() == 0)) indexSchema = FULLTIX_SCHEMA;
		String indexmodel;
		String statement;
		String modelname = "";
		// The field name @ skips model creation, leaving modelname empty so the configuration ends
		// right after JSONPREP.
		if (!fieldName.equalsIgnoreCase("@")) {
			indexmodel = createIndexModel(fieldName);
			modelname = indexName + "_" + fieldName;
			// Names over 127 characters go through substring(1, 127), which keeps the 126
			// characters starting at the second one.
			if (modelname.length() > 127) {
				modelname = modelname.substring(1, 127);
			}
			statement = "insert into sysibmts.systsmodel (modelname, status, indexmodel) values (?, 0, ?)";
			PreparedStatement stmt = con_.prepareStatement(statement);
			stmt.setString(1, modelname);
			stmt.setString(2, indexmodel);
			stmt.executeUpdate();
			// The name becomes the clause appended to the index configuration; indexName IDX and
			// fieldName name give ", modelwith IDX_name".
			modelname = ", modelwith " + modelname;
		}
        String sql;
		sql = "call sysproc.systs_create('" + 
					escapeLiteral(indexSchema.toUpperCase()) + "', '" + 
					escapeLiteral(indexName.toUpperCase()) + "', '" + 
					escapeLiteral(tabschema + "." + tablename) + " (" + DEFAULT_COLNAME + ")" + "', '" + 
					"index configuration (preparewith JSONPREP" + escapeLiteral(modelname) + ")', " + 
					"'en_US', ?)";
        Debug.out.println(sql);
        CallableStatement cs = con_.prepareCall(sql);
        try
        {
            // The only placeholder is the procedure's last argument, the output message, so it is
            // parameter index 1.
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.execute();
        }
        finally
        {
            cs.close();
        }
	}
	
    public static void updateTextIndex(Connection con, String indexSchema, String indexName) throws SQLException
    {
        checkSupport();
        
		if ( (indexSchema == null) || (indexSchema.length() == 0)) indexSchema = FULLTIX_SCHEMA;
		String sql = "call sysproc.systs_update('" + escapeLiteral(indexSchema.toUpperCase()) + "', '" + escapeLiteral(indexName.toUpperCase()) + "', '', 'en_US',?)";

        Debug.out.println(sql);
        CallableStatement cs = con.prepareCall(sql);
        try
        {
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.execute();
        }
        finally
        {
            cs.close();
        }        
    }

    public static void dropTextIndex(Connection con, String indexSchema, String indexName) throws SQLException
    {
        checkSupport();
        
		if ( (indexSchema == null) || (indexSchema.length() == 0)) indexSchema = FULLTIX_SCHEMA;
		String sql = "call sysproc.systs_drop('" + escapeLiteral(indexSchema.toUpperCase()) + "', '" + escapeLiteral(indexName.toUpperCase()) + "', '', 'en_US',?)";

        Debug.out.println(sql);
        CallableStatement cs = con.prepareCall(sql);
        try
        {
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.execute();
        }
        finally
        {
            cs.close();
        }        		
	}

	private static String createIndexModel (String fieldName) {
		// The field name is inserted unquoted, so name yields ({"field": {"source":name}}).
		String model = "({\"field\": {\"source\":" + fieldName + "}})";
		return model;
	}
 
	private static boolean isModelSupported(Connection con) {
		boolean modelSupported = false;
		String version = "";
		Statement stmt = null;
		ResultSet rs = null;
			try {
				stmt = con.createStatement();
				String sql = "select value from sysibmts.systsdefaults where name= 'ADJUSTMENTS'";
				// Only the first row is read; model support needs a value of at least three
				// characters, and any SQL error is printed and yields false.
				rs = stmt.executeQuery(sql);
				if(rs != null) {
					if (rs.next()) {
						version = rs.getString(1);
						if (version.length() > 2) {
							// the third character of the adjustments value flags model support
							if (version.charAt(2) == '1') {
								modelSupported = true;
							}
						}
					}
				}
				stmt.close();
			}
			catch( SQLException e) {
				e.printStackTrace();
			}
		return modelSupported;
	}
}
