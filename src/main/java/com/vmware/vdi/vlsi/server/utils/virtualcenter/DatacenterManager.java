package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.vcwrapper.InventoryNode;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datacenter;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DatacenterIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Manages {@link Datacenter} objects.
 */
public class DatacenterManager {
   private final ViewAPIContext apiCtx;

   public DatacenterManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }

   /**
    * Returns the Datacenters on a specified virtual center.
    *
    * @param vcId The id of the virtual center. Must not be null.
    * @return the datacenters. May be an empty array but not null.
    */
   public Datacenter.DatacenterInfo[] list(VirtualCenterId vcId) {
      // The privilege check runs before the VC id is parsed or looked up, so a caller without
      // VC_CONFIG_VIEW gets a permission fault even for a VC that does not exist.
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx,
            Arrays.asList(new AdminPrivilege[]{AdminPrivilege.VC_CONFIG_VIEW}),
            "Insufficient permission to perform operation");

      final VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);
      final List<Datacenter.DatacenterInfo> dcList = DatacenterManager.listDatacentersByVc(
            apiCtx.getVDIContext(), vcIdX);

      return dcList.toArray(new Datacenter.DatacenterInfo[dcList.size()]);
   }

   /**
    * Returns Datacenters for a specified virtual center.
    *
    * @param ctx the VDI context
    * @param vcIdX The id of the virtual center. Must not be null.
    * @return a list of datacenters. May be empty if there are no datacenters but not null.
    */
   public static List<Datacenter.DatacenterInfo> listDatacentersByVc(
         VDIContext ctx, VirtualCenterIdX vcIdX) {
      return listDatacenterByVc(ctx, vcIdX, null);
   }

   /**
    * When nodeList is non-null it also receives the raw inventory nodes; the public overload
    * passes null.
    */
   private static List<Datacenter.DatacenterInfo> listDatacenterByVc(
         VDIContext ctx, VirtualCenterIdX vcIdX, List<InventoryNode> nodeList) {

      final IVirtualCenter virtualCenter = new VirtualCenter();
      List<InventoryNode> nodes;
      try {
         nodes = virtualCenter.getDatacentersFromVC(ctx, vcIdX.getInternalId());
         if (nodeList != null) {
            nodeList.addAll(nodes);
         }
      } catch (ADAMServerException e) {
         // An ADAM lookup failure is reported as the VC entity not being found, not as an
         // unexpected fault.
         throw FaultUtil.createEntityNotFound(vcIdX,
               "Requested entity does not exist");
      } catch (VCServerException e) {
         throw FaultUtil.createUnexpectedFault(e,
               "Unexpected exception while fetching datacenters from the virtual center.");
      } catch (VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }

      // Null and empty results both return Collections.emptyList(), which is immutable, so callers
      // must copy it before adding.
      if (nodes == null || nodes.isEmpty()) {
         return Collections.emptyList();
      }
      final List<Datacenter.DatacenterInfo> dcList = new ArrayList<Datacenter.DatacenterInfo>();
      for (final InventoryNode node : nodes) {
         dcList.add(DatacenterManager.buildDatacenterInfo(vcIdX, node));
      }
      return dcList;
   }

   private static Datacenter.DatacenterInfo buildDatacenterInfo(
         VirtualCenterIdX vcIdX, InventoryNode node) {
      final Datacenter.DatacenterInfo info = new Datacenter.DatacenterInfo();
      info.base = new Datacenter.DatacenterBase();
      // The id combines the VC id with the inventory path, while refId comes from the managed
      // object reference value.
      info.setId(new DatacenterIdX(vcIdX, node.getPath()));

      info.base.name = node.getName();
      info.base.path = node.getPath();
      info.setRefId(node.getMor().getValue());
      return info;
   }

}
