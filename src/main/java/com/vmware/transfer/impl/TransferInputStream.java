package com.vmware.transfer.impl;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InputStream implementation used for transferring data from
 * TransferEndpoints. Subclass this for implementing different
 * TransferEndpoint protocols 'download' implementation
 *
 */
public class TransferInputStream extends InputStream {

    private static final Logger logger = LoggerFactory.getLogger(TransferInputStream.class);

    // Content Length
    private final Long size;
    /**
     * Wrapped stream. Every read goes through here so that progress, digest and throttling stay
     * consistent.
     */
    protected final InputStream input;
    protected final TransferEndpointImpl endpoint;
    // Digest used to calculate the checksum; null if none is calculated
    private final MessageDigest digest;

    /**
     * Running total for this stream. It is pushed to the endpoint as an absolute value, not as a
     * delta.
     */
    private long bytesTransferred = 0;
    private TransferThrottle transferThrottle;

    public TransferInputStream(InputStream input, Long size, MessageDigest digest, TransferEndpointImpl endpoint) {
        this(input, size, digest, endpoint, null);
    }

    public TransferInputStream(InputStream input, Long size, MessageDigest digest, TransferEndpointImpl endpoint,
            TransferThrottle transferThrottle) {
        this.input = input;
        this.size = size;
        this.endpoint = endpoint;
        this.digest = digest;
        this.transferThrottle = transferThrottle;
    }

    Long getSize() {
        return size;
    }

    @Override
    public int read() throws IOException {
        try {
            int result = input.read();
            reactToRead(result);
            return result;
        } catch (IOException ex) {
            // The error is recorded on the endpoint before being rethrown, so the endpoint's state
            // shows the failure even if the caller swallows it.
            endpoint.setIOError(ex);
            throw ex;
        }
    }

    /**
     * Helper method for abstracting boilerplate code needed after a call to
     * the underlying stream's read() method.
     *
     * @param result
     *            the byte read; -1 if EOF was reached
     */
    public void reactToRead(int result) {
        // A result of -1 (end of stream) must not be counted or digested.
        if (digest != null && result >= 0) {
            digest.update((byte) result);
        }
        if (result >= 0) {
            bytesTransferred += 1;
            endpoint.setBytesTransferred(bytesTransferred);
            throttleBandwidthIfNeeded(1);
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Delegates so that all bulk reads share one accounting path.
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            int result = input.read(b, off, len);
            // At EOF result can be -1; need to make sure reactToRead
            // handle correctly.
            reactToRead(b, off, result);
            return result;
        } catch (IOException ex) {
            endpoint.setIOError(ex);
            throw ex;
        }
    }

    /**
     * Helper method for abstracting boilerplate code needed after a call to
     * the underlying stream's read() method.
     *
     * @param b
     *            buffer
     * @param offset
     *            offset to start reading into buffer
     * @param result
     *            result of underlying read; -1 indicates end of stream
     */
    public void reactToRead(byte[] b, int offset, int result) {
        // This method only updates bytes transferred when the result is
        // greater than 0.
        if (result > 0) {
            if (digest != null) {
                digest.update(b, offset, result);
            }
            bytesTransferred += result;
            endpoint.setBytesTransferred(bytesTransferred);
            throttleBandwidthIfNeeded(result);
        }
    }

    @Override
    public void close() throws IOException {
        // The endpoint is marked done before the underlying close, so the state is updated even if
        // close throws.
        endpoint.setTransferDone();
        input.close();
    }

    /**
     * Called by clients to notify that the transfer was aborted due to an
     * error - subclasses can do any cleanup such as closing connection
     */
    void abort() {
        try {
            // Aborting reuses close(), so the endpoint still records where the transfer stopped.
            // Close failures are only logged.
            close();
        } catch (IOException ex) {
            logger.debug("Error closing input stream", ex);
        }
    }

    /**
     * If total bandwidth throttle is enabled and the total available
     * bandwidth has been used for the transfer, then it sleeps for the
     * period of time needed to slow down the transfer to the given
     * throttle.
     *
     * @param byteCount - number of bytes read.
     */
    private void throttleBandwidthIfNeeded(int byteCount) {
        if (transferThrottle != null) {
            transferThrottle.throttleTotalBandwidth(byteCount);
        }
    }
}
