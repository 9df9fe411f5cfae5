package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vim25hic.GuestOsDescriptor;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualMachineConfigOption;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A wrapper around VI VirtualMachineConfigOptions data object, that also
 * includes the resource pool MoID used to retrieve it.
 */
public class VmConfigOptions {

	/**
	 * Reads the hardware version once, here, from the options' hardware options.
	 */
	private final String mVersion; //VM version passed in.
	private final int mHdwVersion;  //From VM Options.
	private final String mResourcePoolMoId; // RP Mo id used to query the VM options.
	private final VirtualMachineConfigOption mOptions;

	public VmConfigOptions(String version, String resourcePoolMoId,
            VirtualMachineConfigOption options) {

        Assert.notNullOrEmpty(version, "Version cannot be null or empty.");
        Assert.that(StringUtils.isNotEmpty(resourcePoolMoId),"Invalid resourcePool");
        // The options must describe the same version that was passed in.
        Assert.that(version.equals(options.getVersion()),
                    "Version mismatch.");
        mVersion = version;
        mHdwVersion = options.getHardwareOptions().getHwVersion();
        mResourcePoolMoId = resourcePoolMoId;
        mOptions = options;
    }

	public VirtualMachineConfigOption getOptions() {
		return mOptions;
	}

	public String getVersion() {
		return mVersion;
	}

	public int getHardwareVersion() {
		return mHdwVersion;
	}

	public String getResourcePoolMoId() {
		return mResourcePoolMoId;
	}

	/**
	 * Matches on the exact runtime class only, so a subclass of a default device type does not
	 * count and device properties are not compared. An empty default-device list gives false.
	 */
	public boolean isDefaultDevice(VirtualDevice dev) {
		List<VirtualDevice> defDevices = mOptions.getDefaultDevice();
		for (VirtualDevice defDevice : defDevices) {
			if (defDevice.getClass() == dev.getClass()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null-safe: a null guestId matches only a descriptor whose id is also null.
	 */
	public boolean isGuestSupported(String guestId) {
		List<GuestOsDescriptor> guestDiscriptors = mOptions.getGuestOSDescriptor();
		for (GuestOsDescriptor descriptor : guestDiscriptors) {
			if (StringUtils.equals(guestId, descriptor.getId())) {
				return true;
			}
		}
		return false;
	}

}
