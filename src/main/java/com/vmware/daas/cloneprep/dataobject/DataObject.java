/*
 * The base type for data objects, each of which reports the lock ordinal of its kind. The order of
 * the enum fixes each kind's ordinal position.
 */
package com.vmware.daas.cloneprep.dataobject;

public abstract class DataObject {

	/**
	 * Counts the enum constants, which is 13 in the list below.
	 */
	public static final int LOCK_ORDINAL_NUM = DataObjectLockOrdinal.values().length;

	/**
	 * Each constant's ordinal() is its position in this list, so inserting or reordering constants
	 * changes the values for every later kind.
	 */
	public enum DataObjectLockOrdinal {

		Invalid,

		RequestDo,

		TaskStateDo,

		SimCloneDo, ReplicaDo,

		DeploymentGroupDo,

		AdConfigEntryDo, VcConfigEntryDo,

		AuthorizedUserDo,

		GuestComputerNameDo,

		VmNameDo,

		SequenceNumDo,

		SimDbVersionDo

	}

	/**
	 * Returns the lock ordinal of this kind of data object.
	 */
	public abstract DataObjectLockOrdinal getLockOrdinal();
}
