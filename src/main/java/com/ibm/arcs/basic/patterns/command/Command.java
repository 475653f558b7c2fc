/*
 * A single-action contract whose execute may throw any Exception.
 */
package com.ibm.arcs.basic.patterns.command;

public interface Command {
    void execute() throws Exception;
}
