/*
 * Keeps one session's HTTP responses on disk so a request can be answered again without the
 * network. Each URL is hashed to a file name; its response headers go into an XML properties file
 * and its body into a second file that shares the hash. saveResponse writes both files and adds a
 * computed expiry time and the status code to the headers. isFresh, loadHeaders and loadContent
 * later read those files back. A process-wide instance is held through setInstance and
 * getInstance, and the file helpers synchronize on the instance.
 */
package me.lorlato.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;

/**
 * A file-based cache for a session.
 *
 * Stores headers in a .cachedheaders file, and stores downloaded files under a name made from
 * the URL's MD5 hash and its extension.
 *
 * Only checks to see if a response can be returned from a previous request.
 */
public final class SessionStore {

    /**
     * Stays null until setInstance is called, so getInstance can return null.
     */
    private static SessionStore instance;

    public static synchronized SessionStore getInstance() {
        return instance;
    }

    public static synchronized void setInstance(SessionStore sessionStore) {
        instance = sessionStore;
    }

	/**
	 * Parses HTTP Date values such as "Sun, 6 Nov 1994 08:49:37 GMT"; Locale.US keeps day and
	 * month names readable whatever the default locale. It is only used inside saveResponse, which
	 * holds this instance's lock.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
	private String cacheDir;

	/**
	 * @param basePath The base file path, under which the SessionStore directory is created and cleared.
	 */
	public SessionStore(String basePath) {
		cacheDir = basePath + "/SessionStore";
		for (String path : new String[]{cacheDir}) {
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
		// Each new store starts empty: files left from an earlier session are deleted, so nothing
		// cached before construction is found.
		clearDirectory();
	}

	private void clearDirectory() {
		File[] fileList = new File(cacheDir).listFiles();
		// listFiles gives null when the path is not a directory, for instance if mkdirs failed,
		// and then nothing is deleted.
		if (fileList != null && fileList.length > 0) {
			// Only direct children are removed, and a failed delete is ignored.
			for (File f : fileList) {f.delete();}
		}
	}

	/**
	 * A response counts as fresh only if its header file exists, carries the expiry entry, that
	 * entry parses, and it is not earlier than now. An expiry equal to the current time still
	 * counts as fresh.
	 */
	final boolean isFresh(final AsyncHttpRequest request) {
		final HeaderGroup headers = loadHeaders(request.uri.toString());
		if (headers == null) {
			return false;
		}
		if (!headers.containsHeader("X-AsyncHttpRequest-Expires")) {
			return false;
		}
		try {
			// Epoch milliseconds as written by saveResponse.
			final long expires = Long.parseLong(headers.getFirstHeader("X-AsyncHttpRequest-Expires").getValue());
			final long now = System.currentTimeMillis();
			if (expires < now) { return false; }
		} catch (NumberFormatException nfe) {// Failed to parse expires header
			return false;
		}
		return true;
	}

	/**
	 * Uses the same hash as getCachePath but a fixed suffix, so a URL's headers and body sit side
	 * by side.
	 */
	private String headersPath(final String uri) {
		String key = md5(uri);
		return cacheDir + "/" + key + ".cachedheaders";
	}

	/**
	 * Get the full file path for a given URL string.
	 * @param url Full URL string used in the request.
	 * @return The file path on the device.
	 */
	public final String getCachePath( final String url ) {
		final String key = md5( url );
		final String ext = getExtension( url );
		return cacheDir + "/" + key + ext;
	}

	/**
	 * Returns null when the header file is missing or unreadable. Properties keep no order, so the
	 * headers come back in no particular order, and the two X- entries added by saveResponse are
	 * included.
	 */
	final HeaderGroup loadHeaders(final String uri) {
		final Properties properties = readProperties(headersPath(uri));
		if (properties == null) { return null; }
		final HeaderGroup headers = new HeaderGroup();
		for( final String name : Collections.list((Enumeration<String>) properties.propertyNames()) ) {
			headers.addHeader( new BasicHeader( name, properties.getProperty( name ) ) );
		}
		return headers;
	}

	/**
	 * A missing file yields null, because the stream cannot be opened.
	 */
	final byte[] loadContent(final String uri) {
		return readBytes(getCachePath(uri));
	}

	final synchronized void saveResponse(final AsyncHttpRequest request) {
		final String uri = request.getUri().toString();
		final String headersPath = headersPath(uri);

		final String filePath = getCachePath(uri);

		// Write the headers to disk
		final Properties properties = new Properties();

        Date date = null;
        long maxAge = 0;

		final Header[] headers = request.getResponseHeaders();
		for (final Header header : headers) {
			final String name = header.getName();
			final String value = header.getValue();
			// put replaces earlier values, so a repeated header such as Set-Cookie keeps only its
			// last value.
			properties.put(name, value);
            if (name.equalsIgnoreCase("Date")) {
                try {
                    // An unparsable Date leaves date null, so no expiry is stored.
                    date = dateFormat.parse(value);
                } catch (ParseException pe) { }
            } else if (name.equalsIgnoreCase("Cache-Control")) {
                for (final HeaderElement element : header.getElements()) {
                    if (element.getName().equalsIgnoreCase("max-age")) {
                        try {
                            // A bare max-age with no value makes parseLong throw, and that element
                            // is ignored.
                            maxAge = Long.parseLong(element.getValue());
                        } catch (NumberFormatException nfe) { }
                    }
                }
            }
		}
        // A Date parsed to t ms with max-age=60 gives t + 60000. Without both values no expiry is
        // written, and isFresh then returns false for this URL.
        if (date != null && maxAge > 0) {
            properties.put("X-AsyncHttpRequest-Expires", String.valueOf(date.getTime() + (maxAge*1000)));
        }
		properties.put("X-AsyncHttpRequest-Response-Status-Code", String.valueOf(request.getStatusCode()));
		writeProperties(headersPath, properties);

		// Save the file to disk
		// Check if file contents exist in memory first
		if (request.responseBody != null) {
			writeBytes(filePath, request.getResponseBody());
		} else if (request.downloadPath != null) {
			// A request that already downloaded straight to its cache path needs no copy.
			if (!request.downloadPath.equals(filePath)) {
				copyFile(request.downloadPath, filePath);
			}
		}
	}

	// helpers

	private synchronized void writeProperties(final String filename, final Properties properties) {
		final File file = new File(filename);
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			// XML form, which readProperties reads back with loadFromXML.
			properties.storeToXML(fileOutputStream, null);
		} catch (IOException ioe) { } finally {
			try {
				if (fileOutputStream != null) { fileOutputStream.close(); }
			} catch (IOException ioe) { }
		}
	}

	/**
	 * Write errors are ignored and the caller is not told.
	 */
	private synchronized void writeBytes(final String filename, final byte[] bytes) {
		final File file = new File(filename);
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(bytes);
		} catch (IOException ioe) { } finally {
			try {
				if (fileOutputStream != null) { fileOutputStream.close(); }
			} catch (IOException ioe) { }
		}
	}

	/**
	 * Both a missing file and a malformed or unreadable one give null, so callers cannot tell them
	 * apart.
	 */
	private synchronized Properties readProperties(final String filename) {
		final File file = new File(filename);
		InputStream fileInputStream = null;
		final Properties properties = new Properties();
		try {
			fileInputStream = new FileInputStream(file);
			properties.loadFromXML(fileInputStream);
		} catch (FileNotFoundException fnfe) {
			return null;
		} catch ( IOException ioe) {
			return null;
		} finally {
			try {
				if (fileInputStream != null) { fileInputStream.close(); }
			} catch (IOException ioe) { }
		}
		return properties;
	}

	private synchronized byte[] readBytes(final String filename) {
		final File file = new File(filename);
		InputStream fileInputStream = null;
		// length() is 0 for a missing file; opening the stream then fails and null is returned.
		// Sizes past Integer.MAX_VALUE also give null.
		final long fileSize = file.length();
		if (fileSize > Integer.MAX_VALUE) { return null; }
		final byte[] data = new byte[(int) fileSize];
		try {
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(data);
		} catch (FileNotFoundException fnfe) {
			return null;
		} catch (StreamCorruptedException sce) {
			return null;
		} catch (IOException ioe) {
			return null;
		} finally {
			try {
				if (fileInputStream != null) { fileInputStream.close(); }
			} catch (IOException ioe) { }
		}
		return data;
	}

	private synchronized void copyFile(final String fromPath, final String toPath) {
		try {
			// Copy failures are ignored, so the cached body may be absent while its headers exist.
			copyFileChannel(new File(fromPath), new File(toPath));
		} catch (FileNotFoundException fnfe) {
		} catch (IOException e) {
		}
	}

	private synchronized void copyFileChannel(final File sourceFile, final File destFile) throws IOException {
		// Creates the target first; the output stream then truncates any existing content.
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			long count = 0;
			final long size = source.size();
			// Loops until the destination has received size bytes, each chunk written after the
			// last. An empty source ends at once.
			while ((count += destination.transferFrom(source, count, size - count)) < size) {
			}
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	private static String getExtension(final String path) {
		String ret = null;
		try {
			final URI uri = new URI(path);
			// getPath drops the query and fragment, so "?v=2" does not affect the extension.
			final String pathToUse = uri.getPath();
			final int lastDot = pathToUse.lastIndexOf(".");
			// A dot at the very start, or one in a directory name, is ignored. No dot in the last
			// segment, or an unparsable URL, gives ".html".
			if (lastDot > 0 && lastDot > pathToUse.lastIndexOf('/')) {
				ret = pathToUse.substring(lastDot);
			}
		} catch (URISyntaxException mue) { }
		if (ret == null) {
			ret = ".html";
		}
		return ret;
	}

	private static String md5(final String string) {
		try {
			// Create MD5 Hash
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so URLs with non-ASCII characters hash
			// according to that encoding.
			digest.update(string.getBytes());
			final byte messageDigest[] = digest.digest();

			// Create Hex String
			final StringBuffer hexString = new StringBuffer();
			for (byte b: messageDigest) {
				// Two digits a byte (0x0a gives "0a"), so names are always 32 characters.
				hexString.append(String.format("%02x", 0xFF & b));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		}
		return "";
	}
}
