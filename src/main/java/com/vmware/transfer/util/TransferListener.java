package com.vmware.transfer.util;

import com.vmware.transfer.TransferError;

/**
 * Progress and failure state that a transfer reports to its client.
 */
public interface TransferListener {
   /**
    * Updates client with progress percentage value.
    * @param value The current progress percentage value.
    */
   void onProgress(int value);

   /**
    * @return True if the transfer service is not transferring this file, false otherwise.
    */
   boolean hasTransferFailed();

   /**
    * @return The reason the transfer service reported a failure.
    */
   TransferError getTransferError();
}
