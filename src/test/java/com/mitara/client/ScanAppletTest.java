package com.mitara.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import com.sun.net.httpserver.HttpServer;

import fortimax.ScanPage;
import fortimax.UploadServer;

/**
 * What the applet does, through the example page that hosts it as the browser would.
 */
public class ScanAppletTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private ScanPage page;
	private HttpServer server;
	private File received;
	private final List<String> requests = new ArrayList<String>();

	@After
	public void closePage() throws Exception {
		if (this.page != null) {
			this.page.close();
			// Waits until every event already queued on the event thread has run, so the next test
			// starts after what close() set off.
			SwingUtilities.invokeAndWait(() -> { });
		}
	}

	@After
	public void stopServer() {
		if (this.server != null) {
			this.server.stop(0);
		}
	}

	/** The stand-in upload component on this machine, noting each request's URI and cookie; gives its address. */
	private String startServer() throws Exception {
		this.received = this.folder.newFolder();
		UploadServer component = new UploadServer(this.received);
		// Port 0 takes any free port; the real one is read back below.
		this.server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		this.server.createContext("/", exchange -> {
			// Noted before the component answers, so the list keeps each request even when
			// handling it fails.
			this.requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
			component.handle(exchange);
		});
		this.server.start();
		return "http://localhost:" + this.server.getAddress().getPort();
	}

	/** Loads the stand-in scanner's feeder with these pages. */
	private void feeder(BufferedImage... pages) throws Exception {
		File feeder = this.folder.newFolder();
		for (int i = 0; i < pages.length; i++) {
			ImageIO.write(pages[i], "png", new File(feeder, "p" + i + ".png"));
		}
		// The stub scanner reads this process-wide property at each scan; it stays set after the
		// test, so each test that scans sets its own.
		System.setProperty("scanner.folder", feeder.getPath());
	}

	/**
	 * TYPE_BYTE_BINARY pages come through an indexed colour model, the others as 24-bit RGB. SMALL
	 * is 16x16, so its 8x8 marker still covers the sample points of shown().
	 */
	private static final BufferedImage WIDE = marked(64, 32, BufferedImage.TYPE_INT_RGB), SQUARE = marked(48, 48, BufferedImage.TYPE_INT_RGB),
			BLACK_AND_WHITE = marked(48, 48, BufferedImage.TYPE_BYTE_BINARY), SMALL = marked(16, 16, BufferedImage.TYPE_BYTE_BINARY);

	/** A white page with a black 8x8 marker in its top left corner. */
	private static BufferedImage marked(int width, int height, int type) {
		BufferedImage image = new BufferedImage(width, height, type);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, 8, 8);
		g.dispose();
		return image;
	}

	/** The user picks the stand-in scanner in the "Seleccione un scanner" dialog, or cancels it. */
	private static void answerScannerDialog(boolean choose) {
		// Polls from its own thread, started before the scan call, every 50 ms for up to 400
		// rounds (20 s); if the dialog never shows, it gives up without answering.
		new Thread(() -> {
			for (int i = 0; i < 400; i++) {
				for (Window window : Window.getWindows()) {
					if (window.isShowing() && window instanceof JDialog && "Seleccione un scanner".equals(((JDialog) window).getTitle())) {
						// A dialog made by JOptionPane.createDialog holds the pane as the only
						// child of its content pane.
						JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
						// The pane is changed on the event thread; the input value goes first
						// because setting the value closes the dialog.
						SwingUtilities.invokeLater(() -> {
							if (choose) {
								pane.setInputValue(pane.getSelectionValues()[0]);
							}
							pane.setValue(choose ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION);
						});
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
	}

	/** The user scans every page of the feeder. */
	private void scanAll() {
		answerScannerDialog(true);
		this.page.applet.doButtonMScan();
	}

	/** The user presses the applet's button. */
	private void press(String label) throws Exception {
		for (JButton button : buttons(this.page.applet, new ArrayList<JButton>())) {
			if (label.equals(button.getText())) {
				// Runs the click on the event thread and waits for it; every button with this
				// label is pressed, not only the first.
				SwingUtilities.invokeAndWait(button::doClick);
			}
		}
	}

	/** The size of the page's row, and the corner (T or B, then L or R) that holds its marker. */
	private String shown(int row) {
		ImageIcon icon = this.page.rows.get(row);
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
		image.getGraphics().drawImage(icon.getImage(), 0, 0, null);
		// Samples 3 px inside each corner, which lies in the 8x8 marker wherever it went, checking
		// TL, TR, BL, BR in turn; a blue value under 128 counts as dark. A 64x32 page flipped left
		// to right has its marker at x 56 to 63, so (60, 3) is dark and this gives "64x32 TR".
		for (int y : new int[] { 3, image.getHeight() - 4 }) {
			for (int x : new int[] { 3, image.getWidth() - 4 }) {
				if ((image.getRGB(x, y) & 0xff) < 128) {
					return image.getWidth() + "x" + image.getHeight() + " " + (y == 3 ? "T" : "B") + (x == 3 ? "L" : "R");
				}
			}
		}
		// No dark corner: only the size.
		return image.getWidth() + "x" + image.getHeight();
	}

	/** The user selects a row of the page, or none. */
	private void select(int row) throws Exception {
		SwingUtilities.invokeAndWait(() -> this.page.table.setSelectedIndex(row));
	}

	private File file(int row) {
		return new File(this.page.applet.getImagePath(row));
	}

	/** How many of this process's open files are this file. */
	private static long handles(File file) throws IOException {
		// Linux only: each entry of /proc/self/fd links to what that descriptor has open. An entry
		// closed while listing counts as not this file.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(file.toPath());
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	private void open(String... params) {
		// The given params go after these defaults; the tests rely on a later component= replacing
		// this one.
		List<String> all = new ArrayList<String>(Arrays.asList("token=sesion1", "idnode=7", "tableid=imagenes", "addfunc=agregar",
				"delfunc=borrar", "updateImgfunc=actualizar", "component=http://localhost:8080/upload"));
		all.addAll(Arrays.asList(params));
		this.page = new ScanPage(all.toArray(new String[0]));
		this.page.open();
	}

	/**
	 * Depth first in component order, which is the order the label test expects.
	 */
	private static List<JButton> buttons(Container container, List<JButton> buttons) {
		for (Component c : container.getComponents()) {
			if (c instanceof JButton) {
				buttons.add((JButton) c);
			} else if (c instanceof Container) {
				buttons((Container) c, buttons);
			}
		}
		return buttons;
	}

	@Test
	public void startBuildsTheButtonBarAndTakesThePageWindow() {
		open();
		List<String> labels = new ArrayList<String>();
		for (JButton button : buttons(this.page.applet, new ArrayList<JButton>())) {
			labels.add(button.getText());
		}
		assertEquals(Arrays.asList("Escanear", "Escanear multi-página", "Guardar", "Voltear horizontal", "Voltear vertical", "Rotar izquierda",
				"Rotar derecha", "Eliminar"), labels);
		// Eliminar asks the page's delfunc through the window that init() took; no row is selected, so it answers false
		this.page.applet.doButtonRemove();
	}

	@Test
	public void startWithoutComponentEndsInItsException() {
		assertEquals("No se declaro el parametro 'component'", assertThrows(RuntimeException.class, () -> new ScanPage("idnode=7").open()).getMessage());
		assertEquals("El parametro 'component' no trae valor", assertThrows(RuntimeException.class, () -> open("component=")).getMessage());
		// open() failed after the page was made; with page null, closePage leaves it alone.
		this.page = null;
	}

	@Test
	public void scanAddsOneRowWithTheFirstPageOfTheFeeder() throws Exception {
		feeder(WIDE, SQUARE);
		open();
		// Each scan starts again at the feeder's first page, so both rows hold WIDE and SQUARE is
		// never scanned.
		answerScannerDialog(true);
		this.page.applet.doButtonScan();
		answerScannerDialog(true);
		press("Escanear");
		assertEquals(2, this.page.rows.size());
		assertEquals("64 x 32", this.page.rows.get(1).getDescription());
		assertEquals("64x32 TL", shown(1));
		assertEquals(32, ImageIO.read(file(1)).getHeight());
		// The scan must have closed its image file again.
		assertEquals(0, handles(file(1)));
	}

	@Test
	public void multiScanAddsARowForEachPageOfTheFeeder() throws Exception {
		feeder(WIDE, SQUARE, SMALL);
		open();
		answerScannerDialog(true);
		this.page.applet.doButtonMScan();
		assertEquals(3, this.page.rows.size());
		assertEquals("48x48 TL", shown(1));
		answerScannerDialog(true);
		// The second multi-scan delivers all three pages again, ending with SMALL in row 5.
		press("Escanear multi-página");
		assertEquals(6, this.page.rows.size());
		assertEquals("16x16 TL", shown(5));
	}

	@Test
	public void noScannerOrACancelledDialogAddsNoRow() throws Exception {
		open();
		// Without the property the stub reports no TWAIN device, so no dialog shows and none is
		// answered.
		System.clearProperty("scanner.folder");
		this.page.applet.doButtonScan();
		feeder(WIDE);
		answerScannerDialog(false);
		this.page.applet.doButtonScan();
		assertEquals(0, this.page.rows.size());
	}

	@Test
	public void qualityParamSetsTheJpegQualityAndIsIgnoredOutOfRange() throws Exception {
		// Random noise compresses badly, so the JPEG size follows the quality; the fixed seed
		// gives the same sizes on every run.
		BufferedImage noise = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(7);
		for (int i = 0; i < 64 * 64; i++) {
			noise.setRGB(i % 64, i / 64, random.nextInt());
		}
		feeder(noise);
		long[] sizes = new long[2];
		// 1.5 is out of range and ignored, so that file is written at the default quality, which
		// the check needs to be above 0.1.
		String[] qualities = { "quality=0.1", "quality=1.5" };
		for (int i = 0; i < 2; i++) {
			open(qualities[i]);
			answerScannerDialog(true);
			this.page.applet.doButtonScan();
			sizes[i] = file(0).length();
			// Each quality needs its own page; closing here and clearing page below keeps @After
			// from closing it twice.
			closePage();
		}
		this.page = null;
		assertTrue(sizes[0] > 0 && sizes[0] < sizes[1]);
	}

	@Test
	public void flipTurnsTheSelectedPageOverInItsFileAndOnThePage() throws Exception {
		feeder(WIDE);
		open();
		scanAll();
		this.page.applet.doButtonFlipHor();
		// Each flip moves the marker: TL, then TR, BR, BL and back to TL.
		assertEquals("64x32 TR", shown(0));
		press("Voltear vertical");
		assertEquals("64x32 BR", shown(0));
		press("Voltear horizontal");
		assertEquals("64x32 BL", shown(0));
		this.page.applet.doButtonFlipVer();
		assertEquals("64x32 TL", shown(0));
	}

	@Test
	public void rotateTurnsTheSelectedPageByAQuarter() throws Exception {
		feeder(WIDE);
		open();
		scanAll();
		// A right quarter turn makes 64x32 into 32x64 and takes the top left corner to the top
		// right; a left turn from the start takes it to the bottom left.
		this.page.applet.doButtonRotateRight();
		assertEquals("32x64 TR", shown(0));
		press("Rotar izquierda");
		assertEquals("64x32 TL", shown(0));
		this.page.applet.doButtonRotateLeft();
		assertEquals("32x64 BL", shown(0));
		press("Rotar derecha");
		assertEquals("64x32 TL", shown(0));
	}

	@Test
	public void removeDeletesTheRowThatThePageDeleted() throws Exception {
		feeder(WIDE, SQUARE, SMALL);
		open();
		scanAll();
		File first = file(0), second = file(1), third = file(2);
		select(1);
		this.page.applet.doButtonRemove();
		assertEquals("16x16 TL", shown(1));
		// The removed row's file is gone and the rows below move up one.
		assertFalse(second.exists());
		assertEquals(third, file(1));
		select(-1);
		// With no row selected, Eliminar removes nothing.
		press("Eliminar");
		assertEquals(2, this.page.rows.size());
		select(0);
		press("Eliminar");
		assertEquals("16x16 TL", shown(0));
		assertFalse(first.exists());
		assertEquals(third, file(0));
	}

	@Test
	public void closeDeletesEveryTempImage() throws Exception {
		feeder(WIDE, SQUARE);
		open();
		scanAll();
		File first = file(0), second = file(1);
		assertTrue(first.exists() && second.exists());
		closePage();
		this.page = null;
		assertFalse(first.exists() || second.exists());
	}

	@Test
	public void sendPostsEveryPageWithTheSessionCookieToTheComponent() throws Exception {
		String host = startServer();
		feeder(WIDE, BLACK_AND_WHITE);
		open("component=" + host + "/upload", "qryString=tipo=1");
		scanAll();
		assertArrayEquals(new String[] { "true", "Envío exitoso de imágenes." }, this.page.applet.doButtonSend());
		press("Guardar");
		// One request per send, carrying both pages; the token goes as the JSESSIONID cookie, and
		// qryString follows select, which is the idnode. The second send stores the same names
		// again, so two files remain.
		assertEquals(Arrays.asList("/upload?select=7&tipo=1 JSESSIONID=sesion1", "/upload?select=7&tipo=1 JSESSIONID=sesion1"), this.requests);
		String[] stored = this.received.list();
		Arrays.sort(stored);
		String[] scanned = { file(0).getName(), file(1).getName() };
		Arrays.sort(scanned);
		assertArrayEquals(scanned, stored);
		this.server.stop(0);
		// With the component down, the send reports failure instead of throwing.
		assertArrayEquals(new String[] { "false", "Problemas de envío de imágenes." }, this.page.applet.doButtonSend());
	}

	@Test
	public void sendOfAPageThatCannotBeReadSendsNothingAndFails() throws Exception {
		String host = startServer();
		feeder(WIDE, SQUARE);
		open("component=" + host + "/upload");
		scanAll();
		// One unreadable page makes the whole send fail, and no file reaches the component.
		assertTrue(file(1).delete());
		assertEquals("false", this.page.applet.doButtonSend()[0]);
		assertEquals(0, this.received.list().length);
	}

	@Test
	public void tiffModeSendsABlackAndWhitePageAsCcittG4() throws Exception {
		String host = startServer();
		feeder(WIDE, BLACK_AND_WHITE);
		open("component=" + host + "/upload", "tiffMode=true");
		scanAll();
		// In tiff mode the black-and-white page is sent as a .tif made beside its .jpg; the colour
		// page goes as it is.
		File color = file(0), tiff = new File(file(1).getPath().replace(".jpg", ".tif"));
		this.page.applet.doButtonSend();
		assertEquals(2, this.received.list().length);
		assertTrue(new File(this.received, color.getName()).exists());
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		reader.setInput(ImageIO.createImageInputStream(new File(this.received, tiff.getName())));
		// One bit per pixel; CCITT T.6 is the name ImageIO's standard metadata gives Group 4.
		assertEquals(1, reader.read(0).getColorModel().getPixelSize());
		IIOMetadataNode metadata = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_1.0");
		assertEquals("CCITT T.6", ((IIOMetadataNode) metadata.getElementsByTagName("CompressionTypeName").item(0)).getAttribute("value"));
		assertTrue(tiff.exists());
		closePage();
		this.page = null;
		// The .tif is a temp file too and goes on close.
		assertFalse(tiff.exists());
	}

	@Test
	public void sendGoesThroughTheGivenOrTheDetectedProxy() throws Exception {
		String host = startServer();
		feeder(WIDE);
		// The test server is also named as the proxy, so every request reaches it with the whole
		// URL in its request line.
		open("component=" + host + "/upload", "proxyInfo=" + host);
		scanAll();
		this.page.applet.doButtonSend();
		closePage();
		ProxySelector detected = ProxySelector.getDefault();
		// The default selector is replaced only around open() and restored so other tests don't
		// use it; the send after that still goes through the proxy, so open() is where it is
		// detected.
		ProxySelector.setDefault(ProxySelector.of(this.server.getAddress()));
		try {
			open("component=" + host + "/upload");
		} finally {
			ProxySelector.setDefault(detected);
		}
		scanAll();
		this.page.applet.doButtonSend();
		// a request through a proxy names the whole URL
		String absolute = host + "/upload?select=7 JSESSIONID=sesion1";
		assertEquals(Arrays.asList(absolute, absolute), this.requests);
	}

}
