/*
 * Reports the progress of one endpoint: bytes moved, status, error, status code and computed
 * checksum.
 */
package com.vmware.transfer;

import java.net.URI;

import lombok.Data;

/**
 * The state of a source or target endpoint.
 */
@Data
public class TransferEndpointState {
   private URI uri;
   private String name;
   private Long sizeInBytes;
   /**
    * The primitive counters start at 0, while the boxed size and storage fields stay null when
    * unset.
    */
   private long bytesTransferred;
   private Long storageUsed;
   private TransferStatus status;
   private TransferError error;
   private long statusCode;
   private String checksumAlgorithm;
   private String checksum;
   private String content;
}
