/*
 * Stores, changes and looks up image management tags in directory object stores, checking
 * privileges before each public operation except the in-use, desktop/farm and name-map helpers.
 * Create, update and delete each validate their input, write or remove the tag's partial object,
 * and emit a success or failure event from a finally block so that one event is sent on every
 * path. Listing by query spec crosses three stores: assets narrow the set of versions, versions
 * are filtered by status, and only tags pointing at a surviving version are returned. Deletion is
 * refused while any pool or farm still references the tag as its current or pending tag.
 */
package com.vmware.vdi.vlsi.server.utils.imagemanagement;

import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag.ImageManagementTagBase;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag.ImageManagementTagInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag.ImageManagementTagQuerySpec;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementVersion.ImageManagementVersionInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementTagIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementVersionIdX;
import com.vmware.vdi.vlsi.server.infrastructure.VirtualCenterManager;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.utils.imagemanagement.ImageManagementTagUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageManagementTagManager {

   private static final Logger log = Logger.getLogger(ImageManagementTagManager.class);

   /**
    * Shared stateless helpers that read, write, merge and validate tag info and tag base objects
    * against the entity definition.
    */
   private static final ImageManagementTagUtil.ImageManagementTagInfoUtil INFO_UTIL = new ImageManagementTagUtil.ImageManagementTagInfoUtil();
   private static final ImageManagementTagUtil.ImageManagementTagBaseUtil BASE_UTIL = new ImageManagementTagUtil.ImageManagementTagBaseUtil();
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   /**
    * Caller context, used for privilege checks, event creation and to obtain the DAL context for
    * every store this manager opens.
    */
   private ViewAPIContext ctx = null;
   /**
    * The three stores are built once from the context's DAL context in the constructor, so a
    * manager instance is bound to a single caller context.
    */
   private final DALObjectStore imTagStore;
   private final DALObjectStore imAssetStore;
   private final DALObjectStore imVersionStore;

   public ImageManagementTagManager(ViewAPIContext apiCtx) {
      ctx = apiCtx;
      imTagStore = ImageManagementTagEntityDefinition.INFO_ENTITY.getObjectStore(ctx.getDALContext());
      imAssetStore = ImageManagementAssetEntityDefinition.INFO_ENTITY.getObjectStore(ctx.getDALContext());
      imVersionStore = ImageManagementVersionEntityDefinition.IMAGE_MANAGEMENT_VERSION_INFO_ENTITY.getObjectStore(ctx.getDALContext());
   }

   /**
    * Each base is created independently, so one failure does not stop the remaining ones from
    * being attempted.
    */
   public ImageManagementTagId[] createTags(ImageManagementTagBase[] bases)
      throws PartialFailureFault
   {
      // Results stay positional: for a base that fails, its slot keeps null while the exception
      // goes to the tracker.
      ImageManagementTagId[] ids = new ImageManagementTagId[bases.length];
      BulkOperationTracker<ImageManagementTagId> opTracker = new BulkOperationTracker<ImageManagementTagId>(bases.length);
      for (int i = 0; i < bases.length; ++i) {
         try {
            ImageManagementTagBase base = bases[i];
            // Any errors coming from create will be caught by the below catch
            ImageManagementTagIdX idX = create(base);
            ids[i] = idX;
            opTracker.addResult(idX);
         } catch (Exception e) {
            opTracker.addException(e);
         }
      }
      // Runs only after every base has been tried, so the caller gets a partial-failure fault
      // covering all failed entries rather than only the first one.
      opTracker.checkForFault("Not all image managment tags could be created successfully");
      return ids;
   }

   public void update(ImageManagementTagId id, MapEntry[] updates) {
      // Starts as the failure event and is switched only after the write succeeds, so any
      // exception leaves the finally block reporting a failed update.
      EventType eventType = EventType.VLSI_IM_TAG_UPDATE_FAILED;
      ImageManagementTagIdX idX = new ImageManagementTagIdX(id);
      try {
         PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                                         "Insufficient privilege to update image management tag.");
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);

         log.debug("ImageManagementTag update request. ID: {}, UpdateMap: {}", id, updateMap);

         // Reads the current stored state through the privilege-checked getter, which raises
         // entity-not-found before any change is applied.
         ImageManagementTagInfo info = get(id);

         String name = (String) updateMap.get(ImageManagementTagEntityDefinition.INFO_CNAME.base.name.cname());
         if (name != null) {
            // The name check excludes this tag's own id, so keeping the current name, or changing
            // only its case, does not count as a clash with itself.
            validateTagName(new ImageManagementStreamIdX(info.base.imageManagementStream), idX, name);
         }
         // Check version and stream compatibility - Immutable stream/version
         ImageManagementVersionId imvId = (ImageManagementVersionId) updateMap.get(ImageManagementTagEntityDefinition.INFO_CNAME.base.imageManagementVersion.cname());
         // A version is only re-checked when the update map carries one; the stream is taken from
         // the stored tag, so the new version must belong to the tag's existing stream.
         if (imvId != null) {
            // validate imvId exists
            ImageManagementVersionManager imvMgr = new ImageManagementVersionManager(ctx);
            ImageManagementVersionInfo imvInfo = imvMgr.get(imvId);
            if (!imvInfo.base.imageManagementStream.equals(info.base.imageManagementStream)) {
               throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.IM_STREAM_VERSION_MISMATCH.name(),
                                                                  ImageManagementTagEntityDefinition.INFO_CNAME.base.imageManagementVersion.cname(),
                                                                  "Image Management Version does not belong to the Image Management Stream %s",
                                                                  info.base.imageManagementStream);
            }

         }

         // The map is merged into the in-memory info first and the merged result validated, so an
         // invalid combination is rejected before anything reaches the store.
         INFO_UTIL.update(info, updateMap);
         INFO_UTIL.validate(info);

         DALPartialObject po;
         try {
            // The partial object is fetched again here because the earlier lookup returned only
            // the info copy, not a writable object.
            po = imTagStore.get(idX.getInternalId());
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(idX, "Requested entity ImageManagementTag does not exist");
         }

         // Writing the info only fills the partial object; nothing is persisted until write() is
         // called on it.
         INFO_UTIL.write(info, ImageManagementTagEntityDefinition.INFO_ENTITY, po);
         po.write();

         // TODO: Check fail scenarios to see that Pool and Farms are also updated consistently with the IM tag

         eventType = EventType.VLSI_IM_TAG_UPDATED;
      } finally {
         // Runs on success and on every exception, emitting whichever event type was set last.
         createAndEmitEvent(idX, eventType);
      }
   }

   /**
    * Requires manage privilege, refuses a tag still referenced by a pool or farm, and then removes
    * the stored object.
    */
   public void delete(final ImageManagementTagId id) {
      EventType eventType = EventType.VLSI_IM_TAG_DELETE_FAILED;
      ImageManagementTagIdX idX = new ImageManagementTagIdX(id);
      try {
         PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                                         "Insufficient privilege to delete image management tag.");
         // Runs before the lookup, so a tag that is in use is reported as in use even though the
         // delete never touches the store.
         checkIfTagInUse(idX, null);
         try {
            DALPartialObject po = imTagStore.get(idX.getInternalId());
            po.delete();
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(id, "Failed to find the specified ImageManagementTag");
         }
         eventType = EventType.VLSI_IM_TAG_DELETED;
      } finally {
         createAndEmitEvent(idX, eventType);
      }
   }

   /**
    * Throws entity-in-use listing every referencing pool or farm when the tag is found as the
    * current or pending tag on any of them; returns normally when none match.
    */
   public void checkIfTagInUse(ImageManagementTagId id, VirtualCenterId vcId) {
      List<EntityId> desktops = getDesktopsOrFarms(id, null);
      if (!desktops.isEmpty()) {
         throw FaultUtil.createEntityInUse(id, desktops,
                                           "Cannot delete image management tag as it is used in one or more Pools/Farms.");
      }
   }

   /**
    * Either of the two view privileges is enough for reading a single tag.
    */
   public ImageManagementTagInfo get(ImageManagementTagId id) {
      PermissionUtil.enforceAtLeastOnePrivilege(ctx,
                                                Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
                                                "Insufficient privilege to read image management tag.");
      return getTag(id);
   }

   /**
    * Lookup without any privilege check, for callers that have already authorized; a missing tag
    * becomes an entity-not-found fault.
    */
   public ImageManagementTagInfo getTag(ImageManagementTagId id) {
      ImageManagementTagIdX idX = new ImageManagementTagIdX(id);
      DALPartialObject po;
      try {
         po = imTagStore.get(idX.getInternalId());
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idX, "Requested entity ImageManagementTag does not exist");
      }
      ImageManagementTagInfo info = getInfo(idX, po);
      return info;
   }

   /**
    * Same view privilege rule as get, then defers to the spec-driven search across assets,
    * versions and tags.
    */
   public ImageManagementTagInfo[] listBySpec(ImageManagementTagQuerySpec spec) {
      PermissionUtil.enforceAtLeastOnePrivilege(ctx,
                                                Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
                                                "Insufficient privilege to read image management tag.");
      return fetchTags(spec);
   }

   /**
    * Same view privilege rule as get; returns every tag pointing at the given version, or an empty
    * array when none do.
    */
   public ImageManagementTagInfo[] listByImageManagementVersion(ImageManagementVersionId imageManagementVersion) {
      PermissionUtil.enforceAtLeastOnePrivilege(ctx,
                                                Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
                                                "Insufficient privilege to read image management tag.");
      return fetchTags(imageManagementVersion);
   }

   /**
    * Validates and stores one tag, emitting an added or add-failed event; any failure propagates
    * to createTags, which records it for that index.
    */
   private ImageManagementTagIdX create(ImageManagementTagBase base) {
      EventType eventType = EventType.VLSI_IM_TAG_ADD_FAILED;
      // Stays null if the privilege check or base validation fails, so the failure event is then
      // sent without a tag id.
      ImageManagementTagIdX idX = null;
      try {
         PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                                         "Insufficient privilege to create image management tag.");
         log.debug("ImageManagementTagBase: {}", base);
         BASE_UTIL.validate(base);

         // A new id is generated before the name check; since no stored tag has it yet, the
         // exclusion in validateTagName matches nothing and every same-named tag in the stream
         // counts.
         idX = new ImageManagementTagIdX();
         ImageManagementTagInfo info = new ImageManagementTagInfo();
         info.base = base;

         // Check for unique tag name within the stream, returned exception is thrown
         validateTagName(new ImageManagementStreamIdX(base.imageManagementStream), idX, base.name);

         // Check version and stream compatibility - Immutable stream/version
         ImageManagementVersionManager imvMgr = new ImageManagementVersionManager(ctx);
         // Fetching the version also fails the create if the version cannot be found, before the
         // stream comparison runs.
         ImageManagementVersionInfo imvInfo = imvMgr.get(base.imageManagementVersion);
         if (!imvInfo.base.imageManagementStream.equals(base.imageManagementStream)) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.IM_STREAM_VERSION_MISMATCH.name(),
                                                               ImageManagementTagEntityDefinition.BASE_CNAME.imageManagementVersion.cname(),
                                                               "Image Management Version does not belong to the specified Image Management Stream");
         }

         log.debug("About to create a Image Management Tag with name = {}", base.name);
         // The object is created under the pre-generated id and persisted only by create() after
         // the info has been written into it.
         DALPartialObject po = imTagStore.createPartialObject(idX.getInternalId());
         INFO_UTIL.write(info, ImageManagementTagEntityDefinition.INFO_ENTITY, po);
         po.create();

         // TODO: Check fail scenarios to see that Pool and Farms are also updated consistently with the IM tag

         eventType = EventType.VLSI_IM_TAG_ADDED;
      } finally {
         // idX is still null here if the privilege check or base validation failed.
         createAndEmitEvent(idX, eventType);
      }
      return idX;
   }

   /**
    * Raises a name-in-use fault if another tag in the same stream already has this name.
    */
   private void validateTagName(ImageManagementStreamIdX imageManagementStreamIdX, ImageManagementTagIdX idX, String tagName) {
      // The stream is matched by its directory DN, the name case-insensitively, and the tag's own
      // id is excluded; for example, an existing tag "Gold" clashes with a new "gold" in the same
      // stream but not with the same tag being renamed.
      AttrFilter filter = AttrFilter.And(
         AttrFilter.Equals(ImageManagementTagEntityDefinition.STREAM_DN,
                           LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM.getDN(imageManagementStreamIdX.getInternalId())),
         AttrFilter.EqualsIgnoreCase(ImageManagementTagEntityDefinition.INFO_NAME, tagName),
         AttrFilter.NotEquals(ImageManagementTagEntityDefinition.ATTR_LDAP_CN, idX.getInternalId()));
      // Only a count is needed, so no matching object is read back.
      int count = imTagStore.countWithFilter(filter);
      if (count > 0) {
         throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.NAME_IN_USE.name(),
                                                           "An image management tag already exists with the same name for the stream.");
      }
   }

   /**
    * Creates an event of the given type for this context and sends it, tagging it with the tag id
    * when one is known.
    */
   private void createAndEmitEvent(EntityIdX entityIdX, EventType eventType) {
      Event event = events.create(eventType, ctx);
      // A null id is allowed so create can still report failures that happen before an id exists.
      if (entityIdX != null) {
         event.put(EventAttribute.PROP_IM_TAG_ID, entityIdX.getInternalId());
      }
      events.send(event);
   }

   /**
    * Builds a tag info from a partial object, setting the id explicitly before the stored
    * attributes are read into it.
    */
   private ImageManagementTagInfo getInfo(ImageManagementTagIdX idX, DALPartialObject po) {
      ImageManagementTagInfo info = new ImageManagementTagInfo();
      info.setId(idX);
      INFO_UTIL.read(info, ImageManagementTagEntityDefinition.INFO_ENTITY, po);
      return info;
   }

   /*
    * 1. Fetch the tag info list, that are part of the specified stream.
    * 2. Fetch the ImageManagementVersion info from the specified ImageManagementStream.
    * 3. If at least one of the list of ImageManagementVersion is associated with the tag, then add the tag to the output list.
    */
   private ImageManagementTagInfo[] fetchTags(ImageManagementTagQuerySpec spec) {
      // The returned stream and virtual center are discarded; these calls run only for the checks
      // or faults they raise before any query is made.
      ImageManagementStreamManager imsMgr = new ImageManagementStreamManager(ctx);
      imsMgr.get(spec.imageManagementStream);

      VirtualCenterManager vcMgr = new VirtualCenterManager(ctx);
      vcMgr.get(spec.virtualCenter);

      List<ImageManagementTagInfo> result = new ArrayList<ImageManagementTagInfo>();
      // Versions that have at least one asset matching the spec and, when requested, an available
      // status.
      List<ImageManagementVersionId> versions = getImageManagementVersions(spec);

      // The tag query covers only the spec's stream; the version list then narrows it further.
      AttrFilter filter = AttrFilter.Equals(ImageManagementTagEntityDefinition.INFO_STREAM_ID, new ImageManagementStreamIdX(spec.imageManagementStream));
      try (DALPagedResult pos = imTagStore.filter(filter)) {
         for (DALPartialObject po : pos) {
            ImageManagementTagIdX idX = new ImageManagementTagIdX(po.getObjectId());
            ImageManagementTagInfo info2 = getInfo(idX, po);
            // Tags whose version has no matching asset are dropped; for example, if the stream has
            // tags on v1 and v2 but only v1 has qualifying assets, only the v1 tag is returned.
            if (versions.contains(info2.base.imageManagementVersion)) {
               result.add(info2);
            }
         }
      }
      return result.toArray(new ImageManagementTagInfo[result.size()]);
   }

   /**
    * Turns the optional provisioning and resource type fields of the spec into asset attribute
    * filters; a null field adds no filter.
    */
   private List<AttrFilter> getFilters(ImageManagementTagQuerySpec spec) {
      List<AttrFilter> filters = new ArrayList<AttrFilter>();


      // Any provisioning type other than "VIRTUAL_CENTER" selects instant clones, so
      // "VIRTUAL_CENTER" maps to FULL_CLONE and every other value maps to INSTANT_CLONE.
      if (spec.provisioningType != null) {
         String cloneType = "INSTANT_CLONE";
         if ("VIRTUAL_CENTER".equals(spec.provisioningType)) {
            cloneType = "FULL_CLONE";
         }
         filters.add(AttrFilter.Equals(ImageManagementAssetEntityDefinition.INFO_CLONE_TYPE, cloneType));
      }

      // "FARM" matches every image type except VDI_DESKTOP, while any other non-null resource type
      // matches VDI_DESKTOP only.
      if (spec.resourceType != null) {
         if ("FARM".equals(spec.resourceType)) {
            filters.add(AttrFilter.NotEquals(ImageManagementAssetEntityDefinition.INFO_IMAGE_TYPE, "VDI_DESKTOP"));
         } else {
            filters.add(AttrFilter.Equals(ImageManagementAssetEntityDefinition.INFO_IMAGE_TYPE, "VDI_DESKTOP"));
         }
      }

      return filters;
   }

   /*
   * 1. Fetch the ImageManagmentTag records associated with the ImageManagementVersionId
   */
   private ImageManagementTagInfo[] fetchTags(ImageManagementVersionId imageManagementVersion) {
      List<ImageManagementTagInfo> result = new ArrayList<ImageManagementTagInfo>();
      // Only the version id is filtered on, so tags from any stream that reference this version
      // are included.
      AttrFilter filter = AttrFilter.Equals(ImageManagementTagEntityDefinition.INFO_VERSION_ID, new ImageManagementVersionIdX(imageManagementVersion));
      try (DALPagedResult pos = imTagStore.filter(filter)) {
         for (DALPartialObject po : pos) {
            ImageManagementTagIdX idX = new ImageManagementTagIdX(po.getObjectId());
            result.add(getInfo(idX, po));
         }
      }
      return result.toArray(new ImageManagementTagInfo[result.size()]);
   }

   /*
    * Get the list of Image Management Versions that match the filter provided in the querySpec.
    */
   private List<ImageManagementVersionId> getImageManagementVersions(ImageManagementTagQuerySpec spec) {

      // Step 1. Query Assets with filters and fetch the Image Management Version associated with it
      List<ImageManagementVersionId> versionsOfFilteredAssets = new ArrayList<ImageManagementVersionId>();

      // Starts from the optional clone and image type filters; the stream and virtual center
      // filters added next are always applied.
      List<AttrFilter> filters = getFilters(spec);
      // Apply Stream ID, VCId, etc from ImageManagementQuerySpec - AvailableVMOnly (filter on status type - available)
      filters.add(AttrFilter.Equals(ImageManagementAssetEntityDefinition.INFO_STREAM_ID, spec.imageManagementStream));
      filters.add(AttrFilter.Equals(ImageManagementAssetEntityDefinition.INFO_VC_ID, spec.virtualCenter));
      // A null flag is treated as false, so all asset statuses are included unless the flag is
      // explicitly true.
      if ((spec.fetchAvailableAssetsOnly != null) && (spec.fetchAvailableAssetsOnly.booleanValue())) {
         filters.add(AttrFilter.Equals(ImageManagementAssetEntityDefinition.INFO_STATUS, "AVAILABLE"));
      }

      AttrFilter filter = AttrFilter.And(filters);
      try (DALPagedResult pos = imAssetStore.filter(filter)) {
         for (DALPartialObject po : pos) {
            // Several assets can share a version, so this list may hold duplicates; it is only
            // used for membership tests below.
            versionsOfFilteredAssets.add((ImageManagementVersionId) po.get(ImageManagementAssetEntityDefinition.INFO_VERSION_ID));
         }
      }

      // Step 2. Filter the Image Management Versions of the stream (AVAILABLE and PARTIALLY_AVAILABLE only, if requested) and match them with the versions fetched in Step 1.
      List<ImageManagementVersionId> versions = new ArrayList<ImageManagementVersionId>();

      // A fresh list is needed because the asset filters above refer to asset attributes and
      // cannot be applied to the version store.
      filters = new ArrayList<AttrFilter>();
      // Filter by stream
      filters.add(AttrFilter.Equals(ImageManagementVersionEntityDefinition.INFO_IMAGE_MANAGEMENT_STREAM_ID, spec.imageManagementStream));
      // Filter by status - AvailableVMOnly: Available or Partially Available versions
      if ((spec.fetchAvailableAssetsOnly != null) && (spec.fetchAvailableAssetsOnly.booleanValue())) {
         // With available-only set, a version qualifies if it is AVAILABLE or PARTIALLY_AVAILABLE,
         // a wider rule than the AVAILABLE-only rule used for assets.
         filters.add(AttrFilter.Or(AttrFilter.Equals(ImageManagementVersionEntityDefinition.IMAGE_VERSION_STATUS_TYPE, "AVAILABLE"),
                                   AttrFilter.Equals(ImageManagementVersionEntityDefinition.IMAGE_VERSION_STATUS_TYPE, "PARTIALLY_AVAILABLE")));
      }

      filter = AttrFilter.And(filters);
      try (DALPagedResult pos = imVersionStore.filter(filter)) {
         for (DALPartialObject po : pos) {
            ImageManagementVersionIdX id = new ImageManagementVersionIdX(po.getObjectId());

            // Keeps the intersection: for example, assets referencing v1 and v2 with stream
            // versions v1 and v3 qualifying gives [v1].
            if (versionsOfFilteredAssets.contains(id)) {
               versions.add(id);
            }
         }
      }
      return versions;
   }

   /**
    * Finds pools that reference the tag as current or pending, optionally limited to one virtual
    * center, returning farm ids for terminal-service pools and desktop ids for all others.
    */
   public List<EntityId> getDesktopsOrFarms(ImageManagementTagId imageManagementTagId,
                                            VirtualCenterId virtualCenterId) {
      // Matching either attribute means a pool still moving to this tag is counted as well as one
      // already on it.
      AttrFilter tagFilter = AttrFilter.Or(AttrFilter.Equals(DesktopEntityDefinition.IM_CURRENT_TAG_ID, imageManagementTagId),
                                           AttrFilter.Equals(DesktopEntityDefinition.IM_PENDING_TAG_ID, imageManagementTagId));
      AttrFilter filter = tagFilter;
      if (virtualCenterId != null) {
         filter = AttrFilter.And(AttrFilter.Equals(DesktopEntityDefinition.A_VIRTUAL_CENTER_ID, virtualCenterId),
                                 tagFilter);

      }
      // The pool store is opened with only the pool type attribute, because that is the only value
      // read from each result.
      DALObjectStore store = LocalLDAPObjectStoreFactories.POOL.createObjectStore(ctx.getDALContext(),
                                                                                  AttrDefn.asList(DesktopEntityDefinition.POOL_TYPE));
      List<EntityId> desktopsAndFarms = new ArrayList<EntityId>();
      try (DALPagedResult pagedResult = store.filter(filter)) {
         for (DALPartialObject po : pagedResult) {
            DesktopPool.Type type = po.get(DesktopEntityDefinition.POOL_TYPE);
            // The delivery model decides the id kind, so callers such as checkIfTagInUse can
            // report farms and desktop pools distinctly.
            if (type.getModel() == DesktopPool.DeliveryModel.TerminalService) {
               desktopsAndFarms.add(new FarmIdX(po.getObjectId()));
            } else {
               desktopsAndFarms.add(new DesktopIdX(po.getObjectId()));
            }
         }
      }

      return desktopsAndFarms;
   }

   /**
    * Static and free of privilege checks: lists every tag in the given DAL context and maps each
    * id to an info whose base carries only the name.
    */
   public static Map<ImageManagementTagId, ImageManagementTagInfo> getImageManagementTagInfoMap(DALContext dalContext) {
      Map<ImageManagementTagId, ImageManagementTagInfo> tagMap = new HashMap<ImageManagementTagId, ImageManagementTagInfo>();

      // Opens its own store from the supplied context because this method has no manager instance
      // or caller context.
      DALObjectStore imTagStore = ImageManagementTagEntityDefinition.INFO_ENTITY.getObjectStore(dalContext);

      try (DALPagedResult pagedResult = imTagStore.list()) {
         for (DALPartialObject tagPO : pagedResult) {
            ImageManagementTagIdX tagIdX = new ImageManagementTagIdX(tagPO.getObjectId());
            // Only the name attribute is read; stream, version and every other field of the
            // returned info stay unset.
            String tagName = tagPO.get(ImageManagementTagEntityDefinition.INFO_NAME);

            // Only the tag name is filled in
            ImageManagementTagInfo info = new ImageManagementTagInfo();
            ImageManagementTagBase base = new ImageManagementTagBase();
            info.setBase(base);
            info.base.name = tagName;

            // Keys are the wrapper id built from each object id, one entry per stored tag.
            tagMap.put(tagIdX, info);
         }
      }
      return tagMap;
   }

}
