package com.vmware.transfer.impl.vc;

import com.google.common.base.Optional;
import com.vmware.cis.data.ResourceModelTypes;
import com.vmware.transfer.util.TransferServiceUtil;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vcde.common.services.pools.ResourceModelClient;
import com.vmware.vim.binding.impl.vim.host.DatastoreBrowser_Impl;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatastoreFileInfoResolver {

   private static final Logger logger = LoggerFactory.getLogger(DatastoreFileInfoResolver.class);

   private static final String DATASTORE_REFERENCE = "Datastore/summary/datastore";
   private static final String DATASTORE_BROWSER_REFERENCE = "Datastore/browser";
   private static final String DATASTORE_NAME = "Datastore/name";
   private static final String DATASTORE_URL = "Datastore/info/url";

   // Keys used to extract datastore references in model classes
   private static final String REFERENCE_TYPE = "type";
   private static final String REFERENCE_VALUE = "value";
   private static final String REFERENCE_SERVER_ID = "serverGuid";

   // Name of the property query string for datastore model.
   private static final String RESOURCE_MODEL_DATASTORE = "Datastore";

   // maximum time to wait while retrieving data from VC
   private static final long VC_INVENTORY_CALL_TIMEOUT_SECONDS = 30;
   private static final int FILE_SEARCH_QUERY_MAX_RETRY_COUNT = 3;
   private static final long FILE_SEARCH_QUERY_RETRY_DELAY_SECONDS = 5L;


   private static class DatastoreFileResolutionException extends Exception {
      private static final long serialVersionUID = 1L;

      public DatastoreFileResolutionException(String errorMessage) {
         super(errorMessage);
      }

      public DatastoreFileResolutionException(String errorMessage, Throwable cause) {
         super(errorMessage, cause);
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
    *                          nfc://parent-datastore-identifier/[ds2-name] path/to/my-vm/my-vm.vmdk
    *                          ds://parent-datastore-identifier/[ds2-name] path/to/my-vm/my-vm.vmdk
    * @return The resolved datastore file info object, or
    * {@link Optional#absent()}
    */
   public Optional<DatastoreFileInfo> resolve(final ResourceModelClient dataServiceClient,
                                              final URI uri,
                                              String currentVcServerGuid) {
      logger.debug("Using Data Service to obtain the datastore information, URI({})", uri);
      String serverGuid = TransferServiceUtil.extractServerGuid(uri);
      // A URI naming another vCenter is rejected; when either GUID is empty the check is skipped
      // and resolution proceeds.
      if (StringUtils.isNotEmpty(serverGuid) &&
          StringUtils.isNotEmpty(currentVcServerGuid) &&
          serverGuid.equalsIgnoreCase(currentVcServerGuid) == false) {
         return Optional.absent();
      }

      try {
         final DatastoreInfo dsInfo = getDatastoreInfo(dataServiceClient, uri).get();
         final String dsUrlPath = URI.create(dsInfo.getUrl()).getPath();
         /*
          * ensure decoding of any url-encoded URI characters is done before
          * subtracting datastore url path from datastore filepath.
          */
         final String filepath = decodeUri(uri);
         // Assumes the decoded file path starts with the datastore URL path; the remainder, e.g.
         // "/vm/vm.vmdk" after "/vmfs/volumes/ds1", becomes the file name.
         final String filename = filepath.substring(dsUrlPath.length());
         final DatastoreFile dsFile = new DatastoreFile(dsInfo.getName(), filename);

         String dsBrowserServerGuid = dsInfo.getDatastoreBrowserMoref().getServerGuid();
         // A datastore browser owned by a different vCenter cannot be used from this session, so
         // the result is discarded.
         if (StringUtils.isNotEmpty(dsBrowserServerGuid) &&
             StringUtils.isNotEmpty(currentVcServerGuid) &&
             dsBrowserServerGuid.equalsIgnoreCase(currentVcServerGuid) == false) {
            logger.debug("Server GUID of the datastore browser {} does not match the current vCenter server GUID {}. " +
                         "Setting DatastoreFileInfo to absent.", dsBrowserServerGuid, currentVcServerGuid);
            return Optional.absent();
         }

         return Optional.of(new DatastoreFileInfo(dsFile, dsInfo, filepath));
      } catch (DatastoreFileResolutionException err) {
         logger.error(err.getLocalizedMessage(), err);
      } catch (IllegalStateException ignored) {
      } catch (RuntimeException err) {
         // Logs the wrapped cause when there is one, so the underlying error appears in the log.
         final Throwable cause = err.getCause() != null ? err.getCause() : err;
         logger.error("Exception occurred while resolving URI({}) using Data Service", uri, cause);
      }

      logger.info("No datastore found for URI({})", uri);
      return Optional.absent();
   }

   /**
    * Resolve the provided URI as a
    * {@link DatastoreFileInfo} object.  If resolution fails
    * (because no matching datastore is present on the vCenter to
    * to correspond to the URI), then {@link Optional#absent()}
    * will be returned, signaling to the caller that attempts to
    * service the URI aren't likely to succeed.
    *
    * @param vimHandle Vim Handle to open vim api session
    * @param uri       The following URI formats are supported:
    *                  ds://[live-vcenter-guid]/dc-identifier/[ds-name] path/to/my-vm/my-vm.vmdk
    *                  ds://parent-datastore-identifier/[ds2-name] path/to/my-vm/my-vm.vmdk
    * @return The resolved datastore file info object, or
    * {@link Optional#absent()}
    */
   public Optional<DatastoreFileInfo> resolve(final VcVimHandle vimHandle, final URI uri) {
      logger.debug("Using VIM to obtain the datastore information, URI({})", uri);
      try {
         // search over datacenters to find datastore for the provided URI
         List<ManagedObjectReference> datacenterRefs = Collections.emptyList();

         final Future<List<ManagedObjectReference>> futureDatacenterList =
               vimHandle.getInventory().getDatacenters();

         try {
            // On interruption, failure or timeout the list stays empty, the loop is skipped and
            // absent is returned.
            datacenterRefs = futureDatacenterList.get(VC_INVENTORY_CALL_TIMEOUT_SECONDS,
                  TimeUnit.SECONDS);
         } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            logger.error("Interrupted while querying for datacenters", e);
         } catch (ExecutionException e) {
            logger.error("Execution error while querying for datacenters", e);
         } catch (TimeoutException e) {
            logger.error("Timed out waiting to retrieve datacenter information after {} seconds",
                  VC_INVENTORY_CALL_TIMEOUT_SECONDS);
         }

         for (ManagedObjectReference datacenterRef : datacenterRefs) {
            Datacenter datacenter = vimHandle.getSvc().getStubFactory().getDatacenter(datacenterRef);
            // get all datastores for current datacenter
            final ManagedObjectReference[] datastoreRefs;
            try {
               datastoreRefs = datacenter.getDatastore();
            } catch (ManagedObjectNotFound e) {
               logger.warn("Error while retrieving datastores of datacenter {} for URI:{}. Skipping search over this datacenter",
                     datacenterRef, uri, e);
               continue;
            }
            for (ManagedObjectReference datastoreRef : datastoreRefs) {
               Datastore datastore = vimHandle.getSvc().getStubFactory().getDatastore(datastoreRef);
               // get the summary of the current datastore
               final Datastore.Summary dsSummary;
               try {
                  dsSummary = datastore.getSummary();
               } catch (ManagedObjectNotFound e) {
                  logger.warn("Error while retrieving url of datastore {} for URI:{}. Skipping search over this datastore",
                        datastoreRef, uri, e);
                  continue;
               }
               final String dsUrlPath = URI.create(dsSummary.getUrl()).getPath();
               // The first datastore whose URL path is a prefix of the URI path wins, so
               // overlapping prefixes resolve by iteration order.
               if (uri.getPath().startsWith(dsUrlPath)) {
                  DatastoreInfo dsInfo = new DatastoreInfo();
                  dsInfo.setDatacenterMoref(datacenterRef);
                  dsInfo.setDatastoreBrowserMoref(datastore.getBrowser());
                  dsInfo.setDatastoreMoref(datastoreRef);
                  dsInfo.setName(dsSummary.getName());
                  dsInfo.setUrl(dsSummary.getUrl());

                  // Matching uses the raw path but the file name is cut from the decoded path, so
                  // the prefix length must not change under decoding.
                  final String filepath = decodeUri(uri);
                  final String filename = filepath.substring(dsUrlPath.length());
                  final DatastoreFile dsFile = new DatastoreFile(dsInfo.getName(), filename);

                  return Optional.of(new DatastoreFileInfo(dsFile, dsInfo, filepath));
               }
               // TODO - need to handle duplicate names, especially where prefixes are used.
               // e.g. If /vmfs/volumes/foo/ and /vmfs/volumes/bar/baz/ exist, and we see
               //      "[foo/bar]baz/baz.vmdk", we could be referring to either, unless we
               //      take datastore moref and issue DatastoreBrowser.Search to see which one
               //      matches.
            }
         }
      } catch (DatastoreFileResolutionException err) {
         logger.error(err.getLocalizedMessage(), err);
      } catch (RuntimeException err) {
         final Throwable cause = err.getCause() != null ? err.getCause() : err;
         logger.error("Exception occurred while resolving URI({}) using VIM API", uri, cause);
      }
      // did not find the matching datastore for provided URI
      logger.info("No matching datastore found for URI({})", uri);
      return Optional.absent();
   }


   public Optional<DatastoreFileInfo> resolveWithAllocationSize(
         final VcVimHandle vimHandle,
         final DatastoreFileInfo existingInfo,
         final int queryTimeoutInSeconds) {

      DatastoreInfo datastoreInfo = existingInfo.getDatastoreInfo();
      DatastoreFile datastoreFile = existingInfo.getDatastoreFilePath();
      ManagedObjectReference browserReference = datastoreInfo.getDatastoreBrowserMoref();
      DatastoreBrowser browser = vimHandle.getSvc().getStubFactory().getDatastoreBrowser(browserReference);

      int searchCount = 0;
      try {

         // Loops until a file is found or FILE_SEARCH_QUERY_MAX_RETRY_COUNT searches fail; with 3
         // tries and a 5 second delay the wait between searches totals about 10 seconds.
         while (true) {
            DatastoreBrowser.SearchSpec spec = createSearchSpec(datastoreFile.getFileName());
            ManagedObjectReference task = browser.search(datastoreFile.getDsPath(), spec);
            DatastoreBrowser.SearchResults results =
                  VcTaskUtils.waitForTaskComplete(task, vimHandle, queryTimeoutInSeconds);

            if (results != null && results.getFile() != null && results.getFile().length != 0) {
               // Only the first matching file is used; its size becomes the allocation size.
               Long provisionedSize = results.getFile()[0].getFileSize();
               return Optional.of(new DatastoreFileInfo(
                     existingInfo.getDatastoreFilePath(),
                     existingInfo.getDatastoreInfo(),
                     existingInfo.getDatastoreFileVmfsPath(),
                     provisionedSize));
            }

            searchCount += 1;
            if (searchCount == FILE_SEARCH_QUERY_MAX_RETRY_COUNT) {
               logger.error("Tried {} times, still cannot find file({} from DatastoreBrowser)",
                     FILE_SEARCH_QUERY_MAX_RETRY_COUNT, datastoreFile.getFilePath());
               break;
            }

            logger.debug("Cannot find file({}) from DatastoreBrowser for {}/{} try, " +
                  "the file maybe not available in the system yet, try to run query again in {} secs",
                  datastoreFile.getFilePath(), searchCount, FILE_SEARCH_QUERY_MAX_RETRY_COUNT,
                  FILE_SEARCH_QUERY_RETRY_DELAY_SECONDS);
            // An interrupt during the sleep ends the retries through the InterruptedException
            // handler below.
            Thread.sleep(FILE_SEARCH_QUERY_RETRY_DELAY_SECONDS * 1000);
         }

      } catch (final InvalidDatastore | FileFault err) {
         String errorMessage = err.getLocalizedMessage();
         logger.error("Invalid datastore or file fault while searching file({}): {}",
               datastoreFile.getFilePath(), errorMessage);
      } catch (final TimeoutException e) {
         logger.error("Timed out while searching for file({}) after {} seconds",
               datastoreFile.getFilePath(), queryTimeoutInSeconds);
      } catch (ExecutionException | InterruptedException e) {
         if (e instanceof InterruptedException) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
         }
         String errorMessage = e.getCause() == null ? e.getLocalizedMessage() : e.getCause().getLocalizedMessage();
         logger.error("Execution error while searching file({}): {}",
               datastoreFile.getFilePath(), errorMessage);
      } catch (Exception e) {
         String errorMessage = e.getCause() == null ? e.getLocalizedMessage() : e.getCause().getLocalizedMessage();
         logger.error("Unexpected error while searching file({}): {}",
               datastoreFile.getFilePath(), errorMessage);
      }
      return Optional.absent();
   }

   private Optional<DatastoreInfo> getDatastoreInfo(final ResourceModelClient dataServiceClient,
                                                    final URI uri)
         throws DatastoreFileResolutionException {
      String uriWithoutFilePath = toDatastoreUri(uri);
      //make query to find matching datastore in VC
      ResourceModelTypes.Filter filter =  new ResourceModelTypes.Filter();

      ResourceModelTypes.PropertyPredicate pp = new ResourceModelTypes.PropertyPredicate();
      pp.setProperty(DATASTORE_URL);
      pp.setOperator(ResourceModelTypes.PropertyPredicate.ComparisonOperator.EQUAL);
      pp.setComparableValue(new StringValue(uriWithoutFilePath));

      filter.setCriteria(Collections.singletonList(pp));

      //QuerySpec to query Datastore with filter provided.
      ResourceModelTypes.QuerySpec qs =  new ResourceModelTypes.QuerySpec();
      qs.setFilter(filter);
      qs.setProperties(Arrays.asList(DATASTORE_REFERENCE, DATASTORE_BROWSER_REFERENCE,
            DATASTORE_NAME, DATASTORE_URL));
      qs.setResourceModels(Collections.singletonList(RESOURCE_MODEL_DATASTORE));
      // property values of each result item come in the order requested above
      ResourceModelTypes.ResultSet rs = dataServiceClient.query(qs);

      if (rs.getItems().size() > 0){
         logger.debug("Query result Properties: {}", rs.getProperties());
      }
      // Throws IndexOutOfBoundsException when no datastore matches; the caller's RuntimeException
      // handler turns that into absent.
      return Optional.fromNullable(toDataStoreInfo(rs.getItems().get(0)));
   }


   /**
    * Creates the search specification for a target file in a datastore
    *
    * @param matchPattern Match pattern
    * @return search specification instance
    */
   private static DatastoreBrowser.SearchSpec createSearchSpec(final String matchPattern) {
      //Contains nested Details(FileSize,Type,Owner,...)
      DatastoreBrowser.SearchSpec searchSpec = new DatastoreBrowser_Impl.SearchSpecImpl();
      searchSpec.setDetails(new DatastoreBrowser_Impl.FileInfoImpl.DetailsImpl());
      searchSpec.getDetails().setFileSize(true);
      searchSpec.getDetails().setFileType(true);
      searchSpec.getDetails().setFileOwner(true);
      // Apply search query based on file type
      if (StringUtils.endsWithIgnoreCase(matchPattern, "vmdk")) {
         DatastoreBrowser_Impl.VmDiskQueryImpl diskQuery = new DatastoreBrowser_Impl.VmDiskQueryImpl();
         diskQuery.setDetails(new DatastoreBrowser_Impl.VmDiskQueryImpl.DetailsImpl());
         diskQuery.getDetails().setCapacityKb(true);
         diskQuery.getDetails().setThin(true);
         searchSpec.setQuery(
               new DatastoreBrowser.Query[]{diskQuery});

      }
      final String escapedMatchPattern = TransferServiceUtil.escapeSpecialChars(matchPattern);
      searchSpec.setMatchPattern(new String[] { escapedMatchPattern });
      return searchSpec;
   }


   private static DatastoreInfo toDataStoreInfo(ResourceModelTypes.ResourceItem resItem) {
      // Property values are read by index, so they must stay in the order given in setProperties:
      // reference, browser, name, URL.
      final StructValue dsRefUrnInfo = (StructValue) ((DataValue) resItem.getPropertyValues().get(0)).copy();
      final ManagedObjectReference dsRef = new ManagedObjectReference(dsRefUrnInfo.getString(REFERENCE_TYPE),
            dsRefUrnInfo.getString(REFERENCE_VALUE), dsRefUrnInfo.getString(REFERENCE_SERVER_ID));

      final StructValue dsBrwsrRefUrnInfo = (StructValue) ((DataValue) resItem.getPropertyValues().get(1)).copy();
      final ManagedObjectReference dsBrwsrRef = new ManagedObjectReference(dsBrwsrRefUrnInfo.getString(REFERENCE_TYPE),
            dsBrwsrRefUrnInfo.getString(REFERENCE_VALUE), dsBrwsrRefUrnInfo.getString(REFERENCE_SERVER_ID));

      DatastoreInfo datastoreInfo = new DatastoreInfo();
      datastoreInfo.setUrl(resItem.getPropertyValues().get(3).toString());
      datastoreInfo.setName(resItem.getPropertyValues().get(2).toString());
      datastoreInfo.setDatastoreMoref(dsRef);
      datastoreInfo.setDatastoreBrowserMoref(dsBrwsrRef);
      return datastoreInfo;
   }


   /**
    * Reformats an nfc or ds URI as the datastore URL used to look up the datastore.
    *
    * @param uri The uri to reformat
    * @return The re-formatted uri
    * @throws DatastoreFileResolutionException if the scheme is unsupported or the path is invalid
    */
   private static String toDatastoreUri(final URI uri)
         throws DatastoreFileResolutionException {
      String scheme = uri.getScheme();
      if ("nfc".equalsIgnoreCase(scheme)) {
         logger.debug("Reformatting NFC URI({}) as datastore URI", uri.toString());
      } else if ("ds".equalsIgnoreCase(scheme)) {
         logger.debug("Reformulating datastore URI({}) as a datastore URI", uri.toString());
      } else {
         String errorMessage = "Unsupported scheme for datastore path URI " + uri;
         throw new DatastoreFileResolutionException(errorMessage);
      }
      try {
         String uriPath = "ds://";
         String dsUrlPath[] = uri.getPath().split("/");
         for (int i = 0; i < 4; ++i) {
            uriPath += dsUrlPath[i] + "/";
         }
         return uriPath;
      } catch (Exception e) {
         String errorMessage = "Invalid datastore path URI: " + uri;
         throw new DatastoreFileResolutionException(errorMessage, e);
      }
   }


   /**
    * Try to decode the file part of the nfc:// which maybe encoded from the client
    */
   private static String decodeUri(final URI uri)
         throws DatastoreFileResolutionException {
      final String filepath = uri.getPath();
      try {
         // URLDecoder also turns '+' into a space, so a literal plus in a file name must be sent
         // as %2B.
         return URLDecoder.decode(filepath, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         String errorMessage = "Cannot decode URI: " + uri;
         throw new DatastoreFileResolutionException(errorMessage, e);
      }
   }
}
