/*
 * Maps a TransferEndpoint to a concrete TransferEndpointImpl by the lower-cased scheme of its URI.
 * createSource and createTarget differ only in the isSource flag passed to the constructors that
 * take one. A static flag, cleared by disableNfc and never set back in this class, decides whether
 * "ds" URIs get the NFC or the datastore implementation.
 */
package com.vmware.transfer.impl;

import com.vmware.transfer.TransferEndpoint;

import java.net.URI;
import java.util.Locale;

/**
 * This class creates the different implementation types of TransferEndpoint
 * based on the URI scheme of the TransferEndpoint passed in.
 *
 */
public class TransferEndpointFactory {

    /**
     * Class-wide state, so one call to disableNfc changes the choice for every later "ds" endpoint
     * created in this process.
     */
    private static boolean useNfc = true;

    public static final String GUEST_OPS = "guest-ops";
    public static final String TEXT_URI_SCHEME = "text";

    public static void disableNfc() {
        useNfc = false;
    }

    public static TransferEndpointImpl createSource(TransferEndpoint endpoint, TransferItemImpl item) {
        return createInt(endpoint, item, true);
    }

    public static TransferEndpointImpl createTarget(TransferEndpoint endpoint, TransferItemImpl item) {
        return createInt(endpoint, item, false);
    }

    private static TransferEndpointImpl createInt(TransferEndpoint endpoint, TransferItemImpl item, boolean isSource) {

        if (endpoint != null && endpoint.getUri() != null && endpoint.getUri().getScheme() != null) {
            URI endpointUri = endpoint.getUri();
            // Locale.ENGLISH keeps the lower-casing independent of the default locale, so "HTTPS"
            // matches "https" under any locale.
            switch (endpointUri.getScheme().toLowerCase(Locale.ENGLISH)) {
            case "nfc":
                return new NfcEndpointImpl(endpoint, item);
            case "ds":
                if (useNfc) {
                    return new NfcEndpointImpl(endpoint, item);
                } else {
                    return new VcDatastoreEndpointImpl(endpoint, item);
                }
            case "httpnfc":
                return new VcDatastoreEndpointImpl(endpoint, item);
            case "file":
                return new FileEndpointImpl(endpoint, item, isSource);
            case "sink":
                return new SinkEndpointImpl(endpoint, item);
            case "manifest":
                return new ManifestEndpointImpl(endpoint, item);
            case "http":
            case "https":
                if (endpointUri.getRawSchemeSpecificPart().equals("/")) {
                    return new HttpServerEndpointImpl(endpoint, item, isSource);
                } else {
                    return new HttpClientEndpointImpl(endpoint, item);
                }
            case GUEST_OPS:
                return new GuestOpsEndpointImpl(endpoint, item);
            case TEXT_URI_SCHEME:
                return new TextEndpointImpl(endpoint, item, isSource);
            }
        } else if (isSource) {
            return new HttpServerEndpointImpl(endpoint, item, isSource);
        }
        // Also reached for any scheme no case matches, since the switch then completes without
        // returning.
        throw new RuntimeException("Invalid endpoint URI: " + ((endpoint != null) ? endpoint.getUri() : null));
    }

}
