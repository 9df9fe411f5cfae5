/*
 * Provisions one full-clone virtual machine as an ordered list of action links: an optional folder
 * creation, the clone itself, vGPU removal and an optional vGPU add, an optional vTPM add,
 * power-on, and then copying a generated PowerShell script into the guest and running it. The
 * constructor builds the list once through build, which can also resolve an existing folder's moid
 * before any action runs. Links pass results to each other through the fields folderMoid and
 * cloneVmMoid: post-execute callbacks write them, and the pre-execute callbacks of later links
 * read them when those links run. The links therefore have to keep their order.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.AddVgpuDeviceAction;
import com.vmware.daas.cloneprep.action.AddVtpmDeviceAction;
import com.vmware.daas.cloneprep.action.CreateFolderAction;
import com.vmware.daas.cloneprep.action.CreateFullCloneAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.RemoveVgpuDeviceAction;
import com.vmware.daas.cloneprep.action.StartProcessInGuestAction;
import com.vmware.daas.cloneprep.action.TransferFileToGuestAction;
import com.vmware.daas.cloneprep.ad.AdUtil;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.AdvancedConfigurationSpec;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.vim25hic.VirtualTPM;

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

/**
 * A single-clone task whose full action chain is decided at construction from the provisioning
 * spec, the per-clone spec and the vCenter state at that moment.
 */
public class CreateSingleFullCloneTask extends SingleCloneTask implements ActionListGenerator {
	protected final IVcConnection vcConnection;
	private final CloneProvisioningSpec provSpec;
	private final SingleCloneCreationSpec singleCloneCreationSpec;

	/**
	 * Stays unset until the create-clone post callback stores the new VM's moid. Every later link
	 * reads it in its pre callback at execution time, because the VM does not exist when the links
	 * are built.
	 */
	private String cloneVmMoid;

	/**
	 * Starts from the provisioning spec. build may replace it with a looked-up moid, or the
	 * create-folder post callback may replace it, before the clone link's pre callback reads it.
	 */
	private String folderMoid;
	private String folderName;
	private String rpMoid;


	/**
	 * guestPSFilePath is this directory plus guestPSFileName. The generated script deletes the
	 * whole directory as its last command.
	 */
	final String guestPSDirectoryPath = "C:\\Windows\\Temp\\vmware-lcm-ps";
	final String guestPSFileName = "CreateLCM.ps1";
	final String guestPSFilePath = "C:\\Windows\\Temp\\vmware-lcm-ps\\CreateLCM.ps1";
	/**
	 * The script creates this file through its literal C: path, but its later commands reach the
	 * same file through $Env:SystemDrive.
	 */
	final String guestLCMFilePath = "C:\\AzureData\\CustomData.bin";
	final String psExePath = "C:\\windows\\system32\\WindowsPowerShell\\v1.0\\powershell.exe";

	public CreateSingleFullCloneTask(Request request, IVcConnection vcConnection, CloneProvisioningSpec provSpec, SingleCloneCreationSpec singleCloneCreationSpec) throws CPException {
		super(request, singleCloneCreationSpec.cloneUUID);

		Assert.that(StringUtils.isNotEmpty(singleCloneCreationSpec.cloneUUID), "CloneUUID is empty.");
		Assert.notNull(vcConnection, "vcConnection is null");
		this.vcConnection = vcConnection;

		Assert.notNull(provSpec, "CloneProvisioningSpec is null");
		this.provSpec = provSpec;

		Assert.notNull(singleCloneCreationSpec, "SingleCloneCreationSpec is null");
		this.singleCloneCreationSpec = singleCloneCreationSpec;

		this.folderMoid = provSpec.folderMoid;
		this.folderName = provSpec.folderName;
		this.rpMoid = provSpec.computeSpec.resourcePoolMoId;

		VcVersion version = vcConnection.getVcVersion();
		// build runs inside the constructor, so every field it reads must already be assigned
		// above. It can also query vCenter and write a local temp file.
		addActionLinks(this.build(version)); // checks if the version of vc will support actions.

		// Initialize the TaskState.
		TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
		// Shares are summed only after addActionLinks, so the total covers every link that build
		// returned.
		taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
		setTaskState(taskDo);
	}

	/* Create a new folder with given name in the resource pool
	 * 
	 * @return action link whose post action stores the new folder's moid
	 */
	private ActionLink constructActionLinkForCreateFolder() throws CPException {
		// The only call comes from build when folderName is set and the lookup found no folder.
		if (folderMoid == null && folderName == null) {
			throw new CPException("Must have folder Moid or folder Name");
		}

		// create folder with folder name and the resource pool moid
		final CreateFolderAction createFolderAction = new CreateFolderAction(this, vcConnection, this.folderName, this.folderMoid, this.rpMoid);

		ActionLink actionLink = new ActionLink(createFolderAction, null, new PostActionExecute() {
			@Override
			public void invoke(Action inheritAction) throws CPException {
				// The result is read from the effective action for inheritAction, which may not be
				// createFolderAction itself. Its folder moid becomes folderMoid, which the clone
				// link then picks up.
				CreateFolderAction effectiveAction = (CreateFolderAction)createFolderAction.getEffectiveAction(inheritAction);
				// get the created folder's moid if this action is not 'skipped'
				CreateSingleFullCloneTask.this.folderMoid = effectiveAction.getResultFolderMoId();
			}
		}, null);
		return actionLink;
	}

	private ActionLink constructActionLinkToCreateFullClone() throws CPException {
		String vmName = this.singleCloneCreationSpec.cloneName;
		String vmInstanceUuid = this.provSpec.masterVmSpec.vmInstanceUuid;

		// Looks up the master VM by instance UUID. That VM is both the clone source and the input
		// for choosing a datastore.
		CPVirtualMachine sourceVM = Util.getVirtualMachineByInstanceUUID(vcConnection, vmInstanceUuid);

		// The datastore is picked once at build time from the spec's clone datastore list, not
		// when the clone action runs.
		String bestDatastore = vcConnection
			.getBestDatastoreReserved(
				this.provSpec.storageSpec.cloneDatastoreMoIds, sourceVM)
			.getMoid();
		String cloneProfileId = this.provSpec.cloneProfileId;

		ComputeOverrideSpec overrideSpec = this.provSpec.computeOrideSpec;
		Map<String, Set<String>> nicNetworkMoIdsMap = Util.getNicNetworkMoIdsMap(this.provSpec.networkSpecs);
		String customizationSpecName = this.provSpec.masterVmSpec.customizationSpecName;
		String cloneUUID = this.singleCloneCreationSpec.cloneUUID;
		String computerName = this.singleCloneCreationSpec.guestComputerName;

		AdvancedConfigurationSpec advConfigSpec = new AdvancedConfigurationSpec();
		// Combines the provisioning-wide and the per-clone advanced config maps. A null spec on
		// either side passes null for its map.
		advConfigSpec.configMap = Util.mergeMaps(
									provSpec.advancedConfig == null? null : provSpec.advancedConfig.configMap,
									singleCloneCreationSpec.advConfig == null? null : singleCloneCreationSpec.advConfig.configMap
		);

		// CPU and memory overrides are passed only when an override spec exists. coresPerSocket is
		// passed only when it is positive, so a value of 0 becomes null.
		final CreateFullCloneAction createFCAction = new CreateFullCloneAction(this, vcConnection, vmName,
				bestDatastore, this.rpMoid, null, VirtualDisk.RelocateDiskMoveOptions.moveAllDiskBackingsAndDisallowSharing, null, -1,
				cloneProfileId, cloneProfileId,
				overrideSpec == null? null: overrideSpec.numCPU,
				overrideSpec == null? null: overrideSpec.memoryInMB,
				overrideSpec != null && overrideSpec.coresPerSocket > 0? overrideSpec.coresPerSocket : null,
				nicNetworkMoIdsMap, vmInstanceUuid, cloneUUID, computerName, customizationSpecName, advConfigSpec);

		ActionLink actionLink = new ActionLink(createFCAction, new PreActionExecute() {
			@Override
			public ActionInParam invoke() throws CPException {
				// folderMoid is read when the action runs, so it reflects a folder created or
				// resolved earlier in the chain.
				return new CreateFullCloneAction.ExecuteParam(CreateSingleFullCloneTask.this.folderMoid);
			}
		}, new PostActionExecute() {
			@Override
			public void invoke(Action inheritAction) throws CPException {
				CreateFullCloneAction effectiveAction = (CreateFullCloneAction)createFCAction.getEffectiveAction(inheritAction);
				//get the created clone vm's moid if this action is not 'skipped'
				CreateSingleFullCloneTask.this.cloneVmMoid = effectiveAction.getResultCloneVmMoId();
			}
		}, null);
		return actionLink;
	}

	private ActionLink constructActionLinkToAddvTPM() {

		AddVtpmDeviceAction addVtpmAction = new AddVtpmDeviceAction(this, vcConnection, rpMoid);
			ActionLink actionLink = new ActionLink(addVtpmAction, new PreActionExecute() {
				@Override
				public ActionInParam invoke() throws CPException {
					return new AddVtpmDeviceAction.ExecuteParam(CreateSingleFullCloneTask.this.cloneVmMoid);
				}
			}, null, null);
			return actionLink;
		}

	private ActionLink constructActionLinkToAddvGPU() {
		AdvancedConfigurationSpec advConfigSpec = this.singleCloneCreationSpec.advConfig;
		// Reads the profile id from the per-clone config. build calls this only after
		// isVgpuRequired has found a non-empty value under the same key.
		AddVgpuDeviceAction addVgpuAction = new AddVgpuDeviceAction(this, vcConnection, null, (String)advConfigSpec.configMap.get("cloneprep.vgpu.profile.id"));
		ActionLink actionLink = new ActionLink(addVgpuAction, new PreActionExecute() {
			@Override
			public ActionInParam invoke() throws CPException {
				return new AddVgpuDeviceAction.ExecuteParam(CreateSingleFullCloneTask.this.cloneVmMoid);
			}
		}, null, null);
		return actionLink;
	}

	private ActionLink constructActionLinkToRemoveVgpu() throws CPException {
		// build adds this link for every clone, and places it ahead of the optional vGPU add.
		RemoveVgpuDeviceAction removeVgpuAction = new RemoveVgpuDeviceAction(this, vcConnection, this.rpMoid);
			ActionLink actionLink = new ActionLink(removeVgpuAction, new PreActionExecute() {
				@Override
				public ActionInParam invoke() throws CPException {
					return new RemoveVgpuDeviceAction.ExecuteParam(CreateSingleFullCloneTask.this.cloneVmMoid);
				}
			}, null, null);
			return actionLink;
		}

	private ActionLink constructActionLinkToPowerOnFullClone() throws CPException {
		final String resourcePoolMoId = provSpec.computeSpec.resourcePoolMoId;
		final String vmName = singleCloneCreationSpec.cloneName;
		final PowerOnVmAction powerOnAction = new PowerOnVmAction(this, vcConnection, vmName, false, resourcePoolMoId);

		ActionLink actionLink = new ActionLink(powerOnAction, new PreActionExecute() {
			@Override
			public ActionInParam invoke() throws CPException {
				return new PowerOnVmAction.ExecuteParam(CreateSingleFullCloneTask.this.cloneVmMoid);
			}
		}, null , null);
		return actionLink;
	}

	/**
	 * Writes the guest script to a local temp file and returns its absolute path, or null if the
	 * file no longer exists. In order, the script creates the data file, writes the quoted hub
	 * config into it, sets the file's owner to SYSTEM, optionally sets the Node Manager Managed
	 * value, and removes its own directory.
	 */
	private String createPSFileToCreateLCMSpec() throws CPException{

		String vmName = singleCloneCreationSpec.cloneName;
		// provSpec.advancedConfig or its config map may be null; the settings are then absent.
		Map<?, ?> provConfigMap = this.provSpec.advancedConfig == null ? null : this.provSpec.advancedConfig.configMap;
		// If the key is missing, specData is null and the quoting helper writes the text null into
		// the script.
		String specData = provConfigMap == null ? null : (String) provConfigMap.get("guestinfo.clone.ves.vmhubconfig");
		String psScript = "New-Item -Path \"" + guestLCMFilePath + "\" -ItemType File -Force"
							+ "\r\nAdd-Content \"$Env:SystemDrive\\AzureData\\CustomData.bin\" " + toPSSingleQuotedLiteral(specData)
							+"\r\n$owner = New-Object System.Security.Principal.NTAccount(\"NT AUTHORITY\\SYSTEM\")"
							+"\r\n$acl = get-acl \"$Env:SystemDrive\\AzureData\\CustomData.bin\""
							+"\r\n$acl.SetOwner($owner)"
							+"\r\nset-acl $Env:SystemDrive\"\\AzureData\\CustomData.bin\" $acl";
		String managed = provConfigMap == null ? null : (String) provConfigMap.get("guestinfo.inter-agent.view.managed");
		// Only the exact string "0" adds the registry step. Any other value, or a missing key,
		// leaves Managed untouched.
		if ((managed != null)&&managed.equals("0")){
			String setManaged = "New-ItemProperty -Path \"HKLM:\\Software\\VMware, Inc.\\VMware VDM\\Node Manager\" -Name \"Managed\" -Value \"0\" -PropertyType DWORD -Force";
			psScript = psScript + "\r\n"+setManaged;
		}
		//delete the directory contains the script to be executed after completion of script execution
		psScript = psScript + "\r\nRemove-Item -Path \"C:\\Windows\\Temp\\vmware-lcm-ps\" -Recurse -Force";
		File file = null;
		try {
			// vmName is used as the temp-file prefix. File.createTempFile throws
			// IllegalArgumentException for a prefix shorter than three characters.
			file = File.createTempFile(vmName, ".temp");
			if (file.exists()){
				try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
				    out.write(psScript);
				}
			}
		}
		catch (IOException e){
			// The IOException is wrapped, and only its message is kept.
			throw new CPException("Error while creating PS script file for LCM spec: "+ e.getMessage());
		}
		String filePath = null;
		if (file.exists()) {
			filePath = file.getAbsolutePath();
		}
		return filePath;



	}

	/**
	 * Wraps the text in single quotes and doubles each ASCII single quote and each typographic
	 * single quote (U+2018, U+2019, U+201A, U+201B), because PowerShell treats all of these as
	 * quote characters. For example, it's becomes 'it''s'. A null value becomes 'null' via
	 * String.valueOf.
	 */
	private static String toPSSingleQuotedLiteral(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 2);
		sb.append('\'');
		for (char c : text.toCharArray()) {
			if (c == '\'' || c == '\u2018' || c == '\u2019' || c == '\u201A' || c == '\u201B') {
				// This extra append is the doubling. The character itself is then appended again
				// on the next line.
				sb.append(c);
			}
			sb.append(c);
		}
		sb.append('\'');
		return sb.toString();
	}

	private ActionLink constructActionLinkToTransferPSFileToGuest() throws CPException {
		// The guest file operations authenticate with the qualified AD user name and the password
		// taken from the spec's AD connection.
		String adUser = AdUtil.getQualifiedDomainUserName(this.provSpec.adConnSpec.adConnId);
		String adPassword = this.provSpec.adConnSpec.password;
		// The script file is generated on the local host at build time, before the clone exists.
		// The action later copies it to guestPSFilePath inside the guest.
		String sourceFilePath = createPSFileToCreateLCMSpec();
		TransferFileToGuestAction TransferPSFileAction = new TransferFileToGuestAction(this, vcConnection, rpMoid,
				adUser, adPassword, sourceFilePath, guestPSFilePath );
		ActionLink actionLink = new ActionLink(TransferPSFileAction, new PreActionExecute()
		{
			@Override
			public ActionInParam invoke() throws CPException
			{
				return new TransferFileToGuestAction.ExecuteParam(CreateSingleFullCloneTask.this.cloneVmMoid);
			}
		}, null, null);
		return actionLink;

	}

	private ActionLink constructActionLinkToExecutePSOnGuest() throws CPException {

		String adUser = AdUtil.getQualifiedDomainUserName(this.provSpec.adConnSpec.adConnId);
		String adPassword = this.provSpec.adConnSpec.password;
		// -ExecutionPolicy Bypass lets the unsigned script run whatever the guest's execution
		// policy is.
		String argument = "-ExecutionPolicy Bypass " + this.guestPSFilePath;
		StartProcessInGuestAction executePSAction = new StartProcessInGuestAction(this, vcConnection, rpMoid,
				adUser, adPassword, psExePath, argument);
		ActionLink actionLink = new ActionLink(executePSAction, new PreActionExecute()
		{
			@Override
			public ActionInParam invoke() throws CPException
			{
				return new StartProcessInGuestAction.ExecuteParam(CreateSingleFullCloneTask.this.cloneVmMoid);
			}
		}, null, null);
		return actionLink;
	}

	/**
	 * Returns true only when the per-clone config enables vTPM and the master VM has no vTPM
	 * device. For example, if the flag is enabled but the source already has a vTPM, the result is
	 * false.
	 */
	private boolean shouldAddVTPM() throws CPException {
		boolean isVtpmEnabled = Util.isAdvancedConfigEnabled(
				this.singleCloneCreationSpec.advConfig,
				"cloneprep.vtpm.enabled"
		);
		if (isVtpmEnabled) {
			String vmInstanceUuid = this.provSpec.masterVmSpec.vmInstanceUuid;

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
	 * Returns true only when the vGPU flag is enabled and the profile id is non-empty. An enabled
	 * flag with an empty id adds no vGPU link.
	 */
	private boolean isVgpuRequired() {
		AdvancedConfigurationSpec advConfigSpec = this.singleCloneCreationSpec.advConfig;
		boolean isVgpuEnabled = Util.isAdvancedConfigEnabled(
				advConfigSpec,
				"cloneprep.vgpu.enabled");
		if (isVgpuEnabled) {
			String profileId = (String) advConfigSpec.configMap.get("cloneprep.vgpu.profile.id");
			if (StringUtils.isNotEmpty(profileId)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<ActionLink> build(VcVersion version) throws CPException {
		version.validateVersionSupport();

		List<ActionLink> actionLinks = new ArrayList<ActionLink>();

		// 1. if folder resource is given by its name, lookup the moid. If the folder can not be found, create one.
		if (this.folderName != null) {

			// The folder is looked up once at build time. If it is found, its moid is stored
			// directly and no create-folder link is added. If folderName is null, the spec's
			// folderMoid is used as given.
			CPFolder folder = vcConnection.getFolderForRPByName(this.folderName, this.rpMoid);
			if (folder == null) {
				actionLinks.add(constructActionLinkForCreateFolder());
			} else {
				this.folderMoid = folder.getMoid();
			}
		}

		// 2. create a full clone vm into the given folder
		actionLinks.add(constructActionLinkToCreateFullClone());

		// 3. remove vgpu device on clone
		actionLinks.add(constructActionLinkToRemoveVgpu());

		// 4. add vgpu device on clone
		if (isVgpuRequired()) {
			actionLinks.add(constructActionLinkToAddvGPU());
		}

		// The vTPM link comes after the vGPU links and before power-on, so it changes the clone
		// while the clone is still off.
		if (shouldAddVTPM()) {
			actionLinks.add(constructActionLinkToAddvTPM());
		}

		// 5. power on cloned vm
		actionLinks.add(constructActionLinkToPowerOnFullClone());

		// 6. copy the LCM spec script into the guest and run it
		actionLinks.add(constructActionLinkToTransferPSFileToGuest());
		// Execution must follow the transfer, because it runs the file that the transfer placed at
		// guestPSFilePath.
		actionLinks.add(constructActionLinkToExecutePSOnGuest());

		return actionLinks;
	}
}
