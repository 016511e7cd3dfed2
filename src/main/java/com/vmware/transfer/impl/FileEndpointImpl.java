/*
 * A transfer endpoint backed by a local or UNC file named by a file: URI, resolved to a File at
 * construction. It either copies or moves the file directly to other file: endpoints with
 * java.nio, or opens input and output streams wrapped in TransferInputStream and
 * TransferOutputStream for streamed transfers. Failures are recorded on the endpoint as a
 * TransferError and signalled by a null stream or an early return rather than by throwing. Sizes,
 * progress and completion are reported through inherited setters on this endpoint and on each
 * target.
 */
package com.vmware.transfer.impl;

import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileEndpointImpl extends TransferEndpointImpl {

   private static final Logger logger = LoggerFactory.getLogger(FileEndpointImpl.class);

   private File endpointFile = null;

   public FileEndpointImpl(TransferEndpoint endpoint, TransferItemImpl item, boolean isSource) {
      super(endpoint, item);
      // initInt reads the inherited uri and item, so it must run after super has set them.
      initInt(isSource);
   }

   private void initInt(boolean isSource) {
      // These asserts only run when assertions are enabled; otherwise a non-file URI goes on to
      // getFilePath unchecked.
      assert(uri != null);
      assert("file".equalsIgnoreCase(uri.getScheme()));
      endpointFile = getFilePath(uri);
      // A missing source file only logs a warning here; the failure shows up later, when the file
      // is opened or copied.
      if (isSource && !endpointFile.exists()) {
         logger.warn("Session {}: Endpoint file {} does not exist", item.getSession().getId(), endpointFile);
      }
   }

   private File getFilePath(URI fileUri) {
      if (StringUtils.isEmpty(fileUri.getAuthority())) {
         return new File(fileUri.getPath());
      } else {
         return getUncFilePath(fileUri);
      }
   }

   private File getUncFilePath(URI fileUri) {
      // The scheme-specific part keeps the //srv prefix but also any query, which is cut off
      // below: //srv/share/a.txt?x=1 becomes //srv/share/a.txt.
      String fullPath = fileUri.getSchemeSpecificPart();
      String query = fileUri.getQuery();
      if (query != null) {
         query = "?" + query;
         assert(fullPath.contains(query));
         fullPath = fullPath.substring(0, fullPath.indexOf(query));
      }
      return new File(fullPath);
   }

   @Override
   boolean isReadyForTransfer() {
      // A file needs no preparation, so this endpoint is always ready.
      return true;
   }

   @Override
   boolean isCopySupported(URI destinationUri) {
      // A direct copy is offered only to other file: URIs, and the scheme's case is ignored.
      return "file".equalsIgnoreCase(destinationUri.getScheme());
   }

   @Override
   void copy(List<TransferEndpointImpl> targetEndpoints) {
      activateTransfer();
      // The source size is read before the loop because a move takes the file away; length()
      // returns 0 for a missing file.
      long sourceFileSize = endpointFile.length();
      boolean move = getItem().getDeleteSource();
      // After a move to the first target there would be no source file left to copy to the next
      // one.
      if (move && targetEndpoints.size() > 1) {
         throw new AssertionError("Cannot delete source when multiple targets are provided");
      }
      for (TransferEndpointImpl targetEndpoint : targetEndpoints) {
         URI destinationUri = targetEndpoint.getUri();
         assert(isCopySupported(destinationUri));

         logger.debug("Session {}: Starting direct filesystem copy of {} from {} to {}",
               getSessionId(),
               getItem().getName(),
               getUri(),
               destinationUri);

         targetEndpoint.activateTransfer();
         try {
            if (move) {
               // Without copy options, Files.move and Files.copy fail with an IOException if the
               // destination already exists.
               Files.move(endpointFile.toPath(), getFilePath(destinationUri).toPath());
            } else {
               Files.copy(endpointFile.toPath(), getFilePath(destinationUri).toPath());
            }
            // The destination size, read back after the copy, is reported as both the bytes
            // transferred and the storage used.
            long destinationFileSize = getFilePath(destinationUri).length();
            targetEndpoint.setBytesTransferred(destinationFileSize);
            targetEndpoint.setStorageUsed(destinationFileSize);
            targetEndpoint.setTransferDone();
         } catch (IOException e) {
            // The first target that fails ends the loop: later targets are not copied, and the
            // source is never marked done.
            targetEndpoint.setIOError(e);
            return;
         } catch (Exception e) {
            targetEndpoint.setOtherError(e);
            return;
         }
      }

      // This point is reached only when every target succeeded.
      setBytesTransferred(sourceFileSize);
      setTransferDone();
   }

   @Override
   TransferInputStream getInputStream(MessageDigest digest) {
      try {
         // The size is read before the file is opened so the stream knows the expected length. An
         // IOException from either step becomes an IO TransferError and a null return, which
         // callers must check.
         sizeInBytes = Files.size(endpointFile.toPath());
         FileInputStream input = FileUtils.openInputStream(endpointFile);
         TransferInputStream inputStream = new TransferInputStream(input, sizeInBytes, digest, this);
         transferActive = true;
         return inputStream;
      } catch (IOException e) {
         String msg = "Unable to open file " + endpointFile + ": " + e.getMessage();
         logger.error("Session {}, Item {}: {}", item.getSession().getId(), item.getName(), msg, e);
         error = createTransferError(TransferError.Kind.IO, msg);
         return null;
      }
   }

   @Override
   TransferOutputStream getOutputStream(Long size) {
      // The announced size is recorded even if opening the file fails below.
      sizeInBytes = size;
      try {
         // FileUtils.openOutputStream would create missing parent folders; this check turns a
         // missing parent into an IO error instead.
         if (!endpointFile.getParentFile().exists()) {
            String message = "The parent folder of file " + endpointFile + " doesn't exist.";
            logger.error("Session {}, Item {}: {}", item.getSession().getId(), item.getName(), message);
            error = createTransferError(TransferError.Kind.IO, message);
            return null;
         }

         FileOutputStream output = FileUtils.openOutputStream(endpointFile);
         // The output digest uses this endpoint's checksumAlgorithm, while input streams take
         // their digest from the caller.
         MessageDigest digest = TransferUtils.getDigest(checksumAlgorithm);
         TransferOutputStream outputStream = new TransferOutputStream(output, this, digest);
         transferActive = true;
         return outputStream;
      } catch (IOException e) {
         String msg = "Unable to open file " + endpointFile + ": " + e.getMessage();
         logger.error("Session {}, Item {}: {}", item.getSession().getId(), item.getName(), msg, e);
         error = createTransferError(TransferError.Kind.IO, msg);
         return null;
      }
   }
}
