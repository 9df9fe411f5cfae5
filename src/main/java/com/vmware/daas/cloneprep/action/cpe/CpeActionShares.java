/*
 * Supplies a fixed share weight for each kind of provider action, chosen per provider type through
 * create. The CpeAction constructor calls create once, and each action copies one getter's value
 * into mSharesNum.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.model.cpe.ProviderType;
import com.vmware.daas.cloneprep.providersubsystem.nutanix.NutanixActionShares;

/**
 * Share weight for each action kind, used as an action's mSharesNum. Nutanix_Prism gets
 * NutanixActionShares; every other provider uses these base values.
 */
public class CpeActionShares {

	/**
	 * Kept for subclasses; none of the base getters read it.
	 */
	protected final ProviderType providerType;
	
	public CpeActionShares (ProviderType providerType) {
		this.providerType = providerType;
	}
	
	public static CpeActionShares create(ProviderType providerType) {
		
		CpeActionShares shares;
		
		// A null providerType fails here with a NullPointerException, because Java switches on an
		// enum value.
		switch (providerType) {
		case Nutanix_Prism:
			shares = new NutanixActionShares();
			break;
		default:
			shares = new CpeActionShares(providerType);
			break;
		}
		
		return shares;
	}

	public int getVmInfoShares() {
		return 35;
	}

	public int getListVmShares() {
		return 60;
	}

	public int getPowerOnVmShares() {
		return 12;
	}

	public int getPowerOffVmShares() {
		return 12;
	}

	public int getShutdownVmShares() {
		return 20;
	}
	
	/**
	 * Adds the delay one share per second. For example, a 30 second delay gives 20 + 30 = 50.
	 */
	public int getShutdownVmShares(int delaytimeInSec) {
		// This calls the no-argument overload, so a subclass that overrides it also changes this
		// sum.
		return getShutdownVmShares() + delaytimeInSec;
	}
	public int getRestartVmShares() {
		return 10;
	}

	public int getResetVmShares() {
		return 10;
	}

	public int getSnapshotVmShares() {
		return 40;
	}

	public int getCreateSnapshotShares() {
		return 40;
	}

	public int getDeleteAllSnapshotsShares() {
		return 20;
	}

	public int getDeleteVmShares() {
		return 10;
	}

	public int getMoveVmContainerShares() {
		return 10;
	}

	public int getCreateVmContainerShares() {
		return 5;
	}

	public int getDeleteVmContainerShares() {
		return 5;
	}

	public int getCloneFromVmShares() {
		return 30;
	}

	public int getCloneFromTemplateShares() {
		return 60;
	}

	public int getUpdateVtpmShares() {
		return 5;
	}

	public int getCreateTemplateShares() {
		// At 100 this is the largest base weight, above the 60 for listing VMs or cloning from a
		// template.
		return 100;
	}

	public int getDeleteTemplateShares() {
		return 50;
	}
}
