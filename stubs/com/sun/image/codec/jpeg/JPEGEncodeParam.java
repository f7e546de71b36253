/*
 * Stand-in for Sun's JPEG codec parameters, gone from the JDK since Java 7: the quality only.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

	Float quality;

	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}

}
