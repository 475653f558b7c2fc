/*
 * Applies update documents in two ways. processUpdateOnDBObject rewrites a deep copy of a document
 * operator by operator, resolving the positional $ against the query that selected the document.
 * processRelationalUpdate turns the same operators into a SQL SET clause and collects its values
 * in parameterArguments for the placeholders. Both first pass through
 * validateUpdateDocumentFormat, so a malformed document is rejected before anything changes.
 * Dotted paths are walked by parentOf, getField, setField and unsetField, and the matching helpers
 * serve both the positional $ and $pull. parameterArguments is the only instance state, so it must
 * be read after each processRelationalUpdate and before the next one.
 */
package com.ibm.nosql.informix.util;

import com.ibm.nosql.client.BasicDBList;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.informix.query.MongoValueUtils;
import com.ibm.nosql.util.DBObjectComparator;
import com.ibm.nosql.util.MongoObjectComparator;
import com.ibm.nosql.util.matcher.BsonMatcherKeyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.types.BSONTimestamp;

/**
 *     The client-side update engine: applies the update operators of an update document to a
 *     document in the listener (update.mode=client), and builds the SET clause of an update on a
 *     relational table.
 */
public class IfxUpdateProcessor 
{
	/**
	 * The operators validation accepts; any other $ key fails with 10147, so applyOperator and
	 * processRelationalUpdate only ever see these.
	 */
	private static final List<String> OPERATORS = Arrays.asList("$set", "$unset", "$inc", "$mul",
	        "$rename", "$min", "$max", "$currentDate", "$setOnInsert", "$push", "$pushAll",
	        "$addToSet", "$pop", "$pull", "$pullAll", "$bit");

	private static final String POSITIONAL_NOT_FOUND =
	        "The positional operator did not find the match needed from the query.";

	/**
	 * Cleared and refilled by each processRelationalUpdate call and handed out as the same list,
	 * so a caller that keeps it sees it change on the next call.
	 */
	private final List<Object> parameterArguments = new ArrayList<Object>();

	public IfxUpdateProcessor() {
	}

	/**
	 * The values of the "?" placeholders of the last SET clause, in the order they appear.
	 */
	public List<Object> getParameterArguments() {
	    return parameterArguments;
	}

	/**
	 * Builds the SET clause of an update on a relational table, for example {$set:{a:1},
	 * $inc:{b:2}} gives " SET a = ?, b = b + ?". A replacement document sets its columns (but
	 * _id, as on insert). $setOnInsert is left to the insert of an upsert.
	 */
	public String processRelationalUpdate(DBObject update) {
	    Map<String, Object> updateMap = update.toMap();
	    // Validation runs before the clear, so a rejected update leaves the previous call's
	    // arguments in place.
	    validateUpdateDocumentFormat(updateMap, false);
	    parameterArguments.clear();
	    StringBuilder sb = new StringBuilder(" SET ");
	    int count = 0;
	    // Each replacement value becomes one placeholder in map order; for example, {_id:1, a:2,
	    // b:3} gives " SET a = ?, b = ?" with arguments [2, 3].
	    if (isWholeDocumentUpdate(updateMap)) {
	        for (Map.Entry<String, Object> entry : updateMap.entrySet()) {
	            if (!entry.getKey().equals("_id")) {
	                count = appendAssignment(sb, count, entry.getKey(), "?");
	                parameterArguments.add(entry.getValue());
	            }
	        }
	    } else {
	        for (Map.Entry<String, Object> op : updateMap.entrySet()) {
	            String operator = op.getKey();
	            if (operator.equals("$setOnInsert")) {
	                continue;
	            }
	            // Validation has already proved that every operator value is a document, so this
	            // cast holds.
	            BSONObject fields = (BSONObject) op.getValue();
	            for (String column : fields.keySet()) {
	                Object value = fields.get(column);
	                if (operator.equals("$set")) {
	                    count = appendAssignment(sb, count, column, "?");
	                    parameterArguments.add(value);
	                } else if (operator.equals("$unset")) {
	                    // NULL is written into the SQL text and no argument is added, which keeps
	                    // the placeholders and the argument list aligned.
	                    count = appendAssignment(sb, count, column, "NULL");
	                } else if (operator.equals("$inc") || operator.equals("$mul")) {
	                    // The column's current value is the left operand; for example,
	                    // {$mul:{p:2}} gives "p = p * ?" with argument 2.
	                    checkNumericArgument(operator, value);
	                    count = appendAssignment(sb, count, column,
	                            column + (operator.equals("$inc") ? " + ?" : " * ?"));
	                    parameterArguments.add(value);
	                } else if (operator.equals("$min") || operator.equals("$max")) {
	                    // The value appears twice, once compared and once assigned, so it is added
	                    // twice; a NULL column always takes it. For example, {$min:{p:5}} gives "p
	                    // = CASE WHEN p IS NULL OR ? < p THEN ? ELSE p END" with arguments [5, 5].
	                    count = appendAssignment(sb, count, column, "CASE WHEN " + column + " IS NULL OR ? "
	                            + (operator.equals("$min") ? "<" : ">") + " " + column + " THEN ? ELSE " + column + " END");
	                    parameterArguments.add(value);
	                    parameterArguments.add(value);
	                } else if (operator.equals("$currentDate")) {
	                    count = appendAssignment(sb, count, column, "?");
	                    // The date is taken in the listener when the clause is built, and the
	                    // argument, including any $type, is not read.
	                    parameterArguments.add(new Date());
	                } else {
	                    // $rename, the array operators and $bit have no SQL form here, and any one
	                    // of them rejects the whole update.
	                    throw new NosqlException(operator + " is not supported for relational tables");
	                }
	            }
	        }
	    }
	    // An update holding only $setOnInsert, or a replacement holding only _id, assigns no
	    // column and is rejected instead of producing a bare " SET ".
	    if (count == 0) {
	        throw new NosqlException("The update sets no column of the relational table");
	    }
	    return sb.toString();
	}

	private static int appendAssignment(StringBuilder sb, int count, String column, String expression) {
	    // Column names go into the SQL text while values go through placeholders, so every name is
	    // first checked by the insert processor's rule.
	    IfxInsertProcessor.validateColumnName(column);
	    if (count > 0) {
	        sb.append(", ");
	    }
	    sb.append(column).append(" = ").append(expression);
	    return count + 1;
	}

	/**
	 * True when the update document names no operator, so it replaces the whole document.
	 */
	public static boolean isWholeDocumentUpdate(Map<String, Object> update) {
	    // A single $ key anywhere makes it an operator update, and mixing is left to validation.
	    // An empty update has no $ key and counts as a replacement.
	    for (String key : update.keySet()) {
	        if (key.startsWith("$")) {
	            return false;
	        }
	    }
	    return true;
	}

	/**
	 * The base document of an upsert: the equality fields of the query (dotted names become
	 * embedded documents, the members of $and count too). {a:1, b:{$gt:2}} gives {a:1}.
	 */
	public static DBObject removeOperators(DBObject query) {
	    BasicDBObject base = new BasicDBObject();
	    if (query != null) {
	        addEqualityFields(base, query);
	    }
	    return base;
	}

	private static void addEqualityFields(BasicDBObject base, BSONObject query) {
	    for (String key : query.keySet()) {
	        Object value = query.get(key);
	        // Members of $and give their equality fields as if written at the top level; for
	        // example, {$and:[{a:1},{b:2}]} gives {a:1, b:2}.
	        if (key.equals("$and") && value instanceof List) {
	            for (Object member : (List<?>) value) {
	                if (member instanceof BSONObject) {
	                    addEqualityFields(base, (BSONObject) member);
	                }
	            }
	        } else if (!key.startsWith("$") && !isOperatorObject(value) && !(value instanceof Pattern)) {
	            // The value is copied so the base document shares nothing mutable with the query;
	            // a dotted key goes through setField and so builds embedded documents.
	            setField(base, key, copyValue(value));
	        }
	    }
	}

	public static DBObject processUpdateOnDBObject(DBObject doc, DBObject update, boolean upsert, boolean isInsert) {
	    // With no query, a positional $ in the update cannot be resolved and fails with 16650.
	    return processUpdateOnDBObject(doc, update, upsert, isInsert, null);
	}

	/**
	 * Applies an update document to a copy of doc and returns the copy; doc itself is left as it
	 * is. A replacement document keeps doc's _id when it names none. $setOnInsert applies only
	 * when isInsert is set. The positional $ in a path stands for the first element of the array
	 * that the query matched, so it needs the query that selected doc.
	 */
	public static DBObject processUpdateOnDBObject(DBObject doc, DBObject update, boolean upsert,
	        boolean isInsert, DBObject query) {
	    Map<String, Object> updateMap = update.toMap();
	    validateUpdateDocumentFormat(updateMap, upsert);
	    if (isWholeDocumentUpdate(updateMap)) {
	        BasicDBObject replacement = new BasicDBObject();
	        // The update's own _id wins over doc's, and _id is put first; for example, doc {_id:7,
	        // a:1} with update {b:2} gives {_id:7, b:2}.
	        Object id = update.containsField("_id") ? update.get("_id") : doc.get("_id");
	        if (id != null) {
	            replacement.put("_id", copyValue(id));
	        }
	        for (String key : update.keySet()) {
	            if (!key.equals("_id")) {
	                replacement.put(key, copyValue(update.get(key)));
	            }
	        }
	        return replacement;
	    }
	    // The deep copy is what leaves doc unchanged; the cast holds because copyValue turns any
	    // document that is not a list into a BasicDBObject.
	    BasicDBObject result = (BasicDBObject) copyValue(doc);
	    // Operators apply in the update document's key order, each to its own fields; validation
	    // has already ruled out two of them touching the same path.
	    for (Map.Entry<String, Object> op : updateMap.entrySet()) {
	        String operator = op.getKey();
	        if (operator.equals("$setOnInsert") && !isInsert) {
	            continue;
	        }
	        BSONObject fields = (BSONObject) op.getValue();
	        for (String path : fields.keySet()) {
	            // On insert the query is withheld, so a positional $ fails with 16650, because a
	            // new document has no matched array element.
	            String resolved = resolvePositional(result, path, isInsert ? null : query);
	            applyOperator(result, operator, resolved, fields.get(path));
	        }
	    }
	    return result;
	}

	/**
	 * Rejects update documents that mix operators and fields, name an unknown operator, give an
	 * operator something else than a document, or change one field (or a field and its parent)
	 * twice.
	 */
	public static void validateUpdateDocumentFormat(Map<String, Object> update, boolean upsert) {
	    // A replacement document is not checked further here.
	    if (isWholeDocumentUpdate(update)) {
	        return;
	    }
	    List<String> paths = new ArrayList<String>();
	    for (Map.Entry<String, Object> entry : update.entrySet()) {
	        String operator = entry.getKey();
	        if (!operator.startsWith("$")) {
	            // Reached by any key without $ once the document is known to hold a $ key, for
	            // example {$set:{a:1}, b:2}.
	            throw new NosqlException(10154, "Modifiers and non-modifiers cannot be mixed");
	        }
	        if (!OPERATORS.contains(operator)) {
	            throw new NosqlException(10147, "Invalid modifier specified: " + operator);
	        }
	        // A BSONObject that is also a List is an array, so {$set:[...]} fails here instead of
	        // later.
	        if (!(entry.getValue() instanceof BSONObject) || entry.getValue() instanceof List) {
	            throw new NosqlException("Modifier " + operator + " needs a document of fields");
	        }
	        BSONObject fields = (BSONObject) entry.getValue();
	        for (String field : fields.keySet()) {
	            addPath(paths, field);
	            // Both the source and the target of a rename enter the conflict check, so
	            // {$rename:{a:"b"}, $set:{b:1}} fails with 10150.
	            if (operator.equals("$rename")) {
	                Object target = fields.get(field);
	                if (!(target instanceof String)) {
	                    throw new NosqlException(13494, "$rename target must be a string");
	                }
	                addPath(paths, (String) target);
	            }
	        }
	    }
	}

	private static void addPath(List<String> paths, String path) {
	    // Empty paths and empty parts such as "a..b" are rejected with this one message, even when
	    // the path does not end in a period.
	    if (path.isEmpty() || path.startsWith(".") || path.endsWith(".") || path.contains("..")) {
	        throw new NosqlException(10149, "Invalid mod field name, may not end in a period: " + path);
	    }
	    for (String part : path.split("\\.")) {
	        // Only a bare $ part, the positional operator, may start with $; "a.$b" fails with
	        // 15896.
	        if (part.startsWith("$") && !part.equals("$")) {
	            throw new NosqlException(15896, "Modified field name may not start with $: " + path);
	        }
	    }
	    for (String other : paths) {
	        if (other.equals(path)) {
	            throw new NosqlException(10150, "Field name duplication not allowed with modifiers: " + path);
	        }
	        // A path conflicts with its own parent or child: "a" and "a.b" give 10151, while "a.b"
	        // and "a.bc" do not, thanks to the added dot.
	        if (other.startsWith(path + ".") || path.startsWith(other + ".")) {
	            throw new NosqlException(10151, "have conflicting mods in update: " + other + " and " + path);
	        }
	    }
	    paths.add(path);
	}

	// ------------------------------------------------------------------------------------------
	// The operators

	private static void applyOperator(BasicDBObject doc, String operator, String path, Object arg) {
	    if (operator.equals("$set") || operator.equals("$setOnInsert")) {
	        // The argument is copied so the result shares nothing mutable with the update
	        // document.
	        setField(doc, path, copyValue(arg));
	    } else if (operator.equals("$unset")) {
	        unsetField(doc, path);
	    } else if (operator.equals("$inc") || operator.equals("$mul")) {
	        checkNumericArgument(operator, arg);
	        Object current = getField(doc, path);
	        if (current != null && !(current instanceof Number)) {
	            throw new NosqlException(10140, "Cannot apply " + operator + " modifier to non-number: " + path);
	        }
	        // $inc on a missing field stores the argument itself. $mul on a missing field
	        // multiplies int 0, so {$mul:{x:3}} gives int 0 and 3.0 gives 0.0.
	        Number value = operator.equals("$inc")
	                ? (current == null ? (Number) arg : arithmetic((Number) current, (Number) arg, false))
	                : arithmetic(current == null ? Integer.valueOf(0) : (Number) current, (Number) arg, true);
	        setField(doc, path, value);
	    } else if (operator.equals("$min") || operator.equals("$max")) {
	        // A missing field is always set. Otherwise $min replaces only when the argument
	        // compares below the current value and $max only when above, so an equal value leaves
	        // the field untouched.
	        int cmp = hasField(doc, path) ? MongoObjectComparator.compareObjects(arg, getField(doc, path)) : 0;
	        if (!hasField(doc, path) || (operator.equals("$min") ? cmp < 0 : cmp > 0)) {
	            setField(doc, path, copyValue(arg));
	        }
	    } else if (operator.equals("$currentDate")) {
	        setField(doc, path, currentDate(arg));
	    } else if (operator.equals("$rename")) {
	        rename(doc, path, (String) arg);
	    } else if (operator.equals("$push") || operator.equals("$pushAll") || operator.equals("$addToSet")) {
	        addToArray(doc, operator, path, arg);
	    } else if (operator.equals("$pop")) {
	        List<Object> array = existingArray(doc, path, 10143, operator);
	        if (array != null && !array.isEmpty()) {
	            // A negative argument removes the first element; anything else, including 0, 1 or
	            // a non-number, removes the last. A missing field or an empty array is left alone.
	            array.remove(arg instanceof Number && ((Number) arg).doubleValue() < 0 ? 0 : array.size() - 1);
	        }
	    } else if (operator.equals("$pull") || operator.equals("$pullAll")) {
	        // $pullAll needs an array of values to remove, while $pull takes a single value or a
	        // condition.
	        if (operator.equals("$pullAll") && !(arg instanceof List)) {
	            throw new NosqlException(10153, "Modifier $pushAll/pullAll allowed for arrays only");
	        }
	        List<Object> array = existingArray(doc, path, 10142, operator);
	        if (array != null) {
	            for (Iterator<Object> i = array.iterator(); i.hasNext();) {
	                // The ternary evaluates one branch, so exactly one i.next() runs per pass
	                // before i.remove(). $pull matches by elementMatches, so {$pull:{s:{$gte:6}}}
	                // removes every element 6 or more; $pullAll compares values by valuesEqual.
	                if (operator.equals("$pull") ? elementMatches(i.next(), arg) : contains((List<?>) arg, i.next())) {
	                    i.remove();
	                }
	            }
	        }
	    } else if (operator.equals("$bit")) {
	        // A missing field counts as int 0 inside bit, so the result is written even when the
	        // field did not exist.
	        setField(doc, path, bit(getField(doc, path), arg, path));
	    }
	}

	private static void checkNumericArgument(String operator, Object arg) {
	    if (!(arg instanceof Number)) {
	        throw new NosqlException(10152, "Modifier " + operator + " allowed for numbers only");
	    }
	}

	/**
	 * Adds or multiplies two numbers: a double when either is floating point, else a long when
	 * either is a long or the result does not fit an int, else an int.
	 */
	private static Number arithmetic(Number a, Number b, boolean multiply) {
	    // Floating point wins first: int 2 plus double 0.5 gives double 2.5.
	    if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
	        return Double.valueOf(multiply ? a.doubleValue() * b.doubleValue() : a.doubleValue() + b.doubleValue());
	    }
	    long result = multiply ? a.longValue() * b.longValue() : a.longValue() + b.longValue();
	    // Int overflow promotes: 2147483647 + 1 is the long 2147483648, whose (int) cast is
	    // -2147483648, so the comparison fails and a Long is returned.
	    if (a instanceof Long || b instanceof Long || result != (int) result) {
	        return Long.valueOf(result);
	    }
	    return Integer.valueOf((int) result);
	}

	private static Object currentDate(Object arg) {
	    // Only a document's $type is read; any other argument, including false, reaches the
	    // exception below.
	    Object type = arg instanceof BSONObject ? ((BSONObject) arg).get("$type") : null;
	    if (Boolean.TRUE.equals(arg) || "date".equals(type)) {
	        return new Date();
	    }
	    if ("timestamp".equals(type)) {
	        // Seconds since the epoch, with increment 1.
	        return new BSONTimestamp((int) (System.currentTimeMillis() / 1000), 1);
	    }
	    throw new NosqlException("$currentDate needs true or {$type: \"date\"|\"timestamp\"}");
	}

	private static void rename(BasicDBObject doc, String source, String target) {
	    if (source.equals(target)) {
	        throw new NosqlException(13494, "$rename source must differ from target: " + source);
	    }
	    // A missing source does nothing and leaves the target untouched.
	    if (hasField(doc, source)) {
	        Object value = getField(doc, source);
	        // The parent cannot be null here, because hasField has just found the source under it.
	        BSONObject parent = parentOf(doc, source, false);
	        parent.removeField(lastPart(source));
	        setField(doc, target, value);
	    }
	}

	private static void addToArray(BasicDBObject doc, String operator, String path, Object arg) {
	    Object current = getField(doc, path);
	    // Only a missing field or an array can take new elements; the error code depends on the
	    // operator, 12591 for $addToSet and 10141 otherwise.
	    if (current != null && !(current instanceof List)) {
	        throw new NosqlException(operator.equals("$addToSet") ? 12591 : 10141,
	                "Cannot apply " + operator + " modifier to non-array: " + path);
	    }
	    // A document argument counts as modifiers only when it has $each; any other document is
	    // added as one element.
	    BSONObject modifiers = arg instanceof BSONObject && !(arg instanceof List)
	            && ((BSONObject) arg).containsField("$each") ? (BSONObject) arg : null;
	    List<?> values;
	    if (operator.equals("$pushAll")) {
	        if (!(arg instanceof List)) {
	            throw new NosqlException(10153, "Modifier $pushAll/pullAll allowed for arrays only");
	        }
	        values = (List<?>) arg;
	    } else if (modifiers != null) {
	        if (!(modifiers.get("$each") instanceof List)) {
	            throw new NosqlException("The argument to $each in " + operator + " must be an array");
	        }
	        values = (List<?>) modifiers.get("$each");
	    } else {
	        values = Collections.singletonList(arg);
	    }
	    @SuppressWarnings("unchecked")
	    List<Object> array = (List<Object>) current;
	    // A missing field gets a new array that is stored in the document first, so the additions
	    // below land in the document through the same object.
	    if (array == null) {
	        array = new BasicDBList();
	        setField(doc, path, array);
	    }
	    // $addToSet ignores $position, $sort and $slice and checks each value against the growing
	    // array, so duplicates within $each are added once: [1] with $each [2,2] gives [1,2].
	    if (operator.equals("$addToSet")) {
	        for (Object value : values) {
	            if (!contains(array, value)) {
	                array.add(copyValue(value));
	            }
	        }
	    } else if (modifiers == null) {
	        for (Object value : values) {
	            array.add(copyValue(value));
	        }
	    } else {
	        push(array, values, modifiers);
	    }
	}

	/**
	 * $push with $each: inserts at $position (else at the end), then sorts by $sort (a direction
	 * for values, a sort document for documents), then keeps the first $slice elements, or the
	 * last -$slice.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void push(List<Object> array, List<?> values, BSONObject modifiers) {
	    for (String modifier : modifiers.keySet()) {
	        if (!Arrays.asList("$each", "$slice", "$sort", "$position").contains(modifier)) {
	            throw new NosqlException("Unrecognized clause in $push: " + modifier);
	        }
	    }
	    // The default inserts at the end, and a $position past the end is clamped; for example, 10
	    // on a three-element array inserts at 3.
	    int position = array.size();
	    if (modifiers.containsField("$position")) {
	        // intArgument truncates, so a $position of 1.9 means 1.
	        position = intArgument(modifiers.get("$position"), "$position");
	        if (position < 0) {
	            throw new NosqlException("$position must not be negative");
	        }
	        position = Math.min(position, array.size());
	    }
	    for (Object value : values) {
	        // position advances after each insert, so the values keep their $each order.
	        array.add(position++, copyValue(value));
	    }
	    Object sort = modifiers.get("$sort");
	    // A sort document requires every element, old and new, to be a document, and the sort
	    // covers the whole array, not just the added values.
	    if (sort instanceof BSONObject) {
	        for (Object element : array) {
	            if (!(element instanceof DBObject) || element instanceof List) {
	                throw new NosqlException("$sort by fields needs an array of documents");
	            }
	        }
	        DBObject sortSpec = sort instanceof DBObject ? (DBObject) sort : new BasicDBObject(((BSONObject) sort).toMap());
	        Collections.sort((List) array, new DBObjectComparator(sortSpec));
	    } else if (sort != null) {
	        // A numeric $sort is passed to MongoObjectComparator as the direction; a value that is
	        // not a number fails in intArgument.
	        Collections.sort(array, (Comparator) new MongoObjectComparator(intArgument(sort, "$sort")));
	    }
	    if (modifiers.containsField("$slice")) {
	        int slice = intArgument(modifiers.get("$slice"), "$slice");
	        // A positive slice trims from the end and a negative one from the front: [1,2,3,4]
	        // keeps [1,2] with 2 and [3,4] with -2, and $slice 0 empties the array.
	        while (array.size() > Math.abs(slice)) {
	            array.remove(slice < 0 ? 0 : array.size() - 1);
	        }
	    }
	}

	private static int intArgument(Object value, String name) {
	    if (!(value instanceof Number)) {
	        throw new NosqlException(name + " needs a number");
	    }
	    return ((Number) value).intValue();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> existingArray(BasicDBObject doc, String path, int code, String operator) {
	    // A missing field gives null, so $pop and $pull then do nothing; the caller supplies the
	    // error code for a value that is not an array.
	    Object current = getField(doc, path);
	    if (current != null && !(current instanceof List)) {
	        throw new NosqlException(code, "Cannot apply " + operator + " modifier to non-array: " + path);
	    }
	    return (List<Object>) current;
	}

	private static Number bit(Object current, Object arg, String path) {
	    if (current == null) {
	        current = Integer.valueOf(0);
	    }
	    // Only Integer and Long are accepted, so a double field fails even when it holds a whole
	    // number.
	    if (!(current instanceof Integer || current instanceof Long)) {
	        throw new NosqlException("$bit can only be applied to an int or a long: " + path);
	    }
	    if (!(arg instanceof BSONObject) || arg instanceof List) {
	        throw new NosqlException("$bit needs a document of and, or, xor");
	    }
	    BSONObject ops = (BSONObject) arg;
	    boolean isLong = current instanceof Long;
	    long result = ((Number) current).longValue();
	    // Operations apply in the document's key order to a running long: 13 with {and:10} gives
	    // 8, and a following {or:1} gives 9.
	    for (String op : ops.keySet()) {
	        Object operand = ops.get(op);
	        if (!(operand instanceof Integer || operand instanceof Long)) {
	            throw new NosqlException("$bit " + op + " needs an int or a long");
	        }
	        isLong |= operand instanceof Long;
	        long value = ((Number) operand).longValue();
	        if (op.equals("and")) {
	            result &= value;
	        } else if (op.equals("or")) {
	            result |= value;
	        } else if (op.equals("xor")) {
	            result ^= value;
	        } else {
	            throw new NosqlException(9016, "unknown $bit operation: " + op);
	        }
	    }
	    // The result stays an int unless the field or any operand was a long; for an int, the cast
	    // keeps only the low 32 bits.
	    return isLong ? (Number) Long.valueOf(result) : (Number) Integer.valueOf((int) result);
	}

	// ------------------------------------------------------------------------------------------
	// The positional $ and the conditions of $pull

	/**
	 * Replaces the "$" part of a path by the index of the first element of the array before it
	 * that the query's conditions on that array match.
	 */
	private static String resolvePositional(BasicDBObject doc, String path, DBObject query) {
	    String[] parts = path.split("\\.");
	    // Only the first $ part is resolved; a path starting with $, such as "$.a", has no array
	    // before it and fails below.
	    int at = Arrays.asList(parts).indexOf("$");
	    if (at < 0) {
	        return path;
	    }
	    String arrayPath = join(parts, 0, at);
	    Object array = at == 0 ? null : getField(doc, arrayPath);
	    List<Object[]> conditions = new ArrayList<Object[]>();
	    if (query != null) {
	        collectConditions(query, arrayPath, conditions);
	    }
	    // Every collected condition must match the same element, and the first such index replaces
	    // $. For example, query {grades:{$gte:85}} and path "grades.$" on [80, 85, 90] gives
	    // "grades.1".
	    if (array instanceof List && !conditions.isEmpty()) {
	        List<?> elements = (List<?>) array;
	        for (int i = 0; i < elements.size(); i++) {
	            boolean matches = true;
	            for (Object[] condition : conditions) {
	                matches = matches && (condition[0] == null ? elementMatches(elements.get(i), condition[1])
	                        : fieldMatches(elements.get(i), (String) condition[0], condition[1]));
	            }
	            if (matches) {
	                parts[at] = String.valueOf(i);
	                return join(parts, 0, parts.length);
	            }
	        }
	    }
	    // No array, no condition on it in the query, or no matching element all end here with
	    // 16650.
	    throw new NosqlException(16650, POSITIONAL_NOT_FOUND);
	}

	private static void collectConditions(BSONObject query, String arrayPath, List<Object[]> conditions) {
	    for (String key : query.keySet()) {
	        Object condition = query.get(key);
	        if (key.equals("$and") && condition instanceof List) {
	            for (Object member : (List<?>) condition) {
	                if (member instanceof BSONObject) {
	                    collectConditions((BSONObject) member, arrayPath, conditions);
	                }
	            }
	        } else if (key.equals(arrayPath)) {
	            // A condition on the array field itself tests each element as a whole, with a null
	            // key. A dotted key below the field, such as "items.qty", tests the rest of the
	            // path ("qty") against document elements.
	            conditions.add(new Object[] { null, condition });
	        } else if (key.startsWith(arrayPath + ".")) {
	            conditions.add(new Object[] { key.substring(arrayPath.length() + 1), condition });
	        }
	    }
	}

	/**
	 * Whether an array element matches a condition: a value (equal, or a regular expression), an
	 * operator document ({$gte: 6}, {$in: [...]}, {$elemMatch: ...}), or a query on the fields
	 * of a document element ({score: {$gt: 5}, item: "B"}).
	 */
	private static boolean elementMatches(Object element, Object condition) {
	    // An operator document is recognised by its first key alone.
	    if (isOperatorObject(condition)) {
	        return operatorsMatch(element, (BSONObject) condition);
	    }
	    // A plain document condition checks only its own keys against the element's fields, so
	    // extra fields in the element do not prevent a match.
	    if (condition instanceof BSONObject && !(condition instanceof List)) {
	        if (!(element instanceof BSONObject) || element instanceof List) {
	            return false;
	        }
	        BSONObject query = (BSONObject) condition;
	        for (String key : query.keySet()) {
	            if (!fieldMatches(element, key, query.get(key))) {
	                return false;
	            }
	        }
	        return true;
	    }
	    if (condition instanceof Pattern) {
	        // find rather than matches, so the pattern may match anywhere in the string; an
	        // element that is not a string never matches a pattern.
	        return element instanceof String && ((Pattern) condition).matcher((String) element).find();
	    }
	    return valuesEqual(element, condition);
	}

	private static boolean fieldMatches(Object element, String key, Object condition) {
	    if (!(element instanceof BSONObject) || element instanceof List) {
	        return false;
	    }
	    if (!isOperatorObject(condition)) {
	        // A plain value condition is handed to BsonMatcherKeyValue with the key as written, so
	        // the key may be a dotted path inside the element.
	        return new BsonMatcherKeyValue(key, condition).matches((BSONObject) element);
	    }
	    Object value = getField((BSONObject) element, key);
	    // The operators are tried on the value itself, then on each member when it is an array, so
	    // {qty:{$gt:5}} matches an element whose qty is [1, 7].
	    if (operatorsMatch(value, (BSONObject) condition)) {
	        return true;
	    }
	    if (value instanceof List) {
	        for (Object member : (List<?>) value) {
	            if (operatorsMatch(member, (BSONObject) condition)) {
	                return true;
	            }
	        }
	    }
	    return false;
	}

	private static boolean operatorsMatch(Object value, BSONObject operators) {
	    // Every operator in the document must match, and the loop returns false at the first one
	    // that fails.
	    for (String op : operators.keySet()) {
	        Object arg = operators.get(op);
	        boolean matches;
	        if (op.equals("$eq")) {
	            matches = valuesEqual(value, arg);
	        } else if (op.equals("$ne")) {
	            matches = !valuesEqual(value, arg);
	        } else if (op.equals("$gt") || op.equals("$gte") || op.equals("$lt") || op.equals("$lte")) {
	            // Values of different kinds never match, so {$gt:5} is false for the string "9"
	            // instead of comparing across types.
	            matches = sameTypeBracket(value, arg);
	            if (matches) {
	                int cmp = MongoObjectComparator.compareObjects(value, arg);
	                matches = op.equals("$gt") ? cmp > 0 : op.equals("$gte") ? cmp >= 0 : op.equals("$lt") ? cmp < 0 : cmp <= 0;
	            }
	        } else if (op.equals("$in") || op.equals("$nin")) {
	            if (!(arg instanceof List)) {
	                throw new NosqlException(op + " needs an array");
	            }
	            matches = false;
	            for (Object member : (List<?>) arg) {
	                // Document members are wrapped in $eq so they are compared as whole values,
	                // not read as a field query. $in keeps the found flag and $nin inverts it.
	                matches = matches || elementMatches(value, member instanceof BSONObject ? new BasicDBObject("$eq", member) : member);
	            }
	            matches = op.equals("$in") == matches;
	        } else if (op.equals("$exists")) {
	            // A missing field and a null value both read as null, so both count as absent for
	            // $exists.
	            matches = (value != null) == MongoValueUtils.isMongoTrueValue(arg);
	        } else if (op.equals("$not")) {
	            matches = !elementMatches(value, arg);
	        } else if (op.equals("$regex")) {
	            // Flags from a Pattern argument and from $options are combined, so a pattern with
	            // $options "i" matches case-insensitively.
	            int flags = (arg instanceof Pattern ? ((Pattern) arg).flags() : 0) | regexFlags(operators.get("$options"));
	            String regex = arg instanceof Pattern ? ((Pattern) arg).pattern() : arg.toString();
	            matches = value instanceof String && Pattern.compile(regex, flags).matcher((String) value).find();
	        } else if (op.equals("$options") && operators.containsField("$regex")) {
	            matches = true;
	        } else if (op.equals("$size")) {
	            // Only an array value can match, and a fractional size is truncated by intValue
	            // before the comparison.
	            matches = value instanceof List && arg instanceof Number && ((List<?>) value).size() == ((Number) arg).intValue();
	        } else if (op.equals("$elemMatch")) {
	            matches = false;
	            if (value instanceof List) {
	                for (Object member : (List<?>) value) {
	                    // On an array, one member must meet the whole condition; on a value that
	                    // is not an array, the condition tests that value directly.
	                    matches = matches || elementMatches(member, arg);
	                }
	            } else {
	                matches = elementMatches(value, arg);
	            }
	        } else {
	            throw new NosqlException("Unsupported operator in an update condition: " + op);
	        }
	        if (!matches) {
	            return false;
	        }
	    }
	    return true;
	}

	/** The Pattern flags of the $options of a $regex: i, m, s and x. */
	private static int regexFlags(Object options) {
	    int flags = 0;
	    String text = options == null ? "" : options.toString();
	    for (int i = 0; i < text.length(); i++) {
	        char c = text.charAt(i);
	        // Letters other than i, m, s and x are ignored.
	        if (c == 'i') {
	            flags |= Pattern.CASE_INSENSITIVE;
	        } else if (c == 'm') {
	            flags |= Pattern.MULTILINE;
	        } else if (c == 's') {
	            flags |= Pattern.DOTALL;
	        } else if (c == 'x') {
	            flags |= Pattern.COMMENTS;
	        }
	    }
	    return flags;
	}

	/** $gt and its kin compare only values of one kind: numbers with numbers, strings with strings, ... */
	private static boolean sameTypeBracket(Object a, Object b) {
	    if (a == null || b == null) {
	        return false;
	    }
	    // Any two numbers compare across number types, such as int 5 with double 5.5, but a number
	    // never compares with a string, and documents never compare at all.
	    if (a instanceof Number || b instanceof Number) {
	        return a instanceof Number && b instanceof Number;
	    }
	    return a.getClass().equals(b.getClass()) && !(a instanceof BSONObject);
	}

	private static boolean isOperatorObject(Object value) {
	    if (!(value instanceof BSONObject) || value instanceof List) {
	        return false;
	    }
	    Iterator<String> keys = ((BSONObject) value).keySet().iterator();
	    // An empty document has no first key and so is not an operator document.
	    return keys.hasNext() && keys.next().startsWith("$");
	}

	private static boolean contains(List<?> array, Object value) {
	    for (Object element : array) {
	        if (valuesEqual(element, value)) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Equality as a document store sees it: numbers by value (1 equals 1.0), documents field by
	 * field in order, arrays element by element.
	 */
	private static boolean valuesEqual(Object a, Object b) {
	    if (a == null || b == null) {
	        return a == b;
	    }
	    if (a instanceof Number && b instanceof Number) {
	        return MongoObjectComparator.compareNumbers((Number) a, (Number) b) == 0;
	    }
	    if (a instanceof List && b instanceof List) {
	        List<?> x = (List<?>) a;
	        List<?> y = (List<?>) b;
	        if (x.size() != y.size()) {
	            return false;
	        }
	        for (int i = 0; i < x.size(); i++) {
	            if (!valuesEqual(x.get(i), y.get(i))) {
	                return false;
	            }
	        }
	        return true;
	    }
	    if (a instanceof BSONObject && b instanceof BSONObject && !(a instanceof List) && !(b instanceof List)) {
	        BSONObject x = (BSONObject) a;
	        BSONObject y = (BSONObject) b;
	        if (!new ArrayList<String>(x.keySet()).equals(new ArrayList<String>(y.keySet()))) {
	            return false;
	        }
	        for (String key : x.keySet()) {
	            if (!valuesEqual(x.get(key), y.get(key))) {
	                return false;
	            }
	        }
	        return true;
	    }
	    return a.equals(b);
	}

	// ------------------------------------------------------------------------------------------
	// Dotted paths through documents and arrays ("a.b.2.c")

	/**
	 * A copy that the update may change freely: documents become BasicDBObject and arrays
	 * BasicDBList, all the way down.
	 */
	private static Object copyValue(Object value) {
	    // Lists are handled first so that an array that is also a BSONObject is copied as a
	    // BasicDBList, not as a document.
	    if (value instanceof List) {
	        BasicDBList copy = new BasicDBList();
	        for (Object element : (List<?>) value) {
	            copy.add(copyValue(element));
	        }
	        return copy;
	    }
	    if (value instanceof BSONObject) {
	        BSONObject doc = (BSONObject) value;
	        BasicDBObject copy = new BasicDBObject();
	        for (String key : doc.keySet()) {
	            copy.put(key, copyValue(doc.get(key)));
	        }
	        return copy;
	    }
	    // Other values, such as strings, numbers and dates, are returned as the same object.
	    return value;
	}

	/**
	 * The document or array that holds the last part of a path. Missing parts are created as
	 * documents when create is set, else null is returned; a part that holds a plain value
	 * cannot be gone through.
	 */
	private static BSONObject parentOf(BSONObject doc, String path, boolean create) {
	    String[] parts = path.split("\\.");
	    BSONObject current = doc;
	    for (int i = 0; i < parts.length - 1; i++) {
	        Object next = getChild(current, parts[i]);
	        if (next == null) {
	            if (!create) {
	                return null;
	            }
	            next = new BasicDBObject();
	            putChild(current, parts[i], next, path);
	        } else if (!(next instanceof BSONObject)) {
	            if (!create) {
	                return null;
	            }
	            throw new NosqlException(10145, "cannot use the part (" + parts[i] + " of " + path
	                    + ") to traverse the element " + next);
	        }
	        current = (BSONObject) next;
	    }
	    return current;
	}

	private static Object getChild(BSONObject container, String key) {
	    // Arrays are entered only by numeric parts, so "tags.x" finds nothing when tags is an
	    // array.
	    if (container instanceof List && !isIndex(key)) {
	        return null;
	    }
	    return container.get(key);
	}

	private static void putChild(BSONObject container, String key, Object value, String path) {
	    if (container instanceof List && !isIndex(key)) {
	        throw new NosqlException(10145, "cannot use the part (" + key + " of " + path + ") to traverse an array");
	    }
	    container.put(key, value);
	}

	private static boolean isIndex(String key) {
	    // At most nine digits, so the index always fits the int that Integer.parseInt returns in
	    // hasField.
	    if (key.isEmpty() || key.length() > 9) {
	        return false;
	    }
	    for (int i = 0; i < key.length(); i++) {
	        if (!Character.isDigit(key.charAt(i))) {
	            return false;
	        }
	    }
	    return true;
	}

	private static String lastPart(String path) {
	    // With no dot, lastIndexOf gives -1 and the whole path is returned.
	    return path.substring(path.lastIndexOf('.') + 1);
	}

	private static String join(String[] parts, int from, int to) {
	    StringBuilder sb = new StringBuilder();
	    for (int i = from; i < to; i++) {
	        sb.append(i > from ? "." : "").append(parts[i]);
	    }
	    return sb.toString();
	}

	private static Object getField(BSONObject doc, String path) {
	    BSONObject parent = parentOf(doc, path, false);
	    return parent == null ? null : getChild(parent, lastPart(path));
	}

	private static boolean hasField(BSONObject doc, String path) {
	    BSONObject parent = parentOf(doc, path, false);
	    String last = lastPart(path);
	    if (parent instanceof List) {
	        // An array index counts as present only when it is below the size, so "a.2" on a
	        // two-element array is absent.
	        return isIndex(last) && Integer.parseInt(last) < ((List<?>) parent).size();
	    }
	    return parent != null && parent.containsField(last);
	}

	private static void setField(BSONObject doc, String path, Object value) {
	    // parentOf with create set builds missing documents along the path before the last part is
	    // written.
	    putChild(parentOf(doc, path, true), lastPart(path), value, path);
	}

	/**
	 * Removes a field; an array element is set to null instead, so the other elements keep
	 * their places.
	 */
	private static void unsetField(BSONObject doc, String path) {
	    BSONObject parent = parentOf(doc, path, false);
	    String last = lastPart(path);
	    if (parent instanceof List) {
	        if (hasField(doc, path)) {
	            parent.put(last, null);
	        }
	    } else if (parent != null) {
	        parent.removeField(last);
	    }
	}
}
