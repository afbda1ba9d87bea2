/*
 * Thin helpers that open file streams. The caller owns each returned stream and must close it.
 */
package com.calvenia.core.compat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileStreamCompat {
	/**
	 * Opens path for writing, creating its folder first.
	 */
	public static OutputStream openOutputStream(String path) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null) {
			// The result of mkdirs is ignored: if the folder cannot be created, the
			// FileOutputStream constructor then fails with FileNotFoundException.
			parent.mkdirs();
		}
		return new FileOutputStream(file);
	}

	public static InputStream openInputStream(File file) throws IOException {
		return new FileInputStream(file);
	}
}
