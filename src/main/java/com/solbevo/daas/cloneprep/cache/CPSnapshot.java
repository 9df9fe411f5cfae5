/*
 * Keeps a snapshot's device list and derives two things from it: a NIC count, and the delta-disk
 * format that applies to the snapshot's base disk. getSystemBaseDiskDeltaDiskFormat gets that disk
 * from getSystemDisk. When the disk's backing names no format, it walks the given VM's base-disk
 * backing chain from the current file toward its parents.
 */
package com.solbevo.daas.cloneprep.cache;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPVcException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.CPVirtualDiskException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.service.vcobject.VcObject;
import com.solbevo.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.solbevo.vim25hic.VirtualDevice;
import com.solbevo.vim25hic.VirtualDeviceFileBackingInfo;
import com.solbevo.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.solbevo.vim25hic.VirtualEthernetCard;

import java.util.TreeSet;

public class CPSnapshot extends CachedObject {

	public static class BasicProperties {
		private VirtualDevice[] devices;

		public VirtualDevice[] getDevices() {
			return devices;
		}

		public void setDevices(VirtualDevice[] devices) {
			this.devices = devices;
		}
	}

	BasicProperties basic = new BasicProperties();
	
	CPSnapshot(ObjectStore store, String moid) {
		super(store, moid);
	}
	
	/**
	 * Counts VirtualEthernetCard devices only, so a snapshot with two disks and two NICs gives 2.
	 */
	public int getNics() {
		
		VirtualDevice[] devices = basic.devices;
		int count = 0;
		for (VirtualDevice device : devices) {
			if (device instanceof VirtualEthernetCard) {
				count++;
			}
		}
		return count;
	}
	
	public String getSystemBaseDiskDeltaDiskFormat(CPVirtualMachine masterVm) throws CPException {
		final VirtualDisk snapOsDisk = getSystemDisk();
		Assert.notNull(snapOsDisk, "Failed to retrieve base disk for snapshot: " + getMoid());
		final VirtualDisk vmVirtualDisk = masterVm.getSystemDisk();
		Assert.notNull(vmVirtualDisk, "Failed to retrieve base disk for vm: " + masterVm.getMoid());
		VirtualDiskFlatVer2BackingInfo prevBacking, currentBacking;

		VirtualDeviceFileBackingInfo parentBackingInfo = snapOsDisk.getBackingInfo();
		VirtualDiskFlatVer2BackingInfo parentDiskBacking = (VirtualDiskFlatVer2BackingInfo) parentBackingInfo;
		// A format on the snapshot's own backing is returned directly, and the VM chain is not
		// searched.
		if (parentDiskBacking.getDeltaDiskFormat() != null)
			return parentDiskBacking.getDeltaDiskFormat();

		String parentFileName = parentDiskBacking.getFileName();
		VirtualDeviceFileBackingInfo vmBackingInfo = vmVirtualDisk.getBackingInfo();
		currentBacking = (VirtualDiskFlatVer2BackingInfo) vmBackingInfo;
		// prevBacking trails currentBacking by one step, so it ends on the backing stacked
		// directly on the snapshot file. For chain C→B→A with snapshot file B, the loop stops
		// after one step and C's format is returned.
		prevBacking = currentBacking;

		// walk the vm's backing chain up to the snapshot's disk file
		while (currentBacking != null && !parentFileName.equalsIgnoreCase(currentBacking.getFileName())) {
			prevBacking = currentBacking;
			currentBacking = currentBacking.getParent();
		}
		// prevBacking is null only when the VM disk has no backing at all. If no file in the chain
		// matches, prevBacking is the chain's root and its format is returned.
		if (prevBacking == null)
			throw new CPException("Unable to find prevBacking");
		
		return prevBacking.getDeltaDiskFormat();
	}
	
	private VirtualDisk getSystemDisk() throws CPVirtualDiskException, CPVcSubsystemException, CPVcException {
		// this will find base disk
		final TreeSet<VirtualDisk> disks = VirtualMachineHelper.getVirtualDisks(basic.devices);
		// A device list with no disks is reported as DiskNotFound rather than as a null result.
		if (disks == null || disks.size() == 0) {
			throw new CPVirtualDiskException("Unable to find virtual disks for snapshot: " + getMoid(), CPVirtualDiskException.Reason.DiskNotFound);
		}
		// first disk is OS disk (Base Disk)
		return disks.first();
	}
	
	/**
	 * A snapshot has no VcObject representation; always returns null.
	 */
	@Override
	public VcObject transform() {
		return null;
	}
}
