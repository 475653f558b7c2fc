/*
 * Checks how CommandResult turns a server reply into an exception. Code 11000 gives
 * NosqlException.DuplicateKey, and other write errors give WriteConcernException with their code.
 * A reply with ok 0 gives its errmsg and code, and a clean reply gives no exception. Also checks
 * that NosqlException takes its code from an SQLException or NosqlException cause, falling back to
 * UNKNOWN_CODE.
 */
package com.ibm.nosql.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

public class CommandResultTest {

    /**
     * Builds a reply with n set to 2 and the given err text. A null code leaves the code field out
     * entirely rather than storing null.
     */
    private static CommandResult result(Object ok, String err, Integer code) {
        CommandResult result = new CommandResult(null);
        result.put("n", 2);
        result.put("err", err);
        if (code != null) {
            result.put("code", code);
        }
        result.put("ok", ok);
        return result;
    }

    @Test
    public void duplicateKeyCodesGiveDuplicateKey() {
        // ok is 1.0 yet err is set, so the command ran but the write failed.
        NosqlException e = result(1.0, "E11000 duplicate key", 11000).getException();
        assertTrue(e instanceof NosqlException.DuplicateKey);
        assertEquals(11000, e.getCode());
    }

    @Test
    public void otherWriteErrorsKeepTheirCode() {
        CommandResult result = result(1.0, "unique constraint violated", -268);
        NosqlException e = result.getException();
        assertTrue(e instanceof WriteConcernException);
        assertEquals(-268, e.getCode());
        // WriteResult reads n from the same reply regardless of its error.
        assertEquals(2, new WriteResult(result, WriteConcern.ACKNOWLEDGED).getN());
        try {
            // throwOnError throws the same exception type, and that exception carries the reply it
            // came from.
            result.throwOnError();
            fail();
        } catch (WriteConcernException expected) {
            assertEquals(result, expected.getCommandResult());
        }
    }

    @Test
    public void failedCommandAndSuccess() {
        CommandResult failed = new CommandResult(null);
        failed.append("ok", 0.0).append("errmsg", "no such cmd").append("code", 59);
        assertEquals("no such cmd", failed.getException().getMessage());
        assertEquals(59, failed.getException().getCode());

        CommandResult success = result(1.0, null, null);
        assertNull(success.getException());
        // With no err and ok at 1.0, throwOnError returns normally.
        success.throwOnError();
    }

    @Test
    public void exceptionCodeComesFromSqlCause() {
        // -239 is taken from the SQLException's vendor code, not its SQL state.
        assertEquals(-239, new NosqlException("insert failed", new SQLException("dup", "23000", -239)).getCode());
        assertEquals(-239, new NosqlException(new NosqlException(-239, "dup")).getCode());
        // With no cause to take a code from, the code is UNKNOWN_CODE.
        assertEquals(NosqlException.UNKNOWN_CODE, new NosqlException("plain").getCode());
    }
}
