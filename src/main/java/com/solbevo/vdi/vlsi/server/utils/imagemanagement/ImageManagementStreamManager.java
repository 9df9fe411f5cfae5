/*
 * Serves the API operations on image management streams. Each public operation checks admin
 * privileges, validates input and reads or writes stream records in the DAL stream store; create,
 * update and delete each send a success or failure event from a finally block. Names must be
 * unique ignoring case. Listing takes one of two paths: with virtual center, provisioning or
 * resource criteria it scans the asset store for matching stream ids and loads each stream,
 * otherwise it queries the stream store directly. Deletion is refused while versions still belong
 * to the stream, and a static helper builds a name-only map without an API context or privilege
 * check.
 */
package com.solbevo.vdi.vlsi.server.utils.imagemanagement;

import static com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementAssetEntityDefinition.INFO_CLONE_TYPE;
import static com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementAssetEntityDefinition.INFO_IMAGE_TYPE;
import static com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementAssetEntityDefinition.INFO_STREAM_ID;
import static com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementAssetEntityDefinition.INFO_VC_ID;
import static com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamEntityDefinition.ATTR_LDAP_CN;
import static com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamEntityDefinition.INFO_CNAME;
import static com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamEntityDefinition.INFO_ENTITY;
import static com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamEntityDefinition.INFO_NAME;
import static com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamEntityDefinition.INFO_STATUS;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALContext;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALObjectStore.DALPagedResult;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.solbevo.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream.ImageManagementStreamBase;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream.ImageManagementStreamInfo;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream.ImageManagementStreamQuerySpec;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag.ImageManagementTagInfo;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag.ImageManagementTagQuerySpec;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementVersion.ImageManagementVersionInfo;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.EntityIdX;
import com.solbevo.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.VirtualCenterManager;
import com.solbevo.vdi.vlsi.server.util.BulkOperationTracker;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.solbevo.vdi.vlsi.server.vdi.utils.imagemanagement.ImageManagementStreamUtil.ImageManagementStreamBaseUtil;
import com.solbevo.vdi.vlsi.server.vdi.utils.imagemanagement.ImageManagementStreamUtil.ImageManagementStreamInfoUtil;
import com.solbevo.vdi.vlsi.server.vdi.utils.imagemanagement.ImageManagementStreamUtil.ImageManagementStreamQuerySpecUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides CRUD operations for ImageManagementStream entity and additional
 * public APIs for single and bulk operations on ImageManagementStream objects.
 */
public class ImageManagementStreamManager {

   private static final Logger log = Logger.getLogger(ImageManagementStreamManager.class);

   private static final ImageManagementStreamInfoUtil INFO_UTIL = new ImageManagementStreamInfoUtil();
   private static final ImageManagementStreamBaseUtil BASE_UTIL = new ImageManagementStreamBaseUtil();
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   /**
    * Supplies the DAL context, the privilege checks and the event source, and is handed to the
    * version, tag and virtual center managers this class creates.
    */
   private ViewAPIContext ctx = null;
   /**
    * Both stores are bound to the caller's DAL context once, at construction; the asset store
    * serves only the criteria path of listing.
    */
   private final DALObjectStore imStreamStore;
   private final DALObjectStore imAssetStore;

   /**
    * ImageManagementStreamManager Constructor initializes the stream and asset object stores.
    *
    * @param apiCtx
    */
   public ImageManagementStreamManager(ViewAPIContext apiCtx) {
      ctx = apiCtx;
      imStreamStore = INFO_ENTITY.getObjectStore(ctx.getDALContext());
      imAssetStore = ImageManagementAssetEntityDefinition.INFO_ENTITY.getObjectStore(ctx.getDALContext());
   }

   /**
    * See {@link #create(ImageManagementStreamBase)}.
    *
    * @param bases
    * @return
    * @throws PartialFailureFault
    */
   public ImageManagementStreamId[] createStreams(ImageManagementStreamBase[] bases)
         throws PartialFailureFault {
      // Slot i holds the id for bases[i] and stays null when that element fails, so results line
      // up with the input by index.
      ImageManagementStreamId[] ids = new ImageManagementStreamId[bases.length];
      BulkOperationTracker<ImageManagementStreamId> opTracker = new BulkOperationTracker<>(bases.length);
      for (int i = 0; i < bases.length; i++) {
         try {
            ImageManagementStreamBase base = bases[i];
            ImageManagementStreamIdX idX = create(base);
            ids[i] = idX;
            opTracker.addResult(idX);
         } catch (Exception e) {
            // A failure on one element is recorded and the loop goes on with the next.
            opTracker.addException(e);
         }
      }
      // Checked only after every element was tried; streams created earlier in the loop are not
      // removed here if others failed.
      opTracker.checkForFault("Not all image managment streams could be created successfully");

      return ids;
   }

   /**
    * Updates the image management stream with the given id.
    *
    * @param id
    * @param updates
    */
   public void update(ImageManagementStreamId id, MapEntry[] updates) {
      // Starts as the failure event and turns into success only after the write. An exception at
      // any step (privilege, validation or lookup) therefore still emits a failure event from the
      // finally block.
      EventType eventType = EventType.VLSI_IM_STREAM_UPDATE_FAILED;
      ImageManagementStreamIdX idX = new ImageManagementStreamIdX(id);
      try {
         PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient privilege to update image management stream.");

         Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);
         log.debug("ImageManagementStream update request. ID: {}, UpdateMap: {}", new Object[] { id, updateMap });

         // Uniqueness is checked only when the update map carries a name. The check skips this
         // stream's own record, so changing only the letter case of its name passes.
         String name = (String) updateMap.get(INFO_CNAME.base.name.cname());
         if (name != null) {
            validateStreamName(idX, name);
         }
         // get applies the read privilege check and throws entity not found for an unknown id. The
         // changes are merged into the full info, and the merged result, not just the changes, is
         // what gets validated.
         ImageManagementStreamInfo info = get(id);
         INFO_UTIL.update(info, updateMap);

         INFO_UTIL.validate(info);

         DALPartialObject po;
         try {
            // The record is fetched again because get returns only the info and writing needs the
            // partial object; a stream deleted between the two reads ends here in entity not
            // found.
            po = imStreamStore.get(idX.getInternalId());
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(idX, "Requested entity ImageManagementStream does not exist");
         }
         INFO_UTIL.write(info, INFO_ENTITY, po);
         po.write();

         eventType = EventType.VLSI_IM_STREAM_UPDATED;
      } finally {
         createAndEmitEvent(idX, eventType);
      }
   }

   /**
    * Perform delete of the Image Management Stream entity
    *
    * @param id
    *           of the ImageManagementStream to delete
    */
   public void delete(ImageManagementStreamId id) {
      // Same event pattern as update: the event reports failure unless the delete completes.
      EventType eventType = EventType.VLSI_IM_STREAM_DELETE_FAILED;
      ImageManagementStreamIdX idX = new ImageManagementStreamIdX(id);
      try {
         PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient privilege to delete image management stream.");

         // Runs before the stream lookup, so a stream with versions is refused with an
         // entity-in-use fault and nothing is deleted.
         checkIfStreamhasVersions(idX);

         try {
            DALPartialObject po = imStreamStore.get(idX.getInternalId());
            po.delete();
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(id, "Failed to find the specified ImageManagementStream");
         }

         eventType = EventType.VLSI_IM_STREAM_DELETED;
      } finally {
         createAndEmitEvent(idX, eventType);
      }
   }

   /**
    * Returns {@link ImageManagementStreamInfo} associated with the {@code id}.
    *
    * @param id
    * @return
    */
   public ImageManagementStreamInfo get(ImageManagementStreamId id) {
      // Either view privilege suffices; the lookup itself is done by getStream, which checks no
      // privileges.
      PermissionUtil.enforceAtLeastOnePrivilege(ctx, Arrays
            .asList(new AdminPrivilege[] { AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW }),
            "Insufficient privilege to read image management stream.");
      return getStream(id);
   }

   /**
    * Returns ImageManagementStreamInfo object based on corresponding DALPartialObject
    *
    * @param id
    * @return info ImageManagementStreamInfo object
    */
   public ImageManagementStreamInfo getStream(ImageManagementStreamId id) {
      // Internal lookup with no privilege check; a missing record becomes an entity-not-found
      // fault rather than ObjectNotFound.
      ImageManagementStreamIdX idX = new ImageManagementStreamIdX(id);
      DALPartialObject po;
      try {
         po = imStreamStore.get(idX.getInternalId());
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idX, "Requested entity ImageManagementStream does not exist");
      }
      ImageManagementStreamInfo info = getInfo(idX, po);
      return info;
   }

   /**
    * Returns array of ImageManagementStreamInfo for the given filter criteria.
    *
    * @param spec
    * @return
    */
   public ImageManagementStreamInfo[] listBySpec(ImageManagementStreamQuerySpec spec) {
      PermissionUtil.enforceAtLeastOnePrivilege(ctx, Arrays
            .asList(new AdminPrivilege[] { AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW }),
            "Insufficient privilege to read image management stream.");
      return fetchStreams(spec);
   }

   /**
    * Creates the ImageManagementStream object with the base attributes
    *
    * @return newly created ImageManagementStreamIdX
    */
   private ImageManagementStreamIdX create(ImageManagementStreamBase base) {
      // idX stays null until the privilege check and base validation pass, so an event for a
      // request rejected there carries no stream id.
      EventType eventType = EventType.VLSI_IM_STREAM_ADD_FAILED;
      ImageManagementStreamIdX idX = null;
      try {
         PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient privilege to create image management stream.");

         log.debug("ImageManagementStreamBase: {}", new Object[] { base });
         BASE_UTIL.validate(base);

         // The internal id of this new IdX is the key the record is created under below.
         idX = new ImageManagementStreamIdX();

         // No record has the new id yet, so the exclusion in validateStreamName removes nothing,
         // and any stream with the same name in any case conflicts.
         validateStreamName(idX, base.name);

         log.debug("About to create a Image Management Stream with name = {}", new Object[] { base.name });

         ImageManagementStreamInfo info = new ImageManagementStreamInfo();
         info.base = base;

         // Attributes are written into the new partial object first; create() is the call that
         // adds the record to the store.
         DALPartialObject po = imStreamStore.createPartialObject(idX.getInternalId());
         INFO_UTIL.write(info, INFO_ENTITY, po);
         po.create();

         eventType = EventType.VLSI_IM_STREAM_ADDED;
      } finally {
         createAndEmitEvent(idX, eventType);
      }
      return idX;
   }

   /**
    * Validate that there is no other ImageManagementStream with this name.
    *
    * @param idX
    * @param name
    *           of the ImageManagementStream
    */
   private void validateStreamName(ImageManagementStreamIdX idX, String name) {
      // Counts streams whose name matches ignoring case but whose cn differs from idX. Example:
      // for stream A named "Gold", renaming A to "gold" counts 0 and passes, while creating a new
      // stream "GOLD" counts 1 and throws NAME_IN_USE.
      AttrFilter filter = AttrFilter.And(
            AttrFilter.EqualsIgnoreCase(INFO_NAME,
                  name),
            AttrFilter.NotEquals(ATTR_LDAP_CN, idX.getInternalId()));
      int count = imStreamStore.countWithFilter(filter);
      if (count > 0) {
         throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.NAME_IN_USE.name(),
               "An image management stream already exists with the same name.");
      }
   }

   /**
    * The stream id is attached only when known; create can reach this with a null id when it fails
    * early.
    */
   private void createAndEmitEvent(EntityIdX entityIdX, EventType eventType) {
      Event event = events.create(eventType, ctx);
      if (entityIdX != null) {
         event.put(EventAttribute.PROP_IM_STREAM_ID, entityIdX.getInternalId());
      }
      events.send(event);
   }

   /**
    * The id comes from the caller and is set first; all other fields are read from po through
    * INFO_ENTITY.
    */
   private ImageManagementStreamInfo getInfo(ImageManagementStreamIdX idX, DALPartialObject po) {
      ImageManagementStreamInfo info = new ImageManagementStreamInfo();
      info.setId(idX);
      INFO_UTIL.read(info, INFO_ENTITY, po);
      return info;
   }

   /**
    * Fetches ImageManagementStreams
    *
    * @param spec
    *           fetching criteria
    * @return array of ImageManagementStreams
    */
   private ImageManagementStreamInfo[] fetchStreams(ImageManagementStreamQuerySpec spec) {
      // Validates the spec, then takes the asset path when createFilter returns a filter and the
      // direct stream-store path when it returns null.
      new ImageManagementStreamQuerySpecUtil().validate(spec);
      List<ImageManagementStreamInfo> result = new ArrayList<>();
      AttrFilter filter = createFilter(spec);
      if (filter != null) {
         // A set, because several assets can point at the same stream; each stream is then loaded
         // once.
         Set<ImageManagementStreamId> streamIds = new HashSet<>();
         try (DALPagedResult pos = imAssetStore.filter(filter)) {
            for (DALPartialObject po : pos) {
               streamIds.add((ImageManagementStreamId) po.get(INFO_STREAM_ID));
            }
         }
         for (ImageManagementStreamId imsId : streamIds) {
            // Goes through get, so the read privilege check runs again for each stream.
            ImageManagementStreamInfo imsInfo = get(imsId);

            // Calculate whether tags are available.
            // We calculate this attribute only when VCenter is specified.
            if (spec.virtualCenter != null) {
               // Reset to false first. Tags are queried only for AVAILABLE or PARTIALLY_AVAILABLE
               // streams, so a FAILED stream reports false without a tag lookup.
               imsInfo.base.tagAvailable = false;
               if ("AVAILABLE".equals(imsInfo.base.status) ||
                     "PARTIALLY_AVAILABLE"
                           .equals(imsInfo.base.status)) {
                  ImageManagementTagManager tagMgr = new ImageManagementTagManager(ctx);
                  // The tag query reuses the spec's provisioning type, resource type and virtual
                  // center, narrowed to this stream; tagAvailable is true when at least one tag
                  // matches.
                  ImageManagementTagInfo[] tags = tagMgr.listBySpec(
                        new ImageManagementTagQuerySpec(true, spec.provisioningType, spec.resourceType, imsId,
                              spec.virtualCenter));
                  imsInfo.base.tagAvailable = (tags.length > 0);
               }
            }

            // Status is a stream attribute, not an asset one, so on this path it is filtered in
            // memory after loading, and only after the tag lookup above.
            if ((spec.status == null) || (spec.status.equals(imsInfo.base.status))) {
               result.add(imsInfo);
            }
         }
      } else {
         if (spec.status != null) {
            // Without asset criteria the status filter is passed to the stream store, and infos
            // are built from the returned objects without going through get.
            filter = AttrFilter.checkIsEquals(INFO_STATUS, spec.status);
         }
         try (DALPagedResult pos = imStreamStore.filter(filter)) {
            for (DALPartialObject po : pos) {
               result.add(getInfo(new ImageManagementStreamIdX(po.getObjectId()), po));
            }
         }
      }
      return result.toArray(new ImageManagementStreamInfo[result.size()]);
   }

   // Create the asset AttrFilter from the spec; returns null when no asset criteria are given.
   private AttrFilter createFilter(ImageManagementStreamQuerySpec spec) {
      List<AttrFilter> filters = new ArrayList<AttrFilter>();
      if (spec.virtualCenter != null) {
         VirtualCenterManager vcManager = new VirtualCenterManager(ctx);
         vcManager.get(spec.virtualCenter); // This will throw if vc doesn't exists
         filters.add(AttrFilter.checkIsEquals(INFO_VC_ID, spec.virtualCenter));
      }
      if (spec.provisioningType != null) {
         // Example: "VIRTUAL_CENTER" selects FULL_CLONE assets; any other non-null provisioning
         // type selects INSTANT_CLONE.
         String cloneType = "INSTANT_CLONE";
         if ("VIRTUAL_CENTER".equals(spec.provisioningType)) {
            cloneType = "FULL_CLONE";
         }
         filters.add(AttrFilter.checkIsEquals(INFO_CLONE_TYPE, cloneType));
      }
      if (spec.resourceType != null) {
         // "FARM" matches every image type except VDI_DESKTOP; any other non-null resource type
         // matches only VDI_DESKTOP.
         if ("FARM".equals(spec.resourceType)) {
            filters.add(AttrFilter.NotEquals(INFO_IMAGE_TYPE, "VDI_DESKTOP"));
         } else {
            filters.add(AttrFilter.checkIsEquals(INFO_IMAGE_TYPE, "VDI_DESKTOP"));
         }
      }

      if (filters.isEmpty()) {
         return null;
      }
      // All given criteria must hold. For example, a virtual center plus FARM yields assets on
      // that center whose image type is not VDI_DESKTOP.
      return AttrFilter.And(filters);
   }

   /**
    * Verify if the image management stream can be deleted based on the child image management versions.
    *
    * @param idX
    */
   private void checkIfStreamhasVersions(ImageManagementStreamIdX idX) {
      // check for the existence of image management versions. If any exists, don't delete the stream.
      ImageManagementVersionManager imvMgr = new ImageManagementVersionManager(ctx);
      // Lists the versions whose parent is this stream; if any exist, the fault carries the ids of
      // all of them.
      ImageManagementVersionInfo[] imvInfos = imvMgr.listByImageManagementStream(idX);
      if (imvInfos.length > 0) {
         List<ImageManagementVersionId> imvIds = new ArrayList<>();
         for (ImageManagementVersionInfo imvInfo : imvInfos) {
            imvIds.add(imvInfo.id);
         }
         throw FaultUtil.createEntityInUse(idX, imvIds,
               "Cannot delete image management stream as it has version(s).");
      }
   }

   /**
    * Creates a map of image management stream ids to infos that carry only the stream name.
    *
    * @param ctx
    * @return
    */
   public static Map<ImageManagementStreamId, ImageManagementStreamInfo> getImageManagementStreamInfoMap(
         DALContext ctx) {
      // Takes a plain DAL context and checks no privileges. It lists every stream record and keeps
      // only its name; the id serves only as the map key, and the info's own id is never set.
      Map<ImageManagementStreamId, ImageManagementStreamInfo> streamMap = new HashMap<>();
      DALObjectStore imStreamStore = INFO_ENTITY.getObjectStore(ctx);

      try (DALPagedResult pagedResult = imStreamStore.list()) {
         for (DALPartialObject streamPO : pagedResult) {
            ImageManagementStreamIdX streamIdX = new ImageManagementStreamIdX(streamPO.getObjectId());
            String streamName = streamPO.get(INFO_NAME);

            ImageManagementStreamInfo info = new ImageManagementStreamInfo();
            ImageManagementStreamBase base = new ImageManagementStreamBase();
            info.setBase(base);
            info.base.setName(streamName);

            streamMap.put(streamIdX, info);
         }
      }
      return streamMap;
   }
}
