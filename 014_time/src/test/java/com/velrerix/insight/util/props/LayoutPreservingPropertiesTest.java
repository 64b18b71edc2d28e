/*
 * Checks that edits to a properties file rewrite only the entries they touch, and that values
 * written to a new file read back unchanged.
 */
package com.velrerix.insight.util.props;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LayoutPreservingPropertiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testChangesOnlyTheEditedLines() throws IOException {
		File file = tmp.newFile("insight.properties");
		// The comment line ending in a backslash does not continue, so the next line is still the
		// entry b, whose value runs on to the line after it.
		Files.write(file.toPath(), Arrays.asList(
				"# header", "a = 1", "", "! note \\", "b=two \\", "  parts", "c:3"), StandardCharsets.ISO_8859_1);
		LayoutPreservingProperties props = new LayoutPreservingProperties(file);

		// An edited entry is rewritten as key=value and loses its original spacing, while a new
		// key such as d is appended at the end.
		assertEquals("1", props.setProperty("a", "10"));
		// Setting an unchanged value keeps the original line with its colon.
		assertEquals("3", props.setProperty("c", "3"));
		assertNull(props.setProperty("d", 5));
		// The removed value joins its continuation line without that line's leading spaces.
		assertEquals("two parts", props.removeProperty("b"));
		props.writeToFile();

		assertEquals(Arrays.asList("# header", "a=10", "", "! note \\", "c:3", "d=5"),
				Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void testNewFileKeepsSpecialValuesReadable() throws IOException {
		File file = new File(tmp.getRoot(), "new.properties");
		LayoutPreservingProperties props = new LayoutPreservingProperties(file);
		props.setProperty("key with=sep", " line1\nline2 \u00e9");
		props.writeToFile();

		Properties loaded = PropertiesUtil.loadFromFile(file);
		assertEquals(1, loaded.size());
		assertEquals(" line1\nline2 \u00e9", loaded.getProperty("key with=sep"));
		assertEquals(" line1\nline2 \u00e9", new LayoutPreservingProperties(file).removeProperty("key with=sep"));
	}
}
