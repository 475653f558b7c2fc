/*
 * Checks that OnException.parse turns a comma list of action ids into actions in the given order,
 * trimming spaces and accepting both lower and upper case, that toString parses back to an equal
 * value, and that an unknown id or a blank list throws IllegalArgumentException.
 */
package com.ibm.nosql.server;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.ibm.nosql.server.OnException.Action;

public class OnExceptionTest {

    @Test
    public void parsesActionListsInOrder() {
        assertEquals(Arrays.asList(Action.REPLY),
                new ArrayList<Action>(OnException.parse(Action.REPLY.id()).getActions()));
        OnException two = OnException.parse(" closeSession , REPLY");
        assertEquals(Arrays.asList(Action.CLOSE_SESSION, Action.REPLY), new ArrayList<Action>(two.getActions()));
        assertEquals(two, OnException.parse(two.toString()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsUnknownActions() {
        // restart is unknown, so the whole list is rejected even though reply is valid.
        OnException.parse("reply,restart");
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsEmptyList() {
        OnException.parse(" ");
    }
}
