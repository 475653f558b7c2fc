/*
 * Maps keys to FunctionAction instances and also serves as a Rhino Callable. A script call uses
 * its first argument as the key and runs the matching action with the full argument array. If no
 * action matches, it returns a message text.
 */
package com.ibm.nosql.json.cmd;

import com.ibm.nosql.json.api.DBException;
import com.ibm.nosql.json.resources.Messages;

import java.util.HashMap;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class FunctionHandler<K, V extends FunctionAction> implements Callable {
    private HashMap<K, V> functionActions_ = new HashMap<K, V>();

    public V getAction(K action) {
        return (V) functionActions_.get(action);
    }

    public Object executionAction(V action, Object[] cmds) {
        return action.doAction(cmds);
    }

    public void addFunctionAction(K key, V action) {
        V existingaction = (V) functionActions_.get(key);
        // A second add under a key that holds a non-null action throws DBException instead of
        // replacing it.
        if (existingaction != null)    
            throw new DBException(Messages.getText("TXT_9901", (action.getClass().getSimpleName()), Integer.valueOf(102), key));
        functionActions_.put(key, action);
    }

    public void deleteAction(K action) {
        if (functionActions_.containsKey(action))
            functionActions_.remove(action);
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // The name stays in args, so the action sees it at index 0.
        K methodName = (K) args[0];
        V action = getAction(methodName);
        if (action == null) {
            return Messages.getText("TXT_0101", methodName);
        }
        return executionAction(action, args);
    }

    public HashMap<K, V> getFunctionActions() {
        return functionActions_;
    }
}
