package com.ibm.nosql.json.resources;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessagesTest {

    @Test
    public void argumentsAndUnknownKeys() {
        assertEquals("Index <ix> was not created: no room", Messages.getText("TXT_1148", "Index <ix>", "no room"));
        assertEquals("- finds the documents whose age is greater than 5",
            Messages.getText("USE_FIND_FRIENDS_AGE_GT", 5));
        assertEquals("TXT_4711", Messages.getText("TXT_4711"));
        assertEquals("EXT_01510", Messages.getText("EXT_01510", "x"));
    }

    @Test
    public void multiLine() {
        String text = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen\nnext";
        assertEquals("    one two three four five six seven eight nine ten eleven twelve thirteen\n"
            + "    fourteen fifteen\n    next", Messages.getMultiLine(text, "    ", null, true));
        assertEquals("> a\n  b", Messages.getMultiLine("a\nb", "  ", "> ", false));
    }
}
