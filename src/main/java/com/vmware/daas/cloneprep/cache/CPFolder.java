/*
 * Keeps a cached folder's basic properties (child types, child entities and disabled methods),
 * which are filled through the nested setters and read back by the getters. Those child types
 * decide the folder's classification. transformVmFolder turns the folder into a VcVmFolder tree,
 * looking up each child folder in the store and converting it the same way. The datacenter moid is
 * computed once and then reused.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.FolderType;
import com.vmware.daas.cloneprep.service.vcobject.VcFolder;
import com.vmware.daas.cloneprep.service.vcobject.VcObject;
import com.vmware.daas.cloneprep.service.vcobject.VcVmFolder;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;

import java.util.ArrayList;
import java.util.Set;

/**
 * Folder Type Cached inventory object
 *
 */

public class CPFolder extends CachedObject {

    public CPFolder(FolderStore fStore, String moid) {
        super(fStore, moid);

    }


    /**
     * Holds the folder's properties; the getters below read straight from it, so they return
     * whatever the setters last stored, or null if nothing was set.
     */
    final BasicProperties basic = new BasicProperties();

    private String dcMoid;

    /**
     * Get the child entities of this folder.
     * @return The child entities
     */
    public MoType.MoTypeIdPair[] getChildEntity() {
        return basic.childEntity;
    }

    /**
     * Get the child type of this folder.
     * @return The child type
     */
    public Set<String> getChildType() {
        return basic.childType;
    }

    /**
     * Get the list of disabled method for this folder.
     * @return The disabled method list
     */
    public String[] getDisabledMethod() {
        return basic.disabledMethod;
    }

    @Override
    public String getDataCenterMoid() {
        // Only a non-null result is cached, so a null from the superclass makes the next call ask
        // again.
        if(dcMoid != null){
            return dcMoid;
        }
        dcMoid = super.getDataCenterMoid();
        return dcMoid;
    }

    /**
     * Get the type of this folder.
     * @return The folder type
     */
    public FolderType getFolderType() {
        // Checks run in a fixed order and the first match wins: a folder whose child types are
        // {Folder, VirtualMachine, Network} is classified VM_FOLDER. A set such as {Folder,
        // StoragePod, Datastore} falls through to DATASTORE_FOLDER.
        if (!getChildType().contains("Folder")) {
            // Folders that cannot hold sub-folders are not classified
            return FolderType.UNKNOWN;
        }
        if (getChildType().contains("VirtualMachine")) {
            return FolderType.VM_FOLDER;
        }
        if (getChildType().contains("Network")) {
            return FolderType.NETWORK_FOLDER;
        }
        if (getChildType().contains("Datacenter")) {
            return FolderType.DATACENTER_FOLDER;
        }
        if (getChildType().contains("Datastore")) {
            return FolderType.DATASTORE_FOLDER;
        }
        if (getChildType().contains("ComputeResource")) {
            return FolderType.HOST_FOLDER;
        }
        return FolderType.UNKNOWN;
    }

    /**
     * Basic property for Folder
     */
    public static class BasicProperties {

        private String[] disabledMethod;
        private MoType.MoTypeIdPair[] childEntity;
        private Set<String> childType;


        /**
         * Stores the given references as they are; no copy is made.
         */
        public void setChildType(Set<String> childType) {
            this.childType = childType;
        }


        public void setDisabledMethod(String [] disabledMethod) {
            this.disabledMethod = disabledMethod;
        }

        public void setChildEntity(MoType.MoTypeIdPair[] childEntity) {
            this.childEntity = childEntity;
        }
    }

    /**
     * Builds the tree depth-first. A folder with no child entities yields an empty subFolders
     * list, not null.
     */
    public VcVmFolder transformVmFolder() {
        VcVmFolder ret = new VcVmFolder();
        transformFolder(ret);
        ret.subFolders = new ArrayList<>();
        MoType.MoTypeIdPair[] typeIdPairs = getChildEntity();
        if (typeIdPairs != null && typeIdPairs.length > 0) {
            for (MoType.MoTypeIdPair pair: typeIdPairs) {
                try {
                    // Children of other types, such as virtual machines, are skipped.
                    if (pair.getMoType() == MoType.FOLDER) {
                        CPFolder folder = (CPFolder) store.getObject(MoType.FOLDER.toString(), pair.getMoId());
                        ret.subFolders.add(folder.transformVmFolder());
                    }
                } catch (CPVcSubsystemException | CPVcException e) {
                    // A child that can't be read from the cache is logged and left out, and its
                    // siblings are still converted.
                    logger.error("Error getting the subfolder object from the cache " + pair.getMoId());
                }
            }
        }
        return ret;
    }

    private void transformFolder(VcFolder folder) {
        // The moid is set first so that the warning below can name the folder.
        folder.moid = getMoid();
        folder.name = getName();
        try {
            folder.path = getPath();
        } catch (Exception e) {
            // On failure the path stays unset, and the folder is still returned.
            logger.warn("Failed to get path for folder {}.", folder.moid);
        }
    }


    @Override
    public VcObject transform() {
        // Returns null; transformVmFolder gives the converted form for VM folders.
        return null;
    }


    private static final CPLogger logger = new CPLogger(CPFolder.class);
}
