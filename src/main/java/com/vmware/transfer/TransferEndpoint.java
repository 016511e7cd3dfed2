/*
 * Describes one endpoint of an item as a caller supplies it: its location, expected size, checksum
 * algorithm, credentials, certificate thumbprint, cookies and request options.
 */
package com.vmware.transfer;

import java.net.URI;
import java.util.List;

import lombok.Data;
import lombok.ToString;

/**
 * A source or target of a transfer item, as a caller describes it.
 */
@Data
public class TransferEndpoint {
   private URI uri;
   private String name;
   private String checksumAlgorithm;
   private Long sizeInBytes;
   private String userName;
   /**
    * Lombok leaves the password out of the generated toString.
    */
   @ToString.Exclude
   private char[] password;
   private String sslCertificateThumbprint;
   private String thumbprintAlgorithm;
   private List<HttpCookie> cookies;
   private Boolean useHttpPost;
   private String content;
}
