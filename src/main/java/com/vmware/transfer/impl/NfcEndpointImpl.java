/*
 * Moves one datastore file or disk over NFC, either as a stream the caller reads or writes, or as
 * a direct datastore-to-datastore copy. For streams, ObtainHostTicketCallable resolves the
 * datastore file, obtainTicket picks a host under the transfers tracker's monitor and acquires a
 * ticket, and an NfcClient built from that ticket is handed to a Downloader or Uploader running on
 * a daemon thread joined to the caller by a pipe. Disks not in stream-optimized format go through
 * DiskDownloader or DiskUploader, which convert between sector-level disk access and the
 * stream-optimized VMDK layout; everything else is copied byte for byte. The nfcClient field is
 * shared: each worker takes it and nulls the field, and setTransferDone closes whatever is left.
 * The copy path resolves source and destination and hands them to DatastoreCopier with a listener
 * that feeds progress to both endpoints.
 */
package com.vmware.transfer.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.vmware.transfer.ItemType;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferError;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.impl.vc.DatastoreCopier;
import com.vmware.transfer.impl.vc.DatastoreFileInfo;
import com.vmware.transfer.impl.vc.NfcTicketManager;
import com.vmware.transfer.impl.vc.TsVcConnectionManager;
import com.vmware.transfer.impl.vc.VersionUtils;
import com.vmware.transfer.impl.vc.exceptions.HostUnavailableException;
import com.vmware.transfer.impl.vc.exceptions.HostsAreBusyException;
import com.vmware.transfer.impl.vc.hostselection.HostConnectivity;
import com.vmware.transfer.impl.vc.hostselection.HostSelection;
import com.vmware.transfer.impl.vc.hostselection.NfcHostSelector;
import com.vmware.transfer.impl.vc.hostselection.VersionedHost;
import com.vmware.transfer.nfc.DiskReader;
import com.vmware.transfer.nfc.DiskWriter;
import com.vmware.transfer.nfc.NfcClient;
import com.vmware.transfer.nfc.NfcFileInputStream;
import com.vmware.transfer.nfc.NfcFileOutputStream;
import com.vmware.transfer.streamVmdk.SparseUtil;
import com.vmware.transfer.streamVmdk.StreamVmdkReader;
import com.vmware.transfer.streamVmdk.StreamVmdkWriter;
import com.vmware.transfer.streamVmdk.VmdkFormatException;
import com.vmware.transfer.util.TransferListener;
import com.vmware.transfer.util.TransferServiceUtil;
import com.vmware.vim.binding.impl.nfc.RawFileSpecImpl;
import com.vmware.vim.binding.impl.nfc.SESparseBaseDiskSpecImpl;
import com.vmware.vim.binding.impl.nfc.VmfsFlatDiskSpecImpl;
import com.vmware.vim.binding.impl.vim.host.DatastoreBrowser_Impl;
import com.vmware.vim.binding.nfc.FileSpec;
import com.vmware.vim.binding.nfc.FlatDiskSpec;
import com.vmware.vim.binding.nfc.SESparseBaseDiskSpec;
import com.vmware.vim.binding.nfc.VirtualDiskSpec;
import com.vmware.vim.binding.nfc.VmfsFlatDiskSpec;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostServiceTicket;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.nfc.NfcHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcCallable;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimStubFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NFC implementation of a transfer endpoint for datastore {@code URI}s with the "ds" or "nfc" scheme.
 *
 * When a transfer {@code InputStream} or {@code OutputStream} is requested, a host ticket is obtained for the
 * datastore and the data is moved over NFC.
 *
 */
public class NfcEndpointImpl extends TransferEndpointImpl {
   private static final Logger logger = LoggerFactory.getLogger(NfcEndpointImpl.class);

   /**
    * Seconds a datastore browser search may run before getDiskStorageSize gives up; the same
    * amount, converted to milliseconds, is added to the thread join timeouts used when the streams
    * are closed.
    */
   private static final int DATASTORE_QUERY_WAIT_TIMEOUT_IN_SECONDS = 15;
   /**
    * getFileNameIndex looks for this separator first and takes the text after its last occurrence
    * as the file name.
    */
   private static final String DATASTORE_FILE_PATH_SEPARATOR = "/";
   /**
    * Fallback name separator for a path with no "/" at all, where the file name follows the
    * bracketed datastore prefix directly.
    */
   private static final String DATASTORE_FOLDER_SEPARATOR = "] ";
   /**
    * Matched as a substring of a SocketException message to tell a connection dropped by the host
    * apart from other socket errors.
    */
   private static final String CONNECTION_CLOSED_BY_REMOTE_END = "Broken pipe";
   /**
    * Copy buffer size for the file loops; the pipes are sized at four times this, 262144 bytes.
    */
   private static final int STREAM_COPY_BUFFER_SIZE = 65536;
   /**
    * Query parameter read by isServerFailoverSupported; when several occurrences are present the
    * last one decides.
    */
   private static final String DATASTORE_URI_SUPPORT_SERVER_FAILOVER_PARAM = "supportServerFailover";
   private static final Charset UTF_8_CHARSET = Charset.forName("UTF-8");

   // Disks larger than this get their copy progress kept moving forward when small backward steps are reported
   private static final long TEN_GB_BYTES = 1024L * 1024L * 1024L * 10L;

   // used to create content ids for downloaded stream-optimized disks
   private static Random random = new Random(System.currentTimeMillis());

   /**
    * Looked up from the service's bean factory in initInt; when absent, initInt records an OTHER
    * transfer error and the constructor still finishes.
    */
   private TsVcConnectionManager vcConnectionManager;
   /**
    * Set when a download, upload or copy begins and read by setTransferDone to compute elapsed
    * seconds and throughput.
    */
   private long startTime;
   /**
    * Written by the request thread in getInputStream or getOutputStream and taken over by the
    * worker thread inside a Downloader or Uploader, hence volatile; while non-null the endpoint
    * itself still owns the client and setTransferDone closes it.
    */
   private volatile NfcClient nfcClient;
   /**
    * Passed to every NfcClient this endpoint opens, and the base of both thread join timeouts.
    */
   private int nfcSocketTimeoutMs;
   /**
    * Extra time allowed for writing out an eager-zeroed disk; passed to NfcClient and added to the
    * upload join timeout only for that target format.
    */
   private int nfcEagerDiskWriteTimeoutMs;
   private DatastoreCopier datastoreCopier;
   /**
    * Counts NFC transfers per host; each host reserved in obtainTicket must later be released
    * through stopTransferOnHost or stopTransferOnAlias.
    */
   private NfcTransfersTracker nfcTransfersTracker;
   private NfcTicketManager nfcTicketManager;


   /**
    * The superclass constructor sets uri and item, which initInt asserts on and reads, so it has
    * to run before initInt.
    */
   public NfcEndpointImpl(TransferEndpoint endpoint, TransferItemImpl item) {
      super(endpoint, item);
      initInt();
      updateEndpointInt(endpoint);
   }

   private void initInt() {
      // Both asserts are checked only when assertions are enabled; without them a wrong scheme
      // passes through unnoticed here.
      assert this.uri != null;
      assert "nfc".equalsIgnoreCase(this.uri.getScheme()) || "ds".equalsIgnoreCase(this.uri.getScheme());
      vcConnectionManager = item.getSession().getService().beanFactory.getBean(TsVcConnectionManager.class);
      if (vcConnectionManager == null) {
         logger.error("Session " + getSessionId() + ": Missing VC connection manager");
         // The error is recorded but the remaining beans and timeouts are still loaded, so the
         // object is fully built either way.
         this.error = TransferEndpointImpl.createTransferError(TransferError.Kind.OTHER, "Unable to connect to vCenter");
      }
      datastoreCopier = item.getSession().getService().beanFactory.getBean(DatastoreCopier.class);
      nfcTransfersTracker = item.getSession().getService().beanFactory.getBean(NfcTransfersTracker.class);
      nfcTicketManager = item.getSession().getService().beanFactory.getBean(NfcTicketManager.class);

      // Service-wide settings copied once per endpoint; later changes to the service do not reach
      // an endpoint already built.
      this.nfcSocketTimeoutMs = item.getSession().getService().getNfcSocketTimeoutMs();
      this.nfcEagerDiskWriteTimeoutMs = item.getSession().getService().getNfcEagerDiskWriteTimeoutMs();
   }

   /**
    * Creates a TransferOutputStream to upload to the datastore using the provided Uploader.
    *
    * @param uploader The uploader to use
    */
   private TransferOutputStream getUploadStream(final Uploader uploader, final NfcClient nfcClient) throws IOException {
      // The caller writes into out and the upload thread reads from in; the 262144-byte buffer
      // lets the caller run up to four copy buffers ahead of NFC before its write blocks.
      final PipedInputStream in = new PipedInputStream(STREAM_COPY_BUFFER_SIZE * 4);
      final PipedOutputStream out = new PipedOutputStream(in);

      // Worker body: upload until the pipe reports end of stream, turn any failure into the
      // endpoint's error, then release the host slot and unblock the caller.
      final Thread uploadThread = new Thread() {
         @Override
         public void run() {
            try {
               // Returns once the caller closes the TransferOutputStream, since that closes out
               // and makes reads on in return -1.
               uploader.upload(in);
            } catch (SSLPeerUnverifiedException e) {
               String message = "Server not trusted: " + e.getMessage();
               logger.error("Session {}: {}", getSessionId(), message);
               error = TransferEndpointImpl.createSslError(message, "<unknown>");
            } catch (IOException e) {
               String message = "IO error while uploading to datastore (" + uri + "): " + e.getMessage();
               logger.error("Session {}: {}", getSessionId(), message, e);
               error = TransferEndpointImpl.createTransferError(TransferError.Kind.IO, message);
            } catch (Exception e) {
               String message = "Unexpected error while uploading to datastore (" + uri + "): " + e.getMessage();
               logger.error("Session {}: {}", getSessionId(), message, e);
               error = TransferEndpointImpl.createTransferError(TransferError.Kind.OTHER, message);
            } finally {
               // Runs on success and failure alike and releases the tracker slot reserved in
               // obtainTicket, looked up by the host name on the ticket that obtainTicket
               // registered as an alias.
               nfcTransfersTracker.stopTransferOnAlias(nfcClient.getTicket().getHost());

               try {
                  in.close(); // Closing the input stream will make the write in TransferOutputStream throw
               } catch (IOException e) {
                  String message = "Unable to close piped input stream (image: " + uri +  "): " + e.getMessage();
                  logger.debug("Session {}: {}", getSessionId(), message);
               }

               try {
                  // out is closed only after a failure, when the caller may still be writing and
                  // would otherwise block on a pipe nobody drains.
                  if (isTransferFailed()) {
                     logger.debug("Session {}: {}", getSessionId(), "Closing piped output stream on error");
                     out.close();      // Make sure the endpoint does not hang as it copies to the output
                  }
               } catch (IOException e) {
                  String message = "Unable to close piped output stream on error (image: " + uri + "): " + e.getMessage();
                  logger.debug("Session {}: {}", getSessionId(), message);
               }
            }
         }
      };

      // Daemon, so a stuck upload cannot keep the JVM from exiting.
      uploadThread.setDaemon(true);
      uploadThread.setName("transferService-nfc-" + getSessionId() + "-" + item.getName() + "-upload");
      uploadThread.start();

      // Digest fed by the TransferOutputStream; close passes it to updateChecksum after the upload
      // thread has been joined.
      final MessageDigest digest = TransferUtils.getDigest(checksumAlgorithm);

      // close runs in a fixed order: end the pipe, wait for the worker, run onComplete only on
      // success, then record checksum and completion.
      return new TransferOutputStream(out, this, digest, getTransferThrottle()) {
         @Override
         public void close() throws IOException {
            try {
               // Closing the pipe's writing end is what lets the worker's read return -1; skipped,
               // the join below would wait out its whole timeout.
               output.close();
            } catch (IOException e) {
               logger.debug("Session {}: {}", getSessionId(), "Failed to close TransferOutputStream", e);
            }

            try {
               // Bounded wait from getUploadThreadWaitTimeout; if the worker is still running
               // afterwards close only logs and carries on.
               uploadThread.join(getUploadThreadWaitTimeout());
               if (uploadThread.isAlive()) {
                  logger.warn("Upload helper thread still alive while closing nfc output stream: {}.", uri);
               }
            } catch (InterruptedException e) {
               logger.warn("TransferOutputStream interrupted while waiting for transfer thread {} to finish", uploadThread.getName());
            }

            // For DiskUploader this queries the datastore for the stored size, so it is skipped
            // when the upload already recorded an error.
            if (!isTransferFailed()) {
               uploader.onComplete();
            }

            endpoint.updateChecksum(digest);
            endpoint.setTransferDone();
         }
      };
   }

   /**
    * For eager-zeroed disks also allow for the time it takes to write out the zeroed disk
    */
   private long getUploadThreadWaitTimeout() {
      // Example: with a 60000 ms socket timeout and a 300000 ms eager-write timeout, an
      // eager-zeroed target waits 60000 + 300000 + 15000 = 375000 ms; any other format waits 75000
      // ms.
      if (TransferItem.DiskFormat.EAGER_ZEROED_THICK == item.getTargetDiskFormat()) {
         return nfcSocketTimeoutMs +
               nfcEagerDiskWriteTimeoutMs +
               TimeUnit.SECONDS.toMillis(DATASTORE_QUERY_WAIT_TIMEOUT_IN_SECONDS);
      } else {
         return nfcSocketTimeoutMs +
               TimeUnit.SECONDS.toMillis(DATASTORE_QUERY_WAIT_TIMEOUT_IN_SECONDS);
      }
   }

   /**
    * Creates a TransferInputStream to download from the datastore using the provided Downloader.
    *
    * @param downloader The downloader to use
    * @param digest The Message digest to use to verify the integrity of the source data
    */
   private TransferInputStream getDownloadStream(final Downloader downloader,
                                                 final MessageDigest digest,
                                                 final NfcClient nfcClient) throws IOException {
      // Reverse of the upload pipe: the download thread writes into out and the caller reads from
      // in, with the same 262144-byte buffer.
      final PipedInputStream in = new PipedInputStream(STREAM_COPY_BUFFER_SIZE * 4);
      final PipedOutputStream out = new PipedOutputStream(in);

      final Thread downloadThread = new Thread() {
         @Override
         public void run() {
            try {
               // Blocks whenever the pipe is full, so the download proceeds at the pace the caller
               // reads.
               downloader.download(out);
            } catch (SSLPeerUnverifiedException e) {
               String message = "Server not trusted: " + e.getMessage();
               logger.error("Session {}: {}", getSessionId(), message);
               error = TransferEndpointImpl.createSslError(message, "<unknown>");
            } catch (IOException e) {
               String message = "Error while downloading disk image from " + uri + ": " + e.getMessage();
               logger.error("Session {}: {}", getSessionId(), message, e);
               error = TransferEndpointImpl.createTransferError(TransferError.Kind.IO, message);
            } catch (Throwable t) {
               String message = "Error while downloading disk image from " + uri + ": " + t.getMessage();
               logger.error("Session {}: {}", getSessionId(), message, t);
               error = TransferEndpointImpl.createTransferError(TransferError.Kind.OTHER, message);
            } finally {
               // Same release as in the upload thread, done before the pipe is closed and
               // regardless of how download ended.
               nfcTransfersTracker.stopTransferOnAlias(nfcClient.getTicket().getHost());

               try {
                  out.close(); // Closing the output stream will make the read in TransferInputStream to return -1
               } catch (IOException e) {
                  String message = "Unable to close piped output stream (image: " + uri + "): " + e.getMessage();
                  logger.debug("Session {}: {}", getSessionId(), message);
               }

               try {
                  if (isTransferFailed()) {
                     logger.debug("Session {}: {}", getSessionId(), "Closing piped input stream on error");
                     in.close();      // Make sure the endpoint does not hang as it copies from the input
                  }
               } catch (IOException e) {
                  String message = "Unable to close piped input stream on error (image: " + uri + "): " + e.getMessage();
                  logger.debug("Session {}: {}", getSessionId(), message);
               }
            }
         }
      };

      downloadThread.setDaemon(true);
      downloadThread.setName("transferService-nfc-" + getSessionId() + "-" + item.getName() + "-download");
      downloadThread.start();

      return new TransferInputStream(in, null, digest, this, getTransferThrottle()) {
         @Override
         public void close() throws IOException {
            try {
               // Closing the reading end first makes a worker blocked writing into a full pipe get
               // an IOException, so it reaches its finally and the join below can return.
               input.close();
            } catch (IOException e) {
               String message = "Unable to close piped input stream (image: " + uri +  "): " + e.getMessage();
               logger.warn("Session {}: {}", getSessionId(), message);
            }

            try {
               // Max time to wait is for the download stream to finish downloading is the socket timeout value plus
               // the max time it can take to query the datastore for file size
               long threadWaitMs = nfcSocketTimeoutMs + TimeUnit.SECONDS.toMillis(DATASTORE_QUERY_WAIT_TIMEOUT_IN_SECONDS);
               // Example: with a 60000 ms socket timeout the caller waits at most 60000 + 15000 =
               // 75000 ms for the worker.
               downloadThread.join(threadWaitMs);
               if (downloadThread.isAlive()) {
                  logger.warn("Download helper thread still alive while closing nfc input stream: {}.", uri);
               }
            } catch (InterruptedException e) {
               logger.warn("TransferOutputStream interrupted while waiting for transfer thread {} to finish", downloadThread.getName());
            }

            // Unlike the upload stream, no checksum is recorded here; the digest was handed to the
            // TransferInputStream constructor instead.
            endpoint.setTransferDone();
         }
      };
   }

   @Override
   boolean isReadyForTransfer() {
      return true;
   }

   /**
    * Builds a FileSpec corresponding to the source and target formats
    *
    * @param sourceFormat The source format
    * @param targetFormat The target format
    *
    * @return The FileSpec to be used for the datastore copy
    */
   private static FileSpec toFileSpec(TransferItem.DiskFormat sourceFormat,
                                      TransferItem.DiskFormat targetFormat) {
      if (TransferItem.DiskFormat.EAGER_ZEROED_THICK.equals(targetFormat)) {
         final VmfsFlatDiskSpec fileSpec = new VmfsFlatDiskSpecImpl();
         fileSpec.setAllocateType(FlatDiskSpec.AllocateType.eagerzeroedthick.name());
         // All three flat specs and the sparse spec use the busLogic adapter type and do not
         // preserve disk identity.
         fileSpec.setAdapterType(VirtualDiskSpec.AdapterType.busLogic.name());
         fileSpec.setPreserveIdentity(false);
         return fileSpec;
      } else if (TransferItem.DiskFormat.LAZY_ZEROED_THICK.equals(targetFormat)) {
         final VmfsFlatDiskSpec fileSpec = new VmfsFlatDiskSpecImpl();
         fileSpec.setAllocateType(FlatDiskSpec.AllocateType.zeroedthick.name());
         fileSpec.setAdapterType(VirtualDiskSpec.AdapterType.busLogic.name());
         fileSpec.setPreserveIdentity(false);
         return fileSpec;
      } else if (TransferItem.DiskFormat.THIN.equals(targetFormat)) {
         final VmfsFlatDiskSpec fileSpec = new VmfsFlatDiskSpecImpl();
         fileSpec.setAllocateType(FlatDiskSpec.AllocateType.thin.name());
         fileSpec.setAdapterType(VirtualDiskSpec.AdapterType.busLogic.name());
         fileSpec.setPreserveIdentity(false);
         return fileSpec;
      } else if (TransferItem.DiskFormat.SE_SPARSE.equals(targetFormat)) {
         final SESparseBaseDiskSpec fileSpec = new SESparseBaseDiskSpecImpl();
         fileSpec.setAdapterType(VirtualDiskSpec.AdapterType.busLogic.name());
         fileSpec.setPreserveIdentity(false);
         return fileSpec;
      } else if (sourceFormat.equals(targetFormat)) {
         return new RawFileSpecImpl(false /* overwrite */, null);
      } else {
         // Any source with an auto-detect target is copied raw (isCopyFormatConversionSupported
         // accepts these pairs); other mismatches are rejected.
         if (TransferItem.DiskFormat.AUTO_DETECT.equals(targetFormat)) {
            return new RawFileSpecImpl(false /* overwrite */, null);
         }
         // Reached for pairs such as THIN to STREAM_OPTIMIZED, where the target is
         // stream-optimized but the source differs.
         throw new RuntimeException("Unsupported conversion from sourceFormat (" + sourceFormat + ") to targetFormat (" + targetFormat + ")");
      }
   }

   /**
    * Determines whether a copy between two formats is supported. Any non-STREAM_OPTIMIZED/unspecified format
    * can be converted to another.
    *
    * @param sourceDiskFormat The source disk format
    * @param targetDiskFormat The target disk format
    * @return True if the disk format conversion is supported
    */
   @VisibleForTesting
   public static boolean isCopyFormatConversionSupported(TransferItem.DiskFormat sourceDiskFormat,
                                                         TransferItem.DiskFormat targetDiskFormat) {
      // Examples: THIN to LAZY_ZEROED_THICK is true, AUTO_DETECT to THIN is true, THIN to
      // AUTO_DETECT is true, STREAM_OPTIMIZED to THIN is false and THIN to STREAM_OPTIMIZED is
      // false.
      return sourceDiskFormat.equals(targetDiskFormat)
            || TransferItem.DiskFormat.AUTO_DETECT.equals(targetDiskFormat)
            || (isSpecificNonStreamOptimized(sourceDiskFormat) && isSpecificNonStreamOptimized(targetDiskFormat))
            || (TransferItem.DiskFormat.AUTO_DETECT.equals(sourceDiskFormat) && isSpecificNonStreamOptimized(targetDiskFormat));
   }

   /**
    * True for concrete formats such as THIN or SE_SPARSE; false for STREAM_OPTIMIZED and for
    * AUTO_DETECT.
    */
   private static boolean isSpecificNonStreamOptimized(TransferItem.DiskFormat diskFormat) {
      return !diskFormat.equals(TransferItem.DiskFormat.STREAM_OPTIMIZED)
          && !diskFormat.equals(TransferItem.DiskFormat.AUTO_DETECT);
   }

   @Override
   boolean isCopySupported(URI destinationUri) {
      boolean copySupported = "ds".equalsIgnoreCase(destinationUri.getScheme())
            || "nfc".equalsIgnoreCase(destinationUri.getScheme());

      try {
         copySupported = copySupported &&
               vcConnectionManager.invokeVcCall(TransferServiceUtil.extractServerGuid(this.uri),
               new VcCallable<Boolean>() {
                  @Override
                  public Boolean call(String serverGuid) throws Exception {
                     // invokeVcCall supplies the server GUID it chose; the handle is opened for
                     // that GUID when failover applies and closed by try-with-resources once the
                     // version is read.
                     try (VcVimHandle vimHandle = getVcVimHandleByUri(serverGuid, uri)) {
                        String vcVersion = vimHandle.getSvc().getAboutinfo().getVersion();
                        return VersionUtils.isNfcCopySupportedOnVcVersion(vcVersion);
                     }
                  }
               });
      } catch (Exception e) {
         // Checked exceptions are wrapped in a RuntimeException that carries only the message, so
         // callers need not declare them.
         if (e instanceof RuntimeException) {
            throw ((RuntimeException) e);
         }
         throw new RuntimeException(e.getMessage());
      }

      return copySupported && isCopyFormatConversionSupported(getItem().getSourceDiskFormat(), getItem().getTargetDiskFormat());
   }

   @VisibleForTesting
   class ObtainHostTicketCallable implements VcCallable<Pair<DatastoreFileInfo, HostServiceTicket>> {
      @Override
      public Pair<DatastoreFileInfo, HostServiceTicket> call(String serverId) throws Exception {
         try (VcVimHandle vimHandle = getVcVimHandleByUri(serverId, uri)) {
            DatastoreFileInfo datastoreFileInfo;
            // resolveWithFallback returns an absent Optional rather than throwing when the file
            // cannot be resolved, hence the explicit check.
            Optional<DatastoreFileInfo> maybeDatastoreFileInfo = DatastoreFileInfo.resolveWithFallback(vcConnectionManager, serverId, uri, vimHandle);
            if (!maybeDatastoreFileInfo.isPresent()) {
               String errorMessage = new StringBuilder()
                     .append("Failed to resolve datastore file URI(")
                     .append(uri.toString())
                     .append(") while obtaining host ticket")
                     .toString();

               throw new DatastoreException(errorMessage);
            }
            datastoreFileInfo = maybeDatastoreFileInfo.get();
            ManagedObjectReference datastoreMoref = datastoreFileInfo.getDatastoreInfo().getDatastoreMoref();
            Datastore datastore = vimHandle.getSvc().getStubFactory().getDatastore(datastoreMoref);
            // The ticket is acquired while the VIM handle is still open, because obtainTicket
            // passes the handle to the host selector and ticket manager.
            return new ImmutablePair<>(datastoreFileInfo, getTicket(vimHandle, serverId, datastore));
         }
      }
   }

   @Override
   void copy(final List<TransferEndpointImpl> targetEndpoints) {
      activateTransfer();
      URI sourceUri = getUri();
      // Starts as null so the finally block can tell that invokeVcCall threw before returning
      // anything.
      Optional<DatastoreFileInfo> maybeSrc = null;
      String uriServerId = TransferServiceUtil.extractServerGuid(this.uri);

      try {
         maybeSrc = vcConnectionManager.invokeVcCall(uriServerId,
               new VcCallable<Optional<DatastoreFileInfo>>() {
                  @Override
                  public Optional<DatastoreFileInfo> call(String serverId) throws Exception {
                     try (VcVimHandle vimHandle = getVcVimHandleByUri(serverId, sourceUri)) {
                        Optional<DatastoreFileInfo> maybeInfo = DatastoreFileInfo.resolveWithFallback(vcConnectionManager, serverId, sourceUri, vimHandle);
                        if (maybeInfo.isPresent()) {
                           // Allocation size needs a second query, bounded by the service's
                           // datastore query timeout; an absent result leads to the error in the
                           // finally block.
                           return DatastoreFileInfo.resolveWithAllocationSize(vimHandle, maybeInfo.get(),
                                 getItem().getSession().getService().getDataStoreQueryTimeoutInSeconds());
                        }
                        return Optional.absent();
                     }
                  }
               });
      } catch (Exception e) {
         String message = "Unable to find a vCenter that has access to " + sourceUri + " (" + e.getMessage() + ")";
         IOException ioe = new IOException(message, e);
         setIOError(ioe);
         return;
      } finally {
         // Runs after a successful call too, and also catches a call that returned an absent
         // Optional; returning here ends copy before any target is touched.
         if (maybeSrc == null || !maybeSrc.isPresent()) {
            String errorMessage = new StringBuilder()
                  .append("Failed to resolve source datastore file URI(")
                  .append(sourceUri.toString())
                  .append(")")
                  .toString();

            setOtherError(new DatastoreException(errorMessage));
            return;
         }
      }

      DatastoreFileInfo src = maybeSrc.get();

      // NFC size
      long sourceDiskSize = src.getAllocationSize();
      // progress display size
      sizeInBytes = sourceDiskSize;

      boolean move = getItem().getDeleteSource();
      // Rejected with an AssertionError, which is thrown whether or not assertions are enabled.
      if (move && targetEndpoints.size() > 1) {
         throw new AssertionError("Cannot delete source when multiple targets are provided");
      }

      // A copy from this endpoint to another datastore location
      for (final TransferEndpointImpl targetEndpoint : targetEndpoints) {

         URI destinationUri = targetEndpoint.getUri();
         // Checked only when assertions are enabled, and then it makes a server call per target.
         assert isCopySupported(destinationUri);

         logger.debug("Session {}: Starting direct datastore copy of {} from {} to {}", getSessionId(), getItem().getName(), sourceUri, destinationUri);

         // With a null previous GUID the VIM handles come from the URI's server id or the default
         // server; all three handles are closed in reverse order when the iteration ends.
         try (VcVimHandle srcVcVimHandle = getVcVimHandleByUri(null, sourceUri);
              NfcHandle srcNfcHandle = getNfcHandleByUri(null, sourceUri);
              VcVimHandle destVcVimHandle = getVcVimHandleByUri(null, destinationUri)) {

            // The destination is resolved with the source URI's server id, not one parsed from the
            // destination URI.
            Optional<DatastoreFileInfo> maybeDst = DatastoreFileInfo.resolveWithFallback(vcConnectionManager, uriServerId, destinationUri, destVcVimHandle);
            if (!maybeDst.isPresent()) {
               String errorMessage = new StringBuilder()
                     .append("Failed to resolve destination datastore file URI(")
                     .append(destinationUri.toString())
                     .append(")")
                     .toString();

               throw new DatastoreException(errorMessage);
            }

            DatastoreFileInfo dst = maybeDst.get();

            startTime = System.currentTimeMillis();
            // Marks the target active before the copier runs so progress updates to it are
            // tracked.
            targetEndpoint.activateTransfer();

            // Blocks until the copier finishes; the listener lets it poll this endpoint's error
            // state and report progress to both endpoints.
            datastoreCopier.transfer(srcNfcHandle, srcVcVimHandle, src,
                  destVcVimHandle, dst, toFileSpec(item.getSourceDiskFormat(), item.getTargetDiskFormat()),
                  move,
                  new TransferListener() {
                     private long previousBytesTransferred;
                     // Example: for a 20,000,000,000-byte source, one percent is 200,000,000
                     // bytes.
                     private final long onePercentBytes = sourceDiskSize / 100L;

                     @Override
                     public boolean hasTransferFailed() {
                        return isTransferFailed();
                     }

                     @Override
                     public TransferError getTransferError() {
                        return error;
                     }

                     @Override
                     public void onProgress(int currentProgress) {
                        // Progress reported here is in the range of 0 to 100
                        long bytesTransferred = (long)((double)currentProgress / 100 * sourceDiskSize);

                        // For disks above TEN_GB_BYTES, a small backward step (less than 1%) is turned into
                        // a one byte increment so the reported progress keeps moving forward
                        if (sourceDiskSize > TEN_GB_BYTES && bytesTransferred <= previousBytesTransferred &&
                              ((previousBytesTransferred - bytesTransferred) < onePercentBytes) &&
                              // Allow the transfer to hit 100% in case the diff is less than 1%
                              currentProgress != 100) {
                           // Example: after 7,400,000,000 a report worth 7,399,000,000 is
                           // 1,000,000 back, under one percent, so 7,400,000,001 is reported
                           // instead.
                           bytesTransferred = previousBytesTransferred + 1;
                        }

                        setBytesTransferred(bytesTransferred);
                        targetEndpoint.setBytesTransferred(bytesTransferred);
                        // Stores the value actually reported, so consecutive backward steps each
                        // add just one byte.
                        previousBytesTransferred = bytesTransferred;
                     }
                  });

            logger.debug("Session {}: item {} transfer size is set to {}", getSessionId(), getItem().getName(), sourceDiskSize);
            // set the transfer size so the client can retrieve and display it
            targetEndpoint.setBytesTransferred(sourceDiskSize);

            Optional<DatastoreFileInfo> maybePostTransfer = DatastoreFileInfo.resolveWithFallback
                  (vcConnectionManager, uriServerId, destinationUri, destVcVimHandle);
            if (!maybePostTransfer.isPresent()) {
               String errorMessage = new StringBuilder()
                     .append("Failed to resolve destination datastore file URI(")
                     .append(destinationUri.toString())
                     .append(")")
                     .append(" post data transfer")
                     .toString();

               throw new DatastoreException(errorMessage);
            }

            DatastoreFileInfo postTransfer = maybeDst.get();
            // The destination's allocation size after the copy becomes the target's storage used,
            // which can differ from the source size when the target format differs.
            Optional<DatastoreFileInfo> postTransferDataInfo =
                  DatastoreFileInfo.resolveWithAllocationSize(destVcVimHandle, postTransfer, getItem().getSession().getService().getDataStoreQueryTimeoutInSeconds());

            if (!postTransferDataInfo.isPresent()) {
               String errorMessage = new StringBuilder()
                     .append("Failed to retrieve additional storage allocation information for")
                     .append("file URI(")
                     .append(destinationUri.toString())
                     .append(")")
                     .append(" post data transfer")
                     .toString();

               throw new DatastoreException(errorMessage);
            }
            DatastoreFileInfo postTransferWithAllocationSize = postTransferDataInfo.get();

            long destinationDiskSize = postTransferWithAllocationSize.getAllocationSize();
            targetEndpoint.setStorageUsed(destinationDiskSize);

            targetEndpoint.setTransferDone();
         } catch (FileFault e) {
            String message = "Unable to transfer file " + e.getFile() + " (" + e.getMessage() + ")";
            IOException ioe = new IOException(message, e);
            targetEndpoint.setIOError(ioe);
            return;
         } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            assert (cause != null);
            // The copier's underlying failure is recorded rather than the ExecutionException
            // wrapper.
            targetEndpoint.setOtherError(cause);
            return;
         } catch (HostUnavailableException ex) {
            String errorMessage = new StringBuilder()
                  .append("Cannot copy content from ")
                  .append(this.uri)
                  .toString();
            logger.warn(errorMessage + ": " + ex.getMessage());
            sizeInBytes = null; //no progress currently, disable progress bar
            throw new CopyUnavailableException(errorMessage, ex);
         } catch (HostsAreBusyException ex) {
            sizeInBytes = null; //no progress currently, disable progress bar
            // Progress is disabled here as well before the overload exception propagates to the
            // caller.
            throw new SystemOverloadedException(getHostBusyErrorMessage(), ex);
         } catch (Exception e) {
            //general exception handling
            targetEndpoint.setOtherError(e);
            return;
         }
      }

      // Reached only when every target finished without returning or throwing, so the source then
      // reports its full size and completion.
      setBytesTransferred(sourceDiskSize);
      setTransferDone();
   }

   /**
    * Shared by every place that turns a busy-hosts condition into SystemOverloadedException.
    */
   private String getHostBusyErrorMessage() {
      return new StringBuilder().append("All hosts are busy, cannot transfer content for: ").append(this.uri).toString();
   }

   /**
    * When failover applies the handle is requested for the previous GUID, whatever the URI names;
    * otherwise the URI's server id is used, or the default server when it has none.
    */
   private NfcHandle getNfcHandleByUri(String previousServerGuid, URI uri) throws Exception {
      String serviceId = TransferServiceUtil.extractServerGuid(uri);
      logger.trace("Getting nfcHandle for uri = {}, serviceId = {}", uri, serviceId);
      if (isServerFailoverSupported(uri)) {
         return vcConnectionManager.createNfcHandle(previousServerGuid);
      } else {
         if (serviceId == null) {
            return vcConnectionManager.createNfcHandle();
         } else {
            return vcConnectionManager.createNfcHandle(serviceId);
         }
      }
   }

   /**
    * Unlike getNfcHandleByUri, failover also needs a non-empty previous GUID; a null or empty GUID
    * falls back to the URI's server id, or the default server when the URI has none.
    */
   private VcVimHandle getVcVimHandleByUri(String previousServerGuid, URI uri) {
      String serviceId = TransferServiceUtil.extractServerGuid(uri);
      logger.trace("Getting vimHandle for uri = {}, serviceId = {}", uri, serviceId);
      if (isServerFailoverSupported(uri) && !StringUtils.isEmpty(previousServerGuid)) {
         return vcConnectionManager.createVcVimHandle(previousServerGuid);
      } else {
         if (serviceId == null) {
            return vcConnectionManager.createVcVimHandle();
         } else {
            return vcConnectionManager.createVcVimHandle(serviceId);
         }
      }
   }

   /**
    * Example: "?supportServerFailover=FALSE" disables failover; an absent parameter leaves the
    * value empty, which enables it when all servers see every datastore.
    */
   private boolean isServerFailoverSupported(URI uri) {
      String paramValue = "";
      List<NameValuePair> valuePairs = URLEncodedUtils.parse(uri, UTF_8_CHARSET.name());
      for (NameValuePair pair : valuePairs) {
         if (DATASTORE_URI_SUPPORT_SERVER_FAILOVER_PARAM.equals(pair.getName())) {
            paramValue = pair.getValue();
         }
      }

      // Failover is never used when datastores are not accessible to all servers, whatever the URI
      // says.
      if (vcConnectionManager.areDatastoresAccessibleToAllServers()) {
         return !paramValue.equalsIgnoreCase("false");
      } else {
         return false;
      }
   }

   @Override
   TransferInputStream getInputStream(final MessageDigest digest) {
      logger.info("Session {}: Downloading item {} from {}", getSessionId(), item.getName(), uri);

      Pair<DatastoreFileInfo, HostServiceTicket> getTicketResult;

      try {
         getTicketResult = vcConnectionManager.invokeVcCall(TransferServiceUtil.extractServerGuid(this.uri),
               new ObtainHostTicketCallable());
      } catch (HostsAreBusyException e) {
         // A busy-hosts condition is thrown to the caller rather than recorded, so the request can
         // be failed as an overload.
         throw new SystemOverloadedException(getHostBusyErrorMessage(), e);
      } catch (Exception e) {
         final String msg = "Unable to obtain the ticket for transfer while downloading from datastore (" + uri + "): " + e.getMessage();
         logger.error("Session {}: {}", getSessionId(), msg, e);
         error = TransferEndpointImpl.createTransferError(TransferError.Kind.OTHER, msg);
         return null;
      }

      final HostServiceTicket ticket = getTicketResult.getRight();

      // Disks in a non-stream-optimized format are read as disks and converted to stream-optimized,
      // anything else is copied as a regular file
      String filePath = getTicketResult.getLeft().getDatastoreFilePath().getFilePath();
      // Chosen by the source format: a disk item in THIN format is downloaded through
      // DiskDownloader, while a STREAM_OPTIMIZED disk is copied as a file.
      boolean isDownloadingAsDisk = isNonStreamOptimizedDisk(filePath, item.getSourceDiskFormat());

      final Downloader downloader = isDownloadingAsDisk ?
            new DiskDownloader(filePath) : new FileDownloader(filePath);

      logger.debug("Session {}: Starting datastore download as {} of {} from ESX host {}:{}", getSessionId(), downloader instanceof DiskDownloader ? "DISK" : "FILE", item.getName(), ticket.getHost(), ticket.getPort());
      startTime = System.currentTimeMillis();

      TransferInputStream inputStream = null;

      try {
         // Stored in the shared field so the downloader can take it over on its thread.
         nfcClient = new NfcClient(ticket, nfcSocketTimeoutMs, nfcEagerDiskWriteTimeoutMs);

         // Create the TransferInputStream
         inputStream =  getDownloadStream(downloader, digest, nfcClient);
      } catch (Exception e) {
         // Stream creation failed, so no download thread will run its finally block; the host slot
         // is released here instead.
         nfcTransfersTracker.stopTransferOnAlias(ticket.getHost());
         String msg = "Error while download from datastore (" + uri + "): " + e.getMessage();
         logger.error("Session {}: {}", getSessionId(), msg, e);
         error = TransferEndpointImpl.createTransferError(TransferError.Kind.IO, msg);
      } finally {
         // Close the NfcClient here only if there was an error -- otherwise, the downloader will close it
         // when it is done reading
         if (nfcClient != null && inputStream == null) {
            // We started the transfer but there was an error beginning the download
            nfcClient.close();
            nfcClient = null;
         }
      }

      // Marks the endpoint active before returning; on the error path the returned stream is null
      // and error holds the reason.
      transferActive = true;
      return inputStream;
   }

   @Override
   TransferOutputStream getOutputStream(final Long size) {
      logger.info("Session {}: Uploading item {} to {}", getSessionId(), item.getName(), uri);
      sizeInBytes = size;

      Pair<DatastoreFileInfo, HostServiceTicket> tuple = null;
      try {
         tuple = vcConnectionManager.invokeVcCall(TransferServiceUtil.extractServerGuid(this.uri),
               new ObtainHostTicketCallable());
      } catch (HostsAreBusyException e) {
         throw new SystemOverloadedException(getHostBusyErrorMessage(), e);
      } catch (Exception e) {
         final String msg = "Unable to obtain the ticket for transfer while uploading to datastore (" + uri + "): " + e.getMessage();
         logger.error("Session {}: {}", getSessionId(), msg, e);
         error = TransferEndpointImpl.createTransferError(TransferError.Kind.OTHER, msg);
         return null;
      }

      final DatastoreFileInfo info = tuple.getLeft();
      final HostServiceTicket ticket = tuple.getRight();

      // Disks with a non-stream-optimized target format are written as disks,
      // anything else is copied as a regular file
      String filePath = tuple.getLeft().getDatastoreFilePath().getFilePath();
      // Chosen by the target format, so a stream-optimized upload source is still written with
      // DiskUploader when the target is a concrete format such as THIN.
      boolean isUploadingAsDisk = isNonStreamOptimizedDisk(filePath, item.getTargetDiskFormat());

      // DiskUploader gets the full file info because onComplete needs the datastore name and
      // browser to query the stored size.
      final Uploader uploader = isUploadingAsDisk ?
            new DiskUploader(info, item.getTargetDiskFormat()) : new FileUploader(filePath, size);

      logger.debug("Session {}: Starting datastore upload as {} of {} via ESX host {}:{}", getSessionId(), uploader instanceof DiskUploader ? "DISK" : "FILE", item.getName(), ticket.getHost(), ticket.getPort());
      startTime = System.currentTimeMillis();

      TransferOutputStream outputStream = null;

      try {
         // Same ownership hand-off as in getInputStream: the uploader takes this client and nulls
         // the field on its own thread.
         nfcClient = new NfcClient(ticket, nfcSocketTimeoutMs, nfcEagerDiskWriteTimeoutMs);

         // Create the TransferOutputStream
         outputStream = getUploadStream(uploader, nfcClient);
      } catch (Exception e) {
         // Releases the host slot here because no upload thread will reach its finally block.
         nfcTransfersTracker.stopTransferOnAlias(ticket.getHost());
         String msg = "Error while uploading to datastore (" + uri + "): " + e.getMessage();
         logger.error("Session {}: {}", getSessionId(), msg, e);
         error = TransferEndpointImpl.createTransferError(TransferError.Kind.IO, msg);
      } finally {
         // Close the NfcClient here only if there was an error -- otherwise, the uploader will close it
         // when it is done writing
         if (nfcClient != null && outputStream == null) {
            // We started the transfer but there was an error beginning the upload
            nfcClient.close();
            nfcClient = null;
         }
      }

      transferActive = true;
      return outputStream;
   }

   private boolean isNonStreamOptimizedDisk(String filePath, TransferItem.DiskFormat diskFormat) {
      // An item counts as a disk when typed DISK or when the OVA helper recognizes the path as a
      // disk file inside an OVA source.
      boolean isDisk = item.getType() == ItemType.DISK ||
            TransferUtils.isSourceOvaDiskFile(item.getType(), filePath);

      // Example: a DISK item with THIN format gives true, with STREAM_OPTIMIZED gives false, and a
      // non-disk file gives false.
      return isDisk && !TransferItem.DiskFormat.STREAM_OPTIMIZED.equals(diskFormat);
   }

   @Override
   void setTransferDone() {
      // Try to close the NfcClient if it is open here, since this function can be called if the
      // consumer never reads/writes to the streams
      if (nfcClient != null) {
         // Closing here covers a caller that never read from or wrote to the stream, in which case
         // no worker took the client.
         nfcClient.close();
         nfcClient = null;
      }
      super.setTransferDone();

      // Example: 1,000,000,000 bytes in 250 seconds logs 4,000,000 bps; under one second the
      // divisor is clamped to 1 so it cannot divide by zero.
      long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime);
      logger.info("Session {}: Transfer of item {} done in {} seconds ({} bps)", getSessionId(),
                                                                item.getName(), elapsedSeconds,
                                                                bytesTransferred / (elapsedSeconds < 1 ? 1 : elapsedSeconds));
   }

   /**
    * Obtains a NFC ticket for the provided datastore. If no ticket can be obtained, an exception is thrown.
    *
    * @param vimHandle VcVimHandle to use for obtaining the ticket
    * @param datastore The datastore to transfer to/from
    * @return HostServiceTicket The ticket
    * @throws DatastoreException If no ticket can be obtained
    */
   private HostServiceTicket getTicket(VcVimHandle vimHandle,
                                       String vcGuid,
                                       Datastore datastore) throws DatastoreException {
      // The same handle serves as both source and destination handle, since a stream transfer
      // touches only one datastore.
      return obtainTicket(nfcTransfersTracker.newHostSelector(vimHandle, vimHandle, true), datastore);
   }

   /**
    * Loops until a host yields a ticket; each failing host is released and removed from the
    * connectivity set, and the loop ends by throwing once selection comes back EMPTY.
    */
   private HostServiceTicket obtainTicket(NfcHostSelector hostSelector, Datastore datastore) throws DatastoreException {
      String datastoreName = datastore.getName();
      ManagedObjectReference datastoreRef = datastore._getRef();
      logger.debug("Session {}: Trying to obtain ticket to access datastore '{}'", getSessionId(), datastoreName);

      // The datastore is given as both source and destination, so the common hosts are those that
      // mount it.
      HostConnectivity hostConnectivity = hostSelector.getHostConnectivity(datastoreRef, datastoreRef);
      logger.debug("Session {}: Datastore '{}' connectivity info: common - {}, source - {}, dest - {} hosts",
            getSessionId(), datastoreName, hostConnectivity.getCommonHosts().size(),
            hostConnectivity.getSourceHosts().size(), hostConnectivity.getDestHosts().size());

      while (true) {
         VersionedHost host;
         // If a host was selected to download/upload with, a stopTransfer call on the host MUST be made to release
         // any resources
         synchronized (nfcTransfersTracker.getMonitor()) {
            // Selection and the reservation below happen under one monitor so two transfers cannot
            // both pick a host's last free slot.
            HostSelection hostSelection = hostSelector.selectHosts(hostConnectivity);

            host = hostSelection.getSourceHost();
            if (hostSelection == HostSelection.EMPTY) {
               nfcTransfersTracker.logCurrentLoad();

               // Hosts that can reach the datastore but are all at capacity give a busy error; no
               // connectivity at all gives a DatastoreException.
               if (hostConnectivity.hasConnectivity()) {
                  throw new HostsAreBusyException(getHostBusyErrorMessage());
               } else {
                  String message = String.format(
                        "Cannot find a host to transfer files on datastore '%s'. Check that the datastore is properly mounted to at least one connected host, and that the total number of concurrent transfers is not beyond the maximum configured capacity of %s per host.",
                        datastoreName, nfcTransfersTracker.getMaxConcurrentNfcTransfers());

                  throw new DatastoreException(message);
               }
            } else {
               logger.debug("Session {}: Considering host {} for transfer from/to datastore '{}'",getSessionId(), host, datastoreName);
               // Reserved before the monitor is released; from here the slot must be released on
               // every path.
               nfcTransfersTracker.startTransferOnHost(host.getHostRef());
            }
         } // synchronized block

         HostServiceTicket ticket;
         try {
            // Acquired outside the monitor, so a slow ticket call does not hold up host selection
            // for other transfers.
            ticket = nfcTicketManager.acquireNfcTicket(hostSelector.getSrcVimHandle(), datastoreRef, host.getHostRef());
         } catch (Exception e) {
            // The host may not be available to get the ticket, try talking to another host
            logger.warn("Session {}: Unable to obtain ticket to access datastore '{}' from ESX host '{}'", getSessionId(), datastoreName, host, e);
            nfcTransfersTracker.stopTransferOnHost(host.getHostRef());
            // Removes the failed host so the next selection cannot choose it again.
            hostConnectivity = hostConnectivity.withoutBadHosts(Arrays.asList(host));
            continue; // try again
         }

         // register alias for a new ticket
         nfcTransfersTracker.registerHostAlias(host.getHostRef(), ticket.getHost());

         // return non-empty ticket
         return ticket;
      }
   }

   /**
    * Checked exception for resolution and ticket failures; callers turn it into transfer errors or
    * let invokeVcCall propagate it.
    */
   private class DatastoreException extends Exception {
      private static final long serialVersionUID = 1L;

      public DatastoreException(String message) {
         super(message);
      }
   }

   /** Basic interface for an uploader. Some uploaders may upload to a non-sparse file, some may
    *  upload using DiskWriter.
    */
   private interface Uploader {
      /**
       * Runs on the upload thread and reads from the pipe until end of stream; exceptions are
       * recorded by the thread body.
       */
      void upload(InputStream in) throws Exception;

      /**
       * Called from TransferOutputStream.close on the caller's thread, only when no transfer error
       * was recorded.
       */
      void onComplete();
   }

   /** Uploads a complete file to the datastore. This is for non-disk files and stream-optimized disks.
    */
   public class FileUploader implements Uploader {
      /**
       * Datastore-relative path passed straight to putFile.
       */
      private final String filePath;
      private final Long size;

      public FileUploader(String filePath, Long size) {
         this.filePath = filePath;
         this.size = size;
      }

      @Override
      public void upload(InputStream in) throws Exception {
         attemptFileUpload(filePath, in);
      }

      private void attemptFileUpload(String filePath, InputStream in) throws IOException {
         // Takes over the shared client; from here this method alone closes or aborts it.
         NfcClient nfc = nfcClient;
         nfcClient = null;  // NfcClient will be closed in this method

         try {
            byte[] buf = new byte[STREAM_COPY_BUFFER_SIZE];
            // A null size is sent as 0.
            NfcFileOutputStream out = nfc.putFile(filePath, size == null ? 0 : size);

            while (true) {
               // Returns -1 once the caller closes the TransferOutputStream and the pipe is
               // drained.
               int bytesRead = in.read(buf);
               if (bytesRead < 0) {
                  break;
               }
               out.write(buf, 0, bytesRead);
            }

            // Stream, then client, are closed; nulling nfc afterwards tells the finally block the
            // upload ended normally.
            out.close();
            nfc.close();
            nfc = null;
         } catch (SocketException e) {
            final String closedConnectionErrorMsg = "Remote host closed connection while uploading to datastore (could be of out of space) (" + uri + ")";
            final String genericSocketErrorMsg = "Error while uploading to datastore (" + uri + ")";
            createTransferErrorForSocketException(nfc, e, closedConnectionErrorMsg, genericSocketErrorMsg);
         } finally {
            // A non-null client means the normal close was not reached, so the connection is
            // aborted instead.
            if (nfc != null) {
               nfc.abort();
            }
         }
      }

      @Override
      public void onComplete() {
         // do nothing
      }
   }

   private class DiskUploader implements Uploader {
      /**
       * Passed to putDisk, so it decides how the host allocates the written disk.
       */
      private final TransferItem.DiskFormat targetDiskFormat;
      private final DatastoreFileInfo info;

      public DiskUploader(DatastoreFileInfo info, TransferItem.DiskFormat targetFormat) {
         this.info = info;
         this.targetDiskFormat = targetFormat;
      }

      @Override
      public void upload(InputStream in) throws IOException, VmdkFormatException {
         attemptDiskUpload(info.getDatastoreFilePath().getFilePath(), in);
      }

      private void attemptDiskUpload(String filePath,
                                     InputStream input) throws IOException, VmdkFormatException {
         StreamVmdkReader disk;

         try {
            // The header is parsed before the client is taken; on a parse error the client stays
            // in the field and setTransferDone closes it.
            disk = new StreamVmdkReader(input);
         } catch (VmdkFormatException e) {
            final String message = "Unable to parse disk image while uploading to: " + uri;
            logger.error("Session {}: {}", getSessionId(), message, e);
            error = TransferEndpointImpl.createProtocolError(message, e.getMessage());
            return;
         }

         NfcClient nfc = nfcClient;
         nfcClient = null;  // NfcClient will be closed in this method

         DiskWriter writer = null;
         try {
            logger.debug("Session {}: Beginning to push bits to {}", getSessionId(), uri);

            // The disk is created with the adapter type and capacity read from the stream's
            // header.
            writer = nfc.putDisk(filePath, disk.getAdapterType(), targetDiskFormat, disk.getCapacityInSectors());

            // write ddb
            writer.writeDdb(disk.getDdb());

            // read grains and write them sector by sector (512 bytes per sector)
            final byte[] grain = new byte[disk.getGrainSize() * 512];
            int realLen;
            // A negative length ends the stream; a zero length means the grain carries no data and
            // nothing is written.
            while ((realLen = disk.getNextGrain(grain)) >= 0) {
               if (realLen > 0) {
                  long lba = disk.getCurrentLba();
                  // Example: lba 256 with realLen 1024 writes sectors 256 and 257, from offsets 0
                  // and 512.
                  for (int offset = 0; offset < realLen; offset += 512) {
                     writer.writeGrain(lba++, grain, offset);
                  }
               }
            }

            logger.debug("Session {}: Finished pushing all bits to {}. Finalizing write.", getSessionId(), uri);
            // Finalized before the client is closed.
            writer.finalizeWrite();
            nfc.close();
            nfc = null;
         } catch (SocketException e) {
            final String closedConnectionErrorMsg = "Remote host closed connection while uploading to datastore (could be of out of space) (" + uri + ")";
            final String genericSocketErrorMsg = "Error while uploading to datastore (" + uri + ")";
            createTransferErrorForSocketException(nfc, e, closedConnectionErrorMsg, genericSocketErrorMsg);
         } catch (VmdkFormatException e) {
            final String message = "Unable to parse disk image while uploading to: " + uri;
            logger.error("Session {}: {}", getSessionId(), message, e);
            error = TransferEndpointImpl.createProtocolError(message, e.getMessage());
         } finally {
            // The writer is closed before the client is aborted on failure paths.
            if (writer != null) {
               writer.close();
            }
            if (nfc != null) {
               nfc.abort();
            }
         }
      }

      @Override
      public void onComplete() {
         // once the upload is done, query the datastore for the storage size of the vmdk and cache it
         try {
            // Queried only once; an already cached size is kept.
            if (storageSizeInBytes == null) {
               storageSizeInBytes = getDiskStorageSize();
               logger.debug("Storage size of Vmdk file {} is: {}.", info.getDatastoreFilePath().getFilePath(),
                     storageSizeInBytes != null ? storageSizeInBytes : "");
            }
         } catch (Exception e) {
            String errorMessage = new StringBuilder()
                  .append("Unexpected error while trying to determine storage size for ")
                  .append(info.getDatastoreFilePath().getFilePath())
                  .append(" on datastore ")
                  .append(info.getDatastoreInfo().getName())
                  .append(": ")
                  .append(e.getLocalizedMessage())
                  .toString();

            // A failed query is recorded as an error after the data has already been written.
            createTransferErrorForDatastoreQueryFailure(errorMessage, e);
         }
      }

      /**
       * Splits the path into folder and name, then searches the folder for the name; example:
       * "[ds1] vm/disk.vmdk" gives folder "[ds1] vm/" and name "disk.vmdk".
       */
      private Long getDiskStorageSize() throws Exception {
         final String datastoreName = info.getDatastoreInfo().getName();
         final String filePath = info.getDatastoreFilePath().getFilePath();
         final int fileNameIndex = getFileNameIndex(filePath);
         final String fileName = filePath.substring(fileNameIndex).trim();
         // Both parts are trimmed; example: "[ds1] disk.vmdk" has no "/", so the split lands after
         // "] " and the folder trims to "[ds1]".
         final String folderDsPath = filePath.substring(0, fileNameIndex).trim();
         final ManagedObjectReference datastoreBrowserRef = info.getDatastoreInfo().getDatastoreBrowserMoref();

         return vcConnectionManager.invokeVcCall(TransferServiceUtil.extractServerGuid(uri),
               new VcCallable<Long>() {
                  @Override
                  public Long call(String serverGuid) {
                     // As in the other callables, the GUID picked by invokeVcCall is used when
                     // failover applies.
                     try (VcVimHandle vimHandle = getVcVimHandleByUri(serverGuid, uri)) {
                        VimStubFactory factory = vimHandle.getSvc().getStubFactory();
                        DatastoreBrowser browser = factory.getDatastoreBrowser(datastoreBrowserRef);
                        try {
                           DatastoreBrowser.SearchSpec searchSpec = createSearchSpec(item.getType());

                           String matchPattern = TransferServiceUtil.escapeSpecialChars(fileName);
                           searchSpec.setMatchPattern(new String[]{matchPattern});
                           ManagedObjectReference task = browser.search(folderDsPath, searchSpec);

                           // The search runs as a server task; waiting on its future for up to 15
                           // seconds bounds the query.
                           Future<DatastoreBrowser.SearchResults> taskFuture = vimHandle.monitorTask(task);
                           DatastoreBrowser.SearchResults result = taskFuture.get(DATASTORE_QUERY_WAIT_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);

                           // An empty result records an OTHER error and returns null, so no size
                           // is cached.
                           if (result == null
                                 || result.getFile() == null
                                 || result.getFile().length == 0) {
                              String errorMessage = new StringBuilder()
                                    .append("Cannot find file ")
                                    .append(fileName)
                                    .append("on datastore ")
                                    .append(datastoreName)
                                    .toString();

                              error = createTransferError(TransferError.Kind.OTHER, errorMessage);
                              return null;
                           }

                           // The first match's size is returned; the match pattern is the escaped
                           // file name.
                           return result.getFile()[0].getFileSize();
                        } catch (InvalidDatastore | FileFault e) {
                           String errorMessage = new StringBuilder()
                                 .append("Invalid datastore or file fault while searching file ")
                                 .append(fileName)
                                 .append(" on datastore ")
                                 .append(datastoreName)
                                 .append(": ")
                                 .append(e.getLocalizedMessage())
                                 .toString();

                           createTransferErrorForDatastoreQueryFailure(errorMessage, e);
                        } catch (TimeoutException e) {
                           String errorMessage = new StringBuilder()
                                 .append("Timeout while waiting to search file ")
                                 .append(fileName)
                                 .append(" on datastore ")
                                 .append(datastoreName)
                                 .append(": ")
                                 .append(e.getLocalizedMessage())
                                 .toString();

                           createTransferErrorForDatastoreQueryFailure(errorMessage, e);
                        } catch (ExecutionException | InterruptedException e) {
                           String errorMessage = new StringBuilder()
                                 .append("Execution error while searching file ")
                                 .append(fileName)
                                 .append(" on datastore ")
                                 .append(datastoreName)
                                 .append(": ")
                                 .append(e.getCause() == null ? e.getLocalizedMessage()
                                       : e.getCause().getLocalizedMessage())
                                 .toString();

                           createTransferErrorForDatastoreQueryFailure(errorMessage, e);
                        }
                     } catch (Exception e) {
                        String errorMessage = new StringBuilder()
                              .append("Cannot establish connection to a vCenter that has access to datastore ")
                              .append(datastoreName)
                              .append(" while searching ")
                              .append(fileName)
                              .append(": ")
                              .append(e.getLocalizedMessage())
                              .toString();

                        createTransferErrorForDatastoreQueryFailure(errorMessage, e);
                     }
                     // Every catch above records an error and falls through to here.
                     return null;
                  }
               });
      }

      /**
       * Always asks for size, type and owner; disk items also get a disk query requesting capacity
       * and the thin flag.
       */
      private DatastoreBrowser.SearchSpec createSearchSpec(ItemType type) {
         final DatastoreBrowser.SearchSpec searchSpec = new DatastoreBrowser_Impl.SearchSpecImpl();
         searchSpec.setDetails(new DatastoreBrowser_Impl.FileInfoImpl.DetailsImpl());
         searchSpec.getDetails().setFileSize(true);
         searchSpec.getDetails().setFileType(true);
         searchSpec.getDetails().setFileOwner(true);

         if (ItemType.DISK == type) {
            final DatastoreBrowser_Impl.VmDiskQueryImpl diskQuery =
                  new DatastoreBrowser_Impl.VmDiskQueryImpl();
            diskQuery.setDetails(new DatastoreBrowser_Impl.VmDiskQueryImpl.DetailsImpl());
            diskQuery.getDetails().setCapacityKb(true);
            diskQuery.getDetails().setThin(true);
            searchSpec.setQuery(new DatastoreBrowser.Query[]{diskQuery});
         }
         return searchSpec;
      }

      /**
       * Returns the index just past the separator, so the substring from it is the file name.
       */
      private int getFileNameIndex(String fullFilePath) {
         String separator = DATASTORE_FILE_PATH_SEPARATOR;
         int nameSeparatorIndex = fullFilePath.lastIndexOf(separator);
         if (nameSeparatorIndex == -1) {
            //failed to find "/" separator, try for "] " as file name separator
            separator = DATASTORE_FOLDER_SEPARATOR;
            // The fallback searches the file info's own path rather than the argument;
            // getDiskStorageSize passes that same path.
            nameSeparatorIndex = info.getDatastoreFilePath().getFilePath().lastIndexOf(separator);
            // Only checked with assertions enabled; without them a path lacking both separators
            // yields index 1 after adding the separator length.
            assert nameSeparatorIndex != -1;
         }

         nameSeparatorIndex = nameSeparatorIndex + separator.length();

         return nameSeparatorIndex;
      }

      /**
       * Logs with the stack trace and records an OTHER transfer error.
       */
      private void createTransferErrorForDatastoreQueryFailure(String errorMessage, Exception e) {
         logger.error(errorMessage, e);
         error = createTransferError(TransferError.Kind.OTHER, errorMessage);
      }
   }

   /** Basic downloader interface. All downloaders must implement this. */
   private interface Downloader {
      /**
       * Runs on the download thread and writes the whole source into the pipe; exceptions are
       * recorded by the thread body.
       */
      void download(OutputStream out) throws Exception;
   }

   /** Downloads a complete file, for non-disk files and stream-optimized disks */
   public class FileDownloader implements Downloader {
      private final String filePath;

      public FileDownloader(String filePath) {
         this.filePath = filePath;
      }

      @Override
      public void download(OutputStream out) throws Exception {
         // Takes over the shared client, as the uploaders do.
         NfcClient nfc = nfcClient;
         nfcClient = null;  // NfcClient will be closed in this method

         try {
            byte [] buf = new byte[STREAM_COPY_BUFFER_SIZE];
            NfcFileInputStream in = nfc.getFile(filePath);

            while (true) {
               int bytesRead = in.read(buf);
               if (bytesRead < 0) {
                  break;
               }
               // Blocks when the pipe is full until the caller reads.
               out.write(buf, 0, bytesRead);
            }

            // The file stream, then the client, are closed; nulling nfc tells the finally block
            // the download ended normally.
            in.close();
            nfc.close();
            nfc = null;
         } catch (SocketException e) {
            final String closedConnectionByRemoteMsg = "Remote host closed connection while downloading from datastore (" + uri + ")";
            final String genericSocketErrorMsg = "Error while downloading from datastore (" + uri + ")";
            createTransferErrorForSocketException(nfc, e, closedConnectionByRemoteMsg, genericSocketErrorMsg);
         } finally {
            if (nfc != null) {
               nfc.abort();
            }
         }
      }
   }

   /**
    * Reads a non-stream-optimized disk sector by sector and writes it out as a stream-optimized
    * VMDK.
    */
   public class DiskDownloader implements Downloader {
      private final String filePath;

      public DiskDownloader(String filePath) {
         this.filePath = filePath;
      }

      @Override
      public void download(final OutputStream out) throws Exception {
         attemptDiskDownload(filePath, out);
      }

      private void attemptDiskDownload(String filePath, OutputStream output) throws IOException {
         NfcClient nfc = nfcClient;
         nfcClient = null;  // NfcClient will be closed in this method

         // The DiskReader is closed by try-with-resources before the finally block decides whether
         // to abort the client.
         try (DiskReader disk = nfc.getDisk(filePath)) {
            final long capacitySectors =disk.getCapacitySectors();
            // The output size is driven by the disk's capacity in sectors, not by the file's byte
            // size.
            final StreamVmdkWriter writer = new StreamVmdkWriter(output, capacitySectors);

            // Write header
            final int cid = random.nextInt();
            writer.writeHeader(cid, disk.getDDB());

            // Fill grains: 128 sectors of 512 bytes each, 65536 bytes per grain
            long remainingSectors = capacitySectors;
            // Example: 300 sectors give 3 grains; the last holds 300 - 256 = 44 sectors, so its
            // grainSize is 44 * 512 = 22528 bytes.
            final long grainCount = SparseUtil.divideAndRoundUp(capacitySectors, 128L);
            long currentSector = 0L;
            final byte[] grainBuffer = new byte[65536];
            for (long currentGrain = 0L; currentGrain < grainCount; ++currentGrain) {
               int grainSize = 65536;
               if (remainingSectors < 128L) {
                  grainSize = (int) remainingSectors * 512;
               }

               boolean isZeroGrain = true;
               // Check each sector for zeroes; the buffer is only filled in once a non-zero sector
               // has been found in the grain.
               for (int bufferOffset = 0; bufferOffset < grainSize; bufferOffset += 512) {
                  // getNextSector returns false for an all-zero sector; currentSector and
                  // remainingSectors move on for every sector, zero or not.
                  boolean isZeroSector = !disk.getNextSector(currentSector++, grainBuffer, bufferOffset);
                  remainingSectors--;
                  // Example: sectors 0 to 2 zero and sector 3 with data: at bufferOffset 1536 the
                  // bytes 0 to 1535 are zeroed, and later zero sectors are zeroed one by one.
                  if (!isZeroGrain || !isZeroSector) {
                     if (isZeroGrain) {
                        // write zeroes in the beginning
                        Arrays.fill(grainBuffer, 0, bufferOffset, (byte) 0);
                        isZeroGrain = false;
                     }
                     if (isZeroSector) {
                        // write zeroes in the middle
                        Arrays.fill(grainBuffer, bufferOffset, bufferOffset + 512, (byte) 0);
                     }
                  }
               }

               // Write data to the stream. If the grain is truly empty, write an empty grain.
               if (isZeroGrain) {
                  // A grain of zeros is written without data, at the grain's first sector, so the
                  // output stays small for sparse disks.
                  writer.writeProgressGrain(currentGrain * 128L);
               } else {
                  // Must make sure the entire grain is written out. Fill the remainder of the
                  // buffer with zeroes (if necessary) and then write whole grain.
                  if (grainSize < 65536) {
                     Arrays.fill(grainBuffer, grainSize, 65536, (byte) 0);
                  }
                  // The grain starts at sector currentGrain * 128; example: grain 2 starts at
                  // sector 256.
                  writer.writeDataGrain(currentGrain * 128L, grainBuffer);
               }
            }

            // Write footer
            writer.writeTrailer();

            // The writer is closed before the client; both happen only when every grain was
            // written.
            writer.close();

            nfc.close();
            nfc = null;
         }finally {
            // Reached with nfc still set when anything above threw, so the connection is aborted
            // rather than closed.
            if (nfc != null) {
               nfc.abort();
            }
         }
      }
   }

   /**
    * Example: a "Broken pipe" error prefers the NFC error text the host sent; if none was received
    * it uses the closed-connection message plus the socket message.
    */
   private void createTransferErrorForSocketException(NfcClient nfc,
                                                      SocketException e,
                                                      String closedConnectionByRemoteMsg,
                                                      String genericSocketErrorMsg) {
      String msg;
      if (isConnectionClosedByRemoteEnd(e)) {
         // Read from the client after the failure, since the host may have sent an explanation
         // before dropping the connection.
         msg = nfc.readNfcErrorIfReceived();
         msg = msg != null ? msg : closedConnectionByRemoteMsg + ": " + e.getMessage();
      } else {
         msg = genericSocketErrorMsg + ": " + e.getMessage();
      }
      logger.error("Session {}: {}", getSessionId(), msg, e);
      // Every socket failure is recorded as an IO error, whichever message was chosen.
      error = TransferEndpointImpl.createTransferError(TransferError.Kind.IO, msg);
   }

   private boolean isConnectionClosedByRemoteEnd(SocketException e) {
      // A plain substring check, so any message containing "Broken pipe" counts as closed by the
      // remote end.
      return e.getMessage().contains(CONNECTION_CLOSED_BY_REMOTE_END);
   }

   @VisibleForTesting
   NfcTransfersTracker getNfcTransfersTracker() {
      return this.nfcTransfersTracker;
   }
}
