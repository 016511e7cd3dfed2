// Stand-in for the package manifest (.mf): lines of the form "SHA256(name)= hex".
package com.vmware.vcde.common.services.manifest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Manifest {

   private static final Pattern LINE = Pattern.compile("([^()\\s]+)\\s*\\((.*)\\)\\s*=\\s*(\\S+)");

   /** One line: a file name, its checksum and the algorithm, null when unknown. */
   public static class Entry {

      private final String name;
      private final String algorithmName;
      private final ChecksumAlgorithm algorithm;
      private final String checksum;

      /**
       * @param algorithm either name of the algorithm ("SHA-256" or "SHA256"), or an unknown one
       */
      public Entry(final String name, final String algorithm, final String checksum) {
         this.name = name;
         this.algorithm = ChecksumAlgorithm.fromAlgorithm(algorithm);
         this.algorithmName = this.algorithm == null ? algorithm : this.algorithm.getAlgorithmName();
         this.checksum = checksum;
      }

      public String getName() {
         return name;
      }

      public ChecksumAlgorithm getAlgorithm() {
         return algorithm;
      }

      public String getChecksum() {
         return checksum;
      }

      /** @return the manifest line */
      @Override
      public String toString() {
         return algorithmName + "(" + name + ")= " + checksum;
      }
   }

   private final List<Entry> entries = new ArrayList<>();

   /**
    * @return the manifest, or null when a line is not of the manifest form
    */
   public static Manifest fromBytes(final byte[] bytes) {
      final Manifest manifest = new Manifest();
      for (String line : new String(bytes, StandardCharsets.UTF_8).split("\r?\n")) {
         if (line.trim().isEmpty()) {
            continue;
         }
         final Matcher matcher = LINE.matcher(line.trim());
         if (!matcher.matches()) {
            return null;
         }
         manifest.addEntry(new Entry(matcher.group(2), matcher.group(1), matcher.group(3)));
      }
      return manifest;
   }

   public List<Entry> getEntries() {
      return entries;
   }

   public void addEntry(final Entry entry) {
      entries.add(entry);
   }

   /** @return the manifest text, one line per entry */
   public byte[] getBytes() {
      final StringBuilder text = new StringBuilder();
      for (Entry entry : entries) {
         text.append(entry).append('\n');
      }
      return text.toString().getBytes(StandardCharsets.UTF_8);
   }
}
