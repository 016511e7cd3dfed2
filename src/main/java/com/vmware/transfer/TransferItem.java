/*
 * Describes one item to move: a named source endpoint copied to its targets, with optional OVA
 * source and target lists, the disk format on each side, size limits, server protocols and
 * checksum expectations. Lombok generates the accessors, and boxed fields left null are unset.
 */
package com.vmware.transfer;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * An item of a transfer session: a source, its targets and how to move the bytes between them.
 */
@Data
public class TransferItem {

   /**
    * The format of a virtual disk at an endpoint.
    */
   public enum DiskFormat {
      AUTO_DETECT,
      STREAM_OPTIMIZED,
      THIN,
      LAZY_ZEROED_THICK,
      EAGER_ZEROED_THICK,
      SE_SPARSE
   }

   /**
    * Which entries of an OVA package a SOURCE_OVA item extracts.
    */
   public enum OvaTransferOption {
      ALL_CONTENT,
      OVF_MF_CERT_CONTENT,
      PREDEFINED_CONTENT;

      /**
       * Returns this same constant; TransferStatus has an accessor of the same shape.
       */
      public OvaTransferOption getEnumValue() {
         return this;
      }
   }

   private String name;
   private ItemType type;
   private TransferEndpoint source;
   private List<TransferEndpoint> targets;
   private List<TransferEndpoint> ovaTargets;
   private List<TransferEndpoint> ovaSources;
   private OvaTransferOption ovaTransferOption;
   private Boolean deleteSource;
   private Long maximumSizeInBytes;
   private Long sizeInBytes;
   private Set<String> serverProtocols;
   private DiskFormat sourceDiskFormat;
   private DiskFormat targetDiskFormat;
   private String checksumAlgorithm;
   private String expectedChecksum;
}
