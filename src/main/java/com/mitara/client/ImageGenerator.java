/*
 * Collects the pixels an ImageProducer pushes into a BufferedImage that uses the color model the
 * producer announced, or default RGB if it announced none. setDimensions and setColorModel must
 * come before the first setPixels, because the image is created at the first pixel and keeps that
 * size and model.
 */
package com.mitara.client;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

/**
 * ImageGenerator recibe la imagen de un ImageProducer (el scanner) y la entrega como BufferedImage
 * en el modelo de color del productor: una hoja en blanco y negro conserva su pixel de 1 bit.
 */
public class ImageGenerator implements ImageConsumer {

	private int width;
	private int height;
	private ColorModel colorModel = ColorModel.getRGBdefault();
	private BufferedImage image;

	public BufferedImage getImage() {
		return this.image;
	}

	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setProperties(Hashtable<?, ?> props) {
	}

	public void setColorModel(ColorModel model) {
		this.colorModel = model;
	}

	public void setHints(int hintflags) {
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				// Masking makes the byte an unsigned index from 0 to 255 into the model. For
				// example, with off 0 and scansize 100, the pixel at i 3, j 2 comes from
				// pixels[203] and lands at (x+3, y+2).
				this.setPixel(x + i, y + j, model, pixels[off + j * scansize + i] & 0xff);
			}
		}
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				this.setPixel(x + i, y + j, model, pixels[off + j * scansize + i]);
			}
		}
	}

	public void imageComplete(int status) {
	}

	private void setPixel(int x, int y, ColorModel model, int pixel) {
		if (this.image == null) {
			this.image = new BufferedImage(this.colorModel, this.colorModel.createCompatibleWritableRaster(this.width, this.height),
					this.colorModel.isAlphaPremultiplied(), null);
		}
		// The source model turns the pixel into ARGB, and setRGB converts that back into the
		// image's own model.
		this.image.setRGB(x, y, model.getRGB(pixel));
	}

}
