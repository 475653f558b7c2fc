package com.ibm.nosql.json.cmd;

import com.ibm.nosql.json.resources.Messages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;

import org.mozilla.javascript.ScriptableObject;

public class CmdLineUtil {
    /**
     * Populate function handler, add new function action into current index list
     * @param functionHandler the function handler
     * @param JSWrapper the current js wrapper
     */
    public static void populateFunctionHandler(FunctionHandler<String, FunctionAction> functionHandler, ScriptableObject JSWrapper) {
        if (functionHandler == null) {
            System.err.println("functionHandler is null");
            return;
        }
        if (JSWrapper == null) {
            System.err.println("Javascript Wrapper is null");
            return;
        }
        Class[] actionList = JSWrapper.getClass().getDeclaredClasses();
        try {
            for (int i = 0; i < actionList.length; i++) {
                String className = actionList[i].getSimpleName();
                Object actionClass = null;
                // The key is the simple class name with every "Action" removed and its first
                // letter lowercased, so "FindAction" becomes "find".
                String key = className.replaceAll("Action", "");
                // An empty name left after the removal, such as a class named "Action", makes
                // charAt(0) throw StringIndexOutOfBoundsException, which none of the catches below
                // handle.
                key = Character.toLowerCase(key.charAt(0)) + (key.length() > 1 ? key.substring(1) : "");
                // Only inner classes are instantiated, through their constructor that takes the
                // enclosing wrapper; static nested classes register a null action.
                if (!Modifier.isStatic(actionList[i].getModifiers())) {
                	actionClass = actionList[i].getDeclaredConstructor(JSWrapper.getClass()).newInstance(JSWrapper);
                }
                // A class that does not implement FunctionAction throws ClassCastException here,
                // and it is not caught.
                functionHandler.addFunctionAction(key, (FunctionAction) actionClass);
            }
        }
        catch (InstantiationException e) {
            // Any reflective failure is only printed and ends the loop, so actions after the
            // failing class are not registered.
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse and execute the current command line
     * @param functionHandler the function handler
     * @param command the command string
     * return result if the command passed to doAction method in the function action has return value
     */
    public static Object parseAndExecuteLine(FunctionHandler<String, FunctionAction> functionHandler, String command) {
        if ( (functionHandler == null) || (command == null))
            return null;
        // Splits on runs of whitespace after trimming; a blank command yields one empty token,
        // which returns null below.
        String[] cmds = command.trim().split("\\s+");
        String firstCmd = cmds[0];
        if ( (firstCmd == null) || (firstCmd.equals("")))
            return null;
        FunctionAction action = functionHandler.getAction(firstCmd);
        if (action == null) {
            // An unknown first word still answers with help text when a later word is "help", in
            // any case.
            for (int i = 1; i < cmds.length; i++) {
                if (cmds[i].equalsIgnoreCase(new String("help"))) {
                    return Messages.getText("TXT_1011");
                }
            }
            return null;
        }
        return action.doAction(cmds);
    }

    /**
     * Generate existing DDL from current collection; currently always returns an empty string
     * @param jdbcCon the jdbc connection
     * @param collectionName the collection
     * @return the ddl statement
     * @throws SQLException
     */
    public static String generateCurrentDDL(Connection jdbcCon, String collectionName) throws SQLException {
        String sqlDDL = "";
        jdbcCon.setAutoCommit(false);
        jdbcCon.createStatement();
        return sqlDDL;
    }

    /**
     * Generate default DDL to create a bulksql collection
     * @param collectionName the collection name
     * @param lobType clob or blob
     * @param inlineSize  the inline size
     * @param canAdjustInlineSize if inline size could adjust
     * @param systemTimeStart assign to system start-time
     * @param systemTimeEnd assign to system end-time
     * @param businessTimeStart assign to business start-time
     * @param businessTimeEnd assign to business end-time
     * @param idType the id type
     * @param appendDDL text appended to the end of the statement
     * @return the create table statement
     */
    public static String generateDefaultDDL(String collectionName, String lobType, int inlineSize, boolean canAdjustInlineSize, String systemTimeStart, String systemTimeEnd,
                    String businessTimeStart, String businessTimeEnd, String idType, String appendDDL) {
        // Without idType the key defaults to ID CHAR(12) FOR BIT DATA. The primary key always
        // names ID, so a custom idType must also declare the ID column. appendDDL is concatenated
        // as is, and a null value appends the text "null".
        String sql = "CREATE TABLE " + collectionName + " (" + (idType == null ? "ID CHAR(12) FOR BIT DATA NOT NULL," : (idType + " NOT NULL,")) + "DATA " + lobType + (inlineSize > 0 ? " INLINE LENGTH "
                        + inlineSize : "")
                        + ((systemTimeStart != null) ? ", " + systemTimeStart + " TIMESTAMP(12) NOT NULL GENERATED ALWAYS AS ROW BEGIN" + ", " + systemTimeEnd
                                        + " TIMESTAMP(12) NOT NULL GENERATED ALWAYS AS ROW END" + ", trans_start TIMESTAMP(12) GENERATED ALWAYS AS TRANSACTION START ID" : "")
                        + ((businessTimeStart != null) ? ", " + businessTimeStart + " TIMESTAMP(12) NOT NULL" + ", " + businessTimeEnd + " TIMESTAMP(12) NOT NULL" : "")
                        + ((systemTimeStart != null) ? (", PERIOD SYSTEM_TIME (" + systemTimeStart + ", " + systemTimeEnd + ")") : "")
                        + ((businessTimeStart != null) ? (", PERIOD BUSINESS_TIME (" + businessTimeStart + ", " + businessTimeEnd + ")") : "")
                        + ",PRIMARY KEY(ID" + ((businessTimeStart != null) ? ", BUSINESS_TIME WITHOUT OVERLAPS" : "") + ")" + ")" + appendDDL;

        return sql;
    }
}
