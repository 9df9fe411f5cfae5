/*
 * Stores and serves image management asset records in a DAL object store. Each record ties an
 * image management version to a virtual center and to either a VM template or a VM plus one of its
 * snapshots. Creation validates the spec, rejects a second asset for the same version and virtual
 * center, and resolves MOIDs through the VC cache into path-based ids. It saves those paths next
 * to the info so reads can rebuild the ids later. Create, update and delete each emit a success or
 * failure event from a finally block. Lookups by tag resolve the tag's version and return the
 * single available asset for a virtual center, and deletion is refused while any tag of the
 * asset's version is in use on that virtual center.
 */
package com.solbevo.vdi.vlsi.server.utils.imagemanagement;

import com.solbevo.vdi.adamwrapper.adam.AdamVCManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcwrapper.VcCachingManager;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementAssetId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.fault.EntityInUse;
import com.solbevo.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageSnapshot;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.BaseImageSnapshotIdX;
import com.solbevo.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.solbevo.vdi.vlsi.server.entity.DatacenterIdX;
import com.solbevo.vdi.vlsi.server.entity.EntityIdX;
import com.solbevo.vdi.vlsi.server.entity.ImageManagementAssetIdX;
import com.solbevo.vdi.vlsi.server.entity.ImageManagementVersionIdX;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.entity.VmTemplateIdX;
import com.solbevo.vdi.vlsi.server.util.BulkOperationTracker;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.solbevo.vdi.vlsi.server.utils.virtualcenter.BaseImageSnapshotManager;
import com.solbevo.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import com.solbevo.vdi.vlsi.server.vdi.utils.imagemanagement.ImageManagementAssetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ImageManagementAssetManager {
   private static final Logger log = Logger.getLogger(ImageManagementAssetManager.class);
   /**
    * Stateless helpers shared by every instance; they validate specs and copy info fields to and
    * from DAL partial objects.
    */
   private static final ImageManagementAssetUtil.ImageManagementAssetInfoUtil INFO_UTIL = new ImageManagementAssetUtil.ImageManagementAssetInfoUtil();
   private static final ImageManagementAssetUtil.ImageManagementAssetSpecUtil SPEC_UTIL = new ImageManagementAssetUtil.ImageManagementAssetSpecUtil();
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
   /**
    * Request context; it supplies the privileges checked by every public call, the DAL context for
    * the store and the VDI context for vCenter lookups.
    */
   private ViewAPIContext ctx = null;
   private final DALObjectStore imAssetStore;

   public ImageManagementAssetManager(ViewAPIContext apiCtx) {
      this.ctx = apiCtx;
      // The store is bound to this context's DAL context, so a manager instance serves one request
      // context only.
      this.imAssetStore = ImageManagementAssetEntityDefinition.INFO_ENTITY.getObjectStore(this.ctx.getDALContext());
   }

   /**
    * Each spec is created on its own, and a failure does not stop the loop. A failed spec leaves a
    * null slot in ids, so positions still match specs; for example, with three specs where the
    * second fails, ids holds id, null, id. The tracker then decides from the collected results and
    * exceptions whether to raise PartialFailureFault.
    */
   public ImageManagementAssetId[] createAssets(ImageManagementAsset.ImageManagementAssetSpec[] specs) throws PartialFailureFault {
      ImageManagementAssetId[] ids = new ImageManagementAssetId[specs.length];
      BulkOperationTracker<ImageManagementAssetId> opTracker = new BulkOperationTracker<>(specs.length);

      for (int i = 0; i < specs.length; ++i) {
         try {
            ids[i] = this.create(specs[i]);
            opTracker.addResult(ids[i]);
         } catch (Exception e) {
            opTracker.addException(e);
         }
      }

      opTracker.checkForFault("Not all image managment assets could be created successfully");
      return ids;
   }

   /**
    * The event type starts as failed and only becomes updated after the write succeeds, so the
    * finally block reports the real outcome even when a fault is thrown. The current info is read
    * through get, which also enforces the view privileges, then merged with the update map and
    * validated before anything is written.
    */
   public void update(ImageManagementAssetId id, MapEntry[] updates) {
      EventType eventType = EventType.VLSI_IM_ASSET_UPDATE_FAILED;
      ImageManagementAssetIdX idX = new ImageManagementAssetIdX(id);

      try {
         PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to update image management asset.");
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);
         log.debug("ImageManagementAsset update request. ID: {}, UpdateMap: {}", id, updateMap);

         // get already throws entity-not-found for a missing asset; the second lookup below needs
         // its own handling because the record can vanish between the two reads.
         ImageManagementAsset.ImageManagementAssetInfo info = this.get(id);
         INFO_UTIL.update(info, updateMap);
         INFO_UTIL.validate(info);
         DALObjectStore.DALPartialObject po;
         try {
            po = this.imAssetStore.get(idX.getInternalId());
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(idX, "Requested entity ImageManagementAsset does not exist", new Object[0]);
         }

         // Only the fields INFO_UTIL writes are changed here; the VM, snapshot and template path
         // attributes stored at creation are left as they were.
         INFO_UTIL.write(info, ImageManagementAssetEntityDefinition.INFO_ENTITY, po);
         po.write();
         eventType = EventType.VLSI_IM_ASSET_UPDATED;
      } finally {
         this.createAndEmitEvent(idX, eventType);
      }

   }

   /**
    * The event type starts as failed and changes to deleted only after both removals finish. An
    * in-use or not-found fault therefore leaves the record in place and emits a failure event.
    */
   public void delete(ImageManagementAssetId id) {
      EventType eventType = EventType.VLSI_IM_ASSET_DELETE_FAILED;
      ImageManagementAssetIdX idX = new ImageManagementAssetIdX(id);

      try {
         PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to delete image management asset.");
         DALObjectStore.DALPartialObject po;
         try {
            po = this.imAssetStore.get(idX.getInternalId());
            // Runs before any removal, so an asset still used by a pool or farm is refused with
            // nothing deleted.
            this.checkIfUsedInPoolOrFarm(idX, po);
            po.delete();
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(id, "Failed to find the specified ImageManagementAsset", new Object[0]);
         }

         this.imAssetStore.delete(idX.getInternalId());
         eventType = EventType.VLSI_IM_ASSET_DELETED;
      } finally {
         this.createAndEmitEvent(idX, eventType);
      }

   }

   /**
    * Either view privilege is enough. A missing record becomes an entity-not-found fault, and
    * getInfo rebuilds the template or VM and snapshot ids and the datacenter from the stored
    * attributes.
    */
   public ImageManagementAsset.ImageManagementAssetInfo get(ImageManagementAssetId id) {
      ImageManagementAssetIdX idX = new ImageManagementAssetIdX(id);
      PermissionUtil.enforceAtLeastOnePrivilege(this.ctx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW), "Insufficient privilege to read image management asset.");
      DALObjectStore.DALPartialObject po;
      try {
         po = this.imAssetStore.get(idX.getInternalId());
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idX, "Requested entity ImageManagementAsset does not exist", new Object[0]);
      }

      ImageManagementAsset.ImageManagementAssetInfo info = this.getInfo(idX, po);
      return info;
   }

   /**
    * Either view privilege is enough; fetchAssets returns an empty array when the version has no
    * assets.
    */
   public ImageManagementAsset.ImageManagementAssetInfo[] listByImageManagementVersion(ImageManagementVersionId imageManagementVersion) {
      PermissionUtil.enforceAtLeastOnePrivilege(this.ctx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW), "Insufficient privilege to read image management asset.");
      return this.fetchAssets(imageManagementVersion);
   }

   /**
    * idX stays null until the privilege, spec and duplicate checks have passed, so an event for a
    * create that fails early carries no asset id. populateInfoFromSpec contacts the virtual center
    * and the VC cache, so a bad MOID fails before the partial object exists.
    */
   private ImageManagementAssetIdX create(ImageManagementAsset.ImageManagementAssetSpec spec) {
      EventType eventType = EventType.VLSI_IM_ASSET_ADD_FAILED;
      ImageManagementAssetIdX idX = null;

      try {
         PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to create image management asset.");
         log.debug("ImageManagementAssetSpec: {}", spec);
         SPEC_UTIL.validate(spec);
         this.validateAsset(spec);
         // The no-argument constructor allocates the new asset's id; its internal id keys the DAL
         // object.
         idX = new ImageManagementAssetIdX();
         ImageManagementAsset.ImageManagementAssetInfo info = new ImageManagementAsset.ImageManagementAssetInfo();
         this.populateInfoFromSpec(info, spec);
         log.debug("About to create a Image Management Asset");
         DALObjectStore.DALPartialObject po = this.imAssetStore.createPartialObject(idX.getInternalId());
         INFO_UTIL.write(info, ImageManagementAssetEntityDefinition.INFO_ENTITY, po);
         // populateBaseFromSpec fills either the template id or both the VM and snapshot ids,
         // never a mix. Only the matching path attributes are stored, which getInfo later reads
         // back to rebuild the same ids.
         if (info.base.vmTemplateId != null) {
            po.set(ImageManagementAssetEntityDefinition.INFO_TEMPLATE_PATH, (new VmTemplateIdX(info.base.vmTemplateId)).getTemplatePath());
         } else {
            po.set(ImageManagementAssetEntityDefinition.INFO_VM_PATH, (new BaseImageVmIdX(info.base.vmId)).getVmPath());
            po.set(ImageManagementAssetEntityDefinition.INFO_SNAPSHOT_PATH, (new BaseImageSnapshotIdX(info.base.vmSnapshotId)).getSnapshotPath());
         }

         // Persisting happens last, so any earlier fault leaves no partial record behind.
         po.create();
         eventType = EventType.VLSI_IM_ASSET_ADDED;
      } finally {
         this.createAndEmitEvent(idX, eventType);
      }

      return idX;
   }

   private void populateInfoFromSpec(ImageManagementAsset.ImageManagementAssetInfo info, ImageManagementAsset.ImageManagementAssetSpec spec) {
      info.base = new ImageManagementAsset.ImageManagementAssetBase();
      this.populateBaseFromSpec(info.base, spec);
   }

   /**
    * The virtual center must be known to the ADAM manager; a server error on lookup becomes an
    * entity-not-found fault naming the given virtual center.
    */
   private void populateBaseFromSpec(ImageManagementAsset.ImageManagementAssetBase base, ImageManagementAsset.ImageManagementAssetSpec spec) {
      VirtualCenterIdX vcIdX = new VirtualCenterIdX(spec.virtualCenter);
      String vcInternalId = vcIdX.getInternalId();
      VC vc = null;

      try {
         vc = (VC) AdamVCManager.getInstance().getById(this.ctx.getVDIContext(), vcInternalId);
      } catch (ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(spec.virtualCenter, "Requested entity does not exist", new Object[0]);
      }

      // Exactly one mode is allowed: a template MOID alone, or a VM MOID together with a snapshot
      // MOID. For example, a template MOID plus a VM MOID is an invalid request, and a VM MOID
      // without a snapshot MOID is also an invalid request.
      if (StringUtils.isNotEmpty(spec.vmTemplateMoid)) {
         if (StringUtils.isNotEmpty(spec.vmMoid) || StringUtils.isNotEmpty(spec.vmSnapshotMoid)) {
            throw FaultUtil.createInvalidRequest("When vmTemplateMoid is specified, vmMoid and vmSnapshotMoid cannot be specified.", new Object[0]);
         }

         base.vmTemplateMoid = spec.vmTemplateMoid;
         base.vmTemplateId = this.getVmTemplateIdX(spec, vc, vcIdX);
      } else {
         // Throws unless both the VM MOID and the snapshot MOID are non-empty.
         if (!StringUtils.isNotEmpty(spec.vmMoid) || !StringUtils.isNotEmpty(spec.vmSnapshotMoid)) {
            throw FaultUtil.createInvalidRequest("Either templateMoid or (virtualMachineMoid with snapshotMoid) are required for asset creation.", new Object[0]);
         }

         base.vmMoid = spec.vmMoid;
         base.vmSnapshotMoid = spec.vmSnapshotMoid;
         // The VM id is resolved first because the snapshot lookup is scoped to that VM.
         BaseImageVmIdX baseImageVmIdX = this.getBaseImageVmIdX(spec, vc, vcIdX);
         base.vmId = baseImageVmIdX;
         base.vmSnapshotId = this.getBaseImageSnapshotIdX(spec, baseImageVmIdX);
      }

      // The remaining fields are copied as given, and the spec utility's validation is the only
      // check they receive.
      base.status = spec.status;
      base.cloneType = spec.cloneType;
      base.imageType = spec.imageType;
      base.additionalDetails = spec.additionalDetails;
      base.imageManagementStream = spec.imageManagementStream;
      base.imageManagementVersion = spec.imageManagementVersion;
      base.virtualCenter = spec.virtualCenter;
   }

   /**
    * Keeps at most one asset per pair of virtual center and version.
    * getByImageManagementVersionAndVirtualCenter depends on this when it expects exactly one
    * match.
    */
   private void validateAsset(ImageManagementAsset.ImageManagementAssetSpec spec) {
      AttrFilter filter = AttrFilter.And(new AttrFilter[]{AttrFilter.checkIsEquals(ImageManagementAssetEntityDefinition.INFO_VC_ID, spec.virtualCenter), AttrFilter.checkIsEquals(ImageManagementAssetEntityDefinition.INFO_VERSION_ID, spec.imageManagementVersion)});
      int count = this.imAssetStore.countWithFilter(filter);
      if (count > 0) {
         throw FaultUtil.createInvalidRequest("An image management asset already exists in the version for the virtual center.", new Object[0]);
      }
   }

   /**
    * Looks the template MOID up in the VC cache for the virtual center's internal id. The
    * resulting id holds the template's full VC path, which create stores as the template path.
    */
   private VmTemplateIdX getVmTemplateIdX(ImageManagementAsset.ImageManagementAssetSpec spec, VC vc, VirtualCenterIdX vcIdX) {
      try {
         CachedVirtualMachine vmTemplate = (new VcCachingManager(vcIdX.getInternalId())).getVirtualMachine(spec.vmTemplateMoid);
         if (vmTemplate == null) {
            throw FaultUtil.createInvalidArgument(ImageManagementAssetEntityDefinition.SPEC_CNAME.vmTemplateMoid, "Virtual machine template with MOID '%s' does not exists", new Object[]{spec.vmTemplateMoid});
         } else {
            return new VmTemplateIdX(vcIdX, vmTemplate.getFullVcPath());
         }
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Unexpected exception while fetching VM template by MOID from the virtual center.", new Object[0]);
      }
   }

   /**
    * Same cache lookup for a VM. The id keeps both the full VC path and the MOID, so getInfo can
    * rebuild it from stored values.
    */
   private BaseImageVmIdX getBaseImageVmIdX(ImageManagementAsset.ImageManagementAssetSpec spec, VC vc, VirtualCenterIdX vcIdX) {
      try {
         CachedVirtualMachine vm = (new VcCachingManager(vcIdX.getInternalId())).getVirtualMachine(spec.vmMoid);
         if (vm == null) {
            throw FaultUtil.createInvalidArgument(ImageManagementAssetEntityDefinition.SPEC_CNAME.vmMoid, "Virtual machine with MOID '%s' does not exists", new Object[]{spec.vmMoid});
         } else {
            return new BaseImageVmIdX(vcIdX, vm.getFullVcPath(), spec.vmMoid);
         }
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Unexpected exception while fetching VM by MOID from the virtual center.", new Object[0]);
      }
   }

   /**
    * Lists the VM's snapshots filtered by the snapshot MOID and takes the first entry. An empty
    * list becomes an invalid-argument fault that names both the snapshot MOID and the VM MOID.
    */
   private BaseImageSnapshotIdX getBaseImageSnapshotIdX(ImageManagementAsset.ImageManagementAssetSpec spec, BaseImageVmIdX baseImageVmIdX) {
      List<BaseImageSnapshot.BaseImageSnapshotInfo> snapshots = BaseImageSnapshotManager.list(this.ctx.getVDIContext(), baseImageVmIdX, spec.vmSnapshotMoid);
      if (snapshots.isEmpty()) {
         throw FaultUtil.createInvalidArgument(ImageManagementAssetEntityDefinition.SPEC_CNAME.vmSnapshotMoid, "Virtual machine snapshot with MOID '%s' does not exists for virtual machine '%s'", new Object[]{spec.vmSnapshotMoid, spec.vmMoid});
      } else {
         return (BaseImageSnapshotIdX)snapshots.get(0).id;
      }
   }

   /**
    * A null id, as with a create that failed before allocating one, yields an event without the
    * asset id attribute.
    */
   private void createAndEmitEvent(EntityIdX entityIdX, EventType eventType) {
      Event event = events.create(eventType, this.ctx);
      if (entityIdX != null) {
         event.put(EventAttribute.PROP_IM_ASSET_ID, entityIdX.getInternalId());
      }

      events.send(event);
   }

   /**
    * The mode is chosen by whether a VM MOID was stored, mirroring the branch in create. The ids
    * are built from the stored path attributes and MOIDs instead of querying the VC cache, and the
    * datacenter is added last.
    */
   private ImageManagementAsset.ImageManagementAssetInfo getInfo(ImageManagementAssetIdX idX, DALObjectStore.DALPartialObject po) {
      ImageManagementAsset.ImageManagementAssetInfo info = new ImageManagementAsset.ImageManagementAssetInfo();
      info.setId(idX);
      INFO_UTIL.read(info, ImageManagementAssetEntityDefinition.INFO_ENTITY, po);
      VirtualCenterIdX vcIdX = new VirtualCenterIdX(info.base.virtualCenter);
      BaseImageVmIdX baseImageVmIdX;
      if (info.base.vmMoid != null) {
         String vmPath = (String)po.get(ImageManagementAssetEntityDefinition.INFO_VM_PATH);
         baseImageVmIdX = new BaseImageVmIdX(vcIdX, vmPath, info.base.vmMoid);
         info.base.vmId = baseImageVmIdX;
         String vmSnapshotPath = (String)po.get(ImageManagementAssetEntityDefinition.INFO_SNAPSHOT_PATH);
         info.base.vmSnapshotId = new BaseImageSnapshotIdX(baseImageVmIdX, vmSnapshotPath, info.base.vmSnapshotMoid);
      } else {
         info.base.vmTemplateId = new VmTemplateIdX(vcIdX, (String)po.get(ImageManagementAssetEntityDefinition.INFO_TEMPLATE_PATH));
      }

      this.populateDatacenter(vcIdX, info);
      return info;
   }

   /**
    * The datacenter path comes from the template path when a template id is set, otherwise from
    * the VM path; the datacenter is looked up on the asset's virtual center.
    */
   private void populateDatacenter(VirtualCenterIdX vcIdX, ImageManagementAsset.ImageManagementAssetInfo imAssetInfo) {
      String path;
      if (imAssetInfo.base.vmTemplateId != null) {
         path = (new VmTemplateIdX(imAssetInfo.base.vmTemplateId)).getTemplatePath();
      } else {
         path = (new BaseImageVmIdX(imAssetInfo.base.vmId)).getVmPath();
      }

      String datacenterPath = VirtualCenterUtil.getDatacenterPathBySubpath(vcIdX.getInternalId(), path);
      imAssetInfo.base.setDatacenter(new DatacenterIdX(vcIdX, datacenterPath));
   }

   /**
    * The returned version is discarded, so only the version manager's own checks and any exception
    * it raises matter here. The try-with-resources closes the paged result even when getInfo
    * throws part way through.
    */
   private ImageManagementAsset.ImageManagementAssetInfo[] fetchAssets(ImageManagementVersionId imageManagementVersion) {
      ImageManagementVersionManager imvMgr = new ImageManagementVersionManager(this.ctx);
      imvMgr.get(imageManagementVersion);
      List<ImageManagementAsset.ImageManagementAssetInfo> result = new ArrayList<>();
      AttrFilter filter = AttrFilter.checkIsEquals(ImageManagementAssetEntityDefinition.INFO_VERSION_ID, new ImageManagementVersionIdX(imageManagementVersion));

      try (DALObjectStore.DALPagedResult pos = this.imAssetStore.filter(filter)) {
         for (DALObjectStore.DALPartialObject po : pos) {
            ImageManagementAssetIdX idX = new ImageManagementAssetIdX(po.getObjectId());
            result.add(this.getInfo(idX, po));
         }
      }

      return result.toArray(new ImageManagementAsset.ImageManagementAssetInfo[result.size()]);
   }

   /**
    * Enforces the view privileges and then passes a null stream, which skips the check that the
    * tag belongs to a given stream.
    */
   public ImageManagementAsset.ImageManagementAssetInfo getByImageManagementTagAndVirtualCenter(ImageManagementTagId imageManagementTag, VirtualCenterId virtualCenter) {
      PermissionUtil.enforceAtLeastOnePrivilege(this.ctx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW), "Insufficient privilege to read image management asset.");
      return this.getByImageManagementTagAndVirtualCenter(imageManagementTag, (ImageManagementStreamId)null, virtualCenter);
   }

   /**
    * The tag supplies both its stream and its version. A given stream must equal the tag's stream,
    * and the version then selects the asset on the requested virtual center.
    */
   public ImageManagementAsset.ImageManagementAssetInfo getByImageManagementTagAndVirtualCenter(ImageManagementTagId imageManagementTag, ImageManagementStreamId imageManagementStream, VirtualCenterId vcId) {
      ImageManagementTag.ImageManagementTagInfo imTagInfo = (new ImageManagementTagManager(this.ctx)).get(imageManagementTag);
      ImageManagementStreamId imStreamId = imTagInfo.getBase().getImageManagementStream();
      if (imageManagementStream != null && !imStreamId.equals(imageManagementStream)) {
         throw FaultUtil.createInvalidRequest("Invalid Image Management Tag Id - tag id does not belong to the given image management stream id", new Object[0]);
      } else {
         ImageManagementVersionId imVersionId = imTagInfo.getBase().getImageManagementVersion();
         ImageManagementAsset.ImageManagementAssetInfo assetInfo = this.getByImageManagementVersionAndVirtualCenter(imVersionId, vcId);
         return assetInfo;
      }
   }

   /**
    * Filters on version and virtual center together and expects exactly one match, in line with
    * the uniqueness kept by validateAsset. Zero or several matches raise an unexpected fault.
    */
   private ImageManagementAsset.ImageManagementAssetInfo getByImageManagementVersionAndVirtualCenter(ImageManagementVersionId imVersionId, VirtualCenterId vcId) {
      List<ImageManagementAsset.ImageManagementAssetInfo> imageAssetList = new ArrayList<>();
      ImageManagementVersionIdX versionIdX = new ImageManagementVersionIdX(imVersionId);
      VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);
      AttrFilter versionFilter = AttrFilter.checkIsEquals(ImageManagementAssetEntityDefinition.INFO_VERSION_ID, versionIdX);
      AttrFilter vcFilter = AttrFilter.checkIsEquals(ImageManagementAssetEntityDefinition.INFO_VC_ID, vcIdX);
      AttrFilter andFilter = AttrFilter.And(new AttrFilter[]{versionFilter, vcFilter});

      try (DALObjectStore.DALPagedResult pr = this.imAssetStore.filter(andFilter)) {
         for (DALObjectStore.DALPartialObject po : pr) {
            ImageManagementAsset.ImageManagementAssetInfo info = this.getInfo(new ImageManagementAssetIdX(po.getObjectId()), po);
            imageAssetList.add(info);
         }
      }

      if (imageAssetList.size() == 0) {
         throw FaultUtil.createUnexpectedFault("Image Management Asset instance not found for the given stream and tag.", new Object[0]);
      } else if (imageAssetList.size() > 1) {
         throw FaultUtil.createUnexpectedFault("Multiple Image Management Asset instances are found for the given stream and tag.", new Object[0]);
      } else {
         ImageManagementAsset.ImageManagementAssetInfo imAssetInfo = imageAssetList.get(0);
         // The status is compared ignoring case, so "available" passes while a value such as
         // "PENDING" raises an unexpected fault.
         if (!"AVAILABLE".equalsIgnoreCase(imAssetInfo.base.status)) {
            throw FaultUtil.createUnexpectedFault("Image Management Asset instance found is not in available state for the given stream and tag.", new Object[0]);
         }
         return imAssetInfo;
      }
   }

   /**
    * Reads the version and virtual center from the stored record, then checks each tag of that
    * version for use on that virtual center. The first EntityInUse becomes an entity-in-use fault
    * on the asset carrying the same users, and a version with no tags lets deletion proceed.
    */
   private void checkIfUsedInPoolOrFarm(ImageManagementAssetIdX idX, DALObjectStore.DALPartialObject po) {
      ImageManagementVersionId imvId = (ImageManagementVersionId)po.get(ImageManagementAssetEntityDefinition.INFO_VERSION_ID);
      VirtualCenterId vcId = (VirtualCenterId)po.get(ImageManagementAssetEntityDefinition.INFO_VC_ID);
      ImageManagementTagManager imtMgr = new ImageManagementTagManager(this.ctx);
      ImageManagementTag.ImageManagementTagInfo[] imtInfos = imtMgr.listByImageManagementVersion(imvId);

      for (ImageManagementTag.ImageManagementTagInfo intInfo : imtInfos) {
         try {
            imtMgr.checkIfTagInUse(intInfo.getId(), vcId);
         } catch (EntityInUse e) {
            throw FaultUtil.createEntityInUse(idX, Arrays.asList(e.getUsedBy()), "Cannot delete image management asset as it is used in one or more Pools/Farms.", new Object[0]);
         }
      }

   }
}
