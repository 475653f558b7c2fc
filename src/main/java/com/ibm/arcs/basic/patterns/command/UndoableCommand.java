/*
 * Adds to Command an undo step and a getter returning another Command.
 */
package com.ibm.arcs.basic.patterns.command;

public interface UndoableCommand extends Command {
    void undo() throws Exception;
    Command getUndoCommand( );
}
