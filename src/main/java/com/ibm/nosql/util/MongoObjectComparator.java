/*
 * Orders arbitrary values first by type rank and then by value within a rank, so values of
 * different kinds can be sorted together. compareObjects holds the ranking, MinKey lowest, then
 * null, numbers, strings, documents, lists, binary, ObjectIds, booleans, dates and patterns, with
 * MaxKey highest, and compareNumbers settles the numeric rank across BigDecimal, Double, Long and
 * Integer. Two documents, two lists, two Binary values, two patterns, or any pair of unranked
 * types throw a NosqlException instead of being ordered. Instances wrap compareObjects with a sort
 * direction for use as a Comparator.
 */
package com.ibm.nosql.util;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.Binary;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;

/**
 * A comparator for mongo objects.
 * 
 * The order of the types that a document can be compared to is as follows:
 * - MinKey (internal type)
 * - Null
 * - Numbers (ints, longs, doubles)
 * - String
 * - Object
 * - Array
 * - BinData
 * - ObjectID
 * - Boolean
 * - Date
 * - Regular Expression
 * - MaxKey (internal type)
 */


public class MongoObjectComparator implements Comparator<Object> {
	private int direction = 1;

	public MongoObjectComparator(int direction) {
		this.direction = direction;
	}

	public int compare(Object object1, Object object2) {
		// note: the $sort direction can be 1 (asc) or -1 (desc)
		int cmp = compareObjects(object1, object2);
		// Any negative direction reverses the order, nulls included; zero or positive sorts
		// ascending.
		if (this.direction < 0)
			cmp = cmp * -1;
		return cmp;

	}

	/**
	 * The sentinel tests run before the null tests, so MinKey sorts below null and MaxKey above
	 * everything; MinKey against MaxKey returns -1 at the first MinKey test. After that each rank
	 * is tried in turn: if both values have it they are compared by value, and if only one does,
	 * that one sorts below anything reaching later tests. Example: Integer 5 against String "a"
	 * returns -1 at the Number test without examining the string.
	 */
	public static int compareObjects(Object object1, Object object2) {
        if (object1 instanceof MinKey && object2 instanceof MinKey)
            return 0;
        if (object1 instanceof MinKey)
           return -1;
        if (object2 instanceof MinKey)
           return 1;
        if (object1 instanceof MaxKey && object2 instanceof MaxKey)
            return 0;
        if (object1 instanceof MaxKey)
           return 1;
        if (object2 instanceof MaxKey)
          return -1;
		if (object1 == null && object2 == null)
			return 0;
		if (object1 == null)
			return -1;
		if (object2 == null)
			return 1;

		if (object1 instanceof Number && object2 instanceof Number) {
			return compareNumbers((Number) object1, (Number) object2);
		} else if ( (object1 instanceof Number )) {
			return -1;
		} else if (object2 instanceof Number) {
			return 1;
		} else if (object1 instanceof String && object2 instanceof String) {
			// String.compareTo orders by UTF-16 code unit and is case-sensitive, so "Z" sorts
			// before "a".
			return ((String) object1).compareTo((String) object2);
		} else if (object1 instanceof String) {
			return -1;
		} else if (object2 instanceof String) {
			return 1;
		} else if (object1 instanceof DBObject && object2 instanceof DBObject) {
			throw new NosqlException("Unsupported $sort. Cannot sort objects.");
		} else if (object1 instanceof DBObject) {
			return -1;
		} else if (object2 instanceof DBObject) {
			return 1;
		} else if (object1 instanceof List<?> && object2 instanceof List<?>) {
			throw new NosqlException("Unsupported $sort. Cannot sort arrays.");
		} else if (object1 instanceof List<?>) {
			return -1;
		} else if (object2 instanceof List<?>) {
			return 1;
		} else if (object1 instanceof Binary && object2 instanceof Binary) {
			throw new NosqlException(
					"Unsupported $sort. Cannot sort binary data.");
		} else if (object1 instanceof Binary) {
			return -1;
		} else if (object2 instanceof Binary) {
			return 1;
		} else if (object1 instanceof ObjectId && object2 instanceof ObjectId) {
			return ((ObjectId) object1).compareTo((ObjectId) object2);
		} else if (object1 instanceof ObjectId) {
			return -1;
		} else if (object2 instanceof ObjectId) {
			return 1;
		} else if (object1 instanceof Boolean && object2 instanceof Boolean) {
			return ((Boolean) object1).compareTo((Boolean) object2);
		} else if (object1 instanceof Boolean) {
			return -1;
		} else if (object2 instanceof Boolean) {
			return 1;
		} else if (object1 instanceof Date && object2 instanceof Date) {
			return ((Date) object1).compareTo(((Date) object2));
		} else if (object1 instanceof Date) {
			return -1;
		} else if (object2 instanceof Date) {
			return 1;
		} else if (object1 instanceof Pattern && object2 instanceof Pattern) {
			throw new NosqlException(
					"Unsupported $sort. Cannot sort regular expressions.");
		} else if (object1 instanceof Pattern) {
			return -1;
		} else if (object2 instanceof Pattern) {
			return 1;
		} else {
			// Reached when neither value matched any rank, e.g. two Character values; both are
			// non-null here because of the earlier null tests.
			throw new NosqlException(MessageFormat.format(
					"Unsupported types in $sort: {0} and {1}",
					object1.getClass().getCanonicalName(), object2.getClass().getCanonicalName()));
		}
	}

	/**
	 * Promotes the pair to a common type: a BigDecimal on either side pulls the other into
	 * BigDecimal, otherwise a Double pulls the other into double, otherwise a Long widens an
	 * Integer. new BigDecimal(double) keeps the double's exact binary value, so a BigDecimal built
	 * from "0.1" against Double 0.1 returns -1. A Long compared with a Double is converted to
	 * double and may be rounded beyond 2^53. Float, Short, BigInteger and other Number types match
	 * no branch and reach the exception, even when paired with a BigDecimal.
	 */
	public static int compareNumbers(Number n1, Number n2) {
		// n1 will be > n2 if compareNumbers(n1,n2) > 0 // n1 > n2
		// n1 will be = n2 if compareNumbers(n1,n2) = 0 // n1 = n2
		// n1 will be < n2 if compareNumbers(n1,n2) < 0 // n1 < n2

		if (n1 instanceof BigDecimal) {
			if (n2 instanceof BigDecimal) {
				return ((BigDecimal) n1).compareTo((BigDecimal) n2);
			} else if (n2 instanceof Double) {
				return ((BigDecimal) n1).compareTo(new BigDecimal((Double) n2));
			} else if (n2 instanceof Integer) {
				return ((BigDecimal) n1).compareTo(new BigDecimal((Integer) n2));
			} else if (n2 instanceof Long) {
				return ((BigDecimal) n1).compareTo(new BigDecimal((Long) n2));
			}
		} else if (n2 instanceof BigDecimal) {
			if (n1 instanceof Double) {
				return new BigDecimal((Double) n1).compareTo((BigDecimal) n2);
			} else if (n1 instanceof Integer) {
				return new BigDecimal((Integer) n1).compareTo((BigDecimal) n2);
			} else if (n1 instanceof Long) {
				return new BigDecimal((Long) n1).compareTo((BigDecimal) n2);
			}
		}

		if (n1 instanceof Double) {
			if (n2 instanceof Double) {
				// Double.compareTo places NaN above every other value and -0.0 below 0.0, unlike
				// the < operator.
				return ((Double) n1).compareTo((Double) n2);
			} else if (n2 instanceof Integer) {
				return ((Double) n1).compareTo((Double) (((Integer) n2)
						.doubleValue()));
			} else if (n2 instanceof Long) {
				return ((Double) n1).compareTo((Double) (((Long) n2)
						.doubleValue()));
			}
		} else if (n2 instanceof Double) {
			if (n1 instanceof Integer) {
				return new Double((Integer) n1).compareTo((Double) n2);
			} else if (n1 instanceof Long) {
				return new Double((Long) n1).compareTo((Double) n2);
			}
		}

		// remaining supported cases are Longs and Integers

		if (n1 instanceof Long) {
			if (n2 instanceof Long) {
				return ((Long) n1).compareTo((Long) n2);
			} else if (n2 instanceof Integer) {
				return ((Long) n1).compareTo((Long) (((Integer) n2)
						.longValue()));
			}
		} else if (n2 instanceof Long) {
			if (n1 instanceof Integer) {
				return new Long((Integer) n1).compareTo((Long) n2);
			}
		}

		// if both n1 and n2 are Integers, then can be compared directly
		if ((n1 instanceof Integer) && (n2 instanceof Integer)) {
			return ((Integer) n1).compareTo((Integer) n2);
		}

		throw new NosqlException(MessageFormat.format(
				"Unsupported types in $sort: {0} and {1}", n1.getClass()
						.getCanonicalName(), n2.getClass().getCanonicalName()));
	}


}
