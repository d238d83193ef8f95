/*
 * Keeps named files in a folder under the app's files directory, with a process-wide instance set
 * by setInstance. Text is read and written as UTF-8, and writeText and copyFile both stream into
 * the file through copy. Read errors give null and write errors are swallowed.
 */
package me.lorlato.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files under a private folder of the app; I/O errors are dropped.
 */
public final class FileStore {

	private static FileStore instance;

	/**
	 * Null until setInstance is called.
	 */
	public static synchronized FileStore getInstance() {
		return instance;
	}

	public static synchronized void setInstance(FileStore fileStore) {
		instance = fileStore;
	}

	private final File directory;

	public FileStore(Context context, String dirName) {
		directory = new File(context.getFilesDir(), dirName);
		// Creates the folder and any parents when absent.
		directory.mkdirs();
	}

	public String getPath(String name) {
		return new File(directory, name).getPath();
	}

	/** The file's text, or null when it is absent. */
	public String readText(String name) {
		File file = new File(directory, name);
		// A missing file reads as null.
		if (!file.exists()) return null;
		byte[] bytes = new byte[(int) file.length()];
		try {
			InputStream in = new FileInputStream(file);
			try {
				in.read(bytes);
			} finally {
				in.close();
			}
			return new String(bytes, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public void writeText(String name, String text) {
		try {
			// Replaces the file's whole contents with the text.
			copy(new java.io.ByteArrayInputStream(text.getBytes("UTF-8")), name);
		} catch (IOException e) { }
	}

	public void deleteFile(String name) {
		new File(directory, name).delete();
	}

	public void copyFile(String fromPath, String name) {
		try {
			copy(new FileInputStream(fromPath), name);
		} catch (IOException e) { }
	}

	private void copy(InputStream in, String name) throws IOException {
		// FileOutputStream truncates an existing file, so the copy replaces it.
		OutputStream out = new FileOutputStream(new File(directory, name));
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Closes the caller's input too, so copyFile's stream is released here.
			in.close();
			out.close();
		}
	}
}
