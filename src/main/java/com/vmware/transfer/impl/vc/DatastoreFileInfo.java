package com.vmware.transfer.impl.vc;

import com.google.common.base.Optional;
import com.vmware.vcde.common.services.pools.ResourceModelClient;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents information about a datastore file.
 * {@link #toString()} can be used for debugging/logging
 */
public class DatastoreFileInfo {
   private static final Logger logger = LoggerFactory.getLogger(DatastoreFileInfo.class);

   //This is the decoded vmfs datastore file path
   private final String datastoreFileVmfsPath;

   private final DatastoreFile datastoreFilePath;
   private final DatastoreInfo datastoreInfo;
   private final Long allocationSize;


   /**
    * The allocation size stays null; it is filled in only by resolveWithAllocationSize, which
    * builds a new instance.
    */
   public DatastoreFileInfo(DatastoreFile datastoreFilePath,
                            DatastoreInfo datastoreInfo,
                            String fileVmfsPath) {
      this(datastoreFilePath, datastoreInfo, fileVmfsPath, null);
   }

   public DatastoreFileInfo(DatastoreFile datastoreFilePath,
                            DatastoreInfo datastoreInfo,
                            String fileVmfsPath,
                            Long allocationSize) {
      this.datastoreFilePath = datastoreFilePath;
      this.datastoreInfo = datastoreInfo;
      this.datastoreFileVmfsPath = fileVmfsPath;
      this.allocationSize = allocationSize;
   }

   @Override
   public String toString() {
      // Throws NullPointerException when datastoreInfo is null, since only the datastore name is
      // printed.
      return "DatastoreFileInfo{" +
             "datastoreFileVmfsPath='" + datastoreFileVmfsPath + '\'' +
             ", datastoreFilePath=" + datastoreFilePath +
             ", datastore=" + datastoreInfo.getName() +
             ", size=" + allocationSize +
             '}';
   }

   public DatastoreFile getDatastoreFilePath() {
      return datastoreFilePath;
   }

   public DatastoreInfo getDatastoreInfo() {
      return datastoreInfo;
   }

   public Long getAllocationSize() {
      return allocationSize;
   }

   public String getDatastoreFileVmfsPath() {
      return datastoreFileVmfsPath;
   }

   /**
    * Resolve the provided URI as a
    * {@link DatastoreFileInfo} object.  If resolution fails
    * (because no matching datastore is present on the vCenter to
    * to correspond to the URI), then {@link Optional#absent()}
    * will be returned, signaling to the caller that attempts to
    * service the URI aren't likely to succeed.
    *
    * @param dataServiceClient The data service client to use for
    *                          querying datastore information.
    * @param vimHandle         Vim Handle to open vim api session
    * @param uri               The following URI formats are supported:
    *                          nfc://[ds-name]/path/to/my-vm/my-vm.vmdk
    *                          nfc://parent-datastore-identifier/[ds2-name] path/to/my-vm/my-vm.vmdk
    *                          ds://[live-vcenter-guid]/dc-identifier/[ds-name] path/to/my-vm/my-vm.vmdk
    *                          ds://parent-datastore-identifier/[ds2-name] path/to/my-vm/my-vm.vmdk
    * @return The resolved datastore file info object, or
    * {@link Optional#absent()}
    */
   private static Optional<DatastoreFileInfo> resolve(final ResourceModelClient dataServiceClient,
                                                      final VcVimHandle vimHandle,
                                                      final URI uri,
                                                      final String currentVcServerGuid) {
      // The data service is tried first; the VIM API is queried only when that yields absent, so a
      // server GUID mismatch also falls through to the VIM search.
      Optional<DatastoreFileInfo> info = DatastoreFileInfo.resolve(dataServiceClient, uri, currentVcServerGuid);
      if (info.isPresent() == false) {
         info = DatastoreFileInfo.resolve(vimHandle, uri);
      }
      return info;
   }

   /**
    * Resolve a given uri with a fallback method.  Uses the connection manager to
    * borrow a Resource Model client and use it as part of the resolution; falls
    * back to the VIM API if that fails.
    */
   public static Optional<DatastoreFileInfo> resolveWithFallback(
         TsVcConnectionManager connectionManager,
         String catalogVmHostname,
         URI uri,
         VcVimHandle vimHandle) {
      // The pooled client is closed by try-with-resources before the catch runs, so the fallback
      // never holds the borrowed client.
      try (final PooledAutoCloseFactory.PooledAutoClose<ResourceModelClient> client = connectionManager
            .createDataServiceClient(catalogVmHostname)) {
         return DatastoreFileInfo.resolve(client.getClient(), vimHandle, uri, connectionManager.getCurrentVCenterServerGuid());
      } catch (Exception e) {
         logger.warn("Using vim fallback due to the exception: ", e);
         return DatastoreFileInfo.resolve(vimHandle, uri);
      }
   }

   /**
    * Resolve the provided URI as a
    * {@link DatastoreFileInfo} object.  If resolution fails
    * (because no matching datastore is present on the vCenter to
    * to correspond to the URI), then {@link Optional#absent()}
    * will be returned, signaling to the caller that attempts to
    * service the URI aren't likely to succeed.
    *
    * @param dataServiceClient The data service client to use for
    *                          querying datastore information.
    * @param uri               The following URI formats are supported:
    *                          nfc://[ds-name]/path/to/my-vm/my-vm.vmdk
    *                          nfc://parent-datastore-identifier/[ds2-name] path/to/my-vm/my-vm.vmdk
    *                          ds://[live-vcenter-guid]/dc-identifier/[ds-name] path/to/my-vm/my-vm.vmdk
    *                          ds://parent-datastore-identifier/[ds2-name] path/to/my-vm/my-vm.vmdk
    * @return The resolved datastore file info object, or
    * {@link Optional#absent()}
    */
   public static Optional<DatastoreFileInfo> resolve(final ResourceModelClient dataServiceClient,
                                                     final URI uri,
                                                     final String currentVcServerGuid) {
      // A new resolver is created per call; it keeps no state between resolutions.
      DatastoreFileInfoResolver datastoreFileInfoResolver = new DatastoreFileInfoResolver();
      return datastoreFileInfoResolver.resolve(dataServiceClient, uri, currentVcServerGuid);
   }

   /**
    * Returns a copy of existingInfo carrying the size reported by the datastore browser, or absent
    * when the file cannot be found within the retry limit.
    */
   public static Optional<DatastoreFileInfo> resolveWithAllocationSize(
         final VcVimHandle vimHandle,
         final DatastoreFileInfo existingInfo,
         final int jobTimeoutSeconds) {
      DatastoreFileInfoResolver datastoreFileInfoResolver = new DatastoreFileInfoResolver();
      return datastoreFileInfoResolver.resolveWithAllocationSize(vimHandle, existingInfo, jobTimeoutSeconds);

   }

   /**
    * Utility method to resolve a URI using the VIM API.
    */
   public static Optional<DatastoreFileInfo> resolve(final VcVimHandle vimHandle,
                                                     final URI uri) {
      DatastoreFileInfoResolver datastoreFileInfoResolver = new DatastoreFileInfoResolver();
      return datastoreFileInfoResolver.resolve(vimHandle, uri);
   }
}
