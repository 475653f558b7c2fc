/*
 * Contract for one named command, run by doAction with its arguments.
 */
package com.ibm.nosql.json.cmd;

public interface FunctionAction {
    public Object doAction(Object[] cmds);

    public void help();
}
