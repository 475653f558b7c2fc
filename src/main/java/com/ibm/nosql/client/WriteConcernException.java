/*
 * Wraps a CommandResult in an exception, passing its code and string form to the parent and
 * keeping it for getCommandResult.
 */
package com.ibm.nosql.client;

public class WriteConcernException extends NosqlException {

	private static final long serialVersionUID = 841056799207039974L;
	private final CommandResult commandResult;

	public WriteConcernException(CommandResult commandResult) {
		super(commandResult.getCode(), commandResult.toString());
		this.commandResult = commandResult;
	}

	public CommandResult getCommandResult() {
		return commandResult;
	}
}
