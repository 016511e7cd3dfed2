// Stand-in for a datastore of the management server and its browser: the files of a local folder.
package com.vmware.vsphere.vcde.vspheremgmt.standin;

import com.vmware.vim.binding.impl.vim.host.DatastoreBrowser_Impl;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class StandInDatastore implements Datastore, DatastoreBrowser {

   private final ManagementServerStandIn server;
   private final ManagedObjectReference ref;
   private final ManagedObjectReference browserRef;
   private final String name;
   private final File folder;

   StandInDatastore(final ManagementServerStandIn server, final int index, final String name, final File folder) {
      this.server = server;
      this.ref = server.ref("Datastore", "datastore-" + index);
      this.browserRef = server.ref("DatastoreBrowser", "datastoreBrowser-" + index);
      this.name = name;
      this.folder = folder;
   }

   @Override
   public ManagedObjectReference _getRef() {
      return ref;
   }

   @Override
   public String getName() {
      return name;
   }

   public File getFolder() {
      return folder;
   }

   /** @return the path of the datastore's URL, e.g. "/vmfs/volumes/ds1/" */
   public String getUrlPath() {
      return "/vmfs/volumes/" + name + "/";
   }

   @Override
   public Summary getSummary() {
      // A real VMFS datastore's URL names its volume by a unique id, not by the datastore's name
      // as here, and getDatastoreOfPath matches paths against this name form.
      return new Summary(name, "ds://" + getUrlPath());
   }

   @Override
   public ManagedObjectReference getBrowser() {
      return browserRef;
   }

   @Override
   public HostMount[] getHost() {
      final List<StandInHost> hosts = server.getHostsMounting(this);
      if (hosts.isEmpty()) {
         return null;
      }
      return hosts.stream().map(host -> new HostMount(host.getRef(), new MountInfo(true, true)))
            .toArray(HostMount[]::new);
   }

   /**
    * @param relativePath a path in the datastore, e.g. "dir/a.bin"
    * @return the local file
    * @throws FileFault when the path leads out of the datastore's folder
    */
   public File file(final String relativePath) throws FileFault {
      final Path root = folder.toPath().normalize();
      final Path path = root.resolve(relativePath.replace('\\', '/').replaceFirst("^/+", "")).normalize();
      if (!path.startsWith(root)) {
         throw new FileFault(relativePath, "The path " + relativePath + " leads out of datastore " + name);
      }
      return path.toFile();
   }

   /**
    * @param datastorePath e.g. "[ds1] dir/a.bin"
    * @return the local file
    */
   public File fileOfDatastorePath(final String datastorePath) throws InvalidDatastore, FileFault {
      final int end = datastorePath.indexOf(']');
      if (!datastorePath.startsWith("[") || end < 0) {
         throw new InvalidDatastore("Not a datastore path: " + datastorePath);
      }
      if (!name.equals(datastorePath.substring(1, end))) {
         throw new InvalidDatastore("The path " + datastorePath + " is not on datastore " + name);
      }
      return file(datastorePath.substring(end + 1).trim());
   }

   /**
    * Lists the folder's entries whose names match a pattern of the spec (every entry when it has
    * none), only virtual disks when a query asks for them. The task fails with a FileFault when the
    * folder does not exist.
    */
   @Override
   public ManagedObjectReference search(final String datastorePath, final SearchSpec spec) throws InvalidDatastore, FileFault {
      final File dir = fileOfDatastorePath(datastorePath);
      // The work runs on the caller's thread, so the task has already ended when its reference
      // comes back, whereas a real datastore search task runs in the background after the call
      // returns.
      return server.runTask(task -> {
         final File[] entries = dir.listFiles();
         if (entries == null) {
            throw new FileFault(datastorePath, "Folder not found: " + datastorePath);
         }
         final List<Pattern> patterns = new ArrayList<>();
         for (String pattern : spec.getMatchPattern() == null ? new String[0] : spec.getMatchPattern()) {
            patterns.add(globToRegex(pattern));
         }
         final boolean disksOnly = spec.getQuery() != null && Arrays.stream(spec.getQuery())
               .anyMatch(query -> query instanceof DatastoreBrowser_Impl.VmDiskQueryImpl);
         final boolean sizes = spec.getDetails() != null && spec.getDetails().isFileSize();
         final List<FileInfo> found = new ArrayList<>();
         Arrays.sort(entries);
         for (File entry : entries) {
            final String entryName = entry.getName();
            if ((patterns.isEmpty() || patterns.stream().anyMatch(p -> p.matcher(entryName).matches()))
                  && (!disksOnly || entryName.toLowerCase().endsWith(".vmdk"))) {
               found.add(new DatastoreBrowser_Impl.FileInfoImpl(sizes ? (entry.isFile() ? entry.length() : 0L) : null));
            }
         }
         return new SearchResults(found.toArray(new FileInfo[0]));
      }, false);
   }

   /** "*" matches any text, "?" one character, and "\" makes the next character plain. */
   private static Pattern globToRegex(final String glob) {
      final StringBuilder regex = new StringBuilder();
      for (int i = 0; i < glob.length(); i++) {
         final char c = glob.charAt(i);
         if (c == '\\' && i + 1 < glob.length()) {
            regex.append(Pattern.quote(String.valueOf(glob.charAt(++i))));
         } else if (c == '*') {
            regex.append(".*");
         } else if (c == '?') {
            regex.append('.');
         } else {
            regex.append(Pattern.quote(String.valueOf(c)));
         }
      }
      return Pattern.compile(regex.toString());
   }

   @Override
   public String toString() {
      return name + "=" + folder;
   }
}
