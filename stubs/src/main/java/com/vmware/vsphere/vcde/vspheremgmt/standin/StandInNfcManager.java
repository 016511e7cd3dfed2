// Stand-in for the file-copy (NFC) manager of the management server: a copy task that reaches each
// end through the host named by its connection spec, checks the host's ticket, and copies (or
// moves) the file between the datastores' folders, with progress.
package com.vmware.vsphere.vcde.vspheremgmt.standin;

import com.vmware.vim.binding.impl.nfc.CopySpecImpl;
import com.vmware.vim.binding.nfc.CopySpec;
import com.vmware.vim.binding.nfc.NfcManager;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class StandInNfcManager implements NfcManager {

   private final ManagementServerStandIn server;

   StandInNfcManager(final ManagementServerStandIn server) {
      this.server = server;
   }

   @Override
   public ManagedObjectReference copy(final CopySpec[] copySpecs) {
      return server.runTask(task -> {
         for (CopySpec spec : copySpecs) {
            copy(spec, task);
         }
         return null;
      }, true);
   }

   private void copy(final CopySpec spec, final StandInTask task) throws VimFault, IOException {
      final StandInHost sourceHost = host(spec.getSource());
      final StandInHost destHost = host(spec.getDestination());
      final File source = file(spec.getSource(), sourceHost, sourceHost == destHost);
      final File dest = file(spec.getDestination(), destHost, sourceHost == destHost);
      final String sourcePath = spec.getSource().getFilePath();
      if (!source.isFile()) {
         throw new FileFault(sourcePath, "File not found: " + sourcePath);
      }
      final long size = source.length();
      final CopySpec.CopyOptions options = spec.getOption();
      final String destPath = spec.getDestination().getFilePath();
      if (dest.exists() && !Boolean.TRUE.equals(options.getOverwrite())) {
         throw new FileFault(destPath, "File already exists: " + destPath);
      }
      final File dir = dest.getParentFile();
      if (!dir.isDirectory() && !(Boolean.TRUE.equals(options.getCreateParentDirectories()) && (dir.mkdirs() || dir.isDirectory()))) {
         throw new FileFault(destPath, "Folder not found for " + destPath);
      }
      final boolean progress = Boolean.TRUE.equals(options.getReportProgress());

      final File temp = ManagementServerStandIn.partFile(dest);
      try {
         try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(temp)) {
            final byte[] buffer = new byte[1 << 20];
            long copied = 0;
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
               if (task.isCancelRequested()) {
                  throw new VimFault("The copy of " + sourcePath + " was canceled");
               }
               out.write(buffer, 0, n);
               copied += n;
               if (progress) {
                  task.setProgress(size == 0 ? 100 : (int) Math.min(100, copied * 100 / size));
               }
            }
         }
         ManagementServerStandIn.store(temp, dest);
      } finally {
         temp.delete();
      }
      if (CopySpec.OperationType.move.name().equals(spec.getOpType()) && !source.delete()) {
         throw new FileFault(sourcePath, "Cannot delete the source " + sourcePath + " of the move");
      }
      if (progress) {
         task.setProgress(100);
      }
   }

   /** @return the host whose file-copy server the location names, if it serves */
   private StandInHost host(final CopySpec.Location location) throws VimFault {
      final CopySpec.CnxSpec cnx = location.getCnxSpec();
      final StandInHost host = server.getHost(cnx.getHost(), cnx.getPort());
      if (host == null) {
         throw new VimFault("No host file-copy server at " + cnx.getHost() + ":" + cnx.getPort());
      }
      try {
         host.checkServing();
      } catch (IllegalStateException e) {
         throw new VimFault(e.getMessage());
      }
      return host;
   }

   /**
    * @param oneHost whether both ends are on one host, where user name authentication is taken
    * @return the local file of the location, once the host's ticket for its datastore is checked
    */
   private File file(final CopySpec.Location location, final StandInHost host, final boolean oneHost) throws VimFault {
      final String path = location.getFilePath();
      final StandInDatastore datastore = server.getDatastoreOfPath(path);
      if (!host.mounts(datastore)) {
         throw new InvalidDatastore("Host " + host.getAddress() + " does not mount datastore " + datastore.getName());
      }
      final CopySpec.AuthData auth = location.getCnxSpec().getAuthData();
      if (auth instanceof CopySpecImpl.TicketAuthDataImpl) {
         final String ticketDatastore = host.takeTicket(((CopySpecImpl.TicketAuthDataImpl) auth).getSessionId());
         if (!datastore.getName().equals(ticketDatastore)) {
            throw new VimFault("The ticket is not valid on host " + host.getAddress() + " for " + path);
         }
      } else if (!(auth instanceof CopySpecImpl.UsernamePasswdImpl) || !oneHost) {
         throw new VimFault("Host " + host.getAddress() + " refused the authentication for " + path);
      }
      return datastore.file(path.substring(datastore.getUrlPath().length()));
   }
}
