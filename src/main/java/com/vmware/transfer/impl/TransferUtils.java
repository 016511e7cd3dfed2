/*
 * Static helpers for transfer items and endpoints. They cover per-client naming of stored files,
 * building target endpoints for entries read from a tar/OVA stream, and extension tests that
 * decide how OVA content is handled. They also compare statuses, create and format checksum
 * digests, and wrap tar writes so a failure is recorded on the target before it is rethrown. The
 * helpers share no mutable state; only constants such as the extension lists and the DONE/ERROR
 * terminal set are common to them.
 */
package com.vmware.transfer.impl;

import com.google.common.collect.Sets;
import com.vmware.transfer.ItemType;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferEndpointState;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.TransferStatus;
import com.vmware.vcde.common.services.manifest.ChecksumAlgorithm;
import com.vmware.vcde.common.services.manifest.Manifest;
import com.vmware.vcde.util.ExtensionUtils;
import com.vmware.vcde.util.UriUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferUtils {
   private static final Logger logger = LoggerFactory.getLogger(TransferUtils.class);

   public static final String OVF_FILE_EXTENSION = ".ovf";
   public static final String MANIFEST_FILE_EXTENSION = ".mf";
   public static final String CERT_FILE_EXTENSION = ".cert";
   public static final String VMDK_FILE_EXTENSION = ".vmdk";
   /**
    * Entries are lower case, so callers lower-case an extension with Locale.ENGLISH before calling
    * contains.
    */
   public static final List<String> OVF_MF_CERT_FILE_EXTENSIONS = Arrays.asList(OVF_FILE_EXTENSION, MANIFEST_FILE_EXTENSION, CERT_FILE_EXTENSION);
   public static final List<String> MF_CERT_FILE_EXTENSIONS = Arrays.asList(MANIFEST_FILE_EXTENSION, CERT_FILE_EXTENSION);
   /**
    * Target used for .mf and .cert entries in createNewTarget.
    */
   public static final URI TEXT_ENDPOINT = URI.create("text:/");
   /**
    * DONE and ERROR are terminal; isTerminalState treats every other status as still in progress.
    */
   public static final Set<TransferStatus> TERMINAL_STATES =
      Sets.newHashSet(TransferStatus.DONE, TransferStatus.ERROR);

   /**
    * Inserts "_" plus the token before the last period. With token abc: "disk.vmdk" gives
    * "disk_abc.vmdk", "a.b.c" gives "a.b_abc.c", "README" gives "README_abc" and ".hidden" gives
    * "_abc.hidden". A null or empty name or token returns the name unchanged.
    */
   public static String generateUniqueFileName(String filename, String clientToken) {
      if(StringUtils.isEmpty(filename) || StringUtils.isEmpty(clientToken)) {
         return filename;
      }

      int lastPeriod = filename.lastIndexOf(".");
      if(lastPeriod == -1) {
         return filename + "_" + clientToken;
      }

      String extension = filename.substring(lastPeriod);
      String name = (lastPeriod == 0 ? "" : filename.substring(0, lastPeriod));
      return name + "_" + clientToken + extension;
   }

   /**
    * Create new target endpoint for a new transfer item from target endpoint of existing item.
    * @param existingEndpoint
    * @param tarEntryName
    * @param transferItem
    * @return new TransferEndpointImpl corresponding to the input tar entry
    */
   public static TransferEndpointImpl createNewTarget(TransferEndpoint existingEndpoint,
                                                      String tarEntryName,
                                                      TransferItemImpl transferItem,
                                                      ChecksumAlgorithm algorithm) {
       // The assert is checked only when assertions are enabled; otherwise a null endpoint fails
       // at getUri with a NullPointerException.
       assert(existingEndpoint != null);

       String storedFileName = generateUniqueFileName(tarEntryName, transferItem.getSession().getClientToken());
       URI targetUri = existingEndpoint.getUri();
       URI newTargetUri = null;
       String fileExtension = ExtensionUtils.getFileExtension(tarEntryName);
       // Three cases are handled. A text parent target is reused as is. A .mf or .cert entry,
       // matched case-insensitively, goes to TEXT_ENDPOINT. Any other entry gets a sibling URI of
       // the parent named by the unique stored file name, and a null result from UriUtils is
       // logged and thrown as RuntimeException.
       if ("text".equalsIgnoreCase(targetUri.getScheme())) {
          // no need for a new endpoint if parent target is text
           newTargetUri = targetUri;
       }
       else if (fileExtension != null && MF_CERT_FILE_EXTENSIONS.contains(fileExtension.toLowerCase(Locale.ENGLISH))) {
           newTargetUri = TEXT_ENDPOINT;
       }
       else {
           newTargetUri = UriUtils.resolveSiblingUriPath(targetUri, storedFileName);
           if (newTargetUri == null) {
              logger.error("Session {}, item {}: unable to create file uri for tar entry {} from targetUri {}.",
                    transferItem.getSession().getId(), transferItem.getName(), tarEntryName, targetUri);
              throw new RuntimeException("Unable to create file uri for tar entry:" + tarEntryName + " from target uri:" + targetUri);
           }
       }
       TransferEndpoint newEndpoint = createNewTransferEndpoint(newTargetUri, algorithm, existingEndpoint);
       TransferEndpointImpl newTargetEndpointImpl = TransferEndpointFactory.createTarget(newEndpoint, transferItem);
       // The endpoint name is the raw tar entry name, not the unique stored name used in the URI.
       newTargetEndpointImpl.setName(tarEntryName);
       return newTargetEndpointImpl;

   }

   /**
    * Every field other than the URI comes from existingEndpoint. A non-null algorithm replaces the
    * existing checksum algorithm; a null one keeps it.
    */
   private static TransferEndpoint createNewTransferEndpoint(URI endpointUri, ChecksumAlgorithm algorithm, TransferEndpoint existingEndpoint) {
      TransferEndpoint newEndpoint = new TransferEndpoint();
      newEndpoint.setUri(endpointUri);
      newEndpoint.setName(existingEndpoint.getName());
      newEndpoint.setSizeInBytes(existingEndpoint.getSizeInBytes());
      newEndpoint.setUserName(existingEndpoint.getUserName());
      newEndpoint.setPassword(existingEndpoint.getPassword());
      newEndpoint.setSslCertificateThumbprint(existingEndpoint.getSslCertificateThumbprint());
      newEndpoint.setThumbprintAlgorithm(existingEndpoint.getThumbprintAlgorithm());
      newEndpoint.setCookies(existingEndpoint.getCookies());
      newEndpoint.setUseHttpPost(existingEndpoint.getUseHttpPost());
      newEndpoint.setContent(existingEndpoint.getContent());
      if (algorithm != null) {
         newEndpoint.setChecksumAlgorithm(algorithm.getAlgorithm());
      }
      else {
         newEndpoint.setChecksumAlgorithm(existingEndpoint.getChecksumAlgorithm());
      }

      return newEndpoint;
   }


   /**
    * A null option or empty file name gives false. Under OVF_MF_CERT_CONTENT only .ovf, .mf and
    * .cert names match, case-insensitively, so "vm.OVF" matches and "disk.vmdk" does not. Every
    * other option matches any file.
    */
   public static boolean doOvaOptionFileMatch(TransferItem.OvaTransferOption ovaTransferOption, String fileName) {
       if (ovaTransferOption == null || StringUtils.isEmpty(fileName)) {
          return false;
       }
       boolean isMatch = true;
       String extension = ExtensionUtils.getFileExtension(fileName);
       switch(ovaTransferOption.getEnumValue()) {
          case OVF_MF_CERT_CONTENT:
              if (extension == null || !OVF_MF_CERT_FILE_EXTENSIONS.contains(extension.toLowerCase(Locale.ENGLISH))) {
                 isMatch = false;
              }
              break;
          default:
             break;
       }
       return isMatch;

   }

   /**
    * Takes the last segment of the URI path; a path such as "/" has no file name and yields "".
    */
   public static String getSrcFileName(TransferEndpointImpl endpoint) {
       String uriPath = endpoint.getUri().getPath();
       Path fileName = Paths.get(uriPath).getFileName();
       String fileNameStr = "";
       if (fileName != null) {
          fileNameStr = fileName.toString();
       }
       return fileNameStr;
   }

    /**
     * Keeps itemStatus unless the endpoint's status compares lower by its enum value, and then
     * returns the endpoint's status; ties keep itemStatus.
     */
    public static TransferStatus compareTransferItemStatus(TransferStatus itemStatus,
                                                      TransferEndpointState endpointState) {
        TransferStatus endpointStatus = endpointState.getStatus();
        if(endpointStatus.getEnumValue().compareTo(itemStatus.getEnumValue()) < 0) {
            itemStatus =  endpointStatus;
        }
        return itemStatus;
    }

    public static void putTarArchiveEntry(TarArchiveEntry entry,
                                TarArchiveOutputStream targetOut, TransferEndpointImpl target) throws IOException {
        // The IOException is recorded on the target and then rethrown, so both the target and the
        // caller see the failure; closeTarArchiveEntry does the same.
        try {
            targetOut.putArchiveEntry(entry);
        } catch (IOException e) {
            target.setIOError(e);
            throw e;
        }
    }

    public static void closeTarArchiveEntry(TarArchiveOutputStream targetOut, TransferEndpointImpl target) throws IOException {
        try {
            targetOut.closeArchiveEntry();
        } catch (IOException e) {
            target.setIOError(e);
            throw e;
        }
    }

    /**
     * A null or unknown algorithm yields null, and getChecksum turns a null digest into a null
     * checksum.
     */
    public static MessageDigest getDigest(String algorithm) {
        if(algorithm != null) {
            try {
                return MessageDigest.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) {
                logger.warn("Unknown checksum algorithm {} (should have been caught earlier)", algorithm);
            }
        }
        return null;
    }

    public static String getChecksum(final MessageDigest digest) {
        if(digest == null) {
            return null;
        }

        // digest() also resets the MessageDigest, so the same digest can't give this checksum
        // twice. The result is lower-case hex, for example 64 characters for a 32-byte SHA-256
        // result.
        return Hex.encodeHexString(digest.digest());
    }

    /**
     * True when no extensions remain. Otherwise it is true only when .mf is no longer pending,
     * .cert still is, and the next entry is not a .cert file. With remaining {".cert"},
     * "disk.vmdk" gives true and "vm.cert" gives false; with remaining {".mf", ".cert"} the result
     * is false. A name without an extension gives false.
     */
    public static boolean shouldSkipSequentialStreamingForOvfOption(final Set<String> remainingFileExtensions,
                                             final String nextEntryName) {
        if(remainingFileExtensions == null || remainingFileExtensions.isEmpty()) {
            return true;
        }
        String fileExtension = ExtensionUtils.getFileExtension(nextEntryName);
        if(fileExtension != null &&
            !remainingFileExtensions.contains(MANIFEST_FILE_EXTENSION) &&
            remainingFileExtensions.contains(CERT_FILE_EXTENSION) &&
            !CERT_FILE_EXTENSION.equalsIgnoreCase(fileExtension)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the checksum algorithm of the manifest entry matching the given file name,
     * or the item's checksum algorithm if there is none.
     */
    public static ChecksumAlgorithm getFileChecksumAlgorithm(final Manifest manifest,
            final String fileName,final ChecksumAlgorithm itemChecksumAlgorithm) {
        // fileName must be non-null when a manifest is given. Null entries are skipped, and if
        // several entries match ignoring case, the last one wins.
        ChecksumAlgorithm targetChecksumAlgorithm = null;
        if(manifest != null) {
           for(Manifest.Entry entry : manifest.getEntries()) {
               if(entry != null && fileName.equalsIgnoreCase(entry.getName())) {
                  targetChecksumAlgorithm = entry.getAlgorithm();
               }
           }
        }
        if(targetChecksumAlgorithm == null) {
           targetChecksumAlgorithm = itemChecksumAlgorithm;
        }

        return targetChecksumAlgorithm;
    }

    /**
     * Check whether TransferItem is a source OVA disk file
     * @param itemType
     * @param filePath
     */
    public static boolean isSourceOvaDiskFile(ItemType itemType, String filePath) {
        // True only for a .vmdk path, matched case-insensitively, inside a SOURCE_OVA item.
        boolean isDiskFile = VMDK_FILE_EXTENSION.equalsIgnoreCase(ExtensionUtils.getFileExtension(filePath));
        if (isDiskFile && ItemType.SOURCE_OVA.equals(itemType)) {
            return true;
        }
        return false;
    }

    public static boolean isTerminalState(TransferStatus status) {
       return TERMINAL_STATES.contains(status);
    }

    /**
     * Return checksum info as a string in the following format: "algorithm(filename)= checksum"
     * @param item
     */
    public static String getUserChecksumInfoAsString(TransferItem item) {
       String algorithm = item.getChecksumAlgorithm();
       String checksum = item.getExpectedChecksum();
       return getChecksumInfoAsString(item.getName(), algorithm, checksum);

    }

    public static String getChecksumInfoAsString(String itemName, String algorithm, String checksum) {
       // With algorithm "SHA256", name "disk.vmdk" and checksum "ab12" this gives
       // "SHA256(disk.vmdk)= ab12"; null parts print as "null".
       return String.format("%s(%s)= %s", algorithm, itemName, checksum);
    }
}
