package com.vmware.daas.cloneprep.vcsubsystem;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.vcsubsystem.VcSubsystemLifecycle;
import com.vmware.vim25hic.GuestFileAttributes;
import com.vmware.vim25hic.GuestFileInfo;
import com.vmware.vim25hic.GuestListFileInfo;
import com.vmware.vim25hic.GuestProcessInfo;
import com.vmware.vim25hic.GuestProgramSpec;
import com.vmware.vim25hic.HostConfigInfo;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.NamePasswordAuthentication;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualMachineRuntimeInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class VcSubsystem25 extends VcSubsystemLifecycle implements IVcSubsystem {

   private static final CPLogger log = new CPLogger(VcSubsystem25.class);

   public interface IVcMethodCall<T> {
      public T invoke() throws Exception;
   }

   private boolean initVmForGuestOp(String vmMoId) throws CpGuestException {
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      try {
         // If the VM is powered off, power it on so we can perform
         // guest operations on it
         if (isVmPoweredOff(vmMoId)) {
            getService().powerOnVMTask(vmMor, null);
            // Hang around for some time hoping the VM is powered on
            log.debug("Waiting 2 minutes to power on {}", vmMoId);
            Thread.sleep(120000L);
         }
         // Check the VMware tools status on the VM. If it is
         // not okay, there's no way we can perform guest operations
         if (!isVMwareToolsOk(vmMoId)) {
            log.error("VMware Tools error on {}", vmMoId);
            return false;
         }

      } catch (Exception e) {
         throw new CpGuestException(String.format("Failed to initialize for guest operations: %s", vmMoId), e);
      }

      // Wait for the VmWare tools service to be started and running.
      // This is require for guest operations.
      int statusCheckMaxAttempts = 30;
      long statusCheckIntervalMilli = 10000L;
      int count = 0;
      do {
         try {
            if (isVMwareToolsRunning(vmMoId)) {
               log.debug("VMware Tools is current and running on {}", vmMoId);
               break;
            }
            log.debug("Waiting for VMware Tools service to be up on {}, check {} out of {}", vmMoId, count,
                  statusCheckMaxAttempts);
            Thread.sleep(statusCheckIntervalMilli);
            count++;
         } catch (Exception e) {
            throw new CpGuestException(String.format("VMware Tools is not running on %s", vmMoId), e);
         }

      } while (count < statusCheckMaxAttempts);

      if (count >= statusCheckMaxAttempts) {
         log.error("VMware Tools service is not running on {}", vmMoId);
         return false;
      }
      return true;
   }

   private static boolean uploadGuestFile(String urlString, String fileName, long fileSize) {
      int returnErrorCode = -1;
      try {
         HttpURLConnection conn = null;
         // Create URL for the specified path in web service.
         URL urlSt = new URL(urlString);

         // Create and setup HTTP connection.
         FakeTrustManager.setupTrust();

         conn = (HttpURLConnection) urlSt.openConnection();
         conn.setDoInput(true);
         conn.setDoOutput(true);
         conn.setRequestProperty("Content-Type", "application/octet-stream");
         conn.setRequestMethod("PUT");
         conn.setRequestProperty("Content-Length", Long.toString(fileSize));
         OutputStream out = conn.getOutputStream();

         // Write binary file to output stream of HTTP.
         InputStream in = new FileInputStream(fileName);
         int maxBufferSize = 10240;
         byte[] buf = new byte[maxBufferSize];
         int len = 0;

         while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
         }

         in.close();
         out.close();
         returnErrorCode = conn.getResponseCode();
         conn.disconnect();
      } catch (Exception e) {
         log.error(e);
         return false;
      }
      if (HttpURLConnection.HTTP_OK != returnErrorCode) {
         log.error("File upload for {} is unsuccessful with error {}", fileName, returnErrorCode);
         return false;
      } else {
         log.debug("File upload for {} is successful", fileName);
      }
      return true;
   }

   private String formatDirectoryPath(String dir) {
      if (!dir.endsWith("\\")) {
         dir += "\\";
      }
      return dir;
   }

   private boolean doesGuestFileExist(String vmMoId, NamePasswordAuthentication auth, String fullFilePath)
         throws CpGuestException {
      int fileDirIndex = fullFilePath.lastIndexOf("\\");
      if (fileDirIndex <= 1) {
         // The index must be greater than 1 in order for the
         // filepath to be correctly formatted:
         // Ex: C:\fileName.txt
         // [0] [1] [2]
         log.error("Improperly formatted filepath {} while checking guest files in {}", fullFilePath, vmMoId);
         return false;
      }
      String fileDir = fullFilePath.substring(0, fileDirIndex);
      String fileName = fullFilePath.substring(fileDirIndex + 1);

      // Collect all files in the provided directory, starting with
      // the first file.
      int startIndex = 0;
      List<GuestFileInfo> files = null;
      do {
         files = listGuestFiles(vmMoId, auth, fileDir, 50, startIndex);
         for (GuestFileInfo g : files) {
            if (g.getPath().equals(fileName)) {
               return true;
            }
         }
         startIndex += 50;

         // This would indicate that the list is full, and
         // there are likely more results.
      } while (files.size() == 50);

      return false;
   }

   private boolean doesGuestProcessExist(String vmMoId, NamePasswordAuthentication auth, long pid)
         throws CpGuestException {
      List<GuestProcessInfo> processes = listGuestProcesses(vmMoId, auth, List.of(pid));
      if (processes.isEmpty() || processes.get(0).getPid() != pid) {
         return false;
      }
      return true;
   }

   private List<Byte> getVmCertificate(ManagedObjectReference vmMor) throws CPVcSubsystemException, CPVcException {
      VirtualMachineRuntimeInfo runtimeInfo = getSingleProperty(vmMor, "runtime",
            VirtualMachineRuntimeInfo.class);
      ManagedObjectReference vmHost = runtimeInfo.getHost();
      HostConfigInfo hostConfig = getSingleProperty(vmHost, "config", HostConfigInfo.class);
      return hostConfig.getCertificate();

   }

   @Override
   public boolean pushGuestFile(String vmMoId, NamePasswordAuthentication auth, String sourceFilePath,
         String destFilePath, boolean overwrite) throws CpGuestException {

      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (vmMor == null) {
         log.error("Failed to fetch MOR for {}", vmMoId);
         return false;
      }

      if (!initVmForGuestOp(vmMoId)) {
         log.error("Could not initialize {} for guest operations", vmMoId);
         return false;
      }

      ManagedObjectReference fileManagerRef = null;

      try {
         ManagedObjectReference guestOpManager = vimConnection.getGuestOperationsManger();
         fileManagerRef = getSingleProperty(guestOpManager, "fileManager", ManagedObjectReference.class);

      } catch (Exception e) {
         log.error("Unable to fetch guest op properties for ", vmMoId, e);
         return false;
      }

      int dirIndex = destFilePath.lastIndexOf("\\");
      if (dirIndex <= 1) {
         // The index must be greater than 1 in order for the
         // destination filepath to be correctly formatted:
         // Ex: C:\fileName.txt
         // [0] [1] [2]
         log.error("Improperly formatted filepath {} for push guest file with {}", destFilePath, vmMoId);
         return false;
      }

      // Create the parent directory if it doesn't exist
      String destDir = destFilePath.substring(0, dirIndex);
      if (!createGuestDirectory(vmMoId, auth, destDir, true)) {
         log.error("Failed to create directory {} in {}", destDir, vmMoId);
         return false;
      }

      String fileUploadUrl = null;

      File file = new File(sourceFilePath);
      GuestFileAttributes guestFileAttributes = new GuestFileAttributes();

      // Get the URL to which we will upload the file
      log.trace("Generating the upload URL to transfer local file {} to {} in {}", sourceFilePath, destFilePath,
            vmMoId);
      try {
         fileUploadUrl = getService().initiateFileTransferToGuest(fileManagerRef, vmMor, auth, destFilePath,
               guestFileAttributes, file.length(), overwrite);
      } catch (Exception e) {
         log.error("Failed to initiate file transfer to {}", vmMoId, e);
         return false;
      }

      // Upload the file to the URL
      log.debug("Initiating file transfer from {} to {} in {}", sourceFilePath, fileUploadUrl, vmMoId);
      if (!uploadGuestFile(fileUploadUrl, sourceFilePath, file.length())) {
         log.error("Failed to transfer file {} to {}", sourceFilePath, vmMoId);
         return false;
      }
      return true;
   }

   @Override
   public List<GuestFileInfo> listGuestFiles(String vmMoId, NamePasswordAuthentication auth, String dirPath,
         int fileCount, int startIndex) throws CpGuestException {
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (vmMor == null) {
         log.error("Failed to fetch MOR for {}", vmMoId);
         return null;
      }

      if (!initVmForGuestOp(vmMoId)) {
         log.error("Could not initialize {} for guest operations", vmMoId);
         return null;
      }

      List<GuestFileInfo> files = new ArrayList<GuestFileInfo>();

      try {
         ManagedObjectReference guestOpManager = vimConnection.getGuestOperationsManger();
         ManagedObjectReference fileManagerRef = getSingleProperty(guestOpManager, "fileManager",
               ManagedObjectReference.class);
         dirPath = formatDirectoryPath(dirPath);
         GuestListFileInfo guestListFileInfo = getService().listFilesInGuest(fileManagerRef, vmMor, auth, dirPath,
               startIndex, fileCount, ".*");
         files = guestListFileInfo.getFiles();
      } catch (Exception e) {
         log.error("Unable to fetch file properties for {}", vmMoId, e);
         return null;
      }

      log.debug("There were {} files found in directory {} for {}, listing to trace", files.size(), dirPath, vmMoId);
      for (GuestFileInfo g : files) {
         log.trace("File type: {}, File name: {}", g.getType(), g.getPath());
      }

      return files;
   }

   @Override
   public boolean deleteGuestFile(String vmMoId, NamePasswordAuthentication auth, String fullFilePath)
         throws CpGuestException {
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (vmMor == null) {
         log.error("Failed to fetch MOR for {}", vmMoId);
         return false;
      }

      if (!doesGuestFileExist(vmMoId, auth, fullFilePath)) {
         log.warn("File {} was not found in {}", fullFilePath, vmMoId);
         return true;
      }

      try {
         ManagedObjectReference guestOpManager = vimConnection.getGuestOperationsManger();
         ManagedObjectReference fileManagerRef = getSingleProperty(guestOpManager, "fileManager",
               ManagedObjectReference.class);
         getService().deleteFileInGuest(fileManagerRef, vmMor, auth, fullFilePath);
      } catch (Exception e) {
         log.error("Failed to delete file {} in {}", fullFilePath, vmMoId, e);
         return false;
      }
      log.debug("Successful delete of file {} in {}", fullFilePath, vmMoId);
      return true;
   }

   @Override
   public long startGuestProgram(String vmMoId, NamePasswordAuthentication auth, GuestProgramSpec spec)
         throws CpGuestException {
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (vmMor == null) {
         log.error("Failed to fetch MOR for {}", vmMoId);
         return -1;
      }

      if (!initVmForGuestOp(vmMoId)) {
         log.error("Could not initialize {} for guest operations", vmMoId);
         return -1;
      }

      long pid = -1;
      try {
         ManagedObjectReference guestOpManager = vimConnection.getGuestOperationsManger();
         ManagedObjectReference processManagerRef = getSingleProperty(guestOpManager,
               "processManager", ManagedObjectReference.class);
         pid = getService().startProgramInGuest(processManagerRef, vmMor, auth, spec);

      } catch (Exception e) {
         log.error(String.format("Unable to start program %s in %s", spec.getProgramPath(), vmMoId), e);
         return -1;
      }
      log.debug("Program {} was successfully started in {} with pid {}", spec.getProgramPath(), vmMoId, pid);
      return pid;
   }

   @Override
   public List<GuestProcessInfo> listGuestProcesses(String vmMoId, NamePasswordAuthentication auth, List<Long> pids)
         throws CpGuestException {
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (vmMor == null) {
         log.error("Failed to fetch MOR for {}", vmMoId);
         return null;
      }

      if (!initVmForGuestOp(vmMoId)) {
         log.error("Could not initialize {} for guest operations", vmMoId);
         return null;
      }

      List<GuestProcessInfo> processes = new ArrayList<GuestProcessInfo>();

      try {
         ManagedObjectReference guestOpManager = vimConnection.getGuestOperationsManger();
         ManagedObjectReference processManagerRef = getSingleProperty(guestOpManager,
               "processManager", ManagedObjectReference.class);
         processes = getService().listProcessesInGuest(processManagerRef, vmMor, auth, pids);
      } catch (Exception e) {
         log.error("Unable to fetch process info for {}", vmMoId, e);
         return null;
      }

      log.debug("There were {} processes found in {}, listing to trace", processes.size(), vmMoId);
      if (log.isTraceEnabled()) {
         for (GuestProcessInfo process : processes) {
            log.trace("Process name: {}, pid: {}, Process owner: {}", process.getName(), process.getPid(),
                  process.getOwner());
         }
      }
      return processes;
   }

   @Override
   public boolean terminateGuestProcess(String vmMoId, NamePasswordAuthentication auth, long pid)
         throws CpGuestException {
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (vmMor == null) {
         log.error("Failed to fetch MOR for {}", vmMoId);
         return false;
      }

      if (!doesGuestProcessExist(vmMoId, auth, pid)) {
         log.warn("Process with pid {} was not found in {}", pid, vmMoId);
         return true;
      }

      try {
         ManagedObjectReference guestOpManager = vimConnection.getGuestOperationsManger();
         ManagedObjectReference processManagerRef = getSingleProperty(guestOpManager,
               "processManager", ManagedObjectReference.class);
         getService().terminateProcessInGuest(processManagerRef, vmMor, auth, pid);
      } catch (Exception e) {
         log.error(String.format("Failed to temrinate process with pid %s in %s", pid, vmMoId), e);
         return false;
      }
      log.debug("Successful termination of process with pid {} in {}", pid, vmMoId);
      return true;
   }

   @Override
   public boolean createGuestDirectory(String vmMoId, NamePasswordAuthentication auth, String fullDirPath,
         boolean createParents) throws CpGuestException {
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (vmMor == null) {
         log.error("Failed to fetch MOR for {}", vmMoId);
         return false;
      }

      if (doesGuestFileExist(vmMoId, auth, fullDirPath)) {
         log.warn("Directory {} was already found in {}", fullDirPath, vmMoId);
         return true;
      }

      try {
         ManagedObjectReference guestOpManager = vimConnection.getGuestOperationsManger();
         ManagedObjectReference fileManagerRef = getSingleProperty(guestOpManager, "fileManager",
               ManagedObjectReference.class);
         getService().makeDirectoryInGuest(fileManagerRef, vmMor, auth, fullDirPath, createParents);
      } catch (Exception e) {
         log.error("Failed to create directory {} in {}", fullDirPath, vmMoId, e);
         return false;
      }
      log.debug("Successfully created directory {} in {}", fullDirPath, vmMoId);

      return true;
   }

   @Override
   public boolean deleteGuestDirectory(String vmMoId, NamePasswordAuthentication auth, String fullDirPath,
         boolean recursive) throws CpGuestException {
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (vmMor == null) {
         log.error("Failed to fetch MOR for {}", vmMoId);
         return false;
      }

      if (!doesGuestFileExist(vmMoId, auth, fullDirPath)) {
         log.warn("Directory {} was not found in {}", fullDirPath, vmMoId);
         return true;
      }

      try {
         ManagedObjectReference guestOpManager = vimConnection.getGuestOperationsManger();
         ManagedObjectReference fileManagerRef = getSingleProperty(guestOpManager, "fileManager",
               ManagedObjectReference.class);
         getService().deleteDirectoryInGuest(fileManagerRef, vmMor, auth, fullDirPath, recursive);
      } catch (Exception e) {
         log.error("Failed to delete directory {} in {}", fullDirPath, vmMoId, e);
         return false;
      }
      log.debug("Successfully deleted directory {} in {}", fullDirPath, vmMoId);
      return true;
   }

   @Override
   public void promoteDisks(final String vmMoId, final boolean unlink, final VcTaskCompletionCallback vcTaskCb)
         throws CPVcSubsystemException, CPVcException {
      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (log.isDebugEnabled()) {
         log.debug("Promoting disks on VM {}", vmMoId);
      }

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().promoteDisksTask(vmMor, unlink, null);
         }
      }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.PromoteDisks, vmMor));
   }

   @Override
   public void copyVirtualDisk(final String vmMoId, final String destPath, final boolean force,
         final VcTaskCompletionCallback vcTaskCb)
         throws CPInternalErrorException, CPVcSubsystemException, CPVcException {

      CPVirtualMachine vm = this.getVirtualMachineByMoid(vmMoId);
      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      final ManagedObjectReference datacenterMor = MoType.DATACENTER.getMoRef(getVirtualMachineByMoid(vmMoId).getDataCenterMoid());
      VirtualDevice[] virtualDevices = vm.getCurrentDevices();
      VirtualDevice virtualDisk = null;

      // Only the first virtual disk is copied
      for (VirtualDevice vd : virtualDevices) {

         if (vd instanceof com.vmware.vim25hic.VirtualDisk) {
            virtualDisk = vd;
            break;
         }
      }
      if (virtualDisk == null) {
         log.error("No virtual disk found for {}", vmMoId);
         return;
      }

      final VirtualDiskFlatVer2BackingInfo backing = (VirtualDiskFlatVer2BackingInfo) virtualDisk.getBacking();
      if (log.isDebugEnabled()) {
            log.debug("Copying virtual disk of VM {} backing file {} to destination path {}", vmMoId, backing.getFileName(),
                  destPath);
      }

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().copyTask(getFileManager(), datacenterMor, backing.getFileName(), datacenterMor,
                  destPath, force, "VirtualDisk");
         }
      }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.CopyVirtualDisk, vmMor));
   }

   @Override
   public void moveVirtualDisk(final String vmMoId, final String sourcePath, final String destPath,
         final boolean force, final VcTaskCompletionCallback vcTaskCb)
         throws CPInternalErrorException, CPVcSubsystemException, CPVcException {
      CPVirtualMachine vm = this.getVirtualMachineByMoid(vmMoId);
      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      final ManagedObjectReference datacenterMor = MoType.DATACENTER.getMoRef(vm.getDataCenterMoid());

      log.debug("Moving virtual disk for VM {} at location {} to destination {}", vmMoId, sourcePath, destPath);

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().moveTask(getFileManager(), datacenterMor, sourcePath, datacenterMor, destPath, force,
                  "VirtualDisk");
         }
      }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.MoveVirtualDisk, vmMor));
   }

   @Override
   public void removeAllSnapshots(final String vmMoId, final VcTaskCompletionCallback vcTaskCb) {
      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (log.isDebugEnabled()) {
            log.debug("Removing all snapshots for VM {}", vmMoId);
         }

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            // Always consolidate the disks.
            return getService().removeAllSnapshotsTask(vmMor, true);
         }
      }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.RemoveAllSnapshots, vmMor));
   }

   @Override
   public boolean isVsan2Datastore(String dsMoId) throws CPVcSubsystemException, CPVcException {
      boolean ret = false;

      String dsFileSystemType = getSingleProperty(dsMoId, MoType.DATASTORE, "summary.type", String.class);
      if ("vsan".equalsIgnoreCase(dsFileSystemType)) {
         ret = getSingleProperty(dsMoId, MoType.DATASTORE, "capability.nativeSnapshotSupported", Boolean.class);
      }

      return ret;
   }

}
