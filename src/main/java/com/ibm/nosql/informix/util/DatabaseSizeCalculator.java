/*
 * Chooses how a database's size is measured and then measures it: the static factory reads a
 * strategy from a command specification or, failing that, from the session options, and calculate
 * dispatches to the matching DB size method. A strategy may be a plain name such as "compute", or
 * a document whose first key names it, where an "estimate" entry also carries the divisor passed
 * to DB.estimateSize. Unknown or unparseable input falls back to ESTIMATE with a divisor of 10.
 */
package com.ibm.nosql.informix.util;

import com.ibm.arcs.basic.unit.ByteValue;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.JSONDBCallback;
import com.ibm.nosql.client.SessionOptions;
import com.informix.json.JSON;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;

public class DatabaseSizeCalculator {

    public static enum Strategy {
        COMPUTE("compute"),
        ESTIMATE("estimate"),
        NONE("none"),
        PER_DATABASE_SPACES("perDatabaseSpaces");

        public static final String KEY = "sizeStrategy";

        private final String id;

        private Strategy(String id){
            this.id = id;
        }

        public String id(){
            return id;
        }

        /**
         * Matches either the id or the enum constant name, ignoring case, so "perDatabaseSpaces"
         * and "PER_DATABASE_SPACES" both give PER_DATABASE_SPACES; no match, including a null
         * string, gives null.
         */
        public static Strategy parse(String s){
            for(Strategy dss : Strategy.values()) {
                if(dss.id().equalsIgnoreCase(s) || dss.name().equalsIgnoreCase(s))
                    return dss;
            }
            return null;
        }
    }

    private static final Strategy DEFAULT_STRATEGY = Strategy.ESTIMATE;

    private static final long DEFAULT_ESTIMATE_STRATEGY_DIVISOR = 10;

    private final Strategy strategy;
    private final long estimateStrategyDivisor;

    protected DatabaseSizeCalculator(){
        this(DEFAULT_STRATEGY, 10);
    }

    protected DatabaseSizeCalculator(Strategy strategy){
        this(strategy, DatabaseSizeCalculator.DEFAULT_ESTIMATE_STRATEGY_DIVISOR);
    }

    protected DatabaseSizeCalculator(Strategy strategy, long estimateStrategyDivisor){
        this.strategy = strategy;
        this.estimateStrategyDivisor = estimateStrategyDivisor;
    }

    public static DatabaseSizeCalculator getDatabaseSizeCalculator(SessionOptions options, BSONObject specification){
        Strategy tempStrategy = null;
        Long tempEstimateDivisor = null;

        // The session option is consulted only when the specification has no sizeStrategy field,
        // so a specification that has one always wins over the option.
        if(specification == null || specification.containsField("sizeStrategy") != true) {
            // get from Informix options if possible
            String s = options.getCommandListDatabasesSizeStrategy();
            // A bare strategy name in the option is used at once with the default divisor of 10,
            // and JSON parsing is skipped.
            tempStrategy = Strategy.parse(s);
            if(tempStrategy != null)
                // options are better so return
                return new DatabaseSizeCalculator(tempStrategy);
            // attempt to parse and add to the specification
            Object o;
            try {
                // Otherwise the option is read as JSON, and a document or string result is merged
                // into the specification so that the shared code below interprets it.
                o = JSON.parse(s, new JSONDBCallback());

                if (o instanceof BSONObject) {
                    BSONObject doc = (BSONObject) o;

                    // With no specification, the parsed document becomes the whole specification,
                    // so it is that document's own sizeStrategy field that is read below.
                    if (specification == null) {
                        specification = doc;
                    } else {
                        specification.put("sizeStrategy", doc);
                    }
                } else if (o instanceof String) {
                    if (specification == null) {
                        specification = new BasicBSONObject();
                    }
                    specification.put("sizeStrategy", (String) o);
                } else {
                    // we have nothing. Return default.
                    return new DatabaseSizeCalculator();
                }

            }catch(Exception e) {
                // Unparseable option. Return default.
                return new DatabaseSizeCalculator();
            }
        }

        // A string names the strategy. For a document such as {"estimate": 2.9}, the first key is
        // the strategy and, for ESTIMATE, the estimate value is truncated to a long divisor, here
        // 2. An absent or other-typed value means ESTIMATE.
        Object value = specification.get(Strategy.KEY);

        if(value instanceof String) {
            tempStrategy = Strategy.parse((String)value);
        } else if (value instanceof BSONObject) {
            tempStrategy = Strategy.parse(((BSONObject)value).keySet().iterator().next());
            if(Strategy.ESTIMATE.equals(tempStrategy)) {
                String divisorString = ((BSONObject)value).get("estimate").toString();
                tempEstimateDivisor = new Double(divisorString).longValue();
            }
        } else {
            tempStrategy = Strategy.ESTIMATE;
        }

        // An unknown name falls back to the default calculator. Otherwise a parsed divisor is used
        // only when the strategy was ESTIMATE, and every other case gets 10.
        if(tempStrategy == null)
            return new DatabaseSizeCalculator(); // default size calculator.
        else if(tempEstimateDivisor != null)
            return new DatabaseSizeCalculator(tempStrategy, tempEstimateDivisor);
        else
            return new DatabaseSizeCalculator(tempStrategy, DEFAULT_ESTIMATE_STRATEGY_DIVISOR);
    }

    public ByteValue calculate(DB db){
        switch(strategy){
            case NONE:
                return ByteValue.ZERO;
            case COMPUTE:
                return db.computeSize();
            case ESTIMATE:
                return db.estimateSize(estimateStrategyDivisor, false);
            case PER_DATABASE_SPACES:
                return db.computeSizePerDatabaseSpaces();
            default:
                return ByteValue.ZERO;
        }
    }
}
