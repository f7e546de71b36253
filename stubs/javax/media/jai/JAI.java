/*
 * Stand-in for JAI 1.1 (Sun), which no registry serves. The three operations that the applet
 * creates are handed on to ImageIO and Java2D: "stream" decodes a file and, as JAI's does, leaves
 * the stream open for its caller to close, "transpose" flips an image, "rotate" turns it by an
 * angle about a point, bilinear, and gives the whole turned image.
 */
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.media.jai.operator.TransposeDescriptor;

public class JAI {

	/**
	 * opName is ignored: this stub always decodes, where JAI runs the named operation.
	 */
	public static RenderedOp create(String opName, Object param) {
		try {
			BufferedImage image = ImageIO.read((InputStream) param);
			if (image == null) {
				throw new IllegalArgumentException("Formato de imagen desconocido");
			}
			return new RenderedOp(image);
		} catch (IOException exc) {
			throw new UncheckedIOException(exc);
		}
	}

	public static RenderedOp create(String opName, ParameterBlock pb) {
		BufferedImage source = ((RenderedOp) pb.getSource(0)).getAsBufferedImage();
		int width = source.getWidth(), height = source.getHeight();
		AffineTransform transform;
		Object interpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
		if ("transpose".equals(opName)) {
			transform = pb.getObjectParameter(0) == TransposeDescriptor.FLIP_HORIZONTAL ? new AffineTransform(-1, 0, 0, 1, width, 0)
					: new AffineTransform(1, 0, 0, -1, 0, height);
		} else {
			// Other names rotate, ignoring the block's interpolation, unlike JAI.
			transform = AffineTransform.getRotateInstance(pb.getFloatParameter(2), pb.getFloatParameter(0), pb.getFloatParameter(1));
			Rectangle2D bounds = transform.createTransformedShape(source.getRaster().getBounds()).getBounds2D();
			transform.preConcatenate(AffineTransform.getTranslateInstance(-bounds.getX(), -bounds.getY()));
			width = (int) Math.round(bounds.getWidth());
			height = (int) Math.round(bounds.getHeight());
			interpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
		}
		ColorModel model = source.getColorModel();
		BufferedImage result = new BufferedImage(model, model.createCompatibleWritableRaster(width, height), model.isAlphaPremultiplied(), null);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
		g.drawImage(source, transform, null);
		g.dispose();
		return new RenderedOp(result);
	}

}
