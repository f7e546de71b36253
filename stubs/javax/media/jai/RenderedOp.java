/*
 * Stand-in for JAI 1.1's RenderedOp (Sun), which no registry serves: the image that an
 * operation of JAI.create gives.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp {

	private final BufferedImage image;

	RenderedOp(BufferedImage image) {
		this.image = image;
	}

	public int getWidth() {
		return this.image.getWidth();
	}

	public int getHeight() {
		return this.image.getHeight();
	}

	public BufferedImage getAsBufferedImage() {
		return this.image;
	}

}
