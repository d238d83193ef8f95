/*
 * Tests OAuthUtils, which RewardServer also uses to read requests. It covers percent-encoding of
 * everything but unreserved characters, byte by byte in UTF-8; parsing of query strings, streams
 * and OAuth Authorization headers into signpost HttpParameters; and formatting of one header
 * parameter.
 */
package me.lorlato.oauth;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import oauth.signpost.http.HttpParameters;

import org.junit.Test;

public class OAuthUtilsTest {

	@Test
	public void encodesAllButUnreservedCharacters() {
		assertEquals("aZ09-._~", OAuthUtils.encode("aZ09-._~"));
		assertEquals("a%20b%26c%3Dd%2F%2B%2A", OAuthUtils.encode("a b&c=d/+*"));
		// é is two UTF-8 bytes and € three, each byte encoded as %XX.
		assertEquals("%C3%A9%E2%82%AC", OAuthUtils.encode("\u00e9\u20ac"));
		assertEquals("", OAuthUtils.encode(null));
	}

	@Test
	public void parsesQueries() throws Exception {
		HttpParameters params = OAuthUtils.parseQuery("a=1&b&c=");
		assertEquals("1", params.getFirst("a"));
		assertTrue(params.containsKey("b"));
		// A name without = is kept with a null value, unlike c=, which gives "".
		assertNull(params.getFirst("b"));
		assertEquals("", params.getFirst("c"));

		// In a query, + decodes to a space and %26 to &.
		assertEquals("x y&z", OAuthUtils.parseQuery("q=x+y%26z").getFirst("q"));

		// A newline after & is skipped, so b is still read.
		params = OAuthUtils.parseStream(new ByteArrayInputStream("a=1&\nb=2".getBytes("UTF-8")));
		assertEquals("1", params.getFirst("a"));
		assertEquals("2", params.getFirst("b"));
	}

	@Test
	public void parsesOnlyOAuthHeaders() {
		HttpParameters params = OAuthUtils.parseAuthHeader("OAuth oauth_consumer_key=\"key\", oauth_signature=\"a%2Bb\"");
		assertEquals("key", params.getFirst("oauth_consumer_key"));
		// Header values keep their encoding: a%2Bb is not decoded here.
		assertEquals("a%2Bb", params.getFirst("oauth_signature"));
		assertTrue(OAuthUtils.parseAuthHeader("Basic dXNlcg==").isEmpty());

		// Malformed parts are still read: a bare name gives null, an empty value gives "", and an
		// = inside quotes stays in the value.
		params = OAuthUtils.parseAuthHeader("OAuth realm, oauth_token=, oauth_signature=\"a=\"");
		assertTrue(params.containsKey("realm"));
		assertNull(params.getFirst("realm"));
		assertEquals("", params.getFirst("oauth_token"));
		assertEquals("a=", params.getFirst("oauth_signature"));
	}

	@Test
	public void formatsHeaderParams() {
		assertEquals("oauth_signature=\"a%2Bb%3D\"", OAuthUtils.formatHeaderParam("oauth_signature", "a+b="));
	}
}
