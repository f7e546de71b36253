/*
 * Stand-in for JAI 1.1's file stream (Sun), which no registry serves: the file that
 * JAI.create("stream", ...) decodes.
 */
package com.sun.media.jai.codec;

import java.io.FileInputStream;
import java.io.IOException;

public class FileSeekableStream extends FileInputStream {

	public FileSeekableStream(String file) throws IOException {
		super(file);
	}

}
