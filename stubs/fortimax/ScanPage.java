/*
 * Stand-in for the Fortimax page that embeds the applet in a browser with the Java Plug-in.
 * A window holds the applet; the <param>s come from the command line as name=value; the page's
 * JavaScript functions (addfunc, delfunc, updateImgfunc, getIndexImgSelected, getRowDeleted)
 * work over the page's table of images, shown as thumbnails of their data: URLs, that the user
 * selects. The page is the applet's stub, its context and its window (JSObject.getWindow).
 */
package fortimax;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import com.mitara.client.ScanApplet;

import netscape.javascript.JSObject;

public class ScanPage extends JSObject implements AppletStub, AppletContext {

	private static final int THUMBNAIL_HEIGHT = 200;

	private final Map<String, String> params = new HashMap<String, String>();
	public final DefaultListModel<ImageIcon> rows = new DefaultListModel<ImageIcon>();
	public final JList<ImageIcon> table = new JList<ImageIcon>(this.rows);
	public final ScanApplet applet = new ScanApplet();
	private final JFrame frame = new JFrame("Fortimax");
	private int rowDeleted = -1;

	public ScanPage(String... params) {
		for (String param : params) {
			int eq = param.indexOf('=');
			this.params.put(param.substring(0, eq), param.substring(eq + 1));
		}
		this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.table.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		this.table.setVisibleRowCount(-1);
	}

	public static void main(String[] args) {
		new ScanPage(args).open();
	}

	/** Loads the applet as the browser does, and shows the page. */
	public void open() {
		this.applet.setStub(this);
		this.applet.init();
		this.applet.start();
		this.frame.add(this.applet, BorderLayout.NORTH);
		this.frame.add(new JScrollPane(this.table), BorderLayout.CENTER);
		this.frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				applet.stop();
				applet.destroy();
			}
		});
		this.frame.setSize(1200, 700);
		this.frame.setVisible(true);
	}

	/** Leaves the page: the window closes and the browser stops and destroys the applet. */
	public void close() {
		this.frame.dispatchEvent(new WindowEvent(this.frame, WindowEvent.WINDOW_CLOSING));
	}

	// ***** The page's JavaScript, run on the page's (Swing's) thread ***** //

	@Override
	public Object call(String methodName, Object[] args) {
		if (!SwingUtilities.isEventDispatchThread()) {
			Object[] result = new Object[1];
			try {
				SwingUtilities.invokeAndWait(() -> result[0] = this.call(methodName, args));
			} catch (InvocationTargetException | InterruptedException e) {
				throw new IllegalStateException(methodName + " failed", e);
			}
			return result[0];
		} else if (methodName.equals(this.params.get("addfunc"))) {
			this.rows.addElement(this.thumbnail(args[1], args[2], args[3]));
			this.table.setSelectedIndex(this.rows.size() - 1);
			return null;
		} else if (methodName.equals(this.params.get("updateImgfunc"))) {
			this.rows.set((Integer) args[0], this.thumbnail(args[1], args[2], args[3]));
			return null;
		} else if (methodName.equals(this.params.get("delfunc"))) {
			this.rowDeleted = this.table.getSelectedIndex();
			if (this.rowDeleted < 0) {
				return Boolean.FALSE;
			}
			this.rows.remove(this.rowDeleted);
			return Boolean.TRUE;
		} else if ("getIndexImgSelected".equals(methodName)) {
			return this.table.getSelectedIndex();
		} else if ("getRowDeleted".equals(methodName)) {
			return this.rowDeleted;
		}
		throw new IllegalArgumentException(methodName + " is not a function");
	}

	private ImageIcon thumbnail(Object src, Object width, Object height) {
		String data = (String) src;
		ImageIcon image = new ImageIcon(Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1)), width + " x " + height);
		if (image.getIconHeight() > THUMBNAIL_HEIGHT) {
			image = new ImageIcon(image.getImage().getScaledInstance(-1, THUMBNAIL_HEIGHT, Image.SCALE_SMOOTH), image.getDescription());
		}
		return image;
	}

	// ***** AppletStub ***** //

	public String getParameter(String name) {
		return this.params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public boolean isActive() {
		return this.frame.isDisplayable();
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public void appletResize(int width, int height) {
	}

	// ***** AppletContext: nothing but the page window ***** //

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return null;
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return null;
	}

}
