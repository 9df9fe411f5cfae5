/*
 * Lists the networks a vCenter host or cluster can use and turns each into a NetworkLabelInfo.
 * Each entry describes the switch type, name and incompatibility reasons, and distributed port
 * groups also get port counts. The instance methods check the caller's privileges and then
 * delegate to the static listByHostOrCluster. That method resolves the VC record, reads the
 * network inventory from VC, then borrows a VC connection to query free port counts.
 * listByNetworkLabelSpec reuses that list and can filter it by a requested network type; the only
 * state is the API context given to the constructor.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcwrapper.Connection4;
import com.vmware.vdi.vcwrapper.InventoryNetworkNode;
import com.vmware.vdi.vcwrapper.MoConstants;
import com.vmware.vdi.vcwrapper.exception.VCInvalidRequest;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel;
import com.vmware.vdi.vlsi.constants.vdi.utils.virtualcenter.NetworkLabelConstants;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.vmware.vdi.vlsi.server.entity.NetworkLabelIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Class implementing network labels on VC server
 */
public class NetworkLabelManager {
   private static final Logger log = Logger.getLogger(NetworkLabelManager.class);
   /**
    * Supplies both the target of the privilege checks and the VDIContext used for the VC lookup.
    */
   private final ViewAPIContext apiCtx;

   public NetworkLabelManager(final ViewAPIContext ctx) {
      this.apiCtx = ctx;
   }

   /**
    * List the network labels for a host or cluster
    *
    * @param clusterId HostOrCluster to be queried
    * @return list of network labels
    */
   public NetworkLabel.NetworkLabelInfo[] listByHostOrCluster(final HostOrClusterId clusterId) {
      // Passes if the caller holds either global or VC configuration view rights on the given host
      // or cluster; the static overload below performs no such check.
      PermissionUtil.enforceAtLeastOnePrivilege(this.apiCtx, clusterId, Arrays.asList(
            AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient permission to read network labels by host or cluster");
      final List<NetworkLabel.NetworkLabelInfo> retVals = listByHostOrCluster(this.apiCtx.getVDIContext(), clusterId);
      return retVals.toArray(new NetworkLabel.NetworkLabelInfo[retVals.size()]);
   }

   /**
    * List the network labels for a host or cluster
    *
    * @param ctx       VDI Context
    * @param clusterId HostOrCluster to be queried
    * @return list of network labels
    */
   public static List<NetworkLabel.NetworkLabelInfo> listByHostOrCluster(final VDIContext ctx,
         final HostOrClusterId clusterId) {
      // The VC identifier is derived from the host-or-cluster id itself, so no separate VC
      // argument is needed.
      final List<NetworkLabel.NetworkLabelInfo> retVals = new ArrayList<>();
      final HostOrClusterIdX hostOrClusterIdX = new HostOrClusterIdX(clusterId);
      final VirtualCenterIdX vcIdX = hostOrClusterIdX.getVirtualCenterId();

      final VC vc;
      try {
         vc = (VC) AdamVCManager.getInstance().getById(ctx, vcIdX.getInternalId());
      } catch (final ADAMServerException ase) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }

      // getById can also return null, which is reported the same way as a directory failure, so
      // callers see one not-found fault for both cases.
      if (vc == null) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }

      final IVirtualCenter virtualCenter = new VirtualCenter();
      final List<InventoryNetworkNode> networkInventoryNodes;
      // Inventory is read before a connection is borrowed; a missing host or cluster becomes
      // entity-not-found, while VC errors become unexpected or invalid-request faults.
      try {
         networkInventoryNodes = virtualCenter
               .getNetworkFromVC(vc, hostOrClusterIdX.getHostOrClusterPath());
      } catch (final VCObjectNotFoundException vconfe) {
         throw FaultUtil.createEntityNotFound(hostOrClusterIdX, "Host or cluster not found");
      } catch (final VCServerException vcse) {
         throw FaultUtil.createUnexpectedFault(vcse, "Could not read networks from VC");
      } catch (final VCInvalidRequest e) {
         throw FaultUtil.createInvalidRequest(e);
      } catch (final VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }

      // Declared outside the try so the finally block can pass it back, even when getConnection
      // itself fails and c is still null.
      Connection4 c = null;
      try {
         c = VirtualCenter.getConnection(vc);
         for (final InventoryNetworkNode node : networkInventoryNodes) {
            final NetworkLabel.NetworkLabelInfo info = new NetworkLabel.NetworkLabelInfo();
            final NetworkLabel.NetworkLabelData data = new NetworkLabel.NetworkLabelData();
            info.setData(data);

            // Checks are ordered distributed, opaque, then standard; a node matching none is
            // logged and skipped, so the result can hold fewer entries than the inventory list.
            if (MoConstants.isDVSNetworkType(node.getMor().getType())) {
               data.setSwitchType("DISTRIBUTED_VIRTUAL_SWITCH");
            } else if (MoConstants.isOpaqueNetworkType(node.getMor().getType())) {
               data.setSwitchType("NSX_NETWORK_SWITCH");
            } else if (MoConstants.isNetworkType(node.getMor().getType())) {
               data.setSwitchType("STANDARD_SWITCH");
            } else {
               log.warn("Unrecognized network label switch type: " + node.getMor().getType());
               continue;
            }
            data.setName(node.getUnescapedName());
            final NetworkLabel.NetworkLabelIncompatibleReasons reasons =
                  new NetworkLabel.NetworkLabelIncompatibleReasons();
            // Each flag is true only when the node's reason set contains the matching enum value;
            // a node with an empty set gets all three false.
            reasons.dvsUplinkPort =
                  node.getIncompatibleReasons().contains(InventoryNetworkNode.IncompatibleReason.DVS_UPLINK_PORT);
            reasons.notConfiguredOnAllHosts =
                  node.getIncompatibleReasons()
                        .contains(InventoryNetworkNode.IncompatibleReason.NOT_CONFIGURED_ON_ALL_HOSTS);
            reasons.vmcNetworks =
                  node.getIncompatibleReasons().contains(InventoryNetworkNode.IncompatibleReason.VMC_NETWORK);

            data.setIncompatibleReasons(reasons);

            // Label type and maximum port count are set only for distributed port groups; other
            // switch types leave them unset.
            if (node.isDVSPortGroupNode()) {
               data.setLabelType(node.getPortGroupType());
               data.setMaxNumOfPort(node.getMaxPortCount());
               // Free ports are queried from VC only when the port group is neither an uplink nor
               // missing on some hosts; otherwise available ports stays unset.
               if (!reasons.dvsUplinkPort && !reasons.notConfiguredOnAllHosts) {
                  try {
                     final int count = c.getFreePortCountForPortgroup(node.getDVS(), node.getNetworkKey());
                     data.setAvailablePorts(count);
                  } catch (final VCServerException vcse) {
                     throw FaultUtil.createUnexpectedFault(vcse, "Could not read available port count from VC");
                  }
               }
            }
            // The id combines the VC id with the unescaped name, while refId carries the raw
            // managed object reference value.
            info.setId(new NetworkLabelIdX(vcIdX, node.getUnescapedName()));
            info.setRefId(node.getMor().getValue());
            retVals.add(info);
         }
      } catch (final VCServerException vcse) {
         throw FaultUtil.createUnexpectedFault(vcse, "Unable to connect to VC.");
      } finally {
         // Runs on success and on every failure after the inventory read, releasing the connection
         // under this VC's id.
         VirtualCenter.releaseConnection(vc.getId(), c);
      }
      return retVals;
   }

   public NetworkLabel.NetworkLabelInfo[] listByNetworkLabelSpec(final NetworkLabel.NetworkLabelSpec spec) {

      // Requires VC configuration view only and calls the static listing directly, so the
      // either-privilege check of the instance listByHostOrCluster does not apply here.
      PermissionUtil.enforcePrivilege(this.apiCtx, AdminPrivilege.VC_CONFIG_VIEW,
            "Insufficient permission to read network labels by host or cluster");

      // A non-empty type must appear in NetworkLabelConstants.NetworkType before any VC work is
      // done; null or empty means no filter.
      if (!StringUtils.isEmpty(spec.getNetworkType())
          && !NetworkLabelConstants.NetworkType.contains(spec.getNetworkType())) {
         throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.INVALID_NETWORK_TYPE.name(),
               "Invalid value for network type");
      }

      final List<NetworkLabel.NetworkLabelInfo> networkList = listByHostOrCluster(
            this.apiCtx.getVDIContext(), spec.getHostOrClusterId());

      if (spec.getNetworkType() != null && !spec.getNetworkType().isEmpty()) {
         String switchType = null;
         // Maps the requested managed object type name to the switch type string set during
         // listing; for example "Network" keeps only entries marked STANDARD_SWITCH.
         switch (spec.getNetworkType()) {
            case "OpaqueNetwork":
               switchType = "NSX_NETWORK_SWITCH";
               break;
            case "DistributedVirtualPortgroup":
               switchType = "DISTRIBUTED_VIRTUAL_SWITCH";
               break;
            case "Network":
               switchType = "STANDARD_SWITCH";
               break;
            default:
               break;
         }
         // Filter based on switch type
         final List<NetworkLabel.NetworkLabelInfo> retVals = new ArrayList<>();
         for (final NetworkLabel.NetworkLabelInfo info : networkList) {
            if (switchType.equals(info.getData().getSwitchType())) {
               retVals.add(info);
            }
         }
         return retVals.toArray(new NetworkLabel.NetworkLabelInfo[retVals.size()]);
      }

      // With no type requested, every listed label is returned unfiltered.
      return networkList
            .toArray(new NetworkLabel.NetworkLabelInfo[networkList.size()]);
   }
}
