// Stand-in for the manifest checksum algorithms: the digest name (MessageDigest) and the name
// written in manifest lines.
package com.vmware.vcde.common.services.manifest;

public enum ChecksumAlgorithm {
   SHA1("SHA-1", "SHA1"),
   SHA256("SHA-256", "SHA256"),
   SHA512("SHA-512", "SHA512");

   private final String algorithm;
   private final String algorithmName;

   ChecksumAlgorithm(final String algorithm, final String algorithmName) {
      this.algorithm = algorithm;
      this.algorithmName = algorithmName;
   }

   /** @return the MessageDigest name, such as "SHA-256" */
   public String getAlgorithm() {
      return algorithm;
   }

   /** @return the manifest name, such as "SHA256" */
   public String getAlgorithmName() {
      return algorithmName;
   }

   /**
    * @param name either name, in any case ("SHA-256", "sha256")
    * @return the algorithm, or null when unknown
    */
   public static ChecksumAlgorithm fromAlgorithm(final String name) {
      for (ChecksumAlgorithm each : values()) {
         if (each.algorithm.equalsIgnoreCase(name) || each.algorithmName.equalsIgnoreCase(name)) {
            return each;
         }
      }
      return null;
   }
}
