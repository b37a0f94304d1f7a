package gr.cydetro.appLauncher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.LogManager;

/** Applies the launcher's logger.properties as the application's logging configuration */
public class AppLogger {

	/**
	 * A file that does not exist also has length 0, so it is skipped rather than failing.
	 */
	public static void setPropertiesFile(File propertiesFile) throws IOException {
		// An empty file, as the launcher creates it, leaves the configuration as it is.
		if (propertiesFile.length() == 0)
			return;

		InputStream is = new BufferedInputStream(new FileInputStream(propertiesFile));
		try {
			// Throws IOException if the file cannot be read; the finally closes the stream either
			// way.
			LogManager.getLogManager().readConfiguration(is);
		} finally {
			is.close();
		}
	}
}
