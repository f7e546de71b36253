/*
 * Stand-in for Morena 6's TWAIN source, which no registry serves: the scanner's feeder.
 * Each acquisition delivers the next page file's image, as read, to the consumer, synchronously.
 */
package SK.gnome.twain;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class TwainSource implements ImageProducer {

	private final String name;
	private final File[] pages;
	private int next;

	TwainSource(String name, File[] pages) {
		this.name = name;
		this.pages = pages;
	}

	public boolean hasMoreImages() {
		return this.next < this.pages.length;
	}

	public void startProduction(ImageConsumer consumer) {
		try {
			BufferedImage page = ImageIO.read(this.pages[this.next++]);
			int width = page.getWidth(), height = page.getHeight();
			consumer.setDimensions(width, height);
			if (page.getColorModel() instanceof IndexColorModel) {
				ColorModel model = page.getColorModel();
				consumer.setColorModel(model);
				consumer.setPixels(0, 0, width, height, model, page.getRaster().getSamples(0, 0, width, height, 0, (int[]) null), 0, width);
			} else {
				ColorModel model = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
				consumer.setColorModel(model);
				consumer.setPixels(0, 0, width, height, model, page.getRGB(0, 0, width, height, null, 0, width), 0, width);
			}
			consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
		} catch (IOException exc) {
			consumer.imageComplete(ImageConsumer.IMAGEERROR);
		}
	}

	public void addConsumer(ImageConsumer consumer) {
	}

	public boolean isConsumer(ImageConsumer consumer) {
		return false;
	}

	public void removeConsumer(ImageConsumer consumer) {
	}

	public void requestTopDownLeftRightResend(ImageConsumer consumer) {
	}

	@Override
	public String toString() {
		return this.name;
	}

}
