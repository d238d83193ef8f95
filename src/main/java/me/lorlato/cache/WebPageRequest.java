package me.lorlato.cache;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.xml.sax.SAXException;

/**
 * A request for a web page. Performs all requests for associated resources and, depending on the
 * replacement mode, rewrites the resource URLs in the page.
 */
public final class WebPageRequest extends AsyncHttpRequest implements AsyncHttpRequest.RequestCallback, RequestGroup.CompletionListener {

	/**
	 * One linked resource. contentType comes from the resource's own response; path is filled when
	 * the page was downloaded to a file, data otherwise.
	 */
	private static final class Resource {
		String contentType;
		String path;
		byte[] data = null;

		@Override
		public String toString() {
			final StringBuilder b = new StringBuilder();
			b.append( "[Resource" );
			b.append( " contentType=" ).append( contentType );
			b.append( " path=" ).append( path );
			b.append( " data=" ).append( data );
			b.append( "]" );
			return b.toString();
		}
	}

	public enum ResourceReplacement {
		DontModify,
		ReplaceExternalResourcesWithData,
		ReplaceExternalResourcesWithLocalURLs
	}

	private ResourceReplacement replacementMode = ResourceReplacement.DontModify;
	private boolean continueOnError = false;
	private WebPageRequest parentRequest;

	/**
	 * The original URL string of each external resource linked within the HTML or CSS file, the file's content type,
	 * and optional path to the actual file.
	 * Key = original href string (could be relative or absolute).
	 * Value = Resource with the content type and (optionally) path or data of the resource file.
	 */
	private Map<String, Resource> resources;
	/**
	 * Created only when the page links at least one fetchable resource and stays null otherwise,
	 * which cancel() checks.
	 */
	private RequestGroup resourceGroup;

	/**
	 * @param uri An HTTP URI String.
	 */
	public WebPageRequest( final String uri ) {
		super( uri );
	}

	/**
	 * Sets whether imported resources in a web page (like scripts, stylesheets and images) should use:
	 * <ul>
	 *   <li>original resource URLs (by default), or</li>
	 *   <li>inlined URL data (data URIs), or</li>
	 *   <li>local (downloaded) URLs.</li>
	 * </ul>
	 * @param mode One of the {@link ResourceReplacement} values.
	 */
	public final void setReplacementMode( final ResourceReplacement mode ) {
		this.replacementMode = mode;
	}

	@Override
	public final boolean cancel( final boolean mayInterrupt ) {
		if ( resourceGroup != null ) {
			// Resource requests are cancelled first, then this request itself, whatever the
			// resource cancels returned. True only if every cancel succeeded.
			final boolean resourcesCancelled = resourceGroup.cancelAll( mayInterrupt );
			return super.cancel( mayInterrupt ) && resourcesCancelled;
		} else {
			return super.cancel( mayInterrupt );
		}
	}

	/**
	 * For an HTML or CSS response that is not from the cache, requests the linked resources
	 * before completing.
	 */
	@Override
	protected final void complete() {
		// A response served from the cache is completed as is, and its linked resources are not
		// fetched again.
		if ( fromCache ) {
			super.complete();
			return;
		}

		String contentType = null;
		final Header contentTypeHeader = getResponseHeader( "Content-Type" );
		if ( contentTypeHeader != null ) {
			// Drops media-type parameters, e.g. "text/html; charset=utf-8" becomes "text/html".
			contentType = contentTypeHeader.getValue().split( ";" )[0];
		}

		// Only HTML and CSS are scanned. Any other type, or a missing header, completes at once.
		if ( !"text/html".equalsIgnoreCase( contentType ) && !"text/css".equalsIgnoreCase( contentType ) ) {
			super.complete();
			return;
		}
		resources = new HashMap<String, Resource>();

		String responseText;
		if ( downloadPath != null ) {
			responseText = readText( new File( downloadPath ) );
		} else {
			responseText = new String( responseBody );
		}

		List<String> parsedResources = null;
		if ( "text/html".equalsIgnoreCase( contentType ) ) {
			try {
				parsedResources = parseHtmlResources( responseText );
			} catch ( final SAXException e ) {
				fail( new Throwable( "Unable to parse response XML", e ) );
				return;
			}
		} else {
			parsedResources = parseCssResources( responseText );
		}

		// Keys are the trimmed hrefs as written in the page, so an href repeated in the page is
		// fetched once. data: URIs are already inline and need no request.
		for ( final String href : parsedResources ) {
			final String trimmedHref = href.trim();
			if ( trimmedHref.startsWith( "data:" ) ) {
				// skip data URIs
			} else {
				resources.put( trimmedHref, new Resource() );
			}
		}

		// With nothing to fetch, onAllFinished is never reached, so the page is neither rewritten
		// nor saved to the cache here.
		if ( resources.size() == 0 ) {
			super.complete();
		} else {
			resourceGroup = new RequestGroup();
			resourceGroup.setStopOnFailure( !continueOnError );
			resourceGroup.listener = this;
			WebPageRequest resourceRequest;
			for ( final String href : resources.keySet() ) {
				// Relative hrefs resolve against this page's URI. The map key stays the unresolved
				// href so the rewrite can find the original text. An href that is no valid URI,
				// such as one with a space, fails the page.
				final URI resolvedURI;
				try {
					resolvedURI = uri.resolve( href );
				} catch ( final IllegalArgumentException e ) {
					fail( new Throwable( "Unable to resolve resource URL " + href, e ) );
					return;
				}
				// Each resource is itself a WebPageRequest, so a linked stylesheet fetches its own
				// url() resources with the same mode, error policy and cache.
				resourceRequest = new WebPageRequest( resolvedURI.toString() );
				resourceRequest.setReplacementMode( replacementMode );
				resourceRequest.continueOnError = continueOnError;
				resourceRequest.parentRequest = this;
				resourceRequest.setCache( cache );
				// Fetching resources needs both a download path and a cache. Without either,
				// complete() throws before any request is added.
				if ( downloadPath != null ) {
					if ( cache != null ) {
						// The resource downloads straight into its cache file, and the tag carries
						// the map key back to onSuccess.
						resourceRequest.downloadPath = cache.getCachePath( resolvedURI.toString() );

						final Map<String, String> requestTag = new HashMap<String, String>();
						requestTag.put( "original_url", href );
						resourceRequest.setTag( requestTag );
					} else {
						throw new RuntimeException( "Using AsyncWebPageRequest without a DownloadCache is currently unsupported." );
					}
				} else {
					throw new RuntimeException( "Using AsyncWebPageRequest without a DownloadDestinationPath is currently unsupported." );
				}
				// The group takes the request's callback; results come to this page first, which
				// hands them on to the group.
				resourceGroup.addRequest( resourceRequest );
				resourceRequest.setCallback( this );
			}
			resourceGroup.startAll();
		}
	}

	@Override
	public final void onStart( final AsyncHttpRequest request ) {
		if ( callback != null ) {
			callback.onStart( request );
		}
	}

	@Override
	public final void onFailure( final AsyncHttpRequest request ) {
		if ( callback != null ) {
			callback.onFailure( request );
		}
		// With stop-on-failure, one failed resource fails the whole page with that resource's
		// error.
		if ( resourceGroup.isStopOnFailure() ) {
			fail( request.error );
		}
		resourceGroup.onFailure( request );
	}

	/**
	 * Records the content type and the path or data of a downloaded resource, then forwards the callback.
	 */
	@Override
	public final void onSuccess( final AsyncHttpRequest request ) {
		// Requests without an original_url tag, or whose key is not in this page's map, are only
		// forwarded.
		final Map<String, String> requestTag = (Map<String, String>) request.getTag();
		if ( requestTag != null ) {
			final String originalURL = requestTag.get( "original_url" );
			if ( originalURL != null ) {
				final Resource res = resources.get( originalURL );
				if ( res != null ) {
					final Header contentTypeHeader = request.getResponseHeader( "Content-Type" );
					// The full header value is kept, parameters included, and becomes the data
					// URI's media type. A missing header falls back to application/octet-stream.
					res.contentType = contentTypeHeader != null ? contentTypeHeader.getValue() : "application/octet-stream";

					if ( downloadPath != null ) {
						res.path = request.downloadPath;
					} else {
						res.data = request.responseBody;
					}
				}
			}
		}
		if ( callback != null ) {
			callback.onSuccess( request );
		}
		resourceGroup.onSuccess( request );
	}

	/**
	 * Called when all requests in the resource group have finished.
	 * Replaces resource URLs in the page (depending on {@link #replacementMode}),
	 * saves the response to the cache and calls complete().
	 */
	@Override
	public final void onAllFinished() {
		// DontModify skips the rewrite and goes straight to saving and completing. The rewrite
		// runs even when some resources failed.
		if ( replacementMode != ResourceReplacement.DontModify ) {
			String pageText;
			if ( downloadPath != null ) {
				pageText = readText( new File( downloadPath ) );
			} else {
				pageText = new String( this.responseBody );
			}

			if ( pageText != null ) {
				final Collection<String> keys = resources.keySet();
				for ( final String key : keys ) {
					final Resource res = resources.get( key );
					final String contentType = res.contentType;
					// Resources that failed have no data or type and keep their original URL in
					// the page.
					final byte[] data = res.path != null ? readBytes( new File( res.path ) ) : res.data;

					final File fromFile = new File( downloadPath );
					final URI fromURI = fromFile.toURI();

					if ( data != null && contentType != null ) {
						String replacement = null;

						if ( ResourceReplacement.ReplaceExternalResourcesWithData == replacementMode ) {
							final StringBuilder builder = new StringBuilder( "data:" + contentType + ";base64," );
							builder.append( new String( Base64.encode( data, Base64.NO_WRAP ) ) );
							replacement = builder.toString();
						} else if ( ResourceReplacement.ReplaceExternalResourcesWithLocalURLs == replacementMode ) {
							final File toFile = new File( res.path );
							// URI.relativize returns the resource URI unchanged unless the page
							// path plus "/" is a prefix of it. A page file and a resource file
							// side by side in the cache therefore give an absolute file: URI.
							replacement = fromURI.relativize( toFile.toURI() ).toString();
						}
						// Only whole hrefs are swapped: one that follows a quote, '(' or '=' and
						// ends at a quote, ')', white space or '>', as in attributes and url().
						// The same text inside a longer URL or in the page's words stays.
						pageText = pageText.replaceAll( "(?<=[\"'(=])" + Pattern.quote( key ) + "(?=[\"')\\s>])", Matcher.quoteReplacement( replacement ) );
					}
				}
				// Write errors are ignored, and the page is still saved and completed.
				if ( downloadPath != null ) {
					FileOutputStream fileOutputStream = null;
					try {
						fileOutputStream = new FileOutputStream( new File( downloadPath ) );
						fileOutputStream.write( pageText.getBytes() );
					} catch ( final IOException e ) { } finally {
						try {
							if ( fileOutputStream != null ) {
								fileOutputStream.close();
							}
						} catch ( final IOException e ) { }
					}
				} else {
					this.responseBody = pageText.getBytes();
				}
			}
		}
		// Only network responses are written to the cache, after the rewrite, so the cached copy
		// holds the rewritten text.
		if ( cache != null && !fromCache ) {
			cache.saveResponse( this );
		}

		super.complete();
	}

	private static byte[] readBytes( final File file ) {
		InputStream is = null;
		final long fileSize = file.length();
		// A file beyond int range can't fit in one array and gives null, as does any open or read
		// error.
		if ( fileSize > Integer.MAX_VALUE ) {
			return null;
		}
		final byte[] data = new byte[(int) fileSize];
		try {
			is = new FileInputStream( file );
			is.read( data );
		} catch ( final FileNotFoundException e ) {
			return null;
		} catch ( final StreamCorruptedException e ) {
			return null;
		} catch ( final IOException e ) {
			return null;
		} finally {
			try {
				if ( is != null ) {
					is.close();
				}
			} catch ( final IOException e ) { }
		}
		return data;
	}

	/**
	 * Returns null if the file can't be opened; a read error returns the text read so far.
	 */
	private static String readText( final File file ) {
		FileReader fileReader = null;
		BufferedReader reader = null;
		StringBuilder builder = null;
		try {
			fileReader = new FileReader( file );
			reader = new BufferedReader( fileReader );
			builder = new StringBuilder();

			String line;
			// readLine strips line endings, so CRLF becomes "\n" and any non-empty result ends
			// with "\n".
			while ( ( line = reader.readLine() ) != null ) {
				builder.append( line + "\n" );
			}
		} catch ( final FileNotFoundException e ) {
		} catch ( final IOException e ) {
		} finally {
			try {
				if ( fileReader != null ) {
					fileReader.close();
				}
				if ( reader != null ) {
					reader.close();
				}
			} catch ( final IOException e ) { }
		}
		if ( builder != null ) {
			return builder.toString();
		} else {
			return null;
		}
	}

	private static List<String> parseHtmlResources( final String html ) throws SAXException {
		final List<String> resources = new LinkedList<String>();
		// Null or empty input gives an empty list.
		if ( html != null && html.length() > 0 ) {
			Element e;
			for ( final Iterator<Element> iterator = Jsoup.parse( html, "" ).select( "link[href], a[href], script[src], img[src], frame[src], iframe[src], style, *[style], source[src], video[poster], audio[src]" ).iterator(); iterator.hasNext(); ) {
				e = iterator.next();
				final String tagName = e.tagName();
				String attr = null;
				// Of the selected elements, only stylesheet links and script, img, frame and
				// iframe sources are collected. The others add nothing.
				if ( "link".equalsIgnoreCase( tagName ) ) {
					final String rel = e.attr( "rel" );
					if ( "stylesheet".equalsIgnoreCase( rel ) ) {
						attr = e.attr( "href" );
					}
				} else if ( "script".equalsIgnoreCase( tagName ) || "img".equalsIgnoreCase( tagName ) || "frame".equalsIgnoreCase( tagName ) || "iframe".equalsIgnoreCase( tagName ) ) {
					attr = e.attr( "src" );
				}
				if ( attr != null ) {
					resources.add( attr );
				}
			}
		}

		return resources;
	}

	private static List<String> parseCssResources( final String css ) {
		final List<String> resources = new LinkedList<String>();
		if ( css != null && css.length() > 0 ) {
			final String temp = css.trim();
			// Only url(...) forms are found, each ending at its first ')'. For example,
			// url('img/a.png') gives img/a.png.
			final Pattern pattern = Pattern.compile( "url\\([^\\)]*\\)" );
			final Matcher matcher = pattern.matcher( temp );
			while ( matcher.find() ) {
				String match = matcher.group();
				match = match.replaceFirst( "url\\(", "" );
				match = match.substring( 0, match.length() - 1 );
				match = trimChar( match, '\'' );
				match = trimChar( match, '"' );
				resources.add( match );
			}
		}

		return resources;
	}

	// helpers
	private static String trimChar( final String s, final char c ) {
		// Strips every leading and trailing c: "''a''" gives "a" and "''" gives "". Returns s
		// itself when nothing is stripped.
		int start = 0, end = s.length() - 1;
		while ( start <= end && s.charAt( start ) == c ) {
			start++;
		}
		while ( end >= start && s.charAt( end ) == c ) {
			end--;
		}
		if ( start == 0 && end == s.length() - 1 ) {
			return s;
		}
		return s.substring( start, end + 1 );
	}
}
