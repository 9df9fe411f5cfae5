/*
 * Plans the provisioning of one full-clone virtual machine as an ordered list of action links,
 * built once in the constructor and weighted into the task state. The list goes: an optional
 * folder creation, the clone itself, vGPU removal, an optional vGPU add, an optional vTPM add,
 * power-on, a wait for sysprep, copying a generated PowerShell script into the guest, and running
 * it. Post-action callbacks record the folder and clone identifiers in fields, and later
 * pre-action callbacks read those fields when their action executes. The list order is therefore
 * required: every action after the clone depends on the clone identifier set by the clone step.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.AddVgpuDeviceAction;
import com.solbevo.daas.cloneprep.action.AddVtpmDeviceAction;
import com.solbevo.daas.cloneprep.action.CreateFolderAction;
import com.solbevo.daas.cloneprep.action.CreateFullCloneAction;
import com.solbevo.daas.cloneprep.action.PowerOnVmAction;
import com.solbevo.daas.cloneprep.action.RemoveVgpuDeviceAction;
import com.solbevo.daas.cloneprep.action.StartProcessInGuestAction;
import com.solbevo.daas.cloneprep.action.TransferFileToGuestAction;
import com.solbevo.daas.cloneprep.action.WaitForSysprepCompletionAction;
import com.solbevo.daas.cloneprep.cache.CPFolder;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.AdvancedConfigurationSpec;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.ComputeOverrideSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.vim25hic.CustomizationAdapterMapping;
import com.solbevo.vim25hic.CustomizationDhcpIpGenerator;
import com.solbevo.vim25hic.CustomizationGlobalIPSettings;
import com.solbevo.vim25hic.CustomizationGuiUnattended;
import com.solbevo.vim25hic.CustomizationIPSettings;
import com.solbevo.vim25hic.CustomizationIdentification;
import com.solbevo.vim25hic.CustomizationSpec;
import com.solbevo.vim25hic.CustomizationSysprep;
import com.solbevo.vim25hic.CustomizationUserData;
import com.solbevo.vim25hic.CustomizationVirtualMachineName;
import com.solbevo.vim25hic.CustomizationWinOptions;
import com.solbevo.vim25hic.VirtualEthernetCard;
import com.solbevo.vim25hic.VirtualTPM;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class CreateSingleFullCloneTask extends SingleCloneTask implements ActionListGenerator {

   private static final CPLogger logger = new CPLogger(CreateSingleFullCloneTask.class);

   /**
    * Connection used both while the list is built (folder, datastore and VM lookups) and by every
    * action it creates.
    */
   protected final IVcConnection vcConnection;
   private final CloneProvisioningSpec provSpec;
   private final SingleCloneCreationSpec singleCloneCreationSpec;

   /**
    * Stays null until the clone action's post-callback runs. Every later pre-callback passes this
    * value to its action.
    */
   private String cloneVmMoid;
   /**
    * Comes from the provisioning spec, or from an existing folder found in build(), or from the
    * create-folder post-callback. The clone pre-callback reads it at execution time.
    */
   private String folderMoid;
   private String folderName;
   private String rpMoid;

   /**
    * Guest-side location of the generated script. The script deletes this directory as its last
    * command.
    */
   final String guestPSDirectoryPath = "C:\\Windows\\Temp\\horizon-lcm-ps";
   final String guestPSFileName = "CreateLCM.ps1";
   final String guestPSFilePath = guestPSDirectoryPath + "\\" + guestPSFileName;
   final String guestLCMFilePath = "C:\\AzureData\\" + "CustomData.bin";
   final String psExePath = "C:\\windows\\system32\\WindowsPowerShell\\v1.0\\powershell.exe";

   public CreateSingleFullCloneTask(Request request, IVcConnection vcConnection,
         CloneProvisioningSpec provSpec, SingleCloneCreationSpec singleCloneCreationSpec)
         throws CPException {
      // The clone UUID is read for the superclass call before any of the null checks below run.
      super(request, singleCloneCreationSpec.cloneUUID);
      Assert.that(StringUtils.isNotEmpty(singleCloneCreationSpec.cloneUUID),
            "CloneUUID is empty.");
      Assert.notNull(vcConnection, "vcConnection is null");
      this.vcConnection = vcConnection;

      Assert.notNull(provSpec, "CloneProvisioningSpec is null");
      this.provSpec = provSpec;

      Assert.notNull(singleCloneCreationSpec, "SingleCloneCreationSpec is null");
      this.singleCloneCreationSpec = singleCloneCreationSpec;

      // A named customization spec is checked up front, so a spec with a domain join stops
      // construction before any action is planned.
      if (!StringUtils.isEmpty(provSpec.masterVmSpec.customizationSpecName)) {
         validateCustomizationSpec(provSpec.masterVmSpec.customizationSpecName);
      }

      // These fields must be set before build() runs, because build() and the link constructors
      // read folderName, folderMoid and rpMoid.
      folderMoid = provSpec.folderMoid;
      folderName = provSpec.folderName;
      rpMoid = provSpec.computeSpec.resourcePoolMoId;
      VcVersion version = vcConnection.getVcVersion();
      addActionLinks(build(version));

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this
            .getClass().getSimpleName());
      // Total shares are summed over the actions just added, so the task state is created only
      // after the full list exists.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   /**
    *   Validate that the named customization spec exists and has no domain join
    */
   private void validateCustomizationSpec(String customizationSpecName) throws CPException
   {
      // Fetches the spec by name from vCenter. Its identity is cast to the sysprep type, and any
      // non-empty join-domain value fails the assertion.
      CustomizationSpec spec = vcConnection
            .getVMCustomizationSpec(customizationSpecName);
      Assert.notNull(spec, "VM Customization Spec should not be null");

      CustomizationSysprep sysprep = (CustomizationSysprep) spec.getIdentity();
      CustomizationIdentification id = sysprep.getIdentification();
      String domain = id.getJoinDomain();
      Assert.that(StringUtils.isEmpty(domain),
            "VM Customization Spec should not have doiman join enabled");
   }


   /**
    * Creates a folder with the given name and location
    * 
    * @throws CPException
    */
   private ActionLink constructActionLinkForCreateFolder() throws CPException {
      // build() calls this only when folderName is non-null, and the action receives whichever of
      // the name and moid are set.
      if (folderMoid == null && folderName == null) {
         throw new CPException("Must have folder Moid or folder Name");
      }
      final CreateFolderAction createFolderAction = new CreateFolderAction(this, vcConnection,
            folderName, folderMoid, rpMoid);
      ActionLink actionLink = new ActionLink(createFolderAction,
            null,
            new PostActionExecute() {
               @Override
               public void invoke(Action inheritAction) throws CPException {
                  // The result is read from the effective action for the inherited action, not
                  // from the local instance directly.
                  CreateFolderAction effectiveAction = (CreateFolderAction)createFolderAction.
                        getEffectiveAction(inheritAction);
                  // Recording the created folder here makes the clone action, whose pre-callback
                  // reads folderMoid, place the clone in this folder.
                  folderMoid = effectiveAction.getResultFolderMoId();
               }
            }
            ,null);

      return actionLink;
   }

   /**
    * Customization spec whose NIC setting map uses DHCP for every adapter.
    */
   private class CustomizationSpecWithNICs extends CustomizationSpec {

      /**
       * Every mapping shares one DHCP settings object. For example, 2 yields two DHCP mappings,
       * and 0 leaves an empty list.
       */
      public void setNicSettingMap(int numberOfNICs) {
         CustomizationDhcpIpGenerator dhcpIpGenerator = new CustomizationDhcpIpGenerator();
         CustomizationIPSettings ipSettings = new CustomizationIPSettings();
         ipSettings.setIp(dhcpIpGenerator);

         this.nicSettingMap = new ArrayList<CustomizationAdapterMapping>();

         for (int i = 0; i < numberOfNICs; i++) {
            CustomizationAdapterMapping adapter = new CustomizationAdapterMapping();
            adapter.setAdapter(ipSettings);
            this.nicSettingMap.add(adapter);
         }
      }
   }

   /**
    * Build customization spec
    * Use sysprep to customize the guest windows.
    * @return CustomizationSpec
    * @param numberOfNICs
    * @throws CPException
    */
   private CustomizationSpec buildCustomizationSpec(int numberOfNICs) throws CPException {
      // Used only when no named customization spec is configured. The sysprep identity joins a
      // workgroup and never a domain, which matches the rule enforced by
      // validateCustomizationSpec.
      CustomizationSpecWithNICs customizationSpec = new CustomizationSpecWithNICs();
      CustomizationSysprep sysprep = new CustomizationSysprep();

      // Under the vSphere customization API, this generator sets the guest computer name from the
      // virtual machine's name.
      CustomizationVirtualMachineName vmName = new CustomizationVirtualMachineName();

      CustomizationUserData userData = new CustomizationUserData();
      userData.setComputerName(vmName);
      userData.setFullName(singleCloneCreationSpec.guestComputerName);
      userData.setOrgName("ORG_NAME");
      userData.setProductId("");

      CustomizationIdentification identification = new CustomizationIdentification();
      identification.setJoinWorkgroup("WORKGROUP");
      identification.setJoinDomain(null);

      CustomizationGuiUnattended unattended = new CustomizationGuiUnattended();
      String timeZone = provSpec.guestCustSpec.timeZone;
      // The time zone must be a decimal integer string. For example, "35" sets index 35, while
      // "UTC" fails the assertion. A null or empty value leaves the time zone unset.
      if (timeZone != null && !timeZone.isEmpty()) {
         try {
            int timeZoneIndex = Integer.parseInt(timeZone);
            unattended.setTimeZone(timeZoneIndex);
         } catch (NumberFormatException e) {
            Assert.fail("time zone " + timeZone + " is not in correct format");
         }
      }

      sysprep.setUserData(userData);
      sysprep.setIdentification(identification);
      sysprep.setGuiUnattended(unattended);

      CustomizationWinOptions winOptions = new CustomizationWinOptions();
      // This asks sysprep to generate a new security identifier, so clones of the same source do
      // not share one.
      winOptions.setChangeSID(true);

      CustomizationGlobalIPSettings ipSettings = new CustomizationGlobalIPSettings();
      customizationSpec.setGlobalIPSettings(ipSettings);
      customizationSpec.setOptions(winOptions);
      customizationSpec.setIdentity(sysprep);
      customizationSpec.setNicSettingMap(numberOfNICs);

      return customizationSpec;
   }

   /**
    * Create full clone based on a reserved source VM.
    * Do not power on the cloned VM.
    * @return the action link.
    * @throws CPException
    */
   private ActionLink constructActionLinkToCreateFullClone() throws CPException {
         // Computes everything the clone action needs from the provisioning and per-clone specs at
         // build time. Only the folder is left for the pre-callback to supply.
         String vmName = singleCloneCreationSpec.cloneName;
         String vmInstanceUuid = provSpec.masterVmSpec.vmInstanceUuid;
         CPVirtualMachine sourceVM =
               Util.getVirtualMachineByInstanceUUID(vcConnection, vmInstanceUuid);

         // Picks a datastore from the allowed clone datastore list, with the source VM passed to
         // the selection.
         String bestDatastore = vcConnection.getBestDatastoreReserved(
               provSpec.storageSpec.cloneDatastoreMoIds, sourceVM).getMoid();
         String cloneProfileId = provSpec.cloneProfileId;
         final ComputeOverrideSpec overrideSpec = provSpec.computeOrideSpec;
         Map<String, Set<String>> nicNetworkMoIdsMap = Util.getNicNetworkMoIdsMap(provSpec.networkSpecs);

         CustomizationSpec customizationSpec = null; // Use sysprep if customizationSpecName is empty

         String customizationSpecName = provSpec.masterVmSpec.customizationSpecName;

         // With no named spec, a sysprep spec is built with one DHCP mapping per Ethernet card on
         // the source VM. With a named spec, the built spec stays null and only the name is
         // passed.
         if(StringUtils.isEmpty(customizationSpecName)) {
            List<VirtualEthernetCard> nics = sourceVM.getEthernetCards(false);
            customizationSpec = buildCustomizationSpec(nics.size());
         }

         String cloneUUID = singleCloneCreationSpec.cloneUUID;
         String computerName = singleCloneCreationSpec.guestComputerName;
         AdvancedConfigurationSpec advConfigSpec = new AdvancedConfigurationSpec();

         // Combines the provisioning-wide and per-clone advanced settings. Either side may be
         // absent, in which case null is passed to the merge.
         advConfigSpec.configMap =  Util.mergeMaps(
               provSpec.advancedConfig == null? null:provSpec.advancedConfig.configMap,
               singleCloneCreationSpec.advConfig == null? null:singleCloneCreationSpec.advConfig.configMap);

         // The folder argument is null because the folder moid may only be known after the
         // create-folder action runs. The pre-callback supplies it instead.
         final CreateFullCloneAction createFCAction = new CreateFullCloneAction(this,
               vcConnection, vmName, bestDatastore,
               rpMoid,
               null, // set folder in pre action execute
               VirtualDisk.RelocateDiskMoveOptions.moveAllDiskBackingsAndDisallowSharing,
               null,
               -1,
               cloneProfileId, cloneProfileId,
               overrideSpec == null ? null : overrideSpec.numCPU,
               overrideSpec == null ? null : overrideSpec.memoryInMB,
               (overrideSpec == null || overrideSpec.coresPerSocket <= 0) ?
                     null :
                     overrideSpec.coresPerSocket
               , nicNetworkMoIdsMap, vmInstanceUuid, cloneUUID, computerName,
               customizationSpecName,
               customizationSpec, advConfigSpec
         );

         ActionLink actionLink = new ActionLink(createFCAction,
               new PreActionExecute() {
                  @Override
                  public ActionInParam invoke() throws CPException {
                     return new CreateFullCloneAction.ExecuteParam(folderMoid);
                  }
               },
               new PostActionExecute() {
                  @Override
                  public void invoke(Action inheritAction) throws CPException {
                     CreateFullCloneAction effectiveAction = (CreateFullCloneAction)
                           createFCAction.getEffectiveAction(inheritAction);
                     // Every later link reads this moid through its pre-callback, so those actions
                     // must run after the clone succeeds.
                     cloneVmMoid = effectiveAction.getResultCloneVmMoId();
                  }
               },
               null);
      return actionLink;
   }

   /**
    * Adds the vTPM to the clone identified at execution time, and it has no post-callback.
    */
   private ActionLink constructActionLinkToAddvTPM() {
      AddVtpmDeviceAction addVtpmAction = new AddVtpmDeviceAction(this, vcConnection, rpMoid);
      ActionLink actionLink = new ActionLink(addVtpmAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new AddVtpmDeviceAction.ExecuteParam(cloneVmMoid);
               }
            },
            null,
            null);
      return actionLink;
   }

   /**
    * True only when the per-clone vTPM flag is enabled and the source VM has no vTPM device. If
    * the source already has one, nothing is added.
    */
   private boolean shouldAddVTPM() throws CPException {
      boolean isVtpmEnabled = Util.isAdvancedConfigEnabled(singleCloneCreationSpec.advConfig,"cloneprep.vtpm.enabled");
      if (isVtpmEnabled) {
         String vmInstanceUuid = provSpec.masterVmSpec.vmInstanceUuid;
         // The source VM is looked up again here, separately from the lookup done for the clone
         // action.
         CPVirtualMachine sourceVM =
               Util.getVirtualMachineByInstanceUUID(vcConnection, vmInstanceUuid);
         VirtualTPM vTPMDevice = sourceVM.getVtpmDevice();
         if (vTPMDevice == null) {
            return true;
         }
      }
      return false;
   }
   /**
    * Power on the full clone.
    * @return the action link.
    * @throws CPException
    */
   private ActionLink constructActionLinkToPowerOnFullClone() throws CPException {
      String resourcePoolMoId = provSpec.computeSpec.resourcePoolMoId;
      String vmName  = singleCloneCreationSpec.cloneName;

      final PowerOnVmAction powerOnAction = new PowerOnVmAction(this,
            vcConnection, vmName, false, resourcePoolMoId);

      ActionLink actionLink = new ActionLink(powerOnAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new PowerOnVmAction.ExecuteParam(cloneVmMoid);
               }
            },
            null,
            null);

      return actionLink;
   }

   /**
    * Writes a PowerShell script to a local temporary file and returns its absolute path, or null
    * if the file does not exist. The script recreates the CustomData.bin file, appends the quoted
    * configuration value to it, and makes SYSTEM its owner. It can also set a registry value, and
    * it finally deletes its own guest directory.
    */
   private String createPSFileToCreateLCMSpec() throws CPException {
      String vmName  = singleCloneCreationSpec.cloneName;
      // advancedConfig may be null. A missing entry becomes the text "null", because
      // String.valueOf turns a null into that string.
      String specData = provSpec.advancedConfig == null ? null :
            (String) provSpec.advancedConfig.configMap.get("guestinfo.clone.ves.vmhubconfig");
      String psScript =
      "New-Item -Path \"C:\\AzureData\\CustomData.bin\" -ItemType File -Force\r\n" +
      "Add-Content \"$Env:SystemDrive\\AzureData\\CustomData.bin\" " + toPowerShellLiteral(String.valueOf(specData)) + "\r\n" +
      "$owner = New-Object System.Security.Principal.NTAccount(\"NT AUTHORITY\\SYSTEM\")\r\n" +
      "$acl = get-acl \"$Env:SystemDrive\\AzureData\\CustomData.bin\"\r\n" +
      "$acl.SetOwner($owner)\r\n" +
      "set-acl $Env:SystemDrive\"\\AzureData\\CustomData.bin\" $acl";

      String managed = provSpec.advancedConfig == null ? null :
            (String) provSpec.advancedConfig.configMap.get("guestinfo.inter-agent.view.managed");
      // The registry command is appended only for the exact text "0". Any other value, or an
      // absent one, leaves it out.
      if (managed != null && managed.equals("0")) {
         String setManaged =
         "New-ItemProperty -Path \"HKLM:\\Software\\Solbevo\\Horizon\\Node Manager\" " +
                "-Name \"Managed\" -Value \"0\" -PropertyType DWORD -Force";
         psScript += "\r\n" + setManaged;
      }

      // The script removes the directory it was copied into, so nothing from it remains in the
      // guest after it runs.
      String removePSDir =
      "Remove-Item -Path \"" + guestPSDirectoryPath + "\" -Recurse -Force";
      psScript += "\r\n" + removePSDir;

      File file;
      try {
         // The temporary file uses the clone name as its prefix. File.createTempFile requires a
         // prefix of at least three characters and creates the file itself.
         file = File.createTempFile(vmName, ".temp");
         if (file.exists()) {
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            try {
               out.write(psScript);
            } finally {
               out.close();
            }
         }
      } catch (IOException e) {
         // Any I/O failure is rethrown as CPException carrying only the message, which stops
         // construction of the task.
         throw new CPException("Error while creating PS script file for LCM spec: " + e.getMessage());
      }

      String filePath = null;
      if (file.exists()) {
         filePath = file.getAbsolutePath();
      }

      return filePath;
   }

   /**
    * Wraps a value in a PowerShell single-quoted (verbatim) string literal.
    */
   private static String toPowerShellLiteral(String value) {
      // A single-quoted PowerShell string treats its contents literally and ends at any
      // single-quote character, including the typographic variants. Doubling each of these keeps
      // it inside the literal. For example, it's becomes 'it''s'.
      StringBuilder sb = new StringBuilder("'");
      for (char c : value.toCharArray()) {
         if (c == '\'' || c == '\u2018' || c == '\u2019' || c == '\u201A' || c == '\u201B') {
            sb.append(c);
         }
         sb.append(c);
      }
      return sb.append('\'').toString();
   }

   private ActionLink constructActionLinkToTransferPSFileToGuest() throws CPException {
      String user = provSpec.masterVmSpec.guestUsername;
      String password = provSpec.masterVmSpec.guestPassword;

      // The script file is generated while the list is being built, during construction, not when
      // the transfer action runs.
      String sourceFilePath = createPSFileToCreateLCMSpec();
      // Copies the local script to the fixed guest path using the master VM's guest credentials.
      // The target clone is supplied by the pre-callback.
      TransferFileToGuestAction TransferPSFileAction =
            new TransferFileToGuestAction(this, vcConnection, rpMoid, user, password,
                                          sourceFilePath, guestPSFilePath);
      ActionLink actionLink = new ActionLink(TransferPSFileAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new TransferFileToGuestAction.ExecuteParam(cloneVmMoid);
               }
            },
            null,
            null);

      return actionLink;
   }

   private ActionLink constructActionLinkToExecutePSOnGuest() throws CPException {
      String user = provSpec.masterVmSpec.guestUsername;
      String password = provSpec.masterVmSpec.guestPassword;
      // Bypass lets PowerShell run the copied script without an execution-policy block. The path
      // is the same one the transfer action writes to.
      String argument = "-ExecutionPolicy Bypass " + this.guestPSFilePath;
      StartProcessInGuestAction executePSAction = new StartProcessInGuestAction(this, vcConnection,
                                                                                rpMoid, user, password,
                                                                                psExePath, argument);
      ActionLink actionLink = new ActionLink(executePSAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new StartProcessInGuestAction.ExecuteParam(cloneVmMoid);
               }
            },
            null,
            null);

      return actionLink;
   }

   /**
    * This removal is always planned. It comes before the optional vGPU add, so any added device is
    * the only vGPU left.
    */
   private ActionLink constructActionLinkToRemoveVgpu() throws CPException {
      RemoveVgpuDeviceAction removeVgpuAction = new RemoveVgpuDeviceAction(this, vcConnection, rpMoid);
      ActionLink actionLink = new ActionLink(removeVgpuAction,
         new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               return new RemoveVgpuDeviceAction.ExecuteParam(cloneVmMoid);
            }
         },
         null,
         null);

      return actionLink;
   }

   private ActionLink constructActionLinkToAddvGPU() {
      AdvancedConfigurationSpec advConfigSpec = singleCloneCreationSpec.advConfig;

      // Only called after isVgpuRequired() returns true, so advConfig and the profile id have
      // already been read successfully there.
      AddVgpuDeviceAction addVgpuAction = new AddVgpuDeviceAction(this, vcConnection, null,
                                             (String) advConfigSpec.configMap.get(
                                                "cloneprep.vgpu.profile.id"));
      ActionLink actionLink = new ActionLink(addVgpuAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new AddVgpuDeviceAction.ExecuteParam(cloneVmMoid);
               }
            },
            null,
            null);

      return actionLink;
   }

   /**
    * Requires both the enabled flag and a non-empty profile id. For example, an enabled flag with
    * an empty id plans no vGPU add.
    */
   private boolean isVgpuRequired() {
      AdvancedConfigurationSpec advConfigSpec = singleCloneCreationSpec.advConfig;

      boolean isVgpuEnabled = Util.isAdvancedConfigEnabled(advConfigSpec, "cloneprep.vgpu.enabled");
      if (isVgpuEnabled) {
         String profileId = (String) advConfigSpec.configMap.get("cloneprep.vgpu.profile.id");
         if (StringUtils.isNotEmpty(profileId)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Waits on the clone by moid after power-on, so the later guest file and process steps start
    * only once sysprep has been waited for.
    */
   private ActionLink constructActionLinkToWaitForSysprepCompletion() {
      String vmName = singleCloneCreationSpec.cloneName;

      WaitForSysprepCompletionAction waitForSysprepCompletionAction =
         new WaitForSysprepCompletionAction(this, vcConnection, vmName, rpMoid);

      ActionLink actionLink = new ActionLink(waitForSysprepCompletionAction,
         new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               return new WaitForSysprepCompletionAction.ExecuteParam(cloneVmMoid);
            }
         },
         null,
         null);

      return actionLink;
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      // Version support is validated before any link is constructed or any vCenter lookup is made.
      version.validateVersionSupport();

      List<ActionLink> actionLinks = new ArrayList<ActionLink>();

      // An existing folder with this name under the resource pool is reused by recording its moid.
      // Only a missing folder gets a create-folder action.
      if (folderName != null) {
         CPFolder folder = vcConnection.getFolderForRPByName(folderName, rpMoid);
         if (folder == null) {
            actionLinks.add(constructActionLinkForCreateFolder());
         } else {
            folderMoid = folder.getMoid();
         }
      }

      // From this point on the order is required: each later link depends on cloneVmMoid, which is
      // set when this action finishes.
      actionLinks.add(constructActionLinkToCreateFullClone());
      actionLinks.add(constructActionLinkToRemoveVgpu());
      if (isVgpuRequired()) {
         actionLinks.add(constructActionLinkToAddvGPU());
      }

      if (shouldAddVTPM()) {
         actionLinks.add(constructActionLinkToAddvTPM());
      }
      // Power-on follows all device changes, so the clone boots with its final vGPU and vTPM
      // configuration.
      actionLinks.add(constructActionLinkToPowerOnFullClone());
      actionLinks.add((constructActionLinkToWaitForSysprepCompletion()));
      // The script transfer and its execution both come after the sysprep wait, and the transfer
      // comes before execution, because execution runs the transferred file.
      actionLinks.add(constructActionLinkToTransferPSFileToGuest());
      actionLinks.add(constructActionLinkToExecutePSOnGuest());

      return actionLinks;
   }
}
