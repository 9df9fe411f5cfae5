/*
 * Kinds of inventory folder, with UNKNOWN for any other kind.
 */
package com.vmware.daas.cloneprep.common;

public enum FolderType {
   DATACENTER_FOLDER,
   VM_FOLDER,
   HOST_FOLDER,
   DATASTORE_FOLDER,
   NETWORK_FOLDER,
   UNKNOWN
}
