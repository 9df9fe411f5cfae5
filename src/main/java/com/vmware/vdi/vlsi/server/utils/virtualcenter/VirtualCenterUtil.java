/*
 * Provides static lookups that resolve a vCenter entry from the directory and turn inventory
 * identifiers into paths, UUIDs and snapshot ids. Directory lookups go through AdamVCManager, and
 * failures become EntityNotFound or unexpected faults via FaultUtil. The path and UUID helpers
 * each build a fresh VcCachingManager for the given vCenter id and return null when the cache has
 * no match. getSnapshotId chains the two sides: it loads the directory entry, then asks the
 * vCenter wrapper for the VM's snapshot list.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.coreadmin.vccache.CachedComputeResource;
import com.vmware.vdi.coreadmin.vccache.CachedDatacenter;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcwrapper.InventorySnapshotNode;
import com.vmware.vdi.vcwrapper.VcCachingManager;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.List;

public class VirtualCenterUtil {

    private static final Logger log = Logger.getLogger(VirtualCenterUtil.class);

    /**
     * Use the provided context to find a VC instance, and return it as an ADAM
     * object.
     *
     * Throws an entity-not-found fault if the VC object cannot be found in the
     * directory, and an unexpected fault if anything goes wrong with reading it.
     */
    public static VC getAdamVC(VDIContext vdiCtx, VirtualCenterIdX vcIdX) {
        try {
            VC vc = (VC) AdamVCManager.getInstance().getById(vdiCtx,
                    vcIdX.getInternalId());
            // A null from the directory means the id is unknown. The fault is created here so
            // callers can tell a missing entry apart from a read error.
            if (vc == null) {
                throw FaultUtil.createEntityNotFound(vcIdX,
                        "Could not find VC instance in LDAP");
            }
            return vc;
        } catch (EntityNotFound e) {
            throw e;
        } catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e,
                    "Error reading VC instance from LDAP");
        }
    }

    public static VC getAdamVCWithDefaultContext(VirtualCenterIdX vcIdX) {
        // try-with-resources closes the default context as soon as getAdamVC returns. Faults from
        // getAdamVC pass through unchanged; only a failure to open the context is wrapped here.
        try (VDIContext vdiCtx = VDIContext.getDefaultContext()) {
            return getAdamVC(vdiCtx, vcIdX);
        } catch (ADAMConnectionFailedException e) {
            throw FaultUtil.createUnexpectedFault(e,
                    "Error obtaining the default context");
        }
    }

    public static String getDatacenterPathBySubpath(String vcId, String subPath) {

        VcCachingManager vccache = new VcCachingManager(vcId);
        List<String> datacenterMoids = vccache.getDatacenterMoids();

        if (datacenterMoids != null) {
            for (String datacenterMoid : datacenterMoids) {
                CachedDatacenter datacenter = vccache
                        .getDatacenter(datacenterMoid);
                if (datacenter != null) {
                    // A trailing slash is appended so the match lands on a whole path segment.
                    // With a datacenter path /dc1 and subPath /dc1/vm/a, the prefix /dc1/ matches
                    // and /dc1 is returned, while subPath /dc10/vm is skipped. The untrimmed path
                    // is returned, and the first datacenter in moid order that matches wins.
                    String vcPath = datacenter.getFullVcPath().trim()
                            .concat("/");
                    if (subPath.startsWith(vcPath)) {
                        return datacenter.getFullVcPath();
                    }
                }
            }
        }
        // Reached when the cache has no datacenter list, or when no datacenter path is a prefix of
        // subPath.
        return null;
    }

    public static String getDatacenterPathByDatastoreMOID(String vcID,
            String datastoreMoid) {
        VcCachingManager vccache = new VcCachingManager(vcID);
        CachedDatacenter datacenter = vccache
                .getDatacenterByDatastoreMoid(datastoreMoid);
        if (datacenter != null) {
            return datacenter.getFullVcPath();
        }
        return null;
    }

    public static String getHostOrClusterPathByDatastorePath(String vcId,
            String datastorePath) {
        VcCachingManager vccache = new VcCachingManager(vcId);

        CachedComputeResource cachedHostOrCluster = vccache
                .getComputeResourceByDatastorePath(datastorePath);
        if (cachedHostOrCluster == null) {
            return null;
        }
        return cachedHostOrCluster.getFullVcPath();
    }

    public static String getHostOrClusterPathBySdrsClusterPath(String vcId,
            String sdrsClusterPath) {
        VcCachingManager vccache = new VcCachingManager(vcId);

        CachedComputeResource cachedHostOrCluster = vccache
                .getComputeResourceBySdrsClusterPath(sdrsClusterPath);
        if (cachedHostOrCluster == null) {
            return null;
        }
        return cachedHostOrCluster.getFullVcPath();
    }

    public static String getVmInstanceUuidByVmMoid(String vcId, String vmMoid) {
        VcCachingManager vccache = new VcCachingManager(vcId);

        CachedVirtualMachine cachedVirtualMachine = vccache
                .getVirtualMachine(vmMoid);
        if (cachedVirtualMachine == null) {
            return null;
        }
        return cachedVirtualMachine.getConfigInstanceUuid();
    }

    public static Integer getSnapshotId(VirtualCenterIdX vcIdX,
            String vmMoid, String snapshotMoid) {
        VC vc = getAdamVCWithDefaultContext(vcIdX);
        IVirtualCenter virtualCenter = new VirtualCenter();
        List<InventorySnapshotNode> snapshotList = new ArrayList<>();

        try {
            // On VCServerException the list stays empty, so the loop is skipped and null is
            // returned, just as for an unknown snapshot. A VCUnexpectedFault is converted to a
            // fault instead.
            snapshotList = virtualCenter.getSnapshotListForVM(vc, vmMoid);
        } catch (VCServerException e) {
            log.debug("Failed to get snapshot list of VM", e);
        } catch (VCUnexpectedFault e) {
            throw FaultUtil.createUnexpectedFault(e);
        }

        for (InventorySnapshotNode snapshotNode : snapshotList) {
            // Snapshots are matched by the string value of their managed object reference, and the
            // first match supplies the id.
            if (snapshotNode.getMor().getValue().equals(snapshotMoid)) {
                return snapshotNode.getSnapshotId();
            }
        }
        return null;
    }
}
