/*
 * Runs an in-page scanning tool: it acquires pages from a TWAIN scanner, stores each page as a
 * temporary JPEG, shows it as a row in the host page through JavaScript calls, and lets the user
 * flip, rotate, delete and finally upload the pages. Scans and edits meet in shared state:
 * allFilenameList holds the temporary paths in the same order as the page's rows, and
 * imagePixelSize records each page's bits per pixel. Every edit rewrites the same file, then
 * re-reads it and sends the page a fresh data URI. Uploading decides per page whether to first
 * convert a one-bit page to a compressed TIFF.
 */
package com.mitara.client;

import SK.gnome.morena.MorenaLicense;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.sun.media.jai.codec.FileSeekableStream;
import com.mitara.client.proxy.PluginProxyUtil;
import com.mitara.client.proxy.ProxyDetectionException;

import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.InterpolationBilinear;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import netscape.javascript.JSObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScanApplet extends JApplet implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The applet's content pane; it must be set before createActionsButtons adds the toolbar to
	 * it.
	 */
	private Container pane;
	private Box baseBox;
	private JPanel basePanel;
	private JPanel leftPanel;
	private JButton buttonScan;
	private JButton buttonMScan;
	private JButton buttonSend;
	private JPanel rightPanel;
	private JButton buttonFlipHor;
	private JButton buttonFlipVer;
	private JButton buttonRotateLeft;
	private JButton buttonRotateRight;
	private JButton buttonRemove;
	/**
	 * Upload address built in init from the component, idnode and qryString parameters.
	 */
	private String url;
	private String session;
	private String idNode;
	private String htmlTableId;
	private String jsFuncAdd;
	private String jsFuncDel;
	private String jsFuncUpdateImage;
	private String qryString;
	private String component;
	private String quality;
	private boolean writeInTiff;
	private String proxyHost;
	private int proxyPort;
	private boolean byProxy = false;
	/**
	 * The browser window of the host page, used for every call into the page's JavaScript.
	 */
	private JSObject win;
	/**
	 * Temporary image paths in scan order; an index here matches the row index the page reports
	 * for the same image.
	 */
	private List<String> allFilenameList = new ArrayList<String>();
	/**
	 * Bits per pixel of each scanned page, keyed by its temporary path; sendImages uses it to
	 * detect one-bit pages.
	 */
	private HashMap<String, Integer> imagePixelSize = new LinkedHashMap<String, Integer>();

	static private final Log log = LogFactory.getLog(ScanApplet.class);

	/**
	 * Reads the page parameters, builds the upload URL and settles the proxy, in that order,
	 * because auto-detection needs the finished URL. The 'component' parameter is required: a
	 * missing or empty value stops initialisation with an exception.
	 */
	@Override
	public void init() {
		try {

			log.info("Fortimax Scanner Version 1.5.5");
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception exc) {
			log.info("[" + getClass().getName() + ".init] LookAndFeel: " + exc.getMessage());
		}
		this.pane = this.getContentPane();
		this.pane.setBackground(Color.WHITE);
		this.createActionsButtons();
		this.session = this.getParameter("token");
		this.idNode = this.getParameter("idnode");
		this.htmlTableId = this.getParameter("tableid");
		this.jsFuncAdd = this.getParameter("addfunc");
		this.jsFuncDel = this.getParameter("delfunc");
		this.jsFuncUpdateImage = this.getParameter("updateImgfunc");
		this.qryString = this.getParameter("qryString");
		this.component = this.getParameter("component");
		this.quality = this.getParameter("quality");
		String proxyInfo = this.getParameter("proxyInfo");
		this.writeInTiff = "true".equalsIgnoreCase(this.getParameter("tiffMode"));
		log.info("Modo TIFF: " + (this.writeInTiff ? "habilitado" : "des-habilitado"));
		if (this.component == null) {
			throw new RuntimeException("No se declaro el parametro 'component'");
		} else if ("".equals(this.component)) {
			throw new RuntimeException("El parametro 'component' no trae valor");
		}
		// For example, component "upload", idnode "42" and qryString "a=1" give
		// "upload?select=42&a=1"; without qryString the "&" part is left off.
		this.url = this.component + "?select=" + this.idNode + (this.qryString != null ? ("&" + this.qryString) : "");
		// An explicit proxy URL wins; URL.getPort gives -1 when the URL names no port. A malformed
		// value falls through to auto-detection below.
		if ((proxyInfo != null) && !("".equals(proxyInfo))) {
			try {
				URL urlProxy = new URL(proxyInfo);
				this.proxyHost = urlProxy.getHost();
				this.proxyPort = urlProxy.getPort();
				this.byProxy = true;
			} catch (MalformedURLException exc) {
				System.out.println("El URL del Proxy invalido, intentando auto deteccion. exc:" + exc.getMessage());
			}
		}
		if (!this.byProxy) {
			try {
				ProxyHost ph = PluginProxyUtil.detectProxy(new URL(this.url));
				if (ph != null) {
					this.proxyHost = ph.getHostName();
					this.proxyPort = ph.getPort();
					if (this.proxyHost != null) {
						this.proxyHost = this.proxyHost.trim();
					}
					// A detected proxy is only used when its host name is non-blank after
					// trimming.
					this.byProxy = (this.proxyHost != null) && !"".equals(this.proxyHost);
				}
			} catch (ProxyDetectionException exc) {
				log.info("Error en auto deteccion de proxy. exc:" + exc.getMessage());
			} catch (MalformedURLException exc) {
				log.info("URL de componente invalido. exc:" + exc.getMessage());
			} catch (Exception exc) {
				log.info("Excepcion. exc:" + exc.getMessage());
			}
		}
		this.win = JSObject.getWindow(this);
	}

	/**
	 * Removes every temporary file the applet still tracks. removeImage drops the head entry from
	 * the list on each pass, so the loop shrinks the list until it is empty.
	 */
	@Override
	public void destroy() {
		log.info("DESTROY!");
		while (this.allFilenameList.size() > 0) {
			this.removeImage(this.allFilenameList.get(0));
		}
	}

	/**
	 * The public doButton methods wrap their work in doPrivileged, so that file and scanner access
	 * is checked against the applet's own permissions and not those of its callers.
	 */
	public void doButtonFlipHor() {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				ScanApplet.log.info("Flip horizontal...");
				flipImage(TransposeDescriptor.FLIP_HORIZONTAL);
				return null;
			}
		});
	}

	public void doButtonFlipVer() {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				ScanApplet.log.info("Flip vertical...");
				flipImage(TransposeDescriptor.FLIP_VERTICAL);
				return null;
			}
		});
	}

	/**
	 * Scans pages until the feeder reports no more, then adds one page row per stored file.
	 */
	public void doButtonMScan() {
		ScanApplet.log.info("Multi scan...");
		Object[] arrFilename = AccessController.doPrivileged(new PrivilegedAction<Object[]>() {
			@Override
			public Object[] run() {
				return ScanMorena(true).toArray();
			}
		});
		// Scanned images can be large, so a collection is requested before the rows are built.
		System.gc();
		if (arrFilename.length > 0) {
			this.addRows(this.win, arrFilename);
		}

	}

	public void doButtonRemove() {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				log.info("Remove image...");
				deleteImage();
				return null;
			}
		});
	}

	public void doButtonRotateLeft() {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				ScanApplet.log.info("Rotate left...");
				rotate(win, -90.0);
				return null;
			}
		});

	}

	public void doButtonRotateRight() {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				log.info("Rotate right...");
				rotate(win, 90.0);
				return null;
			}
		});

	}

	public void doButtonScan() {
		ScanApplet.log.info("Single scan...");
		Object[] arrFilename = AccessController.doPrivileged(new PrivilegedAction<Object[]>() {
			@Override
			public Object[] run() {
				return ScanMorena(false).toArray();
			}
		});
		System.gc();
		if (arrFilename.length > 0) {
			this.addRows(this.win, arrFilename);
		}

	}

	/**
	 * Uploads all tracked pages and returns a two-element array of status ("true" or "false") and
	 * message. A null upload result, or any exception, turns the status to "false". An empty list
	 * still reports success.
	 */
	public String[] doButtonSend() {
		ScanApplet.log.info("Sending images...");
		String[] respuesta = new String[] { "true", "Envío exitoso de imágenes." };
		try {
			if (this.allFilenameList.size() > 0) {
				final String htmlMarkup = AccessController.doPrivileged(new PrivilegedAction<String>() {
					@Override
					public String run() {
						return sendImages();
					}
				});
				if (htmlMarkup == null) {
					log.info("Problemas de envio.");
					respuesta = new String[] { "false", "Problemas de envío de imágenes." };
				}
			} else {
				log.info("No hay imágenes para enviar.");
			}
		} catch (Exception e) {
			respuesta[0] = "false";
			respuesta[1] = e.getMessage();
		}
		return respuesta;
	}

	/**
	 * Dispatches toolbar clicks by button identity to the same operations the public doButton
	 * methods run, but calls them directly.
	 */
	public void actionPerformed(ActionEvent ae) {
		JButton btn = (JButton) ae.getSource();
		Object[] arrFilename = new Object[0];
		if (btn.equals(this.buttonFlipHor)) {
			this.flipImage(TransposeDescriptor.FLIP_HORIZONTAL);
		} else if (btn.equals(this.buttonFlipVer)) {
			this.flipImage(TransposeDescriptor.FLIP_VERTICAL);
		} else if (btn.equals(this.buttonMScan)) {
			arrFilename = this.ScanMorena(true).toArray();
			System.gc();
			if (arrFilename.length > 0) {
				this.addRows(this.win, arrFilename);
			}

		} else if (btn.equals(this.buttonRemove)) {
			this.deleteImage();
		} else if (btn.equals(this.buttonRotateLeft)) {
			this.rotate(this.win, -90.0);
		} else if (btn.equals(this.buttonRotateRight)) {
			this.rotate(this.win, 90.0);
		} else if (btn.equals(this.buttonScan)) {
			arrFilename = this.ScanMorena(false).toArray();
			System.gc();
			if (arrFilename.length > 0) {
				this.addRows(this.win, arrFilename);
			}
		} else if (btn.equals(this.buttonSend)) {
			if (this.allFilenameList.size() > 0) {
				this.sendImages();
			}
		}
	}

	/**
	 * Returns the temporary path for a row index; an index outside the list makes List.get throw
	 * IndexOutOfBoundsException.
	 */
	public String getImagePath(int index) {
		log.info("indice: " + index + ", valor: " + this.allFilenameList.get(index));
		return this.allFilenameList.get(index);
	}

	/**
	 * Flips the image selected in the page and overwrites its temporary JPEG with the result. It
	 * then re-reads the file and passes index, data URI, width and height to the page's update
	 * function. If the file cannot be loaded it beeps instead.
	 */
	private void flipImage(TransposeType transpose) {
		int indexValue = ((Integer) this.win.call("getIndexImgSelected", null)).intValue();
		log.info(indexValue);
		String imageName = this.getImagePath(indexValue);
		log.info(imageName);
		RenderedOp image = null;
		try {
			image = this.load(imageName);
			log.info(image);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (image != null) {
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(image);
			pb.add(transpose);
			image = JAI.create("transpose", pb);
			log.info(image);
			this.writeImage(imageName, image.getAsBufferedImage(), "JPEG");
			ImageData imageData = this.getImageData(imageName);
			Object[] args = new Object[] { indexValue, imageData.getImageSRC(), imageData.getWidth(), imageData.getHeight() };
			this.win.call(this.jsFuncUpdateImage, args);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * Holds an image re-encoded as JPEG bytes, with its pixel size and its source path, ready to
	 * hand to the page.
	 */
	private class ImageData {
		String path;
		byte[] bytes;
		int width;
		int height;

		// ***** Getters - Setters ***** //
		public byte[] getBytes() {
			return bytes;
		}

		public void setBytes(byte[] bytes) {
			this.bytes = bytes;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		/**
		 * Builds a data URI such as "data:image/jpeg;base64,..." from the JPEG bytes. On any
		 * failure it logs the path and returns null.
		 */
		private String getImageSRC() {
			String result = null;

			try {
				result = "data:image/jpeg;base64," + new String(Base64.encodeBase64(this.getBytes()));
			} catch (Exception e) {
				ScanApplet.log.error("Error obteniendo el img.src de: '" + this.getPath() + "'");
				ScanApplet.log.error(e, e);
			}

			return result;
		}

	}

	/**
	 * Loads the file and re-encodes it as JPEG in memory, using the configured quality. If loading
	 * or encoding fails, the result keeps null bytes and a width and height of zero.
	 */
	private ImageData getImageData(String imageName) {
		ImageData imageData = new ImageData();
		RenderedOp image = null;
		try {
			image = this.load(imageName);

			if (image != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedImage bufferedImage = image.getAsBufferedImage();
				writeJPG(baos, bufferedImage);
				imageData.setPath(imageName);
				// writeJPG has already closed the stream; a ByteArrayOutputStream still yields its
				// bytes after closing.
				imageData.setBytes(baos.toByteArray());
				imageData.setWidth(bufferedImage.getWidth());
				imageData.setHeight(bufferedImage.getHeight());
			}
		} catch (IOException e) {
			log.error(e);
		} catch (Exception e) {
			log.error(e);
		}
		return imageData;
	}

	/**
	 * Rotates the selected image about its centre by the given degrees and rewrites its file. For
	 * a 2550 by 3300 page the centre is (1275, 1650), and 90 degrees becomes about 1.5708 radians.
	 * Bilinear interpolation smooths the resampled pixels. The page is then updated exactly as in
	 * flipImage.
	 */
	private void rotate(JSObject win, double degree) {
		int indexValue = ((Integer) this.win.call("getIndexImgSelected", null)).intValue();
		String imageName = this.getImagePath(indexValue);
		RenderedOp image = null;
		try {
			image = this.load(imageName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (image != null) {
			float centerX = image.getWidth() / 2.0F, centerY = image.getHeight() / 2.0F;
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(image);
			pb.add(centerX);
			pb.add(centerY);
			pb.add((float) Math.toRadians(degree));
			pb.add(new InterpolationBilinear());
			image = JAI.create("rotate", pb);
			this.writeImage(imageName, image.getAsBufferedImage(), "JPEG");
			ImageData imageData = this.getImageData(imageName);
			Object[] args = new Object[] { indexValue, imageData.getImageSRC(), imageData.getWidth(), imageData.getHeight() };
			win.call(this.jsFuncUpdateImage, args);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * Adds one table row per file through the page's add function. The same four-slot argument
	 * array (table id, data URI, width, height) is refilled for each file.
	 */
	private void addRows(JSObject win, Object[] filenames) {
		final Object[] args = new Object[] { this.htmlTableId, null, 0, 0 };
		log.info("Agregando imágenes...");
		for (final Object filename : filenames) {
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					ImageData imageData = getImageData((String) filename);
					args[1] = imageData.getImageSRC();
					args[2] = imageData.getWidth();
					args[3] = imageData.getHeight();
					win.call(jsFuncAdd, args);
					return null;
				}
			});
		}
	}

	/**
	 * Opens the file as a JAI image; any error, including a missing file, is logged and gives
	 * null, which callers answer with a beep.
	 */
	private RenderedOp load(String file) throws IOException {
		log.info("Leyendo archivo temporal...");
		try (FileSeekableStream fss = new FileSeekableStream(file)) {
			return JAI.create("stream", fss);
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * Asks the page to delete its selected row; the page function returns whether it really did.
	 * Only then is the deleted row's index fetched and the matching file removed. A negative index
	 * falls back to the first image.
	 */
	private void deleteImage() {
		Object[] args = new Object[] { this.htmlTableId };
		boolean reallyDeleted = ((Boolean) this.win.call(this.jsFuncDel, args)).booleanValue();
		if (reallyDeleted == true) {
			log.info("Archivos antes del borrado:");
			for (int i = 0; i < this.allFilenameList.size(); i++) {
				log.info(this.allFilenameList.get(i));
			}
			int idxBorrada = ((Integer) this.win.call("getRowDeleted", null)).intValue();
			log.info("Indice a borrar: " + idxBorrada);
			String imageName = this.getImagePath((idxBorrada > -1 ? idxBorrada : 0));
			if (imageName != null) {
				log.info("Eliminando archivo...");
				this.removeImage(imageName);
			}
			log.info("Archivos despues del borrado:");
			for (int i = 0; i < this.allFilenameList.size(); i++) {
				log.info(this.allFilenameList.get(i));
			}
		}

	}

	/**
	 * Deletes the image file and, on a second pass, its sibling with the same base name and a
	 * ".tif" extension that sendImages may have written. For example, /tmp/imx1.jpg also removes
	 * /tmp/imx1.tif. The path is then dropped from both tracking collections whether or not
	 * deletion worked.
	 */
	private void removeImage(String imageName) {
		File f = new File(imageName);
		File fTIFF = null;

		int dot = imageName.lastIndexOf('.');
		if (dot != -1) {
			fTIFF = new File(imageName.substring(0, dot) + ".tif");
		}

		for (int i = 0; i < 2; i++) {
			if (f.exists()) {
				if (f.isFile()) {
					if (!f.delete()) {
						log.error("No se logro borrar archivo.");
					} else {
						log.info("[" + this.getClass().getName() + ".removeImage] " + f.getPath() + " borrado exitosamente.");
					}
				} else {
					log.error(f.getPath() + " no es un archivo");
				}
			}

			f = fTIFF;
		}

		this.allFilenameList.remove(imageName);
		this.imagePixelSize.remove(imageName);

	}

	/**
	 * Prepares one "F|"-prefixed path per tracked image and hands the list to UploadFiles, through
	 * the proxy when one was settled. Each tracked path needs an entry in imagePixelSize. Any
	 * IOException makes it return null. An empty list returns "" without uploading; otherwise it
	 * returns the uploader's response.
	 */
	private String sendImages() {
		ArrayList pipeFilenameList = new ArrayList();
		UploadFiles uf = null;
		log.info("URL=" + this.url);
		if (this.byProxy) {
			log.info("Proxy : Host=" + this.proxyHost + ", Puerto=" + this.proxyPort);
			uf = new UploadFiles(this.url, this.proxyHost, this.proxyPort, this.session);
		} else {
			uf = new UploadFiles(this.url, this.session);
		}
		try {
			for (int i = 0; i < this.allFilenameList.size(); i++) {
				String filename = this.allFilenameList.get(i);
				int pixelSize = this.imagePixelSize.get(filename);
				log.info("Leyendo archivo temporal...");
				Image image = ImageIO.read(new File(filename));
				// A page of one bit per pixel or less is redrawn into a binary image and written
				// as a CCITT T.6 compressed TIFF. For example, imx5.jpg becomes imx5.tif, and the
				// TIFF path is sent instead of the JPEG.
				if ((pixelSize <= 1) && this.writeInTiff) {
					// Generar imagen bitonal, guardarla a disco y enviar la ruta
					// Convertir image a bufferedImage
					// Guardarla a disco con extension tif y concatenarla con el prefijo 'F|' al arreglo pipeFilenameList
					int dot = filename.lastIndexOf('.');
					if (dot == -1) {
						filename += ".tif";
					} else {
						filename = filename.substring(0, dot) + ".tif";
					}
					FileOutputStream fos = new FileOutputStream(filename);
					ImageOutputStream out = ImageIO.createImageOutputStream(fos);
					try {
						BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_BYTE_BINARY);
						bi.getGraphics().drawImage(image, 0, 0, null);
						Iterator writers = ImageIO.getImageWritersByFormatName("tiff");
						// Without a TIFF writer the IOException aborts the whole send with null.
						if (writers == null  ||  ! writers.hasNext()) throw new IOException("No se encontro un 'writer' para el formato TIFF");
						ImageWriter writer = (ImageWriter) writers.next();
						ImageWriteParam writeParam = writer.getDefaultWriteParam();
						writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
						writeParam.setCompressionType("CCITT T.6");
						writer.setOutput(out);
						writer.write(null, new IIOImage(bi, null, null), writeParam);
					} finally {
						// Both streams are closed even if encoding fails; a close error is only
						// printed.
						try { if (out != null) out.close(); if (fos != null) fos.close(); } catch (IOException exc) { exc.printStackTrace(); }
					}
				}
				pipeFilenameList.add("F|" + filename);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace(System.out);
			return null;
		}
		log.info("pipe Null?: " + (pipeFilenameList == null));
		String respuesta = null;
		log.info("Verificando twain...");
		if (!pipeFilenameList.isEmpty()) {

			respuesta = uf.sendFiles(pipeFilenameList);
		}
		return pipeFilenameList.isEmpty() ? "" : respuesta;
	}

	/**
	 * Lets the user pick a TWAIN source by name, then captures one page, or, with mpage set, keeps
	 * capturing while the source reports more pages. Each page is saved as a temporary JPEG and
	 * its bits per pixel recorded. Errors are printed and end the scan with the pages gathered so
	 * far. The TWAIN manager is closed in every case.
	 */
	private ArrayList<String> ScanMorena(boolean mpage) {
		ArrayList<String> filenameList = new ArrayList<String>();
		try {
			BufferedImage bi = null;
			new MorenaLicense(this.getClass());
			boolean twainIsAvailable = false;
			log.info("Verificando twain...");
			try {
				twainIsAvailable = TwainManager.isAvailable();
			} catch (Exception e) {
				log.error(e, e);
			}
			if (twainIsAvailable) {
				TwainSource source = null;
				TwainSource[] arrSources = TwainManager.listSources();
				String[] arrFuentes = new String[arrSources.length];
				for (int i = 0; i < arrSources.length; i++) {
					arrFuentes[i] = arrSources[i].toString();
				}
				Object fuente = JOptionPane.showInputDialog(this, "Seleccione un scanner", "Seleccione un scanner",
						JOptionPane.QUESTION_MESSAGE, null, arrFuentes, Integer.valueOf(0));
				log.info("fuente seleccionada: " + fuente);
				if (fuente != null) {
					for (int i = 0; i < arrSources.length; i++) {
						// Sources are matched by their display text, so the first source with the
						// chosen text is used.
						if (fuente.toString().equals(arrSources[i].toString())) {
							source = arrSources[i];
							break;
						}
					}
				}
				if (source != null) {
					do {
						log.info("tratando de hacer algo");
						bi = createBufferedImage(source);
						String key = writeImage(bi, "JPEG");
						// Pixel size comes from the scanned image's colour model, for example 1
						// for a black-and-white page or 24 for colour.
						this.imagePixelSize.put(key, new Integer(bi.getColorModel().getPixelSize()));
						filenameList.add(key);
					} while (mpage && source.hasMoreImages());
				} else {
					log.info("[" + this.getClass().getName() + "] No se selecciono ningun dispositivo");
				}
			} else {
				System.out.println("[" + this.getClass().getName() + "] No hay dispositivos con capacidad Twain instalados");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				TwainManager.close();
			} catch (Exception e) {
				log.info("error al cerrar el twainmanager");
				e.printStackTrace();
			}
		}
		return filenameList;
	}

	/**
	 * Writes the image to a new temporary file; getFileName registers that path in allFilenameList
	 * as a side effect.
	 */
	private String writeImage(BufferedImage image, String type) {
		return this.writeImage(this.getFileName(), image, type);
	}

	/**
	 * Encodes the image as JPEG into the stream and always closes the stream afterwards. A quality
	 * parameter such as "0.85" is applied; a value that does not parse or lies outside 0.0 to 1.0,
	 * such as "1.5", is reported and the encoder's default quality is kept.
	 */
	private void writeJPG(OutputStream out, BufferedImage image) {
		try {
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
			JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(image);
			if ((this.quality != null) && !("".equals(this.quality))) {
				try {
					float q = Float.parseFloat(this.quality);

					if (q < 0.0f || 1.0f < q) {
						throw new NumberFormatException("\"quality\" debe estar entre 0.0 y 1.0 y trae (" + quality + ")");
					}

					param.setQuality(q, false);
				} catch (NumberFormatException exc) {
					System.err.println("El parametro \"quality\" no se toma en cuenta\n" + exc.getMessage());
				}
			}
			encoder.setJPEGEncodeParam(param);
			encoder.encode(image);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the image as JPEG whatever the type argument says. It returns the path even when
	 * writing failed, after logging the error.
	 */
	private String writeImage(String outputFileName, BufferedImage image, String type) {

		log.info("Escribiendo a " + outputFileName);
		try {
			FileOutputStream out = new FileOutputStream(outputFileName);
			this.writeJPG(out, image);
		} catch (Exception e) {
			log.error(e, e);
		}
		return outputFileName;
	}

	/**
	 * Creates an empty temporary file named with the "imx" prefix and ".jpg" suffix and returns
	 * its canonical path. If creation fails, the relative name "imx00001.jpg" is used instead.
	 * Either way the name is appended to allFilenameList in the finally block.
	 */
	private String getFileName() {
		String filename = "imx00001.jpg";

		try {
			log.info("Creando archivo temporal...");
			File f = File.createTempFile("imx", ".jpg");
			filename = f.getCanonicalPath();
		} catch (IOException e) {
			log.error("[" + this.getClass().getName() + "] Error creando archivo temporal");
			e.printStackTrace();
		} catch (Exception e) {
			log.error("[" + this.getClass().getName() + "] Error general creando archivo temporal");
			e.printStackTrace();
		} finally {
			this.allFilenameList.add(filename);
		}

		return filename;
	}

	/**
	 * Turns an image producer, such as a scanner source, into a BufferedImage by giving it an
	 * ImageGenerator as its consumer and returning the image that the generator built.
	 */
	private static BufferedImage createBufferedImage(ImageProducer prod) {
		ImageGenerator gen = new ImageGenerator();
		prod.startProduction(gen);
		return gen.getImage();
	}

	/**
	 * Builds the toolbar: scan, multi-page scan and save on the left, and flip, rotate and delete
	 * on the right, separated by glue that pushes the two groups apart. The applet is the listener
	 * of every button.
	 */
	private void createActionsButtons() {
		this.baseBox = Box.createVerticalBox();
		this.baseBox.setBackground(Color.WHITE);

		this.basePanel = new JPanel();
		this.basePanel.setBackground(Color.WHITE);
		this.basePanel.setLayout(new BoxLayout(this.basePanel, BoxLayout.X_AXIS));

		this.leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 1));
		this.leftPanel.setBackground(Color.WHITE);

		this.buttonScan = this.getJButton(this.leftPanel, "Escanear", "image/escaner.gif", this, "Digitalizar una página");
		this.buttonMScan = this.getJButton(this.leftPanel, "Escanear multi-página", "image/mescaner.gif", this,
				"Digitalizar con alimentador automÃ¡tico (Multi-página)");
		this.buttonSend = this.getJButton(this.leftPanel, "Guardar", "image/guardar.gif", this,
				"Asignar página(s) al documento en FortImax");

		this.rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 1, 1));
		this.rightPanel.setBackground(Color.WHITE);
		this.buttonFlipHor = this.getJButton(this.rightPanel, "Voltear horizontal", "image/girar_hor.gif", this, "Dar vuelta horizontalmente");
		this.buttonFlipVer = this.getJButton(this.rightPanel, "Voltear vertical", "image/girar_ver.gif", this, "Dar vuelta verticalmente");
		this.buttonRotateLeft = this.getJButton(this.rightPanel, "Rotar izquierda", "image/rotar_izq.gif", this, "Girar a la izquierda");
		this.buttonRotateRight = this.getJButton(this.rightPanel, "Rotar derecha", "image/rotar_der.gif", this, "Girar a la derecha");
		this.buttonRemove = this.getJButton(this.rightPanel, "Eliminar", "image/eliminar.gif", this, "Suprimir la imagen");

		this.basePanel.add(this.leftPanel);
		this.basePanel.add(Box.createHorizontalGlue());
		this.basePanel.add(this.rightPanel);

		this.baseBox.add(this.basePanel);
		this.pane.add(this.baseBox);

	}

	/**
	 * Creates a button with an icon loaded from a resource relative to this class. If the resource
	 * is missing it falls back to the text label, and in both cases it adds the button to the
	 * container.
	 */
	private JButton getJButton(Container c, String label, String imagePath, ActionListener l, String toolTipText) {
		JButton b = new JButton();
		URL imageURL = this.getClass().getResource(imagePath);
		if (imageURL != null) {
			b.setIcon(new ImageIcon(imageURL));
			b.setBounds(new Rectangle(425, 340, 15, 30));
			b.setBorder(new EmptyBorder(1, 1, 1, 1));
		} else {
			b.setText(label);
			b.setBounds(new Rectangle(425, 340, 75, 30));
		}
		b.addActionListener(l);
		b.setToolTipText(toolTipText);
		c.add(b);
		return b;
	}

}
