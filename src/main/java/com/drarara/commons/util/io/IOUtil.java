/*
 * Reads a whole file into memory as one byte array.
 */
package com.drarara.commons.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * I/O helpers.
 */
public class IOUtil {

	public static byte[] toByteArray(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
