// Stand-in for the URI helpers.
package com.vmware.vcde.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import org.apache.commons.lang3.StringUtils;

public final class UriUtils {

   private UriUtils() {
   }

   /**
    * Decodes the %XX escapes of a path segment ("+" stays "+").
    *
    * @return the decoded text, or null when the escapes are malformed
    */
   public static String decodePathSegment(final String segment) {
      if (segment == null) {
         return null;
      }
      try {
         return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
      } catch (IllegalArgumentException | UnsupportedEncodingException e) {
         return null;
      }
   }

   /**
    * Replaces the last path segment of the URI with the given file name, keeping the scheme,
    * authority and query: ds:///a/b.ova?x=1 and "c.vmdk" give ds:///a/c.vmdk?x=1.
    *
    * @return the sibling URI, or null when the URI has no path to resolve against
    */
   public static URI resolveSiblingUriPath(final URI uri, final String fileName) {
      final String path = uri.getRawPath();
      if (path == null || path.isEmpty() || fileName == null) {
         return null;
      }
      try {
         final String encodedName = new URI(null, null, "/" + fileName, null).getRawPath().substring(1);
         // The raw path ends where the query or the fragment starts; neither mark occurs in it.
         final String text = uri.toString();
         final int pathEnd = StringUtils.indexOfAny(text, '?', '#');
         final int lastSlash = text.lastIndexOf('/', (pathEnd < 0 ? text.length() : pathEnd) - 1);
         final String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
         return new URI(text.substring(0, lastSlash + 1) + encodedName + query);
      } catch (URISyntaxException e) {
         return null;
      }
   }
}
