/*
 * Stand-in for Morena 6's TWAIN manager, which no registry serves, and for the scanner device
 * behind it: one scanner whose feeder holds the image files of the folder that the system
 * property "scanner.folder" names. Without that folder no TWAIN device is available.
 */
package SK.gnome.twain;

import java.io.File;
import java.util.Arrays;

public class TwainManager {

	public static final String FOLDER_PROPERTY = "scanner.folder";

	public static boolean isAvailable() {
		String folder = System.getProperty(FOLDER_PROPERTY);
		return folder != null && new File(folder).isDirectory();
	}

	public static TwainSource[] listSources() {
		File folder = new File(System.getProperty(FOLDER_PROPERTY));
		File[] pages = folder.listFiles(File::isFile);
		Arrays.sort(pages);
		return new TwainSource[] { new TwainSource("Alimentador " + folder.getName(), pages) };
	}

	public static void close() {
	}

}
