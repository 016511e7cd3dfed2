/*
 * Reads a bounded amount of text from an HTTP response entity body and returns it as a string. It
 * decodes the body with the charset named in the entity's Content-Type, or with the HTTP default
 * charset when none is named or the named one is unsupported. Any failure while reading, including
 * a null entity, yields an empty string rather than an exception. The class also holds the scheme
 * names and the proxy system-property names as constants.
 */
package com.vmware.transfer.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http utility class
 */
public final class HttpUtils {

   private static final Logger logger = LoggerFactory.getLogger(HttpUtils.class);

   public static final int MAX_ERROR_MESSAGE_SIZE = 32768; // 32 KB

   public static final String SCHEME_HTTP = "http";
   public static final String SCHEME_HTTPS = "https";
   public static final String PROPERTY_NAME_HTTP_PROXY_HOST = "http.proxyHost";
   public static final String PROPERTY_NAME_HTTP_PROXY_PORT = "http.proxyPort";
   public static final String PROPERTY_NAME_HTTPS_PROXY_HOST = "https.proxyHost";
   public static final String PROPERTY_NAME_HTTPS_PROXY_PORT = "https.proxyPort";

   /**
    * Returns a string containing the first MAX_ERROR_MESSAGE_SIZE (32K) characters from an HTTP entity body
    *
    * @param entity The httpEntity to read the error from
    * @return The error entity body as a string, or if any error occurs while reading the string, "" is returned.
    */
   public static String getErrorFromEntityBody(HttpEntity entity) {
       String errorMessage = "";
       try (InputStream httpInputStream = entity.getContent()) {
           if (httpInputStream != null) {
               // A negative length (unknown) or one above the cap is replaced by
               // MAX_ERROR_MESSAGE_SIZE, so buflen also serves as the remaining character budget.
               int buflen = (int) entity.getContentLength();
               if (buflen < 0 || buflen > MAX_ERROR_MESSAGE_SIZE) {
                   buflen = MAX_ERROR_MESSAGE_SIZE;
               }
               Charset charset = null;
               // getOrDefault throws UnsupportedCharsetException when the declared charset is
               // missing from the JVM; that case leaves charset null and falls through to the
               // default below.
               try {
                   charset = ContentType.getOrDefault(entity).getCharset();
               } catch (UnsupportedCharsetException ex) {
                   logger.trace("HTTP response uses invalid charset encoding '{}', " +
                                "defaulting to ISO-8859-1", ex.getCharsetName());
               }
               // Null here means either that Content-Type named no charset or that the lookup
               // failed; HTTP.DEF_CONTENT_CHARSET is ISO-8859-1.
               if (charset == null) {
                   charset = HTTP.DEF_CONTENT_CHARSET;
               }
               Reader reader = new InputStreamReader(httpInputStream, charset);
               CharArrayBuffer buffer = new CharArrayBuffer(buflen);
               char[] tmp = new char[1024];
               int l;
               // Reads in 1024-char chunks until the budget is spent or the stream ends, so the
               // last chunk can overshoot: a budget of 1500 stops after 2048 chars, which can
               // exceed the cap by up to 1023.
               while (buflen > 0 && (l = reader.read(tmp, 0, tmp.length)) != -1) {
                   buffer.append(tmp, 0, l);
                   buflen -= l;
               }
               errorMessage = buffer.toString();
           }
       } catch (Exception e) {
           // Also discards a message already read if closing the stream throws after the
           // assignment above.
           logger.error("Unable to read error message from HTTP response", e);
           errorMessage = "";
       }
       return errorMessage;
   }
}
