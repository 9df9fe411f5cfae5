/*
 * Stores and serves image management asset records in a DAL object store. Each asset records a
 * virtual center, a version and either a VM template or a VM with one of its snapshots. Create,
 * update and delete each check a privilege, do their work inside try/finally, and emit one event.
 * That event's type starts as the failure variant and switches to the success variant only after
 * the store write or delete returns. Reads rebuild the info from stored attributes, recreate the
 * template or VM/snapshot ids from stored paths, and resolve the datacenter from the virtual
 * center. Lookups by tag go from tag to version to the single AVAILABLE asset for a virtual
 * center, and delete first asks the tag manager whether the version's tags are in use there.
 */
package com.vmware.vdi.vlsi.server.utils.imagemanagement;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcwrapper.VcCachingManager;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementAssetId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityInUse;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset.ImageManagementAssetBase;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset.ImageManagementAssetInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset.ImageManagementAssetSpec;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag.ImageManagementTagInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageSnapshot.BaseImageSnapshotInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.BaseImageSnapshotIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.vmware.vdi.vlsi.server.entity.DatacenterIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementAssetIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementVersionIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.entity.VmTemplateIdX;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.BaseImageSnapshotManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import com.vmware.vdi.vlsi.server.vdi.utils.imagemanagement.ImageManagementAssetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance is bound to the ViewAPIContext it was built with; every privilege check, event and
 * store access in it uses that context.
 */
public class ImageManagementAssetManager {

   private static final Logger log = Logger.getLogger(ImageManagementAssetManager.class);
   /**
    * The info and spec helpers and the event logger are static and shared by all instances;
    * per-request state lives only in ctx and imAssetStore.
    */
   private static final ImageManagementAssetUtil.ImageManagementAssetInfoUtil INFO_UTIL = new ImageManagementAssetUtil.ImageManagementAssetInfoUtil();
   private static final ImageManagementAssetUtil.ImageManagementAssetSpecUtil SPEC_UTIL = new ImageManagementAssetUtil.ImageManagementAssetSpecUtil();
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
   private ViewAPIContext ctx = null;
   /**
    * Object store for the asset info entity, opened once from the context's DAL context and used
    * for every read, filter, count, create and delete below.
    */
   private final DALObjectStore imAssetStore;

   public ImageManagementAssetManager(final ViewAPIContext apiCtx) {
         ctx = apiCtx;
         imAssetStore = ImageManagementAssetEntityDefinition.INFO_ENTITY.getObjectStore(ctx.getDALContext());
      }

   /**
    * Creates each spec on its own, so one failing spec does not stop the others. Results and
    * exceptions are fed to the tracker, and checkForFault runs once after the loop. Positions in
    * the returned array match positions in specs; a slot whose creation threw is left null. An
    * empty specs array gives an empty result.
    */
   public ImageManagementAssetId[] createAssets(
         final ImageManagementAssetSpec[] specs)
            throws PartialFailureFault {
      final ImageManagementAssetId[] ids = new ImageManagementAssetId[specs.length];
      final BulkOperationTracker<ImageManagementAssetId> opTracker = new BulkOperationTracker<>(
            specs.length);
      for (int i = 0; i < specs.length; i++) {
         try {
            ids[i] = create(specs[i]);
            opTracker.addResult(ids[i]);
         } catch (final Exception e) {
            opTracker.addException(e);
         }
      }
      opTracker.checkForFault("Not all image managment assets could be created successfully");

      return ids;
   }

   /**
    * Merges the updates into the stored info and writes it back. The info is loaded through get,
    * which also requires a view privilege. The map's values are applied over the stored values, so
    * fields not named in updates keep their current values. Validation runs on the merged result,
    * not on the raw updates.
    */
   public void update(final ImageManagementAssetId id, final MapEntry[] updates) {
      // Starts as the failure type so that any exception, including a privilege or validation
      // fault, is reported as a failed update by the finally block.
      EventType eventType = EventType.VLSI_IM_ASSET_UPDATE_FAILED;
      final ImageManagementAssetIdX idX = new ImageManagementAssetIdX(id);
      try {
         PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to update image management asset.");
         final Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);
         log.debug("ImageManagementAsset update request. ID: {}, UpdateMap: {}", new Object[] { id, updateMap });
         ImageManagementAsset.ImageManagementAssetInfo info = get(id);
         INFO_UTIL.update(info, updateMap);
         INFO_UTIL.validate(info);
         DALPartialObject po;
         try {
            // Fetched again as a raw partial object so the validated info can be written into it.
            // get has already thrown if the asset is absent, so this catch only covers an object
            // that disappears between the two reads.
            po = imAssetStore.get(idX.getInternalId());
         } catch (final ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(idX, "Requested entity ImageManagementAsset does not exist", new Object[0]);
         }

         // Copies the info fields onto the partial object; the store changes only when write is
         // called on the next line.
         INFO_UTIL.write(info, ImageManagementAssetEntityDefinition.INFO_ENTITY, po);
         po.write();
         // Reached only when the write returned without throwing, so the event reports success
         // only for a persisted update.
         eventType = EventType.VLSI_IM_ASSET_UPDATED;
      } finally {
         createAndEmitEvent(idX, eventType);
      }
   }

   /**
    * Deletes one asset after confirming that no pool or farm uses a tag of its version on its
    * virtual center. The catch wraps the fetch, the usage check and the delete, so ObjectNotFound
    * from any of them becomes an entity-not-found fault.
    */
   public void delete(final ImageManagementAssetId id) {
      EventType eventType = EventType.VLSI_IM_ASSET_DELETE_FAILED;
      final ImageManagementAssetIdX idX = new ImageManagementAssetIdX(id);
      try {
         PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to delete image management asset.");
         DALPartialObject po = null;
         try {
            po = imAssetStore.get(idX.getInternalId());
            // Must run before po.delete. It throws an entity-in-use fault naming the users, which
            // leaves the record in place and the event as a failure.
            checkIfUsedInPoolOrFarm(idX, po);
            po.delete();
         } catch (final ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(id, "Failed to find the specified ImageManagementAsset", new Object[0]);
         }
         eventType = EventType.VLSI_IM_ASSET_DELETED;
      } finally {
         createAndEmitEvent(idX, eventType);
      }
   }

   /**
    * Either of the two view privileges is enough. The stored object is turned into a full info by
    * getInfo, which also derives the vm, snapshot or template ids and the datacenter.
    */
   public ImageManagementAssetInfo get(final ImageManagementAssetId id) {

      final ImageManagementAssetIdX idX = new ImageManagementAssetIdX(id);
      PermissionUtil.enforceAtLeastOnePrivilege(ctx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient privilege to read image management asset.");

      DALPartialObject po;
      try {
         po = imAssetStore.get(idX.getInternalId());
      } catch (final ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idX, "Requested entity ImageManagementAsset does not exist", new Object[0]);
      }
      ImageManagementAssetInfo info = getInfo(idX, po);
      return info;
   }

   /**
    * The privilege is checked before fetchAssets, which then also checks that the version exists.
    */
   public ImageManagementAssetInfo[] listByImageManagementVersion(ImageManagementVersionId imageManagementVersion) {
      PermissionUtil.enforceAtLeastOnePrivilege(ctx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient privilege to read image management asset.");
      return fetchAssets(imageManagementVersion);
   }

   /**
    * The order is: privilege, spec validation, per-version uniqueness, new id, resolution of
    * virtual center objects, then the store write. Because idX stays null until every check
    * passes, a failed event for a rejected spec carries no asset id.
    */
   private ImageManagementAssetIdX create(final ImageManagementAssetSpec spec) {
      EventType eventType = EventType.VLSI_IM_ASSET_ADD_FAILED;
      ImageManagementAssetIdX idX = null;
      try {
         PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to create image management asset.");
         log.debug("ImageManagementAssetSpec: {}", new Object[] { spec });
         SPEC_UTIL.validate(spec);
         validateAsset(spec);
         // A fresh id is generated only here; the partial object below is created under its
         // internal id.
         idX = new ImageManagementAssetIdX();
         final ImageManagementAssetInfo info = new ImageManagementAssetInfo();
         populateInfoFromSpec(info, spec);
         log.debug("About to create a Image Management Asset");
         final DALPartialObject po = imAssetStore.createPartialObject(idX.getInternalId());
         INFO_UTIL.write(info, ImageManagementAssetEntityDefinition.INFO_ENTITY, po);
         // populateBaseFromSpec fills either the template id or the VM and snapshot ids, never
         // both. The matching paths are stored here as extra attributes because getInfo reads them
         // back to rebuild those ids.
         if (info.base.vmTemplateId != null) {
            po.set(ImageManagementAssetEntityDefinition.INFO_TEMPLATE_PATH, new VmTemplateIdX(info.base.vmTemplateId).getTemplatePath());
         } else {
            po.set(ImageManagementAssetEntityDefinition.INFO_VM_PATH, new BaseImageVmIdX(info.base.vmId).getVmPath());
            po.set(ImageManagementAssetEntityDefinition.INFO_SNAPSHOT_PATH, new BaseImageSnapshotIdX(info.base.vmSnapshotId).getSnapshotPath());
         }
         // Persists the new object; only after it returns is the event switched to added.
         po.create();
         eventType = EventType.VLSI_IM_ASSET_ADDED;
      } finally {
         createAndEmitEvent(idX, eventType);
      }
      return idX;
   }

   private void populateInfoFromSpec(ImageManagementAssetInfo info, ImageManagementAssetSpec spec) {
      info.base = new ImageManagementAssetBase();
      populateBaseFromSpec(info.base, spec);
   }

   /**
    * Resolves the spec's virtual center, then picks the image source. A non-empty vmTemplateMoid
    * excludes vmMoid and vmSnapshotMoid. Otherwise both vmMoid and vmSnapshotMoid are required.
    * For example, vmMoid set with an empty vmSnapshotMoid falls to the final else and is rejected
    * as an invalid request. An ADAMServerException during the virtual center lookup is reported as
    * the virtual center not being found.
    */
   private void populateBaseFromSpec(final ImageManagementAssetBase base, final ImageManagementAssetSpec spec) {
      VirtualCenterIdX vcIdX = new VirtualCenterIdX(spec.virtualCenter);
      String vcInternalId = vcIdX.getInternalId();
      VC vc = null;
      try {
         vc = (VC) AdamVCManager.getInstance().getById(ctx.getVDIContext(), vcInternalId);
      } catch (final ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(spec.virtualCenter, "Requested entity does not exist", new Object[0]);
      }

      if (StringUtils.isNotEmpty(spec.vmTemplateMoid)) {
         if (StringUtils.isNotEmpty(spec.vmMoid) || StringUtils.isNotEmpty(spec.vmSnapshotMoid)) {
            throw FaultUtil.createInvalidRequest("When vmTemplateMoid is specified, vmMoid and vmSnapshotMoid cannot be specified.");
         }
         base.vmTemplateMoid = spec.vmTemplateMoid;
         base.vmTemplateId = getVmTemplateIdX(spec, vc, vcIdX);
      } else if (StringUtils.isNotEmpty(spec.vmMoid) && StringUtils.isNotEmpty(spec.vmSnapshotMoid)) {
         base.vmMoid = spec.vmMoid;
         base.vmSnapshotMoid = spec.vmSnapshotMoid;
         final BaseImageVmIdX baseImageVmIdX = getBaseImageVmIdX(spec, vc, vcIdX);
         base.vmId = baseImageVmIdX;
         // The snapshot is looked up under the VM id just resolved, so the snapshot id is tied to
         // that VM.
         base.vmSnapshotId = getBaseImageSnapshotIdX(spec, baseImageVmIdX);
      } else {
         throw FaultUtil.createInvalidRequest("Either templateMoid or (virtualMachineMoid with snapshotMoid) are required for asset creation.");
      }
      // The remaining fields are copied as given; any checks on them come from SPEC_UTIL.validate,
      // which runs before this method.
      base.status = spec.status;
      base.cloneType = spec.cloneType;
      base.imageType = spec.imageType;
      base.additionalDetails = spec.additionalDetails;
      base.imageManagementStream = spec.imageManagementStream;
      base.imageManagementVersion = spec.imageManagementVersion;
      base.virtualCenter = spec.virtualCenter;
   }

   /**
    * Allows at most one asset per pair of virtual center and version. Any existing match, count 1
    * or more, rejects the spec. The count and the later create are separate store calls.
    */
   private void validateAsset(final ImageManagementAssetSpec spec) {
      final AttrFilter filter = AttrFilter.And(
            AttrFilter.Equals(ImageManagementAssetEntityDefinition.INFO_VC_ID, spec.virtualCenter),
            AttrFilter.Equals(ImageManagementAssetEntityDefinition.INFO_VERSION_ID, spec.imageManagementVersion));

      final int count = imAssetStore.countWithFilter(filter);

      if (count > 0) {
         throw FaultUtil.createInvalidRequest("An image management asset already exists in the version for the virtual center.");
      }
   }

   /**
    * Finds the template by MOID in the cached inventory of the given virtual center and builds its
    * id from the virtual center id and the template's full path. Any exception inside the try is
    * rethrown as an unexpected fault.
    */
   private VmTemplateIdX getVmTemplateIdX(ImageManagementAssetSpec spec, VC vc, VirtualCenterIdX vcIdX) {
      try {
         CachedVirtualMachine vmTemplate = new VcCachingManager(vcIdX.getInternalId()).getVirtualMachine(spec.vmTemplateMoid);
         if (vmTemplate == null) {
            throw FaultUtil.createInvalidArgument(ImageManagementAssetEntityDefinition.SPEC_CNAME.vmTemplateMoid, "Virtual machine template with MOID '%s' does not exists", spec.vmTemplateMoid);
         }
         return new VmTemplateIdX(vcIdX, vmTemplate.getFullVcPath());
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Unexpected exception while fetching VM template by MOID from the virtual center.");
      }
   }

   /**
    * Same lookup as for templates, but the resulting id also keeps the VM's MOID, which getInfo
    * later reads back from the stored info.
    */
   private BaseImageVmIdX getBaseImageVmIdX(ImageManagementAssetSpec spec, VC vc, VirtualCenterIdX vcIdX) {
      try {
         CachedVirtualMachine vm = new VcCachingManager(vcIdX.getInternalId()).getVirtualMachine(spec.vmMoid);
         if (vm == null) {
            throw FaultUtil.createInvalidArgument(ImageManagementAssetEntityDefinition.SPEC_CNAME.vmMoid, "Virtual machine with MOID '%s' does not exists", spec.vmMoid);
         }
         return new BaseImageVmIdX(vcIdX, vm.getFullVcPath(), spec.vmMoid);
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Unexpected exception while fetching VM by MOID from the virtual center.");
      }
   }

   /**
    * Lists snapshots of the VM filtered by the requested snapshot MOID. No match gives an
    * invalid-argument fault; otherwise the first entry's id is used.
    */
   private BaseImageSnapshotIdX getBaseImageSnapshotIdX(ImageManagementAssetSpec spec, BaseImageVmIdX baseImageVmIdX) {
      List<BaseImageSnapshotInfo> snapshots = BaseImageSnapshotManager.list(ctx.getVDIContext(), baseImageVmIdX, spec.vmSnapshotMoid);
      if (snapshots.isEmpty()) {
         throw FaultUtil.createInvalidArgument(ImageManagementAssetEntityDefinition.SPEC_CNAME.vmSnapshotMoid,
                 "Virtual machine snapshot with MOID '%s' does not exists for virtual machine '%s'", spec.vmSnapshotMoid, spec.vmMoid);
      }
      return (BaseImageSnapshotIdX) snapshots.get(0).id;
   }

   /**
    * The asset id attribute is added only when an id exists. create can reach its finally with idX
    * still null, and the event is then sent without it.
    */
   private void createAndEmitEvent(EntityIdX entityIdX, EventType eventType) {
      Event event = events.create(eventType, ctx);
      if (entityIdX != null) {
         event.put(EventAttribute.PROP_IM_ASSET_ID, entityIdX.getInternalId());
      }
      events.send(event);
   }

   /**
    * Rebuilds a full info from a stored object. A non-null vmMoid means the asset was created from
    * a VM and snapshot, so both ids are rebuilt from the stored paths and MOIDs. Otherwise the
    * template id is rebuilt from the stored template path. The datacenter is derived last because
    * it needs one of those ids to be set.
    */
   private ImageManagementAssetInfo getInfo(final ImageManagementAssetIdX idX, final DALPartialObject po) {
      ImageManagementAssetInfo info = new ImageManagementAssetInfo();
      info.setId(idX);
      INFO_UTIL.read(info, ImageManagementAssetEntityDefinition.INFO_ENTITY, po);
      VirtualCenterIdX vcIdX = new VirtualCenterIdX(info.base.virtualCenter);
      if (info.base.vmMoid != null) {
         String vmPath = (String) po.get(ImageManagementAssetEntityDefinition.INFO_VM_PATH);
         BaseImageVmIdX baseImageVmIdX = new BaseImageVmIdX(vcIdX, vmPath, info.base.vmMoid);
         info.base.vmId = baseImageVmIdX;
         String vmSnapshotPath = (String) po.get(ImageManagementAssetEntityDefinition.INFO_SNAPSHOT_PATH);
         info.base.vmSnapshotId = new BaseImageSnapshotIdX(baseImageVmIdX, vmSnapshotPath, info.base.vmSnapshotMoid);
      } else {
         info.base.vmTemplateId = new VmTemplateIdX(vcIdX, (String) po.get(ImageManagementAssetEntityDefinition.INFO_TEMPLATE_PATH));
      }
      populateDatacenter(vcIdX, info);
      return info;
   }

   /**
    * Takes the template path when a template id is set, otherwise the VM path. The virtual center
    * then maps that path to the path of the datacenter that contains it.
    */
   private void populateDatacenter(final VirtualCenterIdX vcIdX, final ImageManagementAssetInfo imAssetInfo) {
      String path;
      if (imAssetInfo.base.vmTemplateId != null) {
         path = new VmTemplateIdX(imAssetInfo.base.vmTemplateId).getTemplatePath();
      } else {
         path = new BaseImageVmIdX(imAssetInfo.base.vmId).getVmPath();
      }
      String datacenterPath = VirtualCenterUtil.getDatacenterPathBySubpath(vcIdX.getInternalId(), path);
      imAssetInfo.base.setDatacenter(new DatacenterIdX(vcIdX, datacenterPath));
   }

   /**
    * The version manager's get runs first so that a missing version fails before any query. Every
    * asset whose version attribute matches is turned into an info; no matches gives an empty
    * array. The paged result is closed by try-with-resources even if getInfo throws.
    */
   private ImageManagementAssetInfo[] fetchAssets(final ImageManagementVersionId imageManagementVersion) {
      ImageManagementVersionManager imvMgr = new ImageManagementVersionManager(ctx);
      imvMgr.get(imageManagementVersion); // Check for presence of IM Version.
      final List<ImageManagementAssetInfo> result = new ArrayList<ImageManagementAssetInfo>();
      final AttrFilter filter = AttrFilter.Equals(ImageManagementAssetEntityDefinition.INFO_VERSION_ID, new ImageManagementVersionIdX((imageManagementVersion)));
      try (DALPagedResult pos = imAssetStore.filter(filter)) {
         for (final DALPartialObject po : pos) {
            final ImageManagementAssetIdX idX = new ImageManagementAssetIdX(po.getObjectId());
            result.add(getInfo(idX, po));
         }
      }
      return result.toArray(new ImageManagementAssetInfo[result.size()]);
   }

   /**
    * Enforces a view privilege, then delegates with a null stream, which skips the
    * stream-membership check.
    */
   public ImageManagementAssetInfo getByImageManagementTagAndVirtualCenter(ImageManagementTagId imageManagementTag, VirtualCenterId virtualCenter) {
      PermissionUtil.enforceAtLeastOnePrivilege(ctx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient privilege to read image management asset.");
      return getByImageManagementTagAndVirtualCenter(imageManagementTag, null, virtualCenter);
   }

   /**
    * Resolves the tag, optionally checks that it belongs to the given stream, and then looks up
    * the asset for the tag's version on the given virtual center.
    */
   public ImageManagementAssetInfo getByImageManagementTagAndVirtualCenter(ImageManagementTagId imageManagementTag,
                                                                    ImageManagementStreamId imageManagementStream,
                                                                    VirtualCenterId vcId) {
      // Get the IM Tag and fetch the version
      ImageManagementTagInfo imTagInfo = new ImageManagementTagManager(ctx).get(imageManagementTag);
      ImageManagementStreamId imStreamId = imTagInfo.getBase().getImageManagementStream();
      // A null stream skips this check. A non-null stream must equal the tag's stream, or the
      // request is rejected.
      if (imageManagementStream != null && !imStreamId.equals(imageManagementStream)) {
         throw FaultUtil.createInvalidRequest("Invalid Image Management Tag Id - tag id does not belong to the given image management stream id");
      }
      ImageManagementVersionId imVersionId = imTagInfo.getBase().getImageManagementVersion();
      ImageManagementAssetInfo assetInfo = getByImageManagementVersionAndVirtualCenter(imVersionId, vcId);
      return assetInfo;
   }

   /**
    * Requires exactly one asset for the version and virtual center, and that asset's status must
    * equal AVAILABLE in any letter case. Zero matches, two or more matches, or a status such as
    * PENDING or null each raise an unexpected fault.
    */
   private ImageManagementAssetInfo getByImageManagementVersionAndVirtualCenter(ImageManagementVersionId imVersionId, VirtualCenterId vcId) {
      List<ImageManagementAssetInfo> imageAssetList = new ArrayList<ImageManagementAssetInfo>();
      ImageManagementVersionIdX versionIdX = new ImageManagementVersionIdX(imVersionId);
      VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);
      final AttrFilter versionFilter = AttrFilter.Equals(ImageManagementAssetEntityDefinition.INFO_VERSION_ID, versionIdX);
      final AttrFilter vcFilter = AttrFilter.Equals(ImageManagementAssetEntityDefinition.INFO_VC_ID, vcIdX);
      final AttrFilter andFilter = AttrFilter.And(versionFilter, vcFilter);

      // Collects every match rather than stopping at the first so that duplicates can be detected
      // below.
      try (DALPagedResult pr = imAssetStore.filter(andFilter)) {
         for (DALPartialObject po : pr) {
            ImageManagementAssetInfo info = getInfo(new ImageManagementAssetIdX(po.getObjectId()), po);
            imageAssetList.add(info);
         }
      }

      if (imageAssetList.size() == 0) {
         throw FaultUtil.createUnexpectedFault("Image Management Asset instance not found for the given stream and tag.");
      } else if (imageAssetList.size() > 1) {
         throw FaultUtil.createUnexpectedFault("Multiple Image Management Asset instances are found for the given stream and tag.");
      }

      ImageManagementAssetInfo imAssetInfo = imageAssetList.get(0);
      if (! "AVAILABLE".equalsIgnoreCase(imAssetInfo.base.status)) {
         throw FaultUtil.createUnexpectedFault("Image Management Asset instance found is not in available state for the given stream and tag.");
      }

      return imAssetInfo;
   }

   /**
    * Reads the version and virtual center from the stored object, lists the tags of that version,
    * and asks the tag manager whether each tag is used on that virtual center. The first tag in
    * use stops the loop and becomes an entity-in-use fault against this asset, carrying the tag's
    * users. A version with no tags always passes.
    */
   private void checkIfUsedInPoolOrFarm(ImageManagementAssetIdX idX, DALPartialObject po) {
      // Fetch all the tags associated with the version and check whether the tags are used in pool or farm for the corresponding VC
      ImageManagementVersionId imvId = (ImageManagementVersionId) po.get(ImageManagementAssetEntityDefinition.INFO_VERSION_ID);
      VirtualCenterId vcId = (VirtualCenterId) po.get(ImageManagementAssetEntityDefinition.INFO_VC_ID);
      ImageManagementTagManager imtMgr = new ImageManagementTagManager(ctx);
      ImageManagementTagInfo[] imtInfos = imtMgr.listByImageManagementVersion(imvId);
      for (ImageManagementTagInfo intInfo : imtInfos) {
         try {
            imtMgr.checkIfTagInUse(intInfo.getId(), vcId);
         } catch (EntityInUse e) {
            throw FaultUtil.createEntityInUse(idX, Arrays.asList(e.getUsedBy()), "Cannot delete image management asset as it is used in one or more Pools/Farms.");
         }
      }
   }
}
