package com.vmware.transfer.util;

import java.net.URI;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Transfer service util class
 */

public class TransferServiceUtil {

    private static final Charset UTF_8_CHARSET = Charset.forName("UTF-8");
    private static final String DATASTORE_URI_SERVICE_ID_PARAM = "serverId";

    public static String extractServerGuid(URI uri) {
        // Query parameters are decoded as UTF-8; the first "serverId" wins, and null is returned
        // when it is absent.
        List<NameValuePair> valuePairs = URLEncodedUtils.parse(uri, UTF_8_CHARSET.name());
        for (NameValuePair pair : valuePairs) {
            if (DATASTORE_URI_SERVICE_ID_PARAM.equals(pair.getName())) {
                return pair.getValue();
            }
        }
        return null;
    }

    private static final String SPECIAL_CHARS_STRING = "\\:;,?|!@#$%^&(){}[]<>~`+*=/'\"";

    public static String escapeSpecialChars(String str) {
       // Strings of only letters, digits and spaces are returned unchanged.
       if(!StringUtils.isAlphanumericSpace(str)) {
          // Each special character gets a backslash prefix. The backslash comes first in the list,
          // so the backslashes added for later characters are not escaped again.
          for (char specialChar : SPECIAL_CHARS_STRING.toCharArray()) {
             str = StringUtils.replace(str, Character.toString(specialChar), "\\" + specialChar);
          }
       }
       return str;
    }

    /**
     * Converts a string in decomposed form (NFD) to composed form (NFC).
     * Other strings are returned unchanged.
     *
     * @param str The String that is to be normalized, may be null
     * @return The normalized String
     */
    public static String normalize(String str) {
        if(StringUtils.isEmpty(str)) {
            return str;
        }
        // Strings that are not entirely NFD, including mixed ones, are returned as given.
        if(!Normalizer.isNormalized(str, Normalizer.Form.NFD)) {
            return str;
        }
        return Normalizer.normalize(str, Normalizer.Form.NFC);
    }

}
