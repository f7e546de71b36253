/*
 * Stand-in for Sun's JPEG codec (com.sun.image.codec.jpeg), gone from the JDK since Java 7:
 * its encoder is handed on to ImageIO's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return new JPEGImageEncoder(out);
	}

}
