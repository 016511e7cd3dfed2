/*
 * Mirrors a TransferItem as it progresses: the item's overall status, size and checksum, the
 * states of its source and target endpoints, and its transfer URIs, given singly or keyed by name
 * in transferUriMap.
 */
package com.vmware.transfer;

import java.net.URI;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The state of a transfer item and of its endpoints.
 */
@Data
public class TransferItemState {
   private String name;
   private ItemType type;
   private URI transferUri;
   private Long sizeInBytes;
   private TransferEndpointState source;
   private List<TransferEndpointState> targets;
   private List<TransferEndpointState> sourceEndpointStates;
   private List<TransferEndpointState> targetEndpointStates;
   private String checksum;
   private String checksumAlgorithm;
   private TransferStatus status;
   private Map<String, URI> transferUriMap;
}
