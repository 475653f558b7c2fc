/*
 * Checks the validation rules of the flag argument types. Integer bounds are inclusive and accept
 * text or an Integer only. A file argument must name an existing file that is not a directory. A
 * text pattern must cover the whole value. Predefined options are matched with case.
 */
package com.ibm.arcs.basic.flag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlagArgumentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void integerBoundsAreInclusive() {
		IntegerFlagArgument arg = new IntegerFlagArgument("port", 1, 10);
		assertEquals(AbstractFlagArgument.Type.INTEGER, arg.getType());
		// Both ends of 1..10 pass, whether given as text or as an Integer.
		assertTrue(arg.isValid("1") && arg.isValid(10));
		// A Long 5 is rejected even though it lies in range, and null is rejected too.
		assertFalse(arg.isValid("0") || arg.isValid(11) || arg.isValid("x") || arg.isValid(5L) || arg.isValid(null));
		// An integer argument built without bounds reports the TEXT type.
		assertEquals(AbstractFlagArgument.Type.TEXT, new IntegerFlagArgument("n").getType());
	}

	@Test
	public void fileIsNoDirectory() throws Exception {
		File file = folder.newFile("listener.properties");
		FileFlagArgument arg = new FileFlagArgument("config");
		assertEquals("config", arg.getName());
		// The existing file's path with "@2" appended is still accepted, while an extra "x" names
		// a missing file.
		assertTrue(arg.isValid(file) && arg.isValid(file.getPath() + "@2"));
		assertFalse(arg.isValid(folder.getRoot()) || arg.isValid(file.getPath() + "x"));
		assertTrue(new DirectoryFlagArgument("dir").isValid(folder.getRoot().getPath()));
		assertFalse(new DirectoryFlagArgument("dir").isValid(file));
	}

	@Test
	public void textAndOptionsMatchWholly() {
		TextFlagArgument text = new TextFlagArgument("name", "[a-z]+");
		assertTrue(text.isValid("abc"));
		assertFalse(text.isValid("abc1") || text.isValid(1));
		PredefinedFlagArgument options = new PredefinedFlagArgument("type", new String[] { "mongo", "rest" });
		assertTrue(options.isValid("rest"));
		assertFalse(options.isValid("REST"));
	}
}
