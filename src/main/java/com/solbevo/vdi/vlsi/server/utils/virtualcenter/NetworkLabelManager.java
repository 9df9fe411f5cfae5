/*
 * Builds the network labels a VC host or cluster can offer, for the remote NetworkLabel service.
 * The VC record is loaded from the ADAM store and its networks are read through the VirtualCenter
 * wrapper. Each network node is then turned into a NetworkLabelInfo carrying a switch type,
 * incompatibility flags and, for usable distributed port groups, a free port count read over one
 * borrowed VC connection. The instance methods check privileges first and then call the static
 * worker. The spec-based lookup filters that same list by network type.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.adamwrapper.adam.AdamVCManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcwrapper.Connection4;
import com.solbevo.vdi.vcwrapper.InventoryNetworkNode;
import com.solbevo.vdi.vcwrapper.MoConstants;
import com.solbevo.vdi.vcwrapper.exception.VCInvalidRequest;
import com.solbevo.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel.NetworkLabelData;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel.NetworkLabelIncompatibleReasons;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel.NetworkLabelInfo;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel.NetworkLabelSpec;
import com.solbevo.vdi.vlsi.constants.vdi.utils.virtualcenter.NetworkLabelConstants;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.solbevo.vdi.vlsi.server.entity.NetworkLabelIdX;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NetworkLabelManager {

    private static final Logger log = Logger.getLogger(NetworkLabelManager.class);
    /**
     * Caller context; it supplies both the permission check and the VDIContext handed to the
     * static worker.
     */
    private final ViewAPIContext apiCtx;

    public NetworkLabelManager(ViewAPIContext ctx) {
        this.apiCtx = ctx;
    }

    /**
     * Returns an empty array when the host or cluster has no networks of a recognised type.
     */
    public NetworkLabelInfo[] listByHostOrCluster(HostOrClusterId clusterId) {
        // Passing clusterId lets the check be made against that entity; holding either of the two
        // view privileges is enough.
        PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, clusterId,
                Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
                "Insufficient permission to read network labels by host or cluster");

        List<NetworkLabelInfo> retVals = listByHostOrCluster(apiCtx.getVDIContext(), clusterId);

        return retVals.toArray(new NetworkLabelInfo[retVals.size()]);
    }

    /**
     * Static and free of permission checks, so callers must check privileges themselves, as both
     * instance methods do. Lookup failures become entity-not-found faults, VC read failures become
     * unexpected or invalid-request faults, and one port count failure aborts the whole list.
     */
    public static List<NetworkLabelInfo> listByHostOrCluster(VDIContext ctx, HostOrClusterId clusterId) {
        List<NetworkLabelInfo> retVals = new ArrayList<NetworkLabelInfo>();
        HostOrClusterIdX hostOrClusterIdX = new HostOrClusterIdX(clusterId);

        VirtualCenterIdX vcIdX = hostOrClusterIdX.getVirtualCenterId();
        VC vc = null;
        // An ADAM error and a missing record are reported the same way, as entity-not-found on the
        // VC id.
        try {
            vc = (VC) AdamVCManager.getInstance().getById(ctx, vcIdX.getInternalId());
        } catch (ADAMServerException ase) {
            throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
        }
        if (vc == null) {
            throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
        }

        IVirtualCenter virtualCenter = new VirtualCenter();

        List<InventoryNetworkNode> networkInventoryNodes;
        try {
            // The network list is read before any connection is borrowed, so a failure here needs
            // no release.
            networkInventoryNodes = virtualCenter.getNetworkFromVC(vc, hostOrClusterIdX.getHostOrClusterPath());
        } catch (VCObjectNotFoundException vconfe) {
            throw FaultUtil.createEntityNotFound(hostOrClusterIdX, "Host or cluster not found");
        } catch (VCServerException vcse) {
            throw FaultUtil.createUnexpectedFault(vcse, "Could not read networks from VC");
        } catch (VCInvalidRequest e) {
            throw FaultUtil.createInvalidRequest(e);
        } catch (VCUnexpectedFault e) {
            throw FaultUtil.createUnexpectedFault(e);
        }

        // The connection is taken inside the outer try, so the finally returns it even when a
        // later port count read throws. If getConnection itself throws, connection is still null
        // when releaseConnection runs.
        Connection4 connection = null;
        try {
            try {
                connection = VirtualCenter.getConnection(vc);
            } catch (VCServerException vcse) {
                throw FaultUtil.createUnexpectedFault(vcse, "Unable to connect to VC.");
            }

            for (InventoryNetworkNode node : networkInventoryNodes) {
                NetworkLabelInfo info = new NetworkLabelInfo();
                NetworkLabelData data = new NetworkLabelData();
                info.setData(data);

                // Distributed port groups are tested first, then opaque networks, then plain
                // networks. A node of any other type is logged and skipped, so the result can be
                // shorter than the node list.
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
                // Each flag is true only when the node reports the matching reason; a node with no
                // reasons gets three false flags.
                NetworkLabelIncompatibleReasons reasons = new NetworkLabelIncompatibleReasons();
                reasons.dvsUplinkPort = node.getIncompatibleReasons().contains(InventoryNetworkNode.IncompatibleReason.DVS_UPLINK_PORT);
                reasons.notConfiguredOnAllHosts = node.getIncompatibleReasons().contains(InventoryNetworkNode.IncompatibleReason.NOT_CONFIGURED_ON_ALL_HOSTS);
                reasons.vmcNetworks = node.getIncompatibleReasons().contains(InventoryNetworkNode.IncompatibleReason.VMC_NETWORK);
                data.setIncompatibleReasons(reasons);

                // Only distributed port group nodes get a label type, a maximum port count and
                // possibly a free port count; the other switch types leave these unset.
                if (node.isDVSPortGroupNode()) {
                    data.setLabelType(node.getPortGroupType());
                    data.setMaxNumOfPort(node.getMaxPortCount());
                    // When either flag is set, availablePorts stays unset rather than zero.
                    if (!reasons.dvsUplinkPort && !reasons.notConfiguredOnAllHosts) {
                        // No point in trying if the port group will cause it to fail anyway.
                        try {
                            int count = connection.getFreePortCountForPortgroup(node.getDVS(), node.getNetworkKey());
                            data.setAvailablePorts(count);
                        } catch (VCServerException vcse) {
                            // This abort happens inside the outer try, so the connection is still
                            // released.
                            throw FaultUtil.createUnexpectedFault(vcse, "Could not read available port count from VC");
                        }
                    }
                }
                // The id is built from the VC id and the unescaped name. The MOR value becomes the
                // refId, so two labels with the same name on one VC get equal ids but different
                // refIds.
                info.setId(new NetworkLabelIdX(vcIdX, node.getUnescapedName()));
                info.setRefId(node.getMor().getValue());
                retVals.add(info);
            }
        } finally {
            VirtualCenter.releaseConnection(vc.getId(), connection);
        }
        return retVals;
    }

    /**
     * This method checks only VC_CONFIG_VIEW, with no target entity, unlike listByHostOrCluster,
     * which accepts either of two privileges scoped to the cluster.
     */
    public NetworkLabelInfo[] listByNetworkLabelSpec(NetworkLabelSpec spec) {
        PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.VC_CONFIG_VIEW,
                "Insufficient permission to read network labels by host or cluster");
        // A null or empty network type skips validation and means no filter. A non-empty value
        // must be one of the NetworkLabelConstants network types, or an INVALID_NETWORK_TYPE
        // invalid-request fault is thrown before VC is contacted.
        if (!StringUtils.isEmpty(spec.getNetworkType()) && !NetworkLabelConstants.NetworkType.contains(spec.getNetworkType())) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.INVALID_NETWORK_TYPE.name(), "Invalid value for network type");
        }
        // The static worker is called directly, so the cluster-scoped privilege check in the
        // public listByHostOrCluster is not repeated here.
        List<NetworkLabelInfo> networkList = listByHostOrCluster(apiCtx.getVDIContext(), spec.getHostOrClusterId());
        if (spec.getNetworkType() != null && !spec.getNetworkType().isEmpty()) {
            String switchType = null;
            // Maps the vSphere network type name onto the switch type strings set by the worker.
            // For example, "Network" keeps only entries whose switch type is STANDARD_SWITCH.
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
            }
            List<NetworkLabelInfo> retVals = new ArrayList<NetworkLabelInfo>();
            for (NetworkLabelInfo info : networkList) {
                if (switchType.equals(info.getData().getSwitchType())) {
                    retVals.add(info);
                }
            }
            return retVals.toArray(new NetworkLabelInfo[retVals.size()]);
        } else {
            // With no network type given, the full list is returned unfiltered.
            return networkList.toArray(new NetworkLabelInfo[networkList.size()]);
        }
    }

}
