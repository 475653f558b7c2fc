package com.ibm.nosql.informix.query;

import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.util.InformixServerInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A utility class which provides methods that can parse a provided query, determining whether the
 * query uses array specific operators ($size/$all), or combines multiple clauses with logical
 * operators ($and/$not/etc).
 * 
 */
public class ArrayQueryScanner implements IDBObjectVisitor {

	public static String[] LOGICAL_OPERATORS = { "$and", "$or", "$not", "$nor" };

	public static String[] ARRAY_OPERATORS = { "$all", "$size" };

	/**
	 * Evaluates whether the specified operator is in the given list of operators
	 * 
	 * @param operator
	 * @param operators
	 */
	private static boolean isAdvancedOperator(String operator, String[] operators) {
		for (String unsupportedOp : operators) {
			if (unsupportedOp.equals(operator)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Returns the single entry of an operator's parent node, e.g. {"a": {"$size": 2}} gives key
	 * "a". A parent with zero or several keys throws NosqlException.
	 */
	private static Map.Entry<String, Object> getFirstFromBson(DBObject bsonObj) {
		Map<String, Object> map = bsonObj.toMap();
		if (map.size() != 1) {
			throw new NosqlException("Map size is not 1.");
		}

		return map.entrySet().iterator().next();
	}

	private boolean isLogicalOperatorQuery = false;
	private boolean isArrayQuery = false;
	
	private DB db;

	/**
	 * A list of IPostQueryFilterActions that should be applied to any query result set
	 */
	private final ArrayList<IPostQueryFilterAction> actions;

	/**
	 * Constructor
	 * 
	 */
	public ArrayQueryScanner(DB db) {
		actions = new ArrayList<IPostQueryFilterAction>();
		this.db = db;
	}

	public ArrayList<IPostQueryFilterAction> getActions() {
		return actions;

	}

	/**
	 * Evaluate the current node in the BSON tree to determine if we are querying for a specific
	 * field or if we are searching across multiple fields using logical operators.
	 * 
	 */
	@Override
	public void visit(DBObject currentNode, DBObject parent) {
		// The flag only ever goes from false to true. Once any visited node sets it, later nodes
		// are not re-evaluated.
		if (!isLogicalOperatorQuery) {

			// if we find a query representation with multiple
			// elements then we know that this query is not a implicit
			// AND query
			if (currentNode.toMap().size() > 1) {
				isLogicalOperatorQuery = true;

			} else if (currentNode.toMap().size() == 1) {
				// else evaluate whether or not we have an explicit AND/OR/NOR/NOT
				// query
				String key = currentNode.toMap().keySet().iterator().next().toString();
				// A single-key node sets the flag only when its key is one of LOGICAL_OPERATORS.
				isLogicalOperatorQuery = isAdvancedOperator(key, ArrayQueryScanner.LOGICAL_OPERATORS);

			}
		}

		// search for commands
		Map<String, Object> map = currentNode.toMap();
		Iterator<Map.Entry<String, Object>> itr = map.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Object> entry = itr.next();

			if (entry.getKey().startsWith("$")) {
				processCommand(entry.getKey().toString(), entry.getValue(), parent);
			}
		}

	}

	private void processCommand(String command, Object value, DBObject parent) {
		// This runs before the logical-operator check below, so isArrayQuery is reported even for
		// queries that get no array filters.
		if (!isArrayQuery && isAdvancedOperator(command, ARRAY_OPERATORS)) {
			isArrayQuery = true;
		}

		// Traversal is pre-order, so the root's own visit has already set this flag before any
		// nested operator reaches here.
		if (isLogicalOperatorQuery) {
			// logical operator queries do not get array filters
			return;
		}

		// The root has no parent, so top-level operators never produce filters.
		if (parent != null) {

			Map.Entry<String, Object> parentEntry = ArrayQueryScanner.getFirstFromBson(parent);
			
			if (command.equals("$size")) {
				// Only servers strictly later than 12.10xC4 skip the client filter. Exactly
				// 12.10xC4 still filters here.
				if (db instanceof InformixDB && ((InformixDB)db).getInformixServerInfo().compareTo(InformixServerInfo.VERSION_1210xC4) > 0 )
				{
					// Informix version is later than 12.10xC4 - the server handles $size queries itself
					return;
				}
				
				// $size is filtered on the client

				if (value == null) {
					throw new NosqlException("Could not process $size operator. Value provided was not a number.");

				}

				if (parentEntry.getKey().equals("$elemMatch")) {
					throw new NosqlException("$size cannot be used inside of $elemMatch");
				}

				// now it is safe to cast to number then get the number value
				try {

					BigDecimal number = new BigDecimal(value.toString());
					// Any fractional part is dropped, e.g. a $size of 2.7 filters on length 2.
					int val = number.intValue();

					actions.add(new ArraySizeOperatorFilter(parentEntry.getKey(), val));
					// The condition is removed from the query sent to the server. The added filter
					// applies it to the results instead.
					parent.removeField(parentEntry.getKey().toString());

				} catch (NumberFormatException e) {
					// not a number
					throw new NosqlException("Could not process $size operator. Value provided was not a number.");

				}

			} else if (command.equals("$all")) {
				
				if (parentEntry.getKey().equals("$elemMatch")) {
					throw new NosqlException("$all cannot be used inside of $elemMatch");
				}
				// $all needs a list value. Anything else throws.
				if (value instanceof List<?>) {
					actions.add(new ArrayAllOperatorFilter(parentEntry.getKey().toString(),
							(List) (List.class.cast(value))));
					parent.removeField(parentEntry.getKey().toString());
				} else {
					throw new NosqlException("Non list element used with $all");

				}

			}
		}
	}

	public boolean isLogicalOperatorQuery() {
		return isLogicalOperatorQuery;
	}

	public boolean isArrayQuery() {
		return isArrayQuery;
	}

}
