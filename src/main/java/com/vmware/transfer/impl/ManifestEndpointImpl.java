package com.vmware.transfer.impl;

import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferError;
import com.vmware.vcde.common.services.manifest.Manifest;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source endpoint whose content is generated from the checksums of the other items in the same
 * session.
 */
public class ManifestEndpointImpl extends TransferEndpointImpl {

   private final static Logger logger = LoggerFactory.getLogger(ManifestEndpointImpl.class);

   public ManifestEndpointImpl(TransferEndpoint endpoint, TransferItemImpl item) {
      super(endpoint, item);
      initInt();
   }

   private void initInt() {
      // Asserts only run when assertions are enabled; otherwise a wrong scheme is not caught here.
      assert (uri != null);
      assert ("manifest".equalsIgnoreCase(uri.getScheme()));
   }

   @Override
   public boolean isActive() {
      // Stays inactive until every other item's source has finished, so all checksums exist before
      // the manifest is built.
      if (isComplete()) {
         return false;
      } else {
         return isReadyForTransfer();
      }
   }

   /**
    * Source ready for transfer if all other source items are complete and their runs have ended,
    * since a run sets its checksum after its source is read
    */
   @Override
   boolean isReadyForTransfer() {
      for (TransferItemImpl otherItem : item.getSession().getItems()) {
         if (otherItem != item) {
            if (!otherItem.getSource().isComplete() || otherItem.isRunning()) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Get an InputStream for reading the manifest.
    * @param digest used to calculate the checksum
    * @return TransferInputStream InputStream for copy
    */
   @Override
   TransferInputStream getInputStream(final MessageDigest digest) {
      logger.debug("Generating manifest for session {}, item name {}",
                   item.getSession().getId(), item.getName());
      /*
       * Scan other items and record their checksums.
       */
      final Manifest manifest = new Manifest();
      for (TransferItemImpl otherItem : item.getSession().getItems()) {
         if (otherItem == item) {
            continue;
         }
         final String algorithm = otherItem.getChecksumAlgorithm();
         // Get source checksum not target because source might specify its checksum
         final String checksum = otherItem.getSource().getChecksum();
         // Items without an algorithm or a source checksum are left out of the manifest rather
         // than failing it.
         if ((algorithm != null) && (checksum != null)) {
            manifest.addEntry(new Manifest.Entry(otherItem.getName(), algorithm, checksum));
         }
      }

      final byte[] manifestBytes = manifest.getBytes();
      // The size is known only after generation, so it is set here before the stream is created.
      sizeInBytes = Long.valueOf(manifestBytes.length);
      final ByteArrayInputStream inputStream = new ByteArrayInputStream(manifestBytes);
      return new TransferInputStream(inputStream, sizeInBytes, digest, this);
   }

   /**
    * Upload to a manifest is not allowed.
    */
   @Override
   TransferOutputStream getOutputStream(final Long size) {
      // A manifest is read-only. Writing returns null and records an OTHER error on the endpoint.
      logger.error("Attempted upload to generated manifest");
      error = createTransferError(TransferError.Kind.OTHER, "Cannot upload to manifest endpoint");
      return null;
   }

}
