package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.adamwrapper.adam.AdamVCManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.coreadmin.vccache.CachedComputeResource;
import com.solbevo.vdi.coreadmin.vccache.CachedDatacenter;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcwrapper.InventorySnapshotNode;
import com.solbevo.vdi.vcwrapper.VcCachingManager;
import com.solbevo.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that read VC records from LDAP and resolve inventory paths and identifiers
 * through the VC cache. The cache lookups return null rather than throwing when nothing matches.
 */
public class VirtualCenterUtil {

  private static final Logger log = Logger
      .getLogger(VirtualCenterUtil.class);

  /**
   * Get ADAM VC instance provided the context, given its id as provided by the APP.
   *
   * @param vdiCtx
   *          ADAM VDI Context.
   * @param vcIdX
   *          VC id as provided by the APP.
   * @return
   *          VC from ADAM.
   */
  public static VC getAdamVC(final VDIContext vdiCtx, final VirtualCenterIdX vcIdX) {
    final VC vc;
    try {
      // The LDAP lookup is keyed by the internal id of the app-supplied VC id. This method never
      // returns null: a missing record or a failed lookup always ends in a thrown fault.
      vc = (VC) AdamVCManager
        .getInstance()
        .getById(vdiCtx, vcIdX.getInternalId());
      if (vc == null) {
        throw FaultUtil.createEntityNotFound(vcIdX,
            "Could not find VC instance in LDAP");
      }
    } catch (EntityNotFound e) {
      throw e;
    } catch (Exception e) {
      throw FaultUtil.createUnexpectedFault(e,
          "Error reading VC instance from LDAP");
    }
    return vc;
  }

  /**
   * Get ADAM VC instance provided the VC id as provided by the APP.
   * We get the default adam context.
   *
   * @param vcIdX
   *          VC id as provided by the APP.
   * @return
   *          VC from ADAM.
   */
  public static VC getAdamVCWithDefaultContext(final VirtualCenterIdX vcIdX) {
    // The default context is closed once the lookup finishes. Failure to obtain it becomes an
    // unexpected fault here.
    try (VDIContext vdiCtx = VDIContext.getDefaultContext()) {
      return VirtualCenterUtil.getAdamVC(vdiCtx, vcIdX);
    } catch (ADAMConnectionFailedException e) {
      throw FaultUtil
        .createUnexpectedFault(e, "Error obtaining the default context");
    }
  }

  /**
   * get datacenter path from a sub path using the VC cache.
   *
   * @param vcId
   *          VC ID.
   * @param subPath
   *          VC path of a sub resource.
   * @return
   *          VC path of datacenter.
   */
  public static String getDatacenterPathBySubpath(final String vcId,
      final String subPath) {
    final VcCachingManager vccache = new VcCachingManager(vcId);
    final List<String> datacenterMoids = vccache.getDatacenterMoids();
    // A null moid list, a missing datacenter entry or no matching prefix all yield null. subPath
    // must be non-null.
    if (datacenterMoids != null) {
      for (final String datacenterMoid : datacenterMoids) {
        final CachedDatacenter datacenter = vccache.getDatacenter(datacenterMoid);
        if (datacenter != null) {
          // The trailing slash keeps a datacenter from matching a sibling whose name it prefixes:
          // "/DC1/" matches "/DC1/host/h1" but not "/DC10/host/h1". The first match in the cache's
          // moid order wins, and the untrimmed path is returned.
          final String vcPath = datacenter.getFullVcPath().trim().concat("/");
          if (subPath.startsWith(vcPath)) {
            return datacenter.getFullVcPath();
          }
        }
      }
    }
    return null;
  }

  /**
   * Get datacenter path from full datastore MOID using VC cache.
   * @param vcId
   *          VC ID.
   * @param datastoreMoid
   *          full datastore moid.
   * @return
   *          VC path of datacenter.
   */
  public static String getDatacenterPathByDatastoreMOID(final String vcId,
      final String datastoreMoid) {
    final VcCachingManager vccache = new VcCachingManager(vcId);
    final CachedDatacenter datacenter = vccache.getDatacenterByDatastoreMoid(datastoreMoid);
    // Null when the cache has no datacenter for this datastore moid.
    if (datacenter != null) {
      return datacenter.getFullVcPath();
    }
    return null;
  }

  /**
   * Get host path given the datastore source path using the VC cache.
   *
   * @param vcId
   *          VC ID.
   * @param datastorePath
   *          VC path of datastore.
   * @return
   *          VC path of host or cluster.
   */
  public static String getHostOrClusterPathByDatastorePath(final String vcId,
      final String datastorePath) {
    final VcCachingManager vccache = new VcCachingManager(vcId);
    final CachedComputeResource cachedHostOrCluster = vccache
        .getComputeResourceByDatastorePath(datastorePath);
    // Null when the cache maps no host or cluster to this datastore path.
    if (cachedHostOrCluster == null) {
      return null;
    }
    return cachedHostOrCluster.getFullVcPath();
  }

  /**
   * Get host or cluster path by provided SDRS cluster path using the VC cache.
   *
   * @param vcId
   *          VC ID.
   * @param sdrsClusterPath
   *          VC path of SDRS cluster.
   * @return
   *          VC path of host or cluster.
   */
  public static String getHostOrClusterPathBySdrsClusterPath(final String vcId,
      final String sdrsClusterPath) {
    final VcCachingManager vccache = new VcCachingManager(vcId);
    final CachedComputeResource cachedHostOrCluster = vccache
        .getComputeResourceBySdrsClusterPath(sdrsClusterPath);
    if (cachedHostOrCluster == null) {
      return null;
    }
    return cachedHostOrCluster.getFullVcPath();
  }

  /**
   * Get VM configuration instance uuid from the cached VM instance.
   *
   * @param vcId
   *          VC ID.
   * @param vmMoid
   *          VM Moid.
   * @return
   *          vm instance uuid.
   */
  public static String getVmInstanceUuidByVmMoid(final String vcId, final String vmMoid) {
    final VcCachingManager vccache = new VcCachingManager(vcId);
    final CachedVirtualMachine cachedVirtualMachine = vccache.getVirtualMachine(vmMoid);
    // Null when the VM moid is not in the cache for this VC.
    if (cachedVirtualMachine == null) {
      return null;
    }
    return cachedVirtualMachine.getConfigInstanceUuid();
  }

  /**
   * Get the snapshot id of the VM snapshot with the given moid.
   *
   * @return
   *          snapshot id, or null if no snapshot matches.
   */
  public static Integer getSnapshotId(VirtualCenterIdX vcIdX, String vmMoid, String snapshotMoid) {
	    // Throws a fault if the VC record cannot be read, so there is no null to check.
	    VC vc = VirtualCenterUtil.getAdamVCWithDefaultContext(vcIdX);
	    IVirtualCenter virtualCenter = new VirtualCenter();
	    
	    // Starts as an empty list so that a VCServerException, which is only logged, leaves
	    // nothing to search and the method returns null. A VCUnexpectedFault is rethrown as a
	    // fault instead.
	    List<InventorySnapshotNode> snapshotList = new ArrayList<>();
	    try {

			snapshotList  = virtualCenter.getSnapshotListForVM(vc, vmMoid);
		} catch (VCServerException e) {			
		    log.debug("Failed to get snapshot list of VM", e);
		} catch (VCUnexpectedFault e) {
			throw FaultUtil
	        .createUnexpectedFault(e);
		}
	    
	    for(InventorySnapshotNode snapshotNode : snapshotList) {
	    	// Only the MOR value is compared, not its type. The id of the first matching node is
	    	// returned.
	    	if(snapshotNode.getMor().getValue().equals(snapshotMoid)) {
	    		return snapshotNode.getSnapshotId();
	    	}
	    }
	    
	    return null;
	  
  }
  
}
