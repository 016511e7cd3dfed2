package com.vmware.transfer.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OutputStream implementation used for transferring data to TransferEndpoints.
 * Subclass this for implementing different TransferEndpoint protocols
 * 'upload' implementation
 *
 * Exposes helper functions that allow easy overriding; e.g. for
 * postprocessing on close.
 *
 */
public class TransferOutputStream extends OutputStream {

    private static final Logger logger = LoggerFactory.getLogger(TransferOutputStream.class);
    protected final OutputStream output;
    protected final TransferEndpointImpl endpoint;
    protected final TransferThrottle transferThrottle;

    // Whether errors have already been handed to the endpoint
    private boolean hasError = false;
    private long bytesWritten = 0;
    private final MessageDigest digest;

    public TransferOutputStream(OutputStream output, TransferEndpointImpl endpoint) {
        this(output, endpoint, null, null);
    }

    public TransferOutputStream(OutputStream output, TransferEndpointImpl endpoint, MessageDigest digest) {
        this(output, endpoint, digest, null);
    }

    public TransferOutputStream(OutputStream output, TransferEndpointImpl endpoint, MessageDigest digest,
            TransferThrottle transferThrottle) {
        this.output = output;
        this.endpoint = endpoint;
        this.transferThrottle = transferThrottle;
        this.digest = digest;
    }

    @Override
    public void write(int b) throws IOException {
        // Single bytes go through the array path, so counting and digest logic live in one place.
        byte[] singleByte = { (byte) b };
        write(singleByte, 0, singleByte.length);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (hasError) {
            return;
        }

        try {
            // Progress and digest are updated only after the underlying write succeeds, so bytes
            // that failed to write are never counted.
            output.write(b, off, len);
            reactToWrite(b, off, len);
        } catch (IOException ex) {
            hasError = true;
            endpoint.setIOError(ex);
            throw ex;
        }
    }

    /**
     * Helper method for abstracting boilerplate code needed after a call to
     * the underlying stream's write() method.
     *
     * @param buffer
     *            buffer
     * @param offset
     *            offset of the written data in the buffer
     * @param length
     *            number of bytes written
     */
    public void reactToWrite(byte[] buffer, int offset, int length) {
        // This method only updates bytes transferred when the length is
        // greater than 0.
        if (length > 0) {
            // Zero-length writes change nothing and do not trigger throttling.
            if (digest != null) {
                digest.update(buffer, offset, length);
            }
            bytesWritten += length;
            endpoint.setBytesTransferred(bytesWritten);
            throttleBandwidthIfNeeded(length);
        }
    }

    @Override
    public void close() throws IOException {
        long timeBeforeClose = System.currentTimeMillis();
        try {
            output.close();
        } finally {
            endpoint.updateChecksum(digest);
            logger.info("Session {}, Item {}: Time taken to close output stream {}: {} milliseconds",
                    endpoint.getSessionId(), endpoint.getItem().getName(), output.toString(),
                    (System.currentTimeMillis() - timeBeforeClose));
            endpoint.setTransferDone();
        }
    }

    /**
     * Called by clients to notify that the transfer was aborted due to an
     * error - subclasses can do any cleanup such as closing connection
     */
    public void abort() {
        try {
            // Aborting reuses close(), so a partial transfer still records its checksum and
            // completion state. Close errors are only logged.
            close();
        } catch (IOException ex) {
            logger.debug("Error closing output stream", ex);
        }
    }

    /**
     * If total bandwidth throttle is enabled and the total available
     * bandwidth has been used for the transfer, then it sleeps for the
     * period of time needed to slow down the transfer to the given
     * throttle.
     *
     * @param byteCount - number of bytes written.
     */
    private void throttleBandwidthIfNeeded(int byteCount) {
        if (transferThrottle != null) {
            transferThrottle.throttleTotalBandwidth(byteCount);
        }
    }
}
