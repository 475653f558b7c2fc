/*
 * Turns table descriptions held in documents into the SQL text that names a table and lists its
 * columns. `convertToTable` reads the table name and its `columns` array and converts each column
 * document through `TableColumn.convertToTableColumn`. `toSqlString` then writes the name followed
 * by the parenthesised column list. The column list comes from `TableColumn.toColumnSchemaSql`,
 * which adds a trailing `primary key(...)` clause built from the flagged columns. Column names and
 * types are checked only for null and for semicolons, so they reach the SQL as given.
 */
package com.ibm.nosql.informix.util;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.informix.command.DocumentFieldHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Table {

    /**
     * Field keys looked up in the table document and in each column document.
     */
    private static final String FIELD_NAME = "name";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_COLUMNS = "columns";
    private static final String FIELD_LOCK_MODE = "lockMode";
    private static final String FIELD_NOT_NULL = "notNull";
    private static final String FIELD_PRIMARY_KEY = "primaryKey";

    private final String name;
    /**
     * Keeps columns in insertion order, which fixes the order of the generated column list.
     * TableColumn does not override equals or hashCode, so duplicates are detected by instance
     * only and two columns with the same name are both kept.
     */
    private final LinkedHashSet<TableColumn> columns = new LinkedHashSet<Table.TableColumn>();

    public Table(String name) {
        this.name = name;
    }

    /**
     * Returns false only when this exact TableColumn instance was already added.
     */
    public boolean addColumn(TableColumn column) {
        return this.columns.add(column);
    }

    /**
     * Example: table t with column id INT (not null, primary key) and column v CHAR(10) gives "t
     * (id INT NOT NULL, v CHAR(10), primary key(id))".
     */
    public String toSqlString(){
        StringBuilder sb = new StringBuilder();
        sb.append(this.name);
        sb.append(' ');
        sb.append(TableColumn.toColumnSchemaSql(this.columns));
        return sb.toString();
    }

    public static class TableColumn {
        private final String name;
        private final String type;
        private final boolean notNull;
        private final boolean primaryKey;

        /**
         * Rejects a null name or type and any semicolon in either, so one column definition cannot
         * end the statement early. Any other text, including spaces and parentheses, is accepted
         * as is.
         */
        public TableColumn(String name, String type, boolean notNull, boolean primaryKey) {
            if (name == null) {
                throw new NosqlException("column name cannot be null");
            } else if (name.contains(";")) {
                throw new NosqlException("column name cannot contain a semi-colon");
            }
            this.name = name;

            if (type == null) {
                throw new NosqlException("column type cannot be null");
            } else if (type.contains(";")) {
                throw new NosqlException("column type cannot contain a semi-colon");
            }
            this.type = type;

            this.notNull = notNull;

            this.primaryKey = primaryKey;
        }

        public String getName() {
            return this.name;
        }

        public String getType() {
            return this.type;
        }

        public boolean isNotNull() {
            return this.notNull;
        }

        public boolean isPrimaryKey() {
            return this.primaryKey;
        }
            
        /**
         * Produces one column definition such as "v CHAR(10)" or "id INT NOT NULL". The primary
         * key flag is not written here; toColumnSchemaSql adds it as a separate clause.
         */
        public String toSqlString() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.name);
            sb.append(' ');
            sb.append(this.type);
            if (this.notNull) {
                sb.append(" NOT NULL");
            }
            return sb.toString();
        }

        /**
         * Walks the columns in the collection's iteration order, using afterFirst so that a comma
         * goes only between entries. An empty collection yields "()".
         */
        public static String toColumnSchemaSql(Collection<TableColumn> columns) {
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            boolean afterFirst = false;
            for (TableColumn column: columns) {
                if (afterFirst) {
                    sb.append(", ");
                }
                sb.append(column.toSqlString());
                afterFirst = true;
            }

            // Adds a table-level constraint only when at least one column is flagged, listing
            // names in the same order. Example: flagged columns a and b give ", primary key(a, b)"
            // before the closing parenthesis.
            Set<TableColumn> pkColumns = getPrimaryKeyColumns(columns);
            if (pkColumns.size() > 0) {
                sb.append(", primary key(");
                afterFirst = false;
                for (TableColumn column: pkColumns) {
                    if (afterFirst) {
                        sb.append(", ");
                    }
                    sb.append(column.getName());
                    afterFirst = true;
                }
                sb.append(')');
            }
            sb.append(")");
            return sb.toString();
        }

        /**
         * Returns a new insertion-ordered set, so the order of the primary key list follows the
         * order of the input columns.
         */
        public static Set<TableColumn> getPrimaryKeyColumns(Collection<TableColumn> columns) {
            LinkedHashSet<TableColumn> pkColumns = new LinkedHashSet<TableColumn>();
            for (TableColumn column: columns) {
                if (column.isPrimaryKey()) {
                    pkColumns.add(column);
                }
            }
            return pkColumns;
        }

        /**
         * Converts in list order and stops at the first document that fails, with no partial list
         * returned.
         */
        public static List<TableColumn> convertToTableColumns(List<DBObject> columnDocs) {
            List<TableColumn> tableColumns = new ArrayList<TableColumn>();
            for (DBObject columnDoc: columnDocs) {
                tableColumns.add(convertToTableColumn(columnDoc));
            }
            return tableColumns;
        }

        /**
         * A missing name or type raises IllegalArgumentException before the constructor runs. The
         * constructor still rejects semicolons with NosqlException.
         */
        public static TableColumn convertToTableColumn(DBObject doc) {
            String name = DocumentFieldHelper.getFieldAsString(doc, FIELD_NAME);
            String type = DocumentFieldHelper.getFieldAsString(doc, FIELD_TYPE);
            Boolean notNull = DocumentFieldHelper.getFieldAsBoolean(doc, FIELD_NOT_NULL);
            Boolean primaryKey = DocumentFieldHelper.getFieldAsBoolean(doc, FIELD_PRIMARY_KEY);

            if (name == null) {
                 throw new IllegalArgumentException(MessageFormat.format("the table column document must contain the field {0}", FIELD_NAME));
            }
            if (type == null) {
                 throw new IllegalArgumentException(MessageFormat.format("the table column document must contain the field {0}", FIELD_TYPE));
            }

            // Absent boolean fields default to false, so a column without notNull or primaryKey is
            // nullable and not part of the key.
            if (notNull == null) {
                notNull = false;
            }
            if (primaryKey == null) {
                primaryKey = false;
            }

            return new TableColumn(name, type, notNull, primaryKey);
        }
    }

    /**
     * The columns field must be a List; a missing field (null) also fails the instanceof test and
     * raises IllegalArgumentException.
     */
    public static Table convertToTable(DBObject doc) {
        String name = DocumentFieldHelper.getFieldAsString(doc, FIELD_NAME);
        DocumentFieldHelper.getFieldAsString(doc, FIELD_LOCK_MODE);
        Object columnsObject = doc.get(FIELD_COLUMNS);
        if (!(columnsObject instanceof List<?>)) {            
            throw new IllegalArgumentException("the field ''columns'' must have a value of type List (an JSON array)");
        }

        // The element type is not checked, so a non-document element surfaces as a
        // ClassCastException inside the loop.
        List<DBObject> columnDocs = (List<DBObject>) columnsObject;
        Table table = new Table(name);
        for (DBObject columnDoc: columnDocs) {
            table.addColumn(TableColumn.convertToTableColumn(columnDoc));
        }
        return table;
    }
}
