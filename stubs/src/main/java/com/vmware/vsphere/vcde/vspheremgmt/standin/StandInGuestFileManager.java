// Stand-in for the guest operations of the management server: each virtual machine is a
// sub-folder of one folder, named by the machine's id, and holds its guest's files; all guests take
// one user name and password.
package com.vmware.vsphere.vcde.vspheremgmt.standin;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidGuestLogin;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vim.vm.guest.FileManager;
import com.vmware.vim.binding.vim.vm.guest.NamePasswordAuthentication;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class StandInGuestFileManager implements FileManager {

   private final ManagementServerStandIn server;
   private final File vmFolder;
   private final String guestId;
   private final String user;
   private final String password;

   StandInGuestFileManager(final ManagementServerStandIn server, final File vmFolder, final String guestId,
                           final String user, final String password) {
      this.server = server;
      this.vmFolder = vmFolder.getAbsoluteFile();
      this.guestId = guestId;
      this.user = user;
      this.password = password;
   }

   public File getVmFolder() {
      return vmFolder;
   }

   /** @return the machine whose folder is named by the reference's value; it runs on the first host */
   public VirtualMachine getVm(final ManagedObjectReference ref) {
      vmFolder(ref); // throws when there is no such machine
      final ManagedObjectReference host = server.getHosts().get(0).getRef();
      return new VirtualMachine() {
         @Override
         public RuntimeInfo getRuntime() {
            return new RuntimeInfo(host);
         }

         @Override
         public ConfigInfo getConfig() {
            return new ConfigInfo(guestId);
         }
      };
   }

   @Override
   public String initiateFileTransferToGuest(final ManagedObjectReference vm, final NamePasswordAuthentication auth,
                                             final String guestFilePath, final FileAttributes fileAttributes,
                                             final long fileSize, final boolean overwrite) throws VimFault {
      final File file = guestFile(vm, auth, guestFilePath);
      if (file.exists() && !overwrite) {
         throw new FileFault(guestFilePath, "File already exists: " + guestFilePath);
      }
      return server.getHttpServer().grant(file, new HashSet<>(Arrays.asList("PUT", "POST")), fileSize);
   }

   @Override
   public FileTransferInformation initiateFileTransferFromGuest(final ManagedObjectReference vm,
                                                                final NamePasswordAuthentication auth,
                                                                final String guestFilePath) throws VimFault {
      final File file = guestFile(vm, auth, guestFilePath);
      if (!file.isFile()) {
         throw new FileFault(guestFilePath, "File not found: " + guestFilePath);
      }
      // The result carries only the URL, unlike vSphere's FileTransferInformation, which also
      // gives the file's size and attributes.
      return new FileTransferInformation(server.getHttpServer().grant(file, Collections.singleton("GET"), null));
   }

   private File guestFile(final ManagedObjectReference vm, final NamePasswordAuthentication auth,
                          final String guestFilePath) throws VimFault {
      final Path root = vmFolder(vm).toPath();
      if (auth == null || !user.equals(auth.getUsername()) || !password.equals(auth.getPassword())) {
         throw new InvalidGuestLogin("The guest refused the user name or password");
      }
      final Path path = root.resolve(guestFilePath.replace('\\', '/').replaceFirst("^[A-Za-z]:", "")
            .replaceFirst("^/+", "")).normalize();
      if (!path.startsWith(root) || path.equals(root)) {
         throw new FileFault(guestFilePath, "Not a file path of the guest: " + guestFilePath);
      }
      return path.toFile();
   }

   private File vmFolder(final ManagedObjectReference ref) {
      final File folder = new File(vmFolder, ref.getValue());
      if (ref.getValue().contains("/") || ref.getValue().startsWith(".") || !folder.isDirectory()) {
         throw new ManagedObjectNotFound("No virtual machine " + ref.getValue());
      }
      return folder;
   }
}
