package com.vmware.transfer.validators;

import com.vmware.transfer.ItemType;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.impl.MessageKeys;
import com.vmware.transfer.impl.TransferUtils;
import com.vmware.vcde.common.services.manifest.ChecksumAlgorithm;
import com.vmware.vcde.common.services.manifest.Manifest;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates TransferItem specified during creation of a Transfer.
 *
 */
public class TransferItemValidator {

    /**
     * Validate TransferItem with sourceOva or targetOva.
     *
     * @param transferItem TransferItem
     */
    public static void validateOvaParams(TransferItem transferItem) {
        if (ItemType.SOURCE_OVA.equals(transferItem.getType())) {
            // With PREDEFINED_CONTENT the destinations come from ovaTargets, and the single-target
            // rule is not applied. Every other option, including a null option, requires exactly
            // one entry in targets.
            if (TransferItem.OvaTransferOption.PREDEFINED_CONTENT.equals(transferItem.getOvaTransferOption())) {
                if (transferItem.getOvaTargets() == null || transferItem.getOvaTargets().isEmpty()) {
                    throw new RuntimeException("InvalidArgument: ovaTargets. No ovaTargets found "
                            + "for itemType SOURCE_OVA and ovaTransferOption PREDEFINED_CONTENT");
                }

            } else if (transferItem.getTargets() == null || transferItem.getTargets().size() != 1) {
                throw new RuntimeException("InvalidArgument: targets. Only 1 target is supported for itemType SOURCE_OVA.");
            }
        } else if (ItemType.TARGET_OVA.equals(transferItem.getType())) {
            // TARGET_OVA needs exactly one target and at least one OVA source. Items of any other
            // type pass without checks.
            if (transferItem.getTargets() == null || transferItem.getTargets().size() != 1) {
                throw new RuntimeException("InvalidArgument: targets. Only 1 target is supported for itemType TARGET_OVA.");
            }

            if (transferItem.getOvaSources() == null || transferItem.getOvaSources().isEmpty()) {
                throw new RuntimeException("InvalidArgument: ovaSources. No ovaSources found for itemType TARGET_OVA.");
            }
        }
    }

    /**
     * Validate checksum information with manifest.
     * It is Possible that both user-specified and manifest check-sum information may be present. Need to validate them.
     * Either both the algorithm and the check-sum match the manifest or none is specified.
     *
     * @param manifestEntry manifest entry
     * @param transferItem transfer item
     *
     * @exception Exception if validation fails
     */
    public static void validateChecksumInfo(Manifest.Entry manifestEntry, TransferItem transferItem) {
        // Order matters: the manifest entry is checked before the user algorithm string is parsed.
        // A bad manifest therefore reports its own error rather than a user-input error.
        validateManifestEntryChecksum(manifestEntry);
        ChecksumAlgorithm userChecksumAlgorithm = validateUserChecksumInfo(transferItem.getChecksumAlgorithm());
        validateMultipleChecksumInfo(manifestEntry, transferItem.getExpectedChecksum(), userChecksumAlgorithm);
    }


    /**
     * Validate checksum parameters.
     *
     * @param manifestEntry Manifest entry
     * @param transferItemChecksumAlgorithm Transfer item checksum algorithm
     * @param transferItemExpectedChecksum Transfer item expected checksum
     *
     * @throws Exception on failure
     */
    public static void validateChecksumInfo(Manifest.Entry manifestEntry, ChecksumAlgorithm transferItemChecksumAlgorithm, String transferItemExpectedChecksum) {
        // This overload takes an already parsed algorithm, so the string parsing step is skipped.
        // A null algorithm means the user did not specify one.
        validateManifestEntryChecksum(manifestEntry);
        validateMultipleChecksumInfo(manifestEntry, transferItemExpectedChecksum, transferItemChecksumAlgorithm);
    }

    /**
     * Validate checksum information with manifest.
     *
     * @param manifestEntry manifest entry
     *
     * @exception Exception if validation fails
     */
    private static void validateManifestEntryChecksum(Manifest.Entry manifestEntry) {
        // A manifest entry without an algorithm can never match user input, so it is rejected
        // first. A null entry is allowed and means there is no manifest to compare against.
        if (manifestEntry != null && manifestEntry.getAlgorithm() == null) {
            throw new RuntimeException(MessageKeys.invalid_manifest_checksum_algorithm.getLocalizable().getDefaultMessage());
        }
    }

    /**
     * Validate user checksum info.
     *
     * @param userChecksumAlgorithmStr User supplied checksum algorithm string
     *
     * @return ChecksumAlgorithm object
     *
     * @throws Exception on failure
     */
    private static ChecksumAlgorithm validateUserChecksumInfo(String userChecksumAlgorithmStr) {
        ChecksumAlgorithm userChecksumAlgorithm = null;
        // An empty or null algorithm string is treated as not specified and returns null instead
        // of failing. Only a non-empty string that fromAlgorithm cannot resolve is an error.
        if (StringUtils.isNotEmpty(userChecksumAlgorithmStr)) {
            userChecksumAlgorithm = ChecksumAlgorithm.fromAlgorithm(userChecksumAlgorithmStr);
            if (userChecksumAlgorithm == null) {
                throw new RuntimeException(MessageKeys.invalid_checksum_algorithm.getLocalizable().getDefaultMessage());
            }
        }
        return userChecksumAlgorithm;
    }

    /**
     * Validate the user and manifest checksum algorithm and expected checksum.
     *
     * @param manifestEntry Manifest entry
     * @param userExpectedChecksum User supplied expected checksum
     * @param userChecksumAlgorithm User supplied expected algorithm
     *
     * @throws Exception on failure
     */
    private static void
            validateMultipleChecksumInfo(Manifest.Entry manifestEntry, String userExpectedChecksum, ChecksumAlgorithm userChecksumAlgorithm) {
        if (manifestEntry == null) {
            // No validation to perform
            return;
        }

        // Nothing supplied by the user means the manifest alone governs, so there is no conflict
        // to check. Both an empty string and null count as absent.
        if (userChecksumAlgorithm == null && StringUtils.isEmpty(userExpectedChecksum)) {
            return;
        }

        // User and manifest values are accepted together only when both match: the algorithm by
        // identity, the checksum ignoring case. A checksum with no algorithm, or an algorithm with
        // no checksum, falls through to the error because null never equals the manifest
        // algorithm, which is known to be non-null here.
        if (userChecksumAlgorithm == manifestEntry.getAlgorithm() && StringUtils.equalsIgnoreCase(userExpectedChecksum, manifestEntry.getChecksum())) {
            return;
        }

        String checksumInfoStr = TransferUtils.getChecksumInfoAsString(manifestEntry.getName(),
                userChecksumAlgorithm != null ? userChecksumAlgorithm.getAlgorithmName() : null, userExpectedChecksum);
        throw new RuntimeException(MessageKeys.invalid_multiple_checksum_info.getLocalizable(manifestEntry, checksumInfoStr).getDefaultMessage());

    }

}
