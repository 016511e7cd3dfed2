/*
 * Holds the progress and error state of one endpoint of a transfer item. The stream wrappers feed
 * it through setBytesTransferred, setIOError, updateChecksum and setTransferDone, and getState
 * turns it into a status snapshot. Completion means only that bytesTransferred equals a known
 * sizeInBytes. setIOError, setOtherError and cancelTransfer keep the first error, while update
 * clears any error and a passing checksum validation clears a checksum error. Subclasses supply
 * readiness and the streams, and dependsOn makes one endpoint wait for another to complete.
 */
package com.vmware.transfer.impl;

import com.vmware.transfer.ItemType;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferEndpointState;
import com.vmware.transfer.TransferError;
import com.vmware.transfer.TransferStatus;
import com.vmware.vcde.common.services.manifest.ChecksumAlgorithm;
import com.vmware.vcde.common.services.manifest.Manifest;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a base class for the endpoints inside a TransferItem. Inside the
 * TransferItemImpl class the source and target member are of this class.
 * This class keeps track of the progress of the transfer for that endpoint.
 *
 */
public abstract class TransferEndpointImpl {

    private static final Logger logger = LoggerFactory.getLogger(TransferEndpointImpl.class);

    protected URI uri;
    protected final TransferItemImpl item;
    /**
     * Volatile, so a running total written on one thread is visible to threads reading state on
     * another.
     */
    protected volatile long bytesTransferred = 0;
    /**
     * Null means the total is not yet known, which keeps isComplete false until setTransferDone or
     * a subclass sets it.
     */
    protected volatile Long sizeInBytes = null;
    /**
     * Filled from sizeInBytes by setTransferDone on a clean completion, unless setStorageUsed
     * already gave a value.
     */
    protected volatile Long storageSizeInBytes = null;
    protected volatile boolean transferActive = false;
    protected int statusCode = 0; // HTTP Status code if applicable
    /**
     * Taken from the endpoint at construction; when null, validateChecksum(String) adopts the
     * checksum it is offered.
     */
    protected String checksumAlgorithm = null; // Checksum algorithm if
    // applicable
    protected String checksum = null;
    protected String name = "";
    /**
     * Null means no error; a value makes getState report ERROR and makes needsTransfer and
     * isActive return false.
     */
    protected volatile TransferError error = null;

    // Used to indicate an endpoint that depends on another one being
    // complete before it can be active
    protected TransferEndpointImpl dependsOn = null;

    // Whether the transfer should be delayed
    protected volatile boolean shouldDelay = false;

    /**
     * The endpoint may be null, as the factory allows for a source; uri and checksumAlgorithm then
     * stay null and name stays "".
     */
    public TransferEndpointImpl(TransferEndpoint endpoint, TransferItemImpl item) {
        this.item = item;
        if (endpoint != null) {
            this.uri = endpoint.getUri();
            this.name = endpoint.getName();
            this.checksumAlgorithm = endpoint.getChecksumAlgorithm();
        }
    }

    /**
     * @return the uri
     */
    public URI getUri() {
        return uri;
    }

    /**
     * Status precedence is ERROR, then TRANSFERRING, then DONE, else WAITING. An endpoint that
     * fails mid-transfer reports ERROR even though transferActive is still true.
     */
    public TransferEndpointState getState() {
        TransferEndpointState state = new TransferEndpointState();
        state.setUri(uri);
        state.setName(name);
        state.setSizeInBytes(sizeInBytes);
        state.setBytesTransferred(bytesTransferred);
        state.setStorageUsed(storageSizeInBytes);
        if (error != null) {
            state.setStatus(TransferStatus.ERROR);
            state.setError(error);
        } else if (transferActive) {
            state.setStatus(TransferStatus.TRANSFERRING);
        } else if (isComplete()) {
            state.setStatus(TransferStatus.DONE);
        } else {
            state.setStatus(TransferStatus.WAITING);
        }
        state.setStatusCode((long) statusCode);
        state.setChecksumAlgorithm(checksumAlgorithm);
        state.setChecksum(checksum);

        return state;
    }

    /**
     * @return the checksumAlgorithm
     */
    public String getChecksumAlgorithm() {
        return checksumAlgorithm;
    }

    /**
     * @return the checksum
     */
    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public Long getSizeInBytes() {
        return sizeInBytes;
    }

    /**
     * A value set here stops setTransferDone from copying sizeInBytes into storage used.
     */
    public void setStorageUsed(long storageUsed) {
        this.storageSizeInBytes = storageUsed;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    /**
     * Receives the stream's running total, not an increment.
     */
    public void setBytesTransferred(long bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }

    /**
     * Indicates that this endpoint depends on another one being complete.
     *
     * @param dependTarget
     *            the dependTarget to set
     */
    public void setDependsOn(TransferEndpointImpl dependTarget) {
        dependsOn = dependTarget;
    }

    TransferItemImpl getItem() {
        return item;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    public boolean shouldDelay() {
        return shouldDelay;
    }

    /**
     * An errored dependency never completes, so it keeps this endpoint blocked.
     */
    boolean isBlocked() {
        if (dependsOn != null && (!dependsOn.isComplete())) {
            return true;
        }

        return false;
    }

    /**
     * An unknown size (null) counts as incomplete, so the endpoint still needs transfer.
     */
    boolean needsTransfer() {
        if (!isComplete() && error == null) {
            return true;
        }

        return false;
    }

    boolean canRetryOnError() {
        return false;
    }

    abstract boolean isReadyForTransfer();

    boolean isCopySupported(URI destination) {
        return false;
    }

    /**
     * The base class only throws; isCopySupported returns false here, so callers are expected to
     * check it first.
     */
    void copy(List<TransferEndpointImpl> target) {
        throw new IllegalStateException("Copy has not been implemented");
    }

    abstract TransferInputStream getInputStream(MessageDigest digest);

    abstract TransferOutputStream getOutputStream(Long size);

    /**
     * Size is settled first so isComplete can turn true, storage is filled only on a clean
     * completion, and transferActive is cleared so getState leaves TRANSFERRING. With size null
     * and 500 bytes read, both sizes become 500 and the state is DONE.
     */
    void setTransferDone() {
        if (sizeInBytes == null) {
            sizeInBytes = bytesTransferred;
        }
        if (isComplete() && (error == null) && (storageSizeInBytes == null)) {
            storageSizeInBytes = sizeInBytes;
        }
        logger.info("Session {}, Item {}: Transfer done for endpoint {}, size = {}", getSessionId(),
                item.getName(), getClass().getSimpleName(), sizeInBytes);
        transferActive = false;
        if (isTransferFailed()) {
            // The item's size may be unknown, in which case the log shows "?".
            Long totalBytes = item.getSizeInBytes();
            logger.info("Session {}: Transfer failed! item: {}; bytes transferred: {}; total bytes: {}; error: {}",
                    getSessionId(), item.getName(), bytesTransferred, (totalBytes == null) ? "?" : totalBytes,
                    error.getMessage());
        }
    }

    /**
     * Makes getState report TRANSFERRING until setTransferDone clears it.
     */
    void activateTransfer() {
        transferActive = true;
    }

    /**
     * The URI as logs and error messages show it: without the user name and password it may carry.
     */
    static String withoutUserInfo(final URI u) {
        if (u == null || u.getRawUserInfo() == null) {
            return String.valueOf(u);
        }
        return StringUtils.replaceOnce(u.toString(), u.getRawUserInfo() + "@", "");
    }

    /**
     * Sets the IO error for the transfer of this endpoint.
     *
     * @param ex
     *            the IO exception
     */
    public void setIOError(IOException ex) {
        // Only the first error is kept and logged; later IO failures on this endpoint are dropped.
        if (error == null) {
            String errorMsg = "IO error during transfer ";
            if (uri != null) {
                errorMsg += "of " + withoutUserInfo(uri);
            }
            errorMsg += ": " + ex.getMessage();
            logger.error("Session {}, Item {}, Endpoint {}: {}", item.getSession().getId(),
                    item.getName(), withoutUserInfo(uri), errorMsg, ex);
            error = createTransferError(TransferError.Kind.IO, errorMsg);
        }
    }

    public void setOtherError(Throwable ex) {
        if (error == null) {
            String errorMsg = "Error during transfer ";
            if (uri != null) {
                errorMsg += "of " + withoutUserInfo(uri);
            }
            errorMsg += ": " + ex.getMessage();
            logger.error("Session {}, Item {}, Endpoint {}: {}", item.getSession().getId(),
                    item.getName(), withoutUserInfo(uri), errorMsg, ex);
            error = createTransferError(TransferError.Kind.OTHER, errorMsg);
        }
    }

    /**
     * Unlike setIOError, this replaces any earlier error. A size of 12 against a maximum of 10
     * gives "File size exceeds maximum (12 > 10)".
     */
    protected void setFileTooLargeError(long size, long max) {
        String message = "File size exceeds maximum (" + size + " > " + max + ")";
        String msgBase = "Session " + item.getSession().getId() + ": ";
        if (uri != null) {
            logger.warn(msgBase + "Error downloading from {}: {}", withoutUserInfo(uri), message);
        } else {
            logger.warn(msgBase + message);
        }
        error = createTransferError(TransferError.Kind.OTHER, message);
    }

    /**
     * The argument is used only when no algorithm was configured; otherwise it is ignored and the
     * stored checksum is validated.
     */
    public void validateChecksum(String checksum) {
        if (checksumAlgorithm == null) {
            this.checksum = checksum;
        }
        validateChecksum();
    }

    /**
     * Validates against the expected checksum that was received through the
     * API; falls back to source checksum if no expected checksum given;
     * sets source checksum if the source checksum was not given;
     * sets any checksum error in the item, and clears an earlier checksum
     * error if the checksum is valid.
     */
    public void validateChecksum() {
        // A null checksum leaves this true, so an earlier CHECKSUM error is cleared then too.
        boolean processValidation = true;
        if (checksum != null) {
            String expectedChecksum = null;

            // OVA items are checked against the manifest entry for this endpoint's name, and a
            // missing expectation stops any clearing.
            if (ItemType.SOURCE_OVA == item.getType()) {
                expectedChecksum = getExpectedOvaChecksum();
                if (expectedChecksum == null) {
                    processValidation = false;
                }
            } else {
                expectedChecksum = item.getExpectedChecksum();

                if (expectedChecksum == null) {
                    expectedChecksum = item.getSource().getChecksum();
                }

                // A source without a checksum is handed this one. If the target computed "ab12",
                // no checksum is expected and the source has no algorithm, the source adopts
                // "ab12" and no mismatch arises.
                if (item.getSource().getChecksum() == null) {
                    logger.debug("Session {}, item {}: Setting checksum {} ({})",
                            item.getSession().getId(), item.getName(), checksum, item.getChecksumAlgorithm());
                    item.getSource().validateChecksum(checksum);
                }

            }

            // The comparison ignores case, so "AB12" matches "ab12"; a mismatch replaces any
            // existing error.
            if (expectedChecksum != null && !checksum.equalsIgnoreCase(expectedChecksum)) {
                processValidation = false;
                String errorMsg = "Checksum mismatch for endpoint " + withoutUserInfo(uri) + " in item " + item.getName();
                logger.error(errorMsg);
                error = createChecksumError(errorMsg, expectedChecksum, checksum);
            }
        }

        if (processValidation && error != null && error.getKind() == TransferError.Kind.CHECKSUM) {
            error = null;
        }
    }

    /**
     * Requires an entry for this endpoint's name in the item's manifest map. A checksum is
     * returned only when the manifest algorithm name matches this endpoint's algorithm, ignoring
     * case, and it must then be non-null or requireNonNull throws. Otherwise a CHECKSUM error
     * carrying the manifest value is recorded and null is returned, which blocks clearing in
     * validateChecksum.
     */
    private String getExpectedOvaChecksum() {
        String expectedChecksum = null;
        Map<String, Manifest.Entry> expectedOvaChecksums = item.getExpectedOvaFileToChecksums();
        Manifest.Entry entry = expectedOvaChecksums.get(name);
        ChecksumAlgorithm manifestChecksumAlgorithm = entry.getAlgorithm();
        if (manifestChecksumAlgorithm == null) {
            String errorMsg = "Invalid checksum algorithm specified for endpoint " + uri + " in item " + item.getName();
            logger.error(errorMsg);
            error = createChecksumError(errorMsg, entry.getChecksum(), checksum);
        } else if (manifestChecksumAlgorithm.getAlgorithm().equalsIgnoreCase(getChecksumAlgorithm())) {
            expectedChecksum = entry.getChecksum();
            Objects.requireNonNull(expectedChecksum,
                    "Expected checksum not found for endpoint " + uri + " in item " + item.getName());
        } else {
            String errorMsg = "Manifest checksum algorithm mismatch for endpoint " + uri
                    + " in item " + item.getName()
                    + "Please update the order of files inside OVA such that manifest file comes before disks."
                    + " Or update the manifest file to use SHA256 digests.";
            logger.error(errorMsg);
            error = createChecksumError(errorMsg, entry.getChecksum(), checksum);
        }
        return expectedChecksum;
    }

    /**
     * An earlier failure keeps its own message instead of becoming "Transfer cancelled".
     */
    public void cancelTransfer() {
        if (error == null) {
            error = createTransferError(TransferError.Kind.OTHER, "Transfer cancelled");
        }
    }

    /**
     * @param newEndpoint
     *            new endpoint use for the transfer
     */
    public void update(TransferEndpoint newEndpoint) {
        // A completed endpoint is left untouched. A different URI is only logged, not applied
        // here; subclasses apply changes in updateEndpointInt.
        if (isComplete()) {
            logger.warn("Session {}: Transfer endpoint {} is done, cannot update endpoint",
                    item.getSession().getId(), this);
            return;
        }
        if (newEndpoint == null) {
            return;
        }
        if (!isSameUri(this.uri, newEndpoint.getUri())) {
            logger.warn("Session {}: Cannot change endpoint URI from {} to {}", item.getSession().getId(), uri,
                    newEndpoint.getUri());
        }
        updateEndpointInt(newEndpoint);
        // Once the error is cleared, isActive and needsTransfer can return true again.
        error = null; // Clear any errors encountered earlier
    }

    protected void updateEndpointInt(TransferEndpoint newEndpoint) {
        // Should be overridden if items could change
    }

    /**
     * False without a URI, while a dependency is incomplete, after any error, or once complete.
     */
    public boolean isActive() {
        if (dependsOn != null && !dependsOn.isComplete()) {
            return false;
        }

        return ((uri != null) && (error == null) && (!isComplete()));
    }

    public boolean isComplete() {
        // sizeInBytes is unboxed, so values are compared, not references; with a size of 0, an
        // endpoint with no bytes counts as complete.
        return (sizeInBytes != null && bytesTransferred == sizeInBytes);
    }

    /**
     * @param uri1
     * @param uri2
     * @return true if both URIs point to the same destination, false otherwise
     */
    private static boolean isSameUri(URI uri1, URI uri2) {
        // Compares string forms: two nulls match, but equivalent URIs spelled differently do not.
        if (uri1 == null) {
            if (uri2 == null) {
                return true;
            } else {
                return false;
            }
        } else if ((uri2 != null) && uri1.toString().equals(uri2.toString())) {
            return true;
        } else {
            return false;
        }
    }

    protected static TransferError createTransferError(TransferError.Kind kind, String msg) {
        TransferError result = new TransferError();
        result.setKind(kind);
        result.setMessage(msg);
        return result;
    }

    protected static TransferError createChecksumError(String msg, String expected, String actual) {
        TransferError result = createTransferError(TransferError.Kind.CHECKSUM, msg);
        result.setExpectedChecksum(expected);
        result.setActualChecksum(actual);
        return result;
    }

    protected static TransferError createProtocolError(String msg, String protocolMsg) {
        TransferError result = createTransferError(TransferError.Kind.PROTOCOL, msg);
        // A null protocol message is stored as "".
        result.setProtocolMessage((protocolMsg == null) ? "" : protocolMsg);
        return result;
    }

    protected static TransferError createSslError(String msg, String sslThumbprint) {
        TransferError result = createTransferError(TransferError.Kind.SSL, msg);
        result.setPeerSslThumbprint(sslThumbprint);
        return result;
    }

    /**
     * On a URISyntaxException the error is only logged and the source URI is left as it was.
     */
    public void resolveEndpoint(TransferEndpoint source, String name) {
        try {
            // For "descriptor.mf" the extension of this endpoint's URI is
            // replaced by ".mf"; other names are resolved against this URI.
            if ("descriptor.mf".equalsIgnoreCase(name)) {
                String sourceHref = uri.toString();
                int extIndex = sourceHref.lastIndexOf('.');
                if (extIndex != -1) {
                    sourceHref = sourceHref.substring(0, extIndex);
                }
                source.setUri(new URI(sourceHref.concat(".mf")));
            } else {
                URI sourceUri = new URI(null, name, null);
                source.setUri(this.uri.resolve(sourceUri));
            }
        } catch (URISyntaxException ex) {
            logger.error("Session {}: Invalid URI '{}': {}", item.getSession().getId(),
                    ex.getInput(), ex.getReason());
        }
    }

    /**
     * Looked up through the item's session on every call rather than cached.
     */
    protected TransferThrottle getTransferThrottle() {
        TransferServiceImpl transferService = getItem().getSession().getService();
        return transferService.getTransferThrottle();
    }

    public boolean isTransferFailed() {
        if (this.error != null) {
            return true;
        }
        return false;
    }

    public String getSessionId() {
        return item.getSession().getId();
    }

    public void updateChecksum(MessageDigest digest) {
        // Generate the checksum using message digest and save it into this.checksum if
        // this.checksum is null.
        if (null != digest && this.checksum == null) {
            // TransferOutputStream.close calls this before setTransferDone, so the computed
            // checksum is in place before the endpoint is marked done.
            this.checksum = TransferUtils.getChecksum(digest);
        }
    }
}
