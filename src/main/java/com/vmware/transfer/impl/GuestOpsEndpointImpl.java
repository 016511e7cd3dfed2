/*
 * Turns a guest-operations URI into a transfer URL that vCenter's guest file manager issues, for
 * upload into or download from a VM. The URI's scheme-specific part holds the VM id and the guest
 * path, split at the first colon. resolveUri opens a vCenter handle and looks up the VM. It sets
 * the expected TLS thumbprint to that of the VM's current host, then starts the transfer with the
 * stored login and password. Credentials come from the constructor or updateEndpointInt, and
 * resolveEndpoint writes them back onto an endpoint. Failures go into the inherited error field.
 */
package com.vmware.transfer.impl;

import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferError;
import com.vmware.transfer.impl.vc.TsVcConnectionManager;
import com.vmware.vim.binding.impl.vim.vm.guest.FileManager_Impl;
import com.vmware.vim.binding.impl.vim.vm.guest.NamePasswordAuthenticationImpl;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vim.vm.guest.FileManager;
import com.vmware.vim.binding.vim.vm.guest.NamePasswordAuthentication;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcServiceStubFactory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.net.URI;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuestOpsEndpointImpl extends HttpClientEndpointImpl {

   private static final Logger logger = LoggerFactory.getLogger(GuestOpsEndpointImpl.class);

   public static final String URI_PARTS_SEPARATOR = ":";

   // Owner read/write/execute, group and others read (octal 0744)
   private static final long DEFAULT_UNIX_PERMISSIONS = 0744L;

   private static final String GUEST_OS_WINDOWS_TYPE_INDICATOR = "win";

   private TsVcConnectionManager vcConnectionManager;
   private String userLogin;
   private char[] userPassword;

   /**
    * Credentials are copied before initInt runs; the password array reference is stored as given.
    */
   public GuestOpsEndpointImpl(TransferEndpoint endpoint, TransferItemImpl item) {
      super(endpoint, item);
      this.userLogin = endpoint.getUserName();
      this.userPassword = endpoint.getPassword();
      initInt();
   }

   @Override
   protected void initInt() {
      vcConnectionManager =
         item.getSession().getService().beanFactory.getBean(TsVcConnectionManager.class);

      // A missing bean only records an error; super.initInt still runs, and a later resolveUri
      // would fail on the null manager.
      if (vcConnectionManager == null) {
         logger.error("Session {}: Missing VC connection manager",
            item.getSession() != null ? item.getSession().getId() : "unknown");
         error = createTransferError(TransferError.Kind.OTHER, "Unable to connect to vCenter");
      }
      super.initInt();
   }

   private String hostThumbprint(VcVimHandle vcVimHandle, VirtualMachine vm) {
      // Uses the host the VM is running on now, so the thumbprint follows the VM if it moves.
      ManagedObjectReference hostMoRef = vm.getRuntime().getHost();
      HostSystem host = vcVimHandle.getInventory().getHostSystem(hostMoRef);
      return host.getSummary().getConfig().getSslThumbprint();
   }

   /**
    * With Guest Ops, the endpoint URI actually stores:
    * - the managed object id of the VM
    * - path to the file inside the guest VM
    *
    * The two parts are separated by ':', like this: GuestOps:vmMorid:/file/path/in/GOsVM
    */
   @SneakyThrows
   @Override
   protected String resolveUri(boolean upload) {
      // Try-with-resources closes the handle on every exit path, including the early returns.
      try (VcVimHandle vcVimHandle = vcConnectionManager.createVcVimHandle()) {
         ManagedObjectReference vmMoRef = vmMoRef(uri);
         VirtualMachine vm = vcVimHandle.getInventory().getVm(vmMoRef);

         String guestOs = vm.getConfig().getGuestId();
         boolean isWindows = isWindows(guestOs);
         String guestFilePath = guestFilePath(uri, isWindows);

         // Set before either transfer starts, so the host's certificate can be checked against
         // this value.
         trustStrategy.setExpectedThumbprint(hostThumbprint(vcVimHandle, vm));

         VcServiceStubFactory vcStubFactory = vcVimHandle.getSvc().getVcStubFactory();
         if (upload) {
            // The guest upload call needs the size up front; without it the error is recorded and
            // control falls through to return null.
            if(sizeInBytes == null) {
               String message = "File size not known during upload to guest VM";
               logger.error("{} {}", message, this.uri);
               error = createTransferError(TransferError.Kind.OTHER, message);
            } else {
               FileManager.FileAttributes fileAttributes;
               // Windows attributes keep their defaults; only POSIX guests get explicit 0744
               // permissions.
               if(isWindows) {
                  fileAttributes = new FileManager_Impl.WindowsFileAttributesImpl();
               } else {
                  fileAttributes = new FileManager_Impl.PosixFileAttributesImpl();
                  ((FileManager_Impl.PosixFileAttributesImpl)fileAttributes).setPermissions(DEFAULT_UNIX_PERMISSIONS);
               }
               // The final true is the overwrite flag, so an existing guest file at this path is
               // replaced.
               return vcStubFactory.getGuestFileManager()
                  .initiateFileTransferToGuest(vmMoRef,
                     auth(this.userLogin, new String(this.userPassword)),
                     guestFilePath,
                     fileAttributes,
                     sizeInBytes,
                     true);
            }
         } else {
            FileManager.FileTransferInformation info = vcStubFactory.getGuestFileManager()
               .initiateFileTransferFromGuest(
                  vmMoRef,
                  auth(this.userLogin, new String(this.userPassword)),
                  guestFilePath);
            return info.getUrl();
         }
      } catch (VimFault e) {
         String msg = "Error transferring file from " + uri + ": " + e.getMessage();
         logger.error("Session {}: {}", item.getSession().getId(), msg, e);
         error = createProtocolError(msg, e.getClass().getName());
      }
      return null;
   }

   @Override
   public void updateEndpointInt(TransferEndpoint endpoint) {
      // Only credentials and the thumbprint algorithm change here; the thumbprint value itself is
      // set again on the next resolveUri.
      this.userLogin = endpoint.getUserName();
      this.userPassword = endpoint.getPassword();

      trustStrategy.setThumbprintAlgorithm(endpoint.getThumbprintAlgorithm());
   }

   @Override
   public void resolveEndpoint(TransferEndpoint endpoint, String inUri) {
      super.resolveEndpoint(endpoint, inUri);
      // on resolving endpoint, we put the username and password in it
      endpoint.setUserName(this.userLogin);
      endpoint.setPassword(this.userPassword);
   }

   private NamePasswordAuthentication auth(String user, String pwd) {
      return new NamePasswordAuthenticationImpl(false, user, pwd);
   }

   /**
    * Returns true if the guest id indicates a windows guest, based on substring 'win'
    */
   static boolean isWindows(String guestId) {
      // Case-insensitive match, so "windows9_64Guest" gives true; a null guest id gives false.
      return StringUtils.containsIgnoreCase(guestId, GUEST_OS_WINDOWS_TYPE_INDICATOR);
   }

   static ManagedObjectReference vmMoRef(URI uri) {
      // For "GuestOps:vm-42:/tmp/a.txt" the part is "vm-42:/tmp/a.txt", giving "vm-42". With no
      // colon, indexOf returns -1 and substring throws.
      String vmId = uri.getSchemeSpecificPart()
         .substring(0, uri.getSchemeSpecificPart().indexOf(URI_PARTS_SEPARATOR));
      return IdUtils.getMoRef(VimTypes.getWsdlName(VirtualMachine.class), vmId);
   }

   static String guestFilePath(URI uri, boolean isWindows) {
      // Splits at the first colon only, so "vm-42:C:/dir/f.txt" yields "C:/dir/f.txt", which
      // becomes "C:\dir\f.txt" on Windows. With no colon, -1 + 1 is 0 and the whole part is
      // returned.
      String guestFilePath = uri.getSchemeSpecificPart()
         .substring(uri.getSchemeSpecificPart().indexOf(URI_PARTS_SEPARATOR) + 1);

      if (isWindows) {
         guestFilePath = guestFilePath.replace('/', '\\');
      }
      return guestFilePath;
   }
}
