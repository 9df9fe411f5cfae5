/*
 * Lists the virtual network cards of a VM taken from one of three sources: a base image snapshot,
 * a VM template or a base image VM. Each source has an instance method that runs a view-privilege
 * check and returns an array. Each also has a static overload that takes a VDIContext, loads the
 * VC record, reads the cards through a VirtualCenter wrapper and maps VC errors to faults. All
 * three overloads end in convertNics. That method turns each card into an info entry holding the
 * MAC address, label, backing network type, an id and a ref id, and it drops cards that have no
 * device info or no label.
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
import com.solbevo.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VmTemplateId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkInterfaceCard.NetworkInterfaceCardData;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkInterfaceCard.NetworkInterfaceCardInfo;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.BaseImageSnapshotIdX;
import com.solbevo.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.solbevo.vdi.vlsi.server.entity.NetworkInterfaceCardIdX;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.entity.VmTemplateIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.solbevo.vim25hic.Description;
import com.solbevo.vim25hic.VirtualDeviceBackingInfo;
import com.solbevo.vim25hic.VirtualEthernetCard;
import com.solbevo.vim25hic.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.solbevo.vim25hic.VirtualEthernetCardNetworkBackingInfo;
import com.solbevo.vim25hic.VirtualEthernetCardOpaqueNetworkBackingInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NetworkInterfaceCardManager {

   private static final Logger log = Logger.getLogger(NetworkInterfaceCardManager.class);
   /**
    * Caller context, used for the privilege check and as the source of the VDIContext passed to
    * the static overloads.
    */
   private final ViewAPIContext apiCtx;

   public NetworkInterfaceCardManager(final ViewAPIContext ctx) {
      this.apiCtx = ctx;
   }

   public NetworkInterfaceCardInfo[] listBySnapshot(final BaseImageSnapshotId snapshotId) {
      // The check is scoped to the snapshot id and accepts either view privilege; it runs before
      // any VC access.
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, snapshotId,
         Arrays.asList(new AdminPrivilege[]{AdminPrivilege.GLOBAL_CONFIG_VIEW,
            AdminPrivilege.VC_CONFIG_VIEW}),
         "Insufficient privilege to read NICs");

      final List<NetworkInterfaceCardInfo> retVals = listBySnapshot(
         this.apiCtx.getVDIContext(), snapshotId);
      // Turns the list from the static overload into the array form that API callers receive.
      return retVals.toArray(new NetworkInterfaceCardInfo[retVals.size()]);
   }

   /**
    * The snapshot id carries both the VC id and the base image VM id, so one argument is enough to
    * locate the snapshot.
    */
   public static List<NetworkInterfaceCardInfo> listBySnapshot(final VDIContext ctx,
                                                               final BaseImageSnapshotId snapshotId) {
      final BaseImageSnapshotIdX snapshotIdX = new BaseImageSnapshotIdX(snapshotId);
      final VirtualCenterIdX vcIdX = snapshotIdX.getVirtualCenterId();
      final BaseImageVmIdX vmIdX = snapshotIdX.getBaseImageVmId();

      VC vc = null;
      try {
         // A directory error and a null result both produce the same VC not-found fault.
         vc = (VC) AdamVCManager.getInstance().getById(ctx, vcIdX.getInternalId());
      } catch (final ADAMServerException ase) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }

      if (null == vc) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }

      final IVirtualCenter virtualCenter = new VirtualCenter();

      List<VirtualEthernetCard> nics;
      try {
         // The VM is identified by both its managed object id and its path, and the snapshot by
         // its path within that VM.
         nics = virtualCenter.getNICsFromSnapshot(vc, vmIdX.getVmMoid(),
            vmIdX.getVmPath(), snapshotIdX.getSnapshotPath());
      } catch (final VCObjectNotFoundException vconfe) {
         // The missing path is compared with the VM path first and then with the snapshot path, so
         // the fault names whichever entity is missing; a path that matches neither becomes an
         // unexpected fault.
         if (StringUtils.equals(vconfe.getPath(), vmIdX.getVmPath())) {
            throw FaultUtil.createEntityNotFound(vmIdX, "Could not find snapshot's vm in VC");
         }
         if (StringUtils.equals(vconfe.getPath(), snapshotIdX.getSnapshotPath())) {
            throw FaultUtil.createEntityNotFound(snapshotIdX, "Could not find snapshot in VC");
         }

         throw FaultUtil.createUnexpectedFault(vconfe, "Could not read nics from snapshot");
      } catch (final VCServerException vcse) {
         throw FaultUtil.createUnexpectedFault(vcse, "Could not read nics from snapshot");
      } catch (final VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }

      // Every branch above either sets nics or throws, so nics is assigned by this point.
      return convertNics(vcIdX, nics, vc);
   }

   public NetworkInterfaceCardInfo[] listByTemplate(final VmTemplateId templateId) {
      // Uses the same two view privileges as the other entry points, here scoped to the template
      // id.
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, templateId,
         Arrays.asList(new AdminPrivilege[]{AdminPrivilege.GLOBAL_CONFIG_VIEW,
            AdminPrivilege.VC_CONFIG_VIEW}),
         "Insufficient privilege to read NICs");

      final List<NetworkInterfaceCardInfo> retVals = listByTemplate(this.apiCtx.getVDIContext(),
         templateId);
      return retVals.toArray(new NetworkInterfaceCardInfo[retVals.size()]);
   }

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

      if (null == vc) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }

      final IVirtualCenter virtualCenter = new VirtualCenter();
      List<VirtualEthernetCard> nics;

      try {
         // A template is read through the same VM call as a base image VM, using only its path.
         nics = virtualCenter.getNICsFromVM(vc, templateIdX.getTemplatePath());
      } catch (final VCObjectNotFoundException vconfe) {
         // Only a missing path equal to the template path counts as the template being absent; any
         // other missing path is reported as unexpected.
         if (StringUtils.equals(vconfe.getPath(), templateIdX.getTemplatePath())) {
            throw FaultUtil.createEntityNotFound(templateIdX, "Could not find template in VC");
         }

         throw FaultUtil.createUnexpectedFault(vconfe, "Could not read nics from template");
      } catch (final VCServerException vcse) {
         throw FaultUtil.createUnexpectedFault(vcse, "Could not read nics from template");
      } catch (final VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }

      return convertNics(vcIdX, nics, vc);
   }

   public NetworkInterfaceCardInfo[] listByBaseImageVm(final BaseImageVmId baseImageVmId) {
      // Uses the same privilege rule, scoped to the base image VM id.
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, baseImageVmId,
         Arrays.asList(new AdminPrivilege[]{AdminPrivilege.GLOBAL_CONFIG_VIEW,
            AdminPrivilege.VC_CONFIG_VIEW}),
         "Insufficient privilege to read NICs");

      final List<NetworkInterfaceCardInfo> retVals = listByBaseImageVm(this.apiCtx.getVDIContext(),
         baseImageVmId);
      return retVals.toArray(new NetworkInterfaceCardInfo[retVals.size()]);
   }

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

      if (null == vc) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }

      final IVirtualCenter virtualCenter = new VirtualCenter();
      List<VirtualEthernetCard> nics;
      try {
         // Unlike the snapshot case, only the VM path is passed here and not the managed object
         // id.
         nics = virtualCenter.getNICsFromVM(vc, baseImageVmIdX.getVmPath());
      } catch (final VCObjectNotFoundException vconfe) {
         if (StringUtils.equals(vconfe.getPath(), baseImageVmIdX.getVmPath())) {
            throw FaultUtil.createEntityNotFound(baseImageVmIdX, "Could not find base vm image in VC");
         }

         throw FaultUtil.createUnexpectedFault(vconfe, "Could not read nics from base image vm");
      } catch (final VCServerException vcse) {
         throw FaultUtil.createUnexpectedFault(vcse, "Could not read nics from base image vm");
      } catch (final VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }

      return convertNics(vcIdX, nics, vc);
   }

   /**
    * A null list gives an empty list; otherwise the output keeps the input order but may hold
    * fewer entries because invalid cards are skipped.
    */
   private static List<NetworkInterfaceCardInfo> convertNics(final VirtualCenterIdX vcIdX, final List<VirtualEthernetCard> nics, final VC vc) {
      final List<NetworkInterfaceCardInfo> retVals = new ArrayList<NetworkInterfaceCardInfo>();
      if (null == nics) {
         return retVals;
      }

      for (final VirtualEthernetCard nic : nics) {
         // The info and data objects are created before validation, and a skipped card's objects
         // are simply discarded.
         final NetworkInterfaceCardInfo info = new NetworkInterfaceCardInfo();
         final NetworkInterfaceCardData data = new NetworkInterfaceCardData();
         info.setData(data);

         final Description nicDeviceInfo = nic.getDeviceInfo();
         // A card without device info has no label, so it is logged by MAC address and skipped.
         if (null == nicDeviceInfo) {
            log.error("Found a nic with no device info: {}", nic.getMacAddress());
            continue;
         }

         final String nicName = nicDeviceInfo.getLabel();
         // The label becomes the id key below, so a card with a null or empty label is skipped
         // instead of getting a nameless id.
         if (StringUtils.isEmpty(nicName)) {
            log.error("Found a nic with no name: {}", nic.getMacAddress());
            continue;
         }

         data.setMacAddress(nic.getMacAddress());
         data.setName(nicName);

         final VirtualDeviceBackingInfo backingInfo = nic.getBacking();
         // Only the three known backing classes set a network type; any other backing, or a null
         // one, leaves the type unset.
         if (backingInfo instanceof VirtualEthernetCardNetworkBackingInfo) {
            data.setNetworkType("Network");
         } else if (backingInfo instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
            data.setNetworkType("DistributedVirtualPortgroup");
         } else if (backingInfo instanceof VirtualEthernetCardOpaqueNetworkBackingInfo) {
            data.setNetworkType("OpaqueNetwork");
         }

         // The id pairs the VC id with the label, so two cards on the same VC with the same label
         // get the same id.
         info.setId(new NetworkInterfaceCardIdX(vcIdX, nicName));
         // The ref id is built from the VC's object GUID and the label, so it depends on the same
         // pair as the id.
         info.setRefId(Util.generateUUIDString(vc.getObjectGUID(), nicName));
         retVals.add(info);
      }

      return retVals;
   }
}
