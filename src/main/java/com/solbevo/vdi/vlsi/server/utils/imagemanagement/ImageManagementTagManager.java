/*
 * Manages image management tags in the data layer: bulk creation, update, deletion, single reads
 * and two kinds of listing. Each write checks the global config management privilege, validates
 * the input, writes through a partial object and emits an event from a finally block. That event
 * starts as the failure type and becomes the success type only after the write. Reads need global
 * or virtual center config view privilege. Tag names must be unique within a stream, ignoring
 * case. A tag that a pool or farm uses as its current or pending tag cannot be deleted.
 */
package com.solbevo.vdi.vlsi.server.utils.imagemanagement;

import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.DeliveryModel;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALContext;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALObjectStore.DALPagedResult;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag.ImageManagementTagBase;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag.ImageManagementTagInfo;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag.ImageManagementTagQuerySpec;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementVersion.ImageManagementVersionInfo;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.EntityIdX;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;
import com.solbevo.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.solbevo.vdi.vlsi.server.entity.ImageManagementTagIdX;
import com.solbevo.vdi.vlsi.server.entity.ImageManagementVersionIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.VirtualCenterManager;
import com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.BulkOperationTracker;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.solbevo.vdi.vlsi.server.vdi.utils.imagemanagement.ImageManagementTagUtil.ImageManagementTagBaseUtil;
import com.solbevo.vdi.vlsi.server.vdi.utils.imagemanagement.ImageManagementTagUtil.ImageManagementTagInfoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageManagementTagManager {
   private static final Logger log = Logger.getLogger(ImageManagementTagManager.class);

   private static final ImageManagementTagInfoUtil INFO_UTIL = new ImageManagementTagInfoUtil();
   private static final ImageManagementTagBaseUtil BASE_UTIL = new ImageManagementTagBaseUtil();

   /**
    * Shared by all instances; it builds and sends the audit events for every tag operation.
    */
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
   /**
    * Set once in the constructor and used for privilege checks, the DAL context, event creation
    * and the helper managers this class builds.
    */
   private ViewAPIContext ctx = null;
   private final DALObjectStore imTagStore;
   private final DALObjectStore imAssetStore;
   private final DALObjectStore imVersionStore;

   /**
    * All three stores are bound to the caller's DAL context, so every operation on this instance
    * runs under that context.
    */
   public ImageManagementTagManager(ViewAPIContext apiCtx) {
      this.ctx = apiCtx;
      this.imTagStore = ImageManagementTagEntityDefinition.INFO_ENTITY.getObjectStore(this.ctx.getDALContext());
      this.imAssetStore = ImageManagementAssetEntityDefinition.INFO_ENTITY.getObjectStore(this.ctx.getDALContext());
      this.imVersionStore = ImageManagementVersionEntityDefinition.IMAGE_MANAGEMENT_VERSION_INFO_ENTITY.getObjectStore(this.ctx.getDALContext());
   }

   /**
    * Each base is created on its own, so one failure does not stop the rest. For three bases where
    * the second fails the name check, ids ends up as [id0, null, id2] and the tracker holds two
    * results and one exception. The tracker is then asked to check for a fault, with the message
    * used when not every tag was created.
    */
   public ImageManagementTagId[] createTags(ImageManagementTagBase[] bases) throws PartialFailureFault {
      ImageManagementTagId[] ids = new ImageManagementTagId[bases.length];
      BulkOperationTracker<ImageManagementTagId> opTracker = new BulkOperationTracker<>(bases.length);

      for(int i = 0; i < bases.length; ++i) {
         try {
            ImageManagementTagBase base = bases[i];
            ImageManagementTagIdX idX = this.create(base);
            ids[i] = idX;
            opTracker.addResult(idX);
         } catch (Exception e) {
            opTracker.addException(e);
         }
      }

      opTracker.checkForFault("Not all image managment tags could be created successfully");
      return ids;
   }

   /**
    * The updates are keyed by attribute cname. Name and version changes are validated against the
    * tag as it is stored now, then applied to an in-memory copy, validated as a whole, and written
    * back.
    */
   public void update(ImageManagementTagId id, MapEntry[] updates) {
      EventType eventType = EventType.VLSI_IM_TAG_UPDATE_FAILED;
      ImageManagementTagIdX idX = new ImageManagementTagIdX(id);

      try {
         PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to update image management tag.");
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);
         log.debug("ImageManagementTag update request. ID: {}, UpdateMap: {}", id, updateMap);
         // Going through get also enforces the read privilege, and it raises entity-not-found when
         // the tag is missing.
         ImageManagementTagInfo info = this.get(id);
         String name = (String)updateMap.get(ImageManagementTagEntityDefinition.INFO_CNAME.base.name.cname());
         if (name != null) {
            // This tag's own id is excluded from the name check. Renaming a tag from "Gold" to
            // "GOLD" therefore does not collide with itself.
            this.validateTagName(new ImageManagementStreamIdX(info.base.imageManagementStream), idX, name);
         }

         ImageManagementVersionId imvId = (ImageManagementVersionId)updateMap.get(ImageManagementTagEntityDefinition.INFO_CNAME.base.imageManagementVersion.cname());
         if (imvId != null) {
            ImageManagementVersionManager imvMgr = new ImageManagementVersionManager(this.ctx);
            ImageManagementVersionInfo imvInfo = imvMgr.get(imvId);
            // The stream compared here is the tag's stored stream, read before the updates are
            // applied.
            if (!imvInfo.base.imageManagementStream.equals(info.base.imageManagementStream)) {
               throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.IM_STREAM_VERSION_MISMATCH.name(), ImageManagementTagEntityDefinition.INFO_CNAME.base.imageManagementVersion.cname(), "Image Management Version does not belong to the Image Management Stream %s", new Object[]{info.base.imageManagementStream});
            }
         }

         // The map is applied to the in-memory info first, and the whole object is validated
         // before anything reaches the store.
         INFO_UTIL.update(info, updateMap);
         INFO_UTIL.validate(info);

         DALPartialObject po;
         // The partial object is fetched again to write onto. If the tag vanished after the
         // earlier read, the caller gets entity-not-found instead of a store error.
         try {
            po = this.imTagStore.get(idX.getInternalId());
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(idX, "Requested entity ImageManagementTag does not exist");
         }

         INFO_UTIL.write(info, ImageManagementTagEntityDefinition.INFO_ENTITY, po);
         po.write();
         // This is reached only after po.write() returns. Any exception before it leaves the
         // failure event type in place.
         eventType = EventType.VLSI_IM_TAG_UPDATED;
      } finally {
         // An event is emitted whether or not the update succeeded. An exception still propagates
         // after it is sent.
         this.createAndEmitEvent(idX, eventType);
      }

   }

   /**
    * A tag referenced by any pool or farm, in any virtual center, is refused before any store
    * access.
    */
   public void delete(ImageManagementTagId id) {
      EventType eventType = EventType.VLSI_IM_TAG_DELETE_FAILED;
      ImageManagementTagIdX idX = new ImageManagementTagIdX(id);

      try {
         PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to delete image management tag.");
         this.checkIfTagInUse(idX, null);

         try {
            // Fetching first turns a missing tag into an entity-not-found fault carrying the
            // caller's id.
            DALPartialObject po = this.imTagStore.get(idX.getInternalId());
            po.delete();
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(id, "Failed to find the specified ImageManagementTag");
         }

         this.imTagStore.delete(idX.getInternalId());
         eventType = EventType.VLSI_IM_TAG_DELETED;
      } finally {
         this.createAndEmitEvent(idX, eventType);
      }

   }

   /**
    * Searches pools in every virtual center. It throws entity-in-use with the list of pools and
    * farms that refer to the tag as their current or pending tag.
    */
   public void checkIfTagInUse(ImageManagementTagId id, VirtualCenterId vcId) {
      List<EntityId> desktops = this.getDesktopsOrFarms(id, null);
      if (!desktops.isEmpty()) {
         throw FaultUtil.createEntityInUse(id, desktops, "Cannot delete image management tag as it is used in one or more Pools/Farms.");
      }
   }

   /**
    * The public read: it requires either view privilege, then delegates to getTag.
    */
   public ImageManagementTagInfo get(ImageManagementTagId id) {
      PermissionUtil.enforceAtLeastOnePrivilege(this.ctx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW), "Insufficient privilege to read image management tag.");
      return this.getTag(id);
   }

   /**
    * This method checks no privilege, so it is for callers that have already authorised the
    * request.
    */
   public ImageManagementTagInfo getTag(ImageManagementTagId id) {
      ImageManagementTagIdX idX = new ImageManagementTagIdX(id);

      DALPartialObject po;
      try {
         po = this.imTagStore.get(idX.getInternalId());
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idX, "Requested entity ImageManagementTag does not exist");
      }

      ImageManagementTagInfo info = this.getInfo(idX, po);
      return info;
   }

   public ImageManagementTagInfo[] listBySpec(ImageManagementTagQuerySpec spec) {
      PermissionUtil.enforceAtLeastOnePrivilege(this.ctx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW), "Insufficient privilege to read image management tag.");
      return this.fetchTags(spec);
   }

   public ImageManagementTagInfo[] listByImageManagementVersion(ImageManagementVersionId imageManagementVersion) {
      PermissionUtil.enforceAtLeastOnePrivilege(this.ctx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW), "Insufficient privilege to read image management tag.");
      return this.fetchTags(imageManagementVersion);
   }

   /**
    * On success, returns the newly generated id. The privilege check runs before idX is assigned,
    * so a privilege failure emits its failure event without a tag id.
    */
   private ImageManagementTagIdX create(ImageManagementTagBase base) {
      EventType eventType = EventType.VLSI_IM_TAG_ADD_FAILED;
      ImageManagementTagIdX idX = null;

      try {
         PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to create image management tag.");
         log.debug("ImageManagementTagBase: {}", base);
         // The base is validated before an id is generated or any store access happens.
         BASE_UTIL.validate(base);
         // The id is generated before the name check. Because a fresh id matches no stored cn, the
         // exclusion in validateTagName removes nothing here.
         idX = new ImageManagementTagIdX();
         ImageManagementTagInfo info = new ImageManagementTagInfo();
         info.base = base;
         this.validateTagName(new ImageManagementStreamIdX(base.imageManagementStream), idX, base.name);
         ImageManagementVersionManager imvMgr = new ImageManagementVersionManager(this.ctx);
         // Fetching the version raises a fault if it does not exist. Its stream must equal the
         // stream named in the base.
         ImageManagementVersionInfo imvInfo = imvMgr.get(base.imageManagementVersion);
         if (!imvInfo.base.imageManagementStream.equals(base.imageManagementStream)) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.IM_STREAM_VERSION_MISMATCH.name(), ImageManagementTagEntityDefinition.BASE_CNAME.imageManagementVersion.cname(), "Image Management Version does not belong to the specified Image Management Stream");
         }

         log.debug("About to create a Image Management Tag with name = {}", base.name);
         // The partial object is created under the new internal id, filled from info, and
         // persisted by create().
         DALPartialObject po = this.imTagStore.createPartialObject(idX.getInternalId());
         INFO_UTIL.write(info, ImageManagementTagEntityDefinition.INFO_ENTITY, po);
         po.create();
         eventType = EventType.VLSI_IM_TAG_ADDED;
      } finally {
         this.createAndEmitEvent(idX, eventType);
      }

      return idX;
   }

   /**
    * Counts tags in the given stream whose name equals tagName ignoring case and whose cn differs
    * from idX. If the stream holds "Gold", creating "gold" counts 1 and fails with NAME_IN_USE,
    * while updating that same tag to "GOLD" counts 0.
    */
   private void validateTagName(ImageManagementStreamIdX imageManagementStreamIdX, ImageManagementTagIdX idX, String tagName) {
      AttrFilter filter = AttrFilter.And(new AttrFilter[]{AttrFilter.checkIsEquals(ImageManagementTagEntityDefinition.STREAM_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM.getDN(imageManagementStreamIdX.getInternalId())), AttrFilter.EqualsIgnoreCase(ImageManagementTagEntityDefinition.INFO_NAME, tagName), AttrFilter.NotEquals(ImageManagementTagEntityDefinition.ATTR_LDAP_CN, idX.getInternalId())});
      int count = this.imTagStore.countWithFilter(filter);
      if (count > 0) {
         throw FaultUtil.createInvalidRequestWithErrorCode(ERROR_CODES.NAME_IN_USE.name(), "An image management tag already exists with the same name for the stream.");
      }
   }

   /**
    * The tag id attribute is added only when an id is known. A create that fails before id
    * generation emits the event without it.
    */
   private void createAndEmitEvent(EntityIdX entityIdX, EventType eventType) {
      Event event = events.create(eventType, this.ctx);
      if (entityIdX != null) {
         event.put(EventAttribute.PROP_IM_TAG_ID, entityIdX.getInternalId());
      }

      events.send(event);
   }

   /**
    * The id comes from idX and the remaining fields are read from the partial object's attributes.
    */
   private ImageManagementTagInfo getInfo(ImageManagementTagIdX idX, DALPartialObject po) {
      ImageManagementTagInfo info = new ImageManagementTagInfo();
      info.setId(idX);
      INFO_UTIL.read(info, ImageManagementTagEntityDefinition.INFO_ENTITY, po);
      return info;
   }

   /**
    * Returns the tags of the spec's stream whose version is one of those returned by
    * getImageManagementVersions for the spec.
    */
   private ImageManagementTagInfo[] fetchTags(ImageManagementTagQuerySpec spec) {
      ImageManagementStreamManager imsMgr = new ImageManagementStreamManager(this.ctx);
      // The return values of these two lookups are discarded. Any fault they raise ends the
      // listing before tags are read.
      imsMgr.get(spec.imageManagementStream);
      VirtualCenterManager vcMgr = new VirtualCenterManager(this.ctx);
      vcMgr.get(spec.virtualCenter);
      List<ImageManagementTagInfo> result = new ArrayList<>();
      List<ImageManagementVersionId> versions = this.getImageManagementVersions(spec);
      // The store is filtered only by stream. Version matching happens in memory below, against
      // the list computed from assets.
      AttrFilter filter = AttrFilter.checkIsEquals(ImageManagementTagEntityDefinition.INFO_STREAM_ID, new ImageManagementStreamIdX(spec.imageManagementStream));

      try (DALPagedResult pos = this.imTagStore.filter(filter)) {
         for (DALPartialObject po : pos) {
            ImageManagementTagIdX idX = new ImageManagementTagIdX(po.getObjectId());
            ImageManagementTagInfo info = this.getInfo(idX, po);
            // For example, if versions is [v1], tags pointing to v1 are kept and tags pointing to
            // v3 are skipped.
            if (versions.contains(info.base.imageManagementVersion)) {
               result.add(info);
            }
         }
      }

      return result.toArray(new ImageManagementTagInfo[result.size()]);
   }

   /**
    * Builds asset filters from the optional spec fields; null fields add nothing. The list is
    * returned mutable because the caller appends to it.
    */
   private List<AttrFilter> getFilters(ImageManagementTagQuerySpec spec) {
      List<AttrFilter> filters = new ArrayList<>();
      if (spec.provisioningType != null) {
         String cloneType = "INSTANT_CLONE";
         // "VIRTUAL_CENTER" maps to FULL_CLONE. Any other non-null provisioning type maps to
         // INSTANT_CLONE.
         if ("VIRTUAL_CENTER".equals(spec.provisioningType)) {
            cloneType = "FULL_CLONE";
         }

         filters.add(AttrFilter.checkIsEquals(ImageManagementAssetEntityDefinition.INFO_CLONE_TYPE, cloneType));
      }

      if (spec.resourceType != null) {
         // "FARM" selects assets whose image type is not VDI_DESKTOP. Any other non-null resource
         // type selects exactly VDI_DESKTOP.
         if ("FARM".equals(spec.resourceType)) {
            filters.add(AttrFilter.NotEquals(ImageManagementAssetEntityDefinition.INFO_IMAGE_TYPE, "VDI_DESKTOP"));
         } else {
            filters.add(AttrFilter.checkIsEquals(ImageManagementAssetEntityDefinition.INFO_IMAGE_TYPE, "VDI_DESKTOP"));
         }
      }

      return filters;
   }

   /**
    * Lists every tag pointing at the given version, with no stream, asset or status filtering. The
    * privilege check is left to the caller.
    */
   private ImageManagementTagInfo[] fetchTags(ImageManagementVersionId imageManagementVersion) {
      List<ImageManagementTagInfo> result = new ArrayList<>();
      AttrFilter filter = AttrFilter.checkIsEquals(ImageManagementTagEntityDefinition.INFO_VERSION_ID, new ImageManagementVersionIdX(imageManagementVersion));

      try (DALPagedResult pos = this.imTagStore.filter(filter)) {
         for (DALPartialObject po : pos) {
            ImageManagementTagIdX idX = new ImageManagementTagIdX(po.getObjectId());
            result.add(this.getInfo(idX, po));
         }
      }

      return result.toArray(new ImageManagementTagInfo[result.size()]);
   }

   // Versions of the spec's stream that have at least one asset matching the spec.
   private List<ImageManagementVersionId> getImageManagementVersions(ImageManagementTagQuerySpec spec) {
      // The same version may be added once per matching asset. Duplicates do no harm because this
      // list is only used for membership tests.
      List<ImageManagementVersionId> versionsOfFilteredAssets = new ArrayList<>();
      List<AttrFilter> filters = this.getFilters(spec);
      filters.add(AttrFilter.checkIsEquals(ImageManagementAssetEntityDefinition.INFO_STREAM_ID, spec.imageManagementStream));
      filters.add(AttrFilter.checkIsEquals(ImageManagementAssetEntityDefinition.INFO_VC_ID, spec.virtualCenter));
      // A null fetchAvailableAssetsOnly counts as false, so no status filter is added.
      if (spec.fetchAvailableAssetsOnly != null && spec.fetchAvailableAssetsOnly) {
         filters.add(AttrFilter.checkIsEquals(ImageManagementAssetEntityDefinition.INFO_STATUS, "AVAILABLE"));
      }

      // All conditions are ANDed. An asset must match every filter that was added.
      AttrFilter filter = AttrFilter.And(filters);

      try (DALPagedResult pos = this.imAssetStore.filter(filter)) {
         for (DALPartialObject po : pos) {
            versionsOfFilteredAssets.add((ImageManagementVersionId)po.get(ImageManagementAssetEntityDefinition.INFO_VERSION_ID));
         }
      }

      // The second pass keeps stream versions that some filtered asset references. With
      // fetchAvailableAssetsOnly set, a version must also be AVAILABLE or PARTIALLY_AVAILABLE.
      List<ImageManagementVersionId> versions = new ArrayList<>();
      filters = new ArrayList<>();
      filters.add(AttrFilter.checkIsEquals(ImageManagementVersionEntityDefinition.INFO_IMAGE_MANAGEMENT_STREAM_ID, spec.imageManagementStream));
      if (spec.fetchAvailableAssetsOnly != null && spec.fetchAvailableAssetsOnly) {
         filters.add(AttrFilter.Or(new AttrFilter[]{AttrFilter.checkIsEquals(ImageManagementVersionEntityDefinition.IMAGE_VERSION_STATUS_TYPE, "AVAILABLE"), AttrFilter.checkIsEquals(ImageManagementVersionEntityDefinition.IMAGE_VERSION_STATUS_TYPE, "PARTIALLY_AVAILABLE")}));
      }

      filter = AttrFilter.And(filters);

      try (DALPagedResult pos = this.imVersionStore.filter(filter)) {
         for (DALPartialObject po : pos) {
            ImageManagementVersionIdX id = new ImageManagementVersionIdX(po.getObjectId());
            // This is an intersection. If assets reference v1 and v2 and the stream's versions are
            // v1 and v3, the result is [v1].
            if (versionsOfFilteredAssets.contains(id)) {
               versions.add(id);
            }
         }
      }

      return versions;
   }

   /**
    * A pool matches if the tag is its current or its pending tag. A non-null virtualCenterId also
    * restricts matches to pools in that virtual center.
    */
   public List<EntityId> getDesktopsOrFarms(ImageManagementTagId imageManagementTagId, VirtualCenterId virtualCenterId) {
      AttrFilter tagFilter = AttrFilter.Or(new AttrFilter[]{AttrFilter.checkIsEquals(DesktopEntityDefinition.IM_CURRENT_TAG_ID, imageManagementTagId), AttrFilter.checkIsEquals(DesktopEntityDefinition.IM_PENDING_TAG_ID, imageManagementTagId)});
      AttrFilter filter = tagFilter;
      if (virtualCenterId != null) {
         filter = AttrFilter.And(new AttrFilter[]{AttrFilter.checkIsEquals(DesktopEntityDefinition.A_VIRTUAL_CENTER_ID, virtualCenterId), tagFilter});
      }

      // The pool store is created with only the pool type attribute, which is all the loop reads.
      DALObjectStore store = LocalLDAPObjectStoreFactories.POOL.createObjectStore(this.ctx.getDALContext(), AttrDefn.asList(new AttrDefn[]{DesktopEntityDefinition.POOL_TYPE}));
      List<EntityId> desktopsAndFarms = new ArrayList<>();

      try (DALPagedResult pagedResult = store.filter(filter)) {
         for (DALPartialObject po : pagedResult) {
            DesktopPool.Type type = (DesktopPool.Type)po.get(DesktopEntityDefinition.POOL_TYPE);
            // Pools with the TerminalService delivery model are reported as farm ids. Every other
            // pool is reported as a desktop id.
            if (type.getModel() == DeliveryModel.TerminalService) {
               desktopsAndFarms.add(new FarmIdX(po.getObjectId()));
            } else {
               desktopsAndFarms.add(new DesktopIdX(po.getObjectId()));
            }
         }
      }

      return desktopsAndFarms;
   }

   /**
    * Maps every stored tag id to an info whose base holds only the name, with all other fields
    * left at their defaults. This static helper checks no privilege and takes the DAL context
    * directly.
    */
   public static Map<ImageManagementTagId, ImageManagementTagInfo> getImageManagementTagInfoMap(DALContext dalContext) {
      Map<ImageManagementTagId, ImageManagementTagInfo> tagMap = new HashMap<>();
      DALObjectStore imTagStore = ImageManagementTagEntityDefinition.INFO_ENTITY.getObjectStore(dalContext);

      try (DALPagedResult pagedResult = imTagStore.list()) {
         for (DALPartialObject tagPO : pagedResult) {
            ImageManagementTagIdX tagIdX = new ImageManagementTagIdX(tagPO.getObjectId());
            String tagName = (String)tagPO.get(ImageManagementTagEntityDefinition.INFO_NAME);
            ImageManagementTagInfo info = new ImageManagementTagInfo();
            ImageManagementTagBase base = new ImageManagementTagBase();
            info.setBase(base);
            info.base.name = tagName;
            tagMap.put(tagIdX, info);
         }
      }

      return tagMap;
   }
}
