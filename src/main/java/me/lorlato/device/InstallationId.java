/*
 * Gives one id string per installation. get creates a file holding a random UUID in the folder
 * from setDirectory when none exists, then reads the file back and caches the id. Both methods are
 * synchronized, so concurrent first callers create the file once.
 */
package me.lorlato.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The id of this installation: made at random on first use and kept in a file.
 */
public final class InstallationId {

	private static File directory;
	private static String id;

	private InstallationId() {
	}

	public static synchronized void setDirectory(File dir) {
		directory = dir;
		// Clearing the cached id makes the next get read, or create, the file in the new folder.
		id = null;
	}

	public static synchronized String get() {
		if (id == null) {
			File file = new File(directory, "installation_id");
			try {
				// An existing file is reused, so the id lasts across runs.
				if (!file.exists()) {
					FileOutputStream out = new FileOutputStream(file);
					try {
						out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					} finally {
						out.close();
					}
				}
				byte[] bytes = new byte[(int) file.length()];
				FileInputStream in = new FileInputStream(file);
				try {
					in.read(bytes);
				} finally {
					in.close();
				}
				id = new String(bytes, "UTF-8");
			} catch (IOException e) {
				// An I/O error becomes unchecked and nothing is cached, so the next get tries
				// again.
				throw new RuntimeException("Unable to keep the installation id in " + file, e);
			}
		}
		return id;
	}
}
