/*
 * Lists the virtual network adapters of a base-image snapshot, a VM template or a base-image VM
 * and returns them as API info objects. Each public instance method checks for a global or VC
 * config view privilege on the given id, then calls the static overload of the same name with the
 * VDI context and turns the list into an array. The static overloads resolve the VC record from
 * the directory, ask a new VirtualCenter wrapper for the adapters, and map lookup errors to
 * entity-not-found or unexpected faults. convertNics then builds the id, name, MAC address and
 * network type for each adapter.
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
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmTemplateId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkInterfaceCard.NetworkInterfaceCardData;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkInterfaceCard.NetworkInterfaceCardInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.BaseImageSnapshotIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.vmware.vdi.vlsi.server.entity.NetworkInterfaceCardIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.entity.VmTemplateIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.vmware.vim25.Description;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualEthernetCardOpaqueNetworkBackingInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NetworkInterfaceCardManager {

   private static final Logger log = Logger.getLogger(NetworkInterfaceCardManager.class);

   /**
    * Caller's context, used for the privilege checks and as the source of the VDI context.
    */
   private final ViewAPIContext apiCtx;

   public NetworkInterfaceCardManager(final ViewAPIContext ctx) {
      this.apiCtx = ctx;
   }

   public NetworkInterfaceCardInfo[] listBySnapshot(final BaseImageSnapshotId snapshotId) {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx,
                                                snapshotId,
                                                Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW,
                                                              AdminPrivilege.VC_CONFIG_VIEW),
                                                "Insufficient privilege to read NICs");
      final List<NetworkInterfaceCardInfo> retVals = listBySnapshot(apiCtx.getVDIContext(),
                                                                    snapshotId);
      // The array is a copy of the list in the same order; an empty list gives an empty array.
      return retVals.toArray(new NetworkInterfaceCardInfo[retVals.size()]);
   }

   /**
    * Performs no privilege check, so callers holding only a VDI context must check access
    * themselves.
    */
   public static List<NetworkInterfaceCardInfo> listBySnapshot(final VDIContext ctx,
                                                               final BaseImageSnapshotId snapshotId) {
      // The snapshot id carries both the VC id and the id of the base VM that owns the snapshot.
      final BaseImageSnapshotIdX snapshotIdX = new BaseImageSnapshotIdX(snapshotId);
      final VirtualCenterIdX vcIdX = snapshotIdX.getVirtualCenterId();
      final BaseImageVmIdX vmIdX = snapshotIdX.getBaseImageVmId();

      VC vc = null;
      try {
         // A directory error is reported as a missing VC, the same fault as a null result.
         vc = (VC) AdamVCManager.getInstance().getById(ctx, vcIdX.getInternalId());
      } catch (final ADAMServerException ase) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }

      if (vc == null) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }
      final IVirtualCenter virtualCenter = new VirtualCenter();
      final List<VirtualEthernetCard> nics;
      try {
         // The VM is passed by both moid and path, and the snapshot by its path within that VM.
         nics = virtualCenter.getNICsFromSnapshot(vc, vmIdX.getVmMoid(), vmIdX.getVmPath(),
                                                  snapshotIdX.getSnapshotPath());
      }
      catch (final VCObjectNotFoundException vconfe) {
         // The path in the exception decides which entity is reported missing. The VM path is
         // compared first, so if it equals the snapshot path the VM fault wins. The comparison is
         // null-safe.
         if (StringUtils.equals(vconfe.getPath(), vmIdX.getVmPath())) {
            throw FaultUtil.createEntityNotFound(vmIdX,
                                                 "Could not find snapshot's vm in VC");
         }
         if (StringUtils.equals(vconfe.getPath(), snapshotIdX.getSnapshotPath())) {
            throw FaultUtil.createEntityNotFound(snapshotIdX,
                                                 "Could not find snapshot in VC");
         }
         // A not-found path that matches neither the VM nor the snapshot is not attributed to
         // either entity.
         throw FaultUtil.createUnexpectedFault(vconfe,
                                               "Could not read nics from snapshot");
      }
      catch (final VCServerException vcse) {
         throw FaultUtil.createUnexpectedFault(vcse,
                                               "Could not read nics from snapshot");
      } catch (final VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }
      // The VC record is passed on so that each adapter's ref id can be derived from it.
      return convertNics(vcIdX, nics, vc);
   }

   public NetworkInterfaceCardInfo[] listByTemplate(final VmTemplateId templateId) {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx,
                                                templateId,
                                                Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW,
                                                              AdminPrivilege.VC_CONFIG_VIEW),
                                                "Insufficient privilege to read NICs");
      // Same flow as the snapshot case, keyed by the template id.
      final List<NetworkInterfaceCardInfo> retVals = listByTemplate(apiCtx.getVDIContext(),
                                                                    templateId);
      return retVals.toArray(new NetworkInterfaceCardInfo[retVals.size()]);
   }

   /**
    * No privilege check here. Templates are read with the same VM call as base-image VMs, using
    * the template's path.
    */
   public static List<NetworkInterfaceCardInfo> listByTemplate(final VDIContext ctx,
                                                               final VmTemplateId templateId) {
      final VmTemplateIdX templateIdX = new VmTemplateIdX(templateId);
      final VirtualCenterIdX vcIdX = templateIdX.getVirtualCenterId();

      VC vc = null;
      try {
         vc = (VC) AdamVCManager.getInstance().getById(ctx, vcIdX.getInternalId());
      } catch (final ADAMServerException ase) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }

      if (vc == null) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }
      final IVirtualCenter virtualCenter = new VirtualCenter();
      final List<VirtualEthernetCard> nics;
      try {
         nics = virtualCenter.getNICsFromVM(vc, templateIdX.getTemplatePath());
      }
      catch (final VCObjectNotFoundException vconfe) {
         // Only a missing object at the template's own path is reported as a missing template.
         if (StringUtils.equals(vconfe.getPath(), templateIdX.getTemplatePath())) {
            throw FaultUtil.createEntityNotFound(templateIdX,
                                                 "Could not find template in VC");
         }
         throw FaultUtil.createUnexpectedFault(vconfe,
                                               "Could not read nics from template");
      }
      catch (final VCServerException vcse) {
         throw FaultUtil.createUnexpectedFault(vcse,
                                               "Could not read nics from template");
      } catch (final VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }
      return convertNics(vcIdX, nics, vc);
   }

   public NetworkInterfaceCardInfo[] listByBaseImageVm(final BaseImageVmId baseImageVmId) {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx,
                                                baseImageVmId,
                                                Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW,
                                                              AdminPrivilege.VC_CONFIG_VIEW),
                                                "Insufficient privilege to read NICs");
      // Same flow as the other two listings, keyed by the base-image VM id.
      final List<NetworkInterfaceCardInfo> retVals = listByBaseImageVm(apiCtx.getVDIContext(),
                                                                       baseImageVmId);
      return retVals.toArray(new NetworkInterfaceCardInfo[retVals.size()]);
   }

   /**
    * Reads adapters straight from the VM by path, with no snapshot involved and no privilege
    * check.
    */
   public static List<NetworkInterfaceCardInfo> listByBaseImageVm(final VDIContext ctx,
                                                                  final BaseImageVmId baseImageVmId) {
      final BaseImageVmIdX baseImageVmIdX = new BaseImageVmIdX(baseImageVmId);
      final VirtualCenterIdX vcIdX = baseImageVmIdX.getVirtualCenterId();

      VC vc = null;
      try {
         vc = (VC) AdamVCManager.getInstance().getById(ctx, vcIdX.getInternalId());
      } catch (final ADAMServerException ase) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }

      if (vc == null) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }
      final IVirtualCenter virtualCenter = new VirtualCenter();
      final List<VirtualEthernetCard> nics;
      try {
         nics = virtualCenter.getNICsFromVM(vc, baseImageVmIdX.getVmPath());
      }
      catch (final VCObjectNotFoundException vconfe) {
         // Only a missing object at the VM's own path is reported as a missing base image VM; any
         // other path becomes an unexpected fault.
         if (StringUtils.equals(vconfe.getPath(), baseImageVmIdX.getVmPath())) {
            throw FaultUtil.createEntityNotFound(baseImageVmIdX,
                                                 "Could not find base vm image in VC");
         }
         throw FaultUtil.createUnexpectedFault(vconfe,
                                               "Could not read nics from base image vm");
      }
      catch (final VCServerException vcse) {
         throw FaultUtil.createUnexpectedFault(vcse,
                                               "Could not read nics from base image vm");
      } catch (final VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }
      return convertNics(vcIdX, nics, vc);
   }

   /**
    * Returns an empty list for a null input. Adapters with no device info or an empty label are
    * logged by MAC address and left out, so the result can be shorter than the input.
    */
   private static List<NetworkInterfaceCardInfo> convertNics(final VirtualCenterIdX vcIdX,
                                                             final List<VirtualEthernetCard> nics,
                                                             final VC vc) {
      final List<NetworkInterfaceCardInfo> retVals = new ArrayList<>();
      if (nics == null) {
         return retVals;
      }
      for (final VirtualEthernetCard nic : nics) {
         // These objects are created before the checks below, and any adapter that is skipped is
         // simply discarded.
         final NetworkInterfaceCardInfo info = new NetworkInterfaceCardInfo();
         final NetworkInterfaceCardData data = new NetworkInterfaceCardData();
         info.setData(data);
         final Description nicDeviceInfo = nic.getDeviceInfo();
         if (nicDeviceInfo == null) {
            log.error("Found a nic with no device info: {}", nic.getMacAddress());
            continue;
         }
         final String nicName = nicDeviceInfo.getLabel();
         if (StringUtils.isEmpty(nicName)) {
            log.error("Found a nic with no name: {}", nic.getMacAddress());
            continue;
         }
         // The MAC address is copied as reported, even if it is null.
         data.setMacAddress(nic.getMacAddress());
         data.setName(nicName);

         final VirtualDeviceBackingInfo backingInfo = nic.getBacking();

         // Only these three backing kinds set a network type; any other backing, or none, leaves
         // it unset.
         if (backingInfo instanceof VirtualEthernetCardNetworkBackingInfo) {
            data.setNetworkType("Network");
         } else if (backingInfo instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
            data.setNetworkType("DistributedVirtualPortgroup");
         } else if (backingInfo instanceof VirtualEthernetCardOpaqueNetworkBackingInfo) {
            data.setNetworkType("OpaqueNetwork");
         }

         // The id combines the VC id with the adapter label, so two adapters sharing a label get
         // the same id.
         info.setId(new NetworkInterfaceCardIdX(vcIdX, nicName));
         // The ref id is derived from the VC's object GUID and the label, so it is stable for the
         // same VC and label.
         info.setRefId(Util.generateUUIDString(vc.getObjectGUID(), nicName));

         retVals.add(info);
      }
      return retVals;
   }
}
