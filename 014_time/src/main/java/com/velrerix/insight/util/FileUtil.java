package com.velrerix.insight.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class FileUtil {
	private FileUtil () {
		throw new UnsupportedOperationException("No instance");
	}

	/**
	 * Orders by absolute path; {@code null} comes before any file.
	 */
	public static int compareByAbsolutePath (File f1, File f2) {
		// Also covers both arguments being null.
		if (f1 == f2) {
			return 0;
		} else if (f1 == null) {
			return -1;
		} else if (f2 == null) {
			return 1;
		}
		// Compares path strings; whether case matters depends on the platform.
		return f1.getAbsoluteFile().compareTo(f2.getAbsoluteFile());
	}

	/**
	 * @return {@code true} only if the directory (and any missing parents) was created now
	 */
	public static boolean createDir (File dir) {
		// Also false when the directory already exists, as well as on failure.
		return dir.mkdirs();
	}

	/**
	 * Deletes the file or the directory with all its content.
	 */
	public static void deleteAll (File file) {
		// listFiles returns null for plain files and on I/O errors, which ends the recursion.
		File[] children=file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		// The result is not checked, so an entry that cannot be deleted stays, and so does every
		// directory above it, without any error.
		file.delete();
	}

	/**
	 * @return The {@code Main-Class} of the JAR manifest - {@code null} if none
	 */
	public static String getMainClass (File jar) throws IOException {
		try (JarFile jarFile=new JarFile(jar)) {
			Manifest man=jarFile.getManifest();
			return (man == null) ? null : man.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
		}
	}

	public static File getTmpLocation (String name) {
		return new File(System.getProperty("java.io.tmpdir"), name);
	}

	public static boolean isJarFileName (String name) {
		return (name != null) && name.toLowerCase().endsWith(".jar");
	}

	public static boolean isJarFileName (File file) {
		return isJarFileName(file.getName());
	}

	public static boolean isRelativePath (String path) {
		return !new File(path).isAbsolute();
	}

	/**
	 * @return The path itself if absolute, otherwise resolved against the base directory
	 */
	public static File resolveAbsoluteFile (File baseDir, String path) {
		File file=new File(path);
		// A relative baseDir is itself resolved against the working directory.
		return file.isAbsolute() ? file : new File(baseDir, path).getAbsoluteFile();
	}

	/**
	 * Strips a leading {@code jar:}, e.g. {@code jar:file:/a.jar!/p/C.class} gives
	 * {@code file:/a.jar!/p/C.class}.
	 */
	public static String stripJarURLPrefix (String url) {
		return ((url != null) && url.startsWith("jar:")) ? url.substring("jar:".length()) : url;
	}

	public static Collection<URL> toURL (Collection<File> files) {
		if ((files == null) || files.isEmpty()) {
			// Immutable empty list, so callers must not add to it.
			return Collections.emptyList();
		}
		Collection<URL> urls=new ArrayList<URL>(files.size());
		for (File f : files) {
			try {
				// toURI ends an existing directory with a slash, which URL class loaders need to
				// treat it as a directory.
				urls.add(f.toURI().toURL());
			} catch(MalformedURLException e) {
				throw new UncheckedIOException(e);
			}
		}
		return urls;
	}
}
