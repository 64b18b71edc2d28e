package com.velrerix.insight.util.props;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Edits a properties file in place: comments, blank lines, the order and the text of
 * the entries that were not changed are written back as they were read. A new
 * property is appended at the end.
 */
public class LayoutPreservingProperties {
	private final File propsFile;
	/** Each logical line of the file: the property key (null for a comment/blank line) and its text */
	private final List<Map.Entry<String,String>> lines = new ArrayList<Map.Entry<String,String>>();
	/**
	 * Unescaped value of each key as Properties reads it; when a key appears on several lines, the
	 * last line's value is kept.
	 */
	private final Map<String,String> values = new HashMap<String,String>();

	/**
	 * @param file The properties file - read now if it exists
	 * @throws UncheckedIOException if the file exists but cannot be read
	 */
	public LayoutPreservingProperties(File file) {
		propsFile = file;
		if (!file.exists()) {
			return;
		}

		// ISO-8859-1 is the charset Properties.load and store use for streams, so the raw text is
		// kept byte for byte.
		try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
			StringBuilder logical = null;
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String start = line.stripLeading();
				// Once an entry is continued, every following line belongs to it, even one
				// starting with '#' or '!'.
				if (logical != null) {
					// The physical lines are rejoined with this system's separator, which
					// writeToFile writes back.
					logical.append(System.lineSeparator()).append(line);
				} else if (start.startsWith("#") || start.startsWith("!")) {
					addLine(line);	// a comment never continues on the next line
					continue;
				} else {
					logical = new StringBuilder(line);
				}

				if (!isContinued(line)) {
					addLine(logical.toString());
					logical = null;
				}
			}
			// The file's last line ended with a continuation backslash; keep what was gathered.
			if (logical != null) {
				addLine(logical.toString());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Only an odd run of trailing backslashes continues: "a=x\" does, "a=x\\" ends with an escaped
	 * backslash.
	 */
	private static boolean isContinued(String line) {
		int count = 0;
		for (int i = line.length() - 1; (i >= 0) && (line.charAt(i) == '\\'); i--) {
			count++;
		}
		return (count % 2) != 0;
	}

	private void addLine(String text) throws IOException {
		// Each logical line is parsed alone: a comment, a blank or a whitespace-only line yields
		// no key.
		Properties parsed = new Properties();
		parsed.load(new StringReader(text));
		String key = parsed.stringPropertyNames().isEmpty() ? null : parsed.stringPropertyNames().iterator().next();
		lines.add(new SimpleEntry<String,String>(key, text));
		if (key != null) {
			values.put(key, parsed.getProperty(key));
		}
	}

	public File getPropsFile() {
		return propsFile;
	}

	/**
	 * @return The previous value - {@code null} if none. Setting the current value
	 * leaves the line as it is.
	 */
	public String setProperty(String key, Serializable value) {
		String text = value.toString();
		String prev = values.put(key, text);
		if (text.equals(prev)) {
			return prev;
		}

		// Every line holding the key is rewritten, so duplicates all get the new text.
		String line = formatLine(key, text);
		boolean found = false;
		for (Map.Entry<String,String> e : lines) {
			if (key.equals(e.getKey())) {
				e.setValue(line);
				found = true;
			}
		}
		if (!found) {
			lines.add(new SimpleEntry<String,String>(key, line));
		}

		return prev;
	}

	/**
	 * @return The removed value - {@code null} if there was none
	 */
	public String removeProperty(String key) {
		// Comment lines above the removed entries are kept.
		lines.removeIf(e -> key.equals(e.getKey()));
		return values.remove(key);
	}

	/**
	 * @throws UncheckedIOException if the file cannot be written
	 */
	public void writeToFile() {
		// Replaces the whole file, creating it if missing; every line, the last included, ends
		// with the system separator.
		try (Writer out = Files.newBufferedWriter(propsFile.toPath(), StandardCharsets.ISO_8859_1)) {
			for (Map.Entry<String,String> e : lines) {
				out.write(e.getValue());
				out.write(System.lineSeparator());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return The line {@link Properties#store} writes for the pair (escaped and in ISO-8859-1)
	 */
	private static String formatLine(String key, String value) {
		Properties single = new Properties();
		single.setProperty(key, value);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			single.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// store escapes line breaks in the key and value, so the pair is always one physical line.
		String[] stored = out.toString(StandardCharsets.ISO_8859_1).split("\\R");
		return stored[stored.length - 1];	// after the date comment
	}
}
