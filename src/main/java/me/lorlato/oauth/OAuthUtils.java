package me.lorlato.oauth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import com.google.gdata.util.common.base.PercentEscaper;

import oauth.signpost.http.HttpParameters;

public final class OAuthUtils {
  private static final PercentEscaper ENCODER = new PercentEscaper(
      "-._~",  /* unreserved characters */
      false
  );

  public static String encode(String value) {
    // Null encodes to an empty string.
    if (value == null) return "";
    return ENCODER.escape(value);
  }

  private static String decode(String value) {
    // URLDecoder also turns '+' into a space.
    if (value == null) return "";
    try {
      return URLDecoder.decode(value, "UTF-8");
    } catch (UnsupportedEncodingException uee) {
      throw new RuntimeException(uee.getMessage(), uee);
    }
  }

  public static HttpParameters parseQuery(String query) {
    HttpParameters params = new HttpParameters();
    if (query == null || query.length() == 0) {
      return params;
    }

    // For "a=1&b&c=" this gives a→"1", b→null and c→"".
    for (String p : query.split("\\&")) {
      int equals = p.indexOf('=');
      String name;
      String value;
      if (equals < 0) {
        name = decode(p);
        value = null;
      } else {
        name = decode(p.substring(0, equals));
        value = decode(p.substring(equals + 1));
      }
      params.put(name, value);
    }
    return params;
  }

  public static HttpParameters parseStream(InputStream s) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(s));
    StringBuilder b = new StringBuilder();
    // Line breaks are dropped, so a multi-line body is parsed as one query string.
    String line = reader.readLine();
    while (line != null) {
      b.append(line);
      line = reader.readLine();
    }
    return parseQuery(b.toString());
  }

  /**
   * Parses an HTTP Authorization header string
   */
  public static HttpParameters parseAuthHeader(String header) {
    HttpParameters params = new HttpParameters();
    if (header==null || !header.startsWith("OAuth ")) {
      return params;
    }

    // Strips the 6-character "OAuth " prefix and removes quotes without percent-decoding, e.g.
    // `OAuth oauth_token="abc"` gives oauth_token→abc. The value runs from the first '=' on; an
    // entry without one gives a null value, as in parseQuery.
    for (String p : header.substring(6).split(",")) {
      String[] kv = p.split("=", 2);
      params.put(kv[0].trim(), kv.length > 1 ? kv[1].replace("\"","").trim() : null);
    }
    return params;
  }

  public static String formatHeaderParam(String name, String value) {
    // Both parts are encoded and the value is quoted, e.g. name="value".
    return encode(name) + "=\"" + encode(value) + "\"";
  }

  // Prints to stdout only when the 'debug' system property is set.
  public static void debugLog(String prefix, String message) {
    if (System.getProperty("debug") != null) {
      System.out.println("[SIGNPOST] " + prefix + ": " + message);
    }
  }
}
