package com.solbevo.vdi.vlsi.server.utils.imagemanagement;

import static com.solbevo.vdi.events.enums.EventAttribute.PROP_IM_VERSION_ID;
import static com.solbevo.vdi.events.enums.EventType.VLSI_IM_VERSION_ADDED;
import static com.solbevo.vdi.events.enums.EventType.VLSI_IM_VERSION_ADD_FAILED;
import static com.solbevo.vdi.events.enums.EventType.VLSI_IM_VERSION_DELETED;
import static com.solbevo.vdi.events.enums.EventType.VLSI_IM_VERSION_DELETE_FAILED;
import static com.solbevo.vdi.events.enums.EventType.VLSI_IM_VERSION_UPDATED;
import static com.solbevo.vdi.events.enums.EventType.VLSI_IM_VERSION_UPDATE_FAILED;
import static com.solbevo.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES.NAME_IN_USE;
import static com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamEntityDefinition.INFO_CNAME;
import static com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamEntityDefinition.INFO_NAME;
import static com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementVersionEntityDefinition.ATTR_LDAP_CN;
import static com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementVersionEntityDefinition.IMAGE_MANAGEMENT_VERSION_INFO_ENTITY;
import static com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementVersionEntityDefinition.INFO_IMAGE_MANAGEMENT_STREAM_ID;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALObjectStore.DALPagedResult;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementAssetId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.solbevo.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset.ImageManagementAssetInfo;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag.ImageManagementTagInfo;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementVersion.ImageManagementVersionBase;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementVersion.ImageManagementVersionInfo;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.EntityIdX;
import com.solbevo.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.solbevo.vdi.vlsi.server.entity.ImageManagementVersionIdX;
import com.solbevo.vdi.vlsi.server.util.BulkOperationTracker;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.solbevo.vdi.vlsi.server.vdi.utils.imagemanagement.ImageManagementVersionUtil.ImageManagementVersionBaseUtil;
import com.solbevo.vdi.vlsi.server.vdi.utils.imagemanagement.ImageManagementVersionUtil.ImageManagementVersionInfoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Managerl class for handling image managment version requests.
 */
public class ImageManagementVersionManager {

   private final ViewAPIContext context;
   private final DALObjectStore infoObjectStore;

   private ImageManagementVersionInfoUtil INFO_UTIL = new ImageManagementVersionInfoUtil();
   private ImageManagementVersionBaseUtil BASE_UTIL = new ImageManagementVersionBaseUtil();

   private final static Logger log = Logger.getLogger(ImageManagementVersionManager.class);
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   /**
    * Public constructor taking ViewAPIContext as parameter.
    *
    * @param context
    */
   public ImageManagementVersionManager(ViewAPIContext context) {
      this.context = context;
      // The object store is bound once, to the DAL context of the caller that built this manager.
      this.infoObjectStore = ImageManagementVersionEntityDefinition.IMAGE_MANAGEMENT_VERSION_INFO_ENTITY.getObjectStore(context.getDALContext());
   }

   /**
    * This function creates Image management version.
    *
    * @param bases
    * @return
    */
   public ImageManagementVersionId[] createVersions(ImageManagementVersionBase[] bases) throws PartialFailureFault {

      // The privilege check runs before the loop. A caller without the privilege gets a single
      // fault, and no version is created.
      PermissionUtil.enforcePrivilege(context, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to create the ImageManagementVersion");

      log.debug("ImageManagementVersion create request");

      // Each base is recorded either as a result or as an exception, in input order. A null array
      // fails here. An empty array returns an empty result.
      BulkOperationTracker<ImageManagementVersionIdX> opTracker = new BulkOperationTracker<>(bases.length);
      List<ImageManagementVersionId> imageManagementVersionList = new ArrayList<>();
      for (ImageManagementVersionBase base : bases) {
         try {
            ImageManagementVersionIdX imageVersionIdX = create(base);
            opTracker.addResult(imageVersionIdX);
            imageManagementVersionList.add(imageVersionIdX);
         } catch (Exception e) {
            opTracker.addException(e);
         }
      }
      // Versions created earlier in the loop stay stored even if this call raises a fault for the
      // failed ones. The return below is reached only when this does not throw.
      opTracker.checkForFault("Not all image managment versions could be created successfully.");
      return imageManagementVersionList.toArray(new ImageManagementVersionId[imageManagementVersionList.size()]);
   }

   /**
    * Creates a new Image Management Version for the specified entity. Throws invalid request error if the validation of base object fails, or if a version exists with the same name.
    *
    * @param base base object for Image Management Version creation
    * @return newly created Image Management Version id
    */
   private ImageManagementVersionIdX create(ImageManagementVersionBase base) {

      // The event type starts as the failure type and changes only after po.create() succeeds. The
      // finally block therefore reports a failure for any exception raised earlier. If
      // BASE_UTIL.validate throws, idX is still null and the event carries no version id.
      EventType eventType = VLSI_IM_VERSION_ADD_FAILED;
      ImageManagementVersionIdX idX = null;

      try {
         log.debug("ImageManagementVersionBase: {}", base);

         // Validate base
         BASE_UTIL.validate(base);

         // Assign an id to Image Management Version
         idX = new ImageManagementVersionIdX();

         // The id is assigned before the name check, so the check's self-exclusion filter uses an
         // id that matches no stored entry yet.
         validateBase(idX, base);

         // Create the new Image Management Version Info
         ImageManagementVersionInfo imageVersionInfo = new ImageManagementVersionInfo();

         // Copy the information from the base to the Image Management Version info
         imageVersionInfo.setBase(base);

         // Nothing is persisted until po.create(), so a failure in write leaves no entry behind.
         DALObjectStore.DALPartialObject po = infoObjectStore.createPartialObject(idX.getInternalId());
         INFO_UTIL.write(imageVersionInfo, IMAGE_MANAGEMENT_VERSION_INFO_ENTITY, po);

         log.debug("Creating Image Management Version with name = {}", base.name);
         po.create();
         eventType = VLSI_IM_VERSION_ADDED;
      } finally {
         createAndEmitEvent(idX, eventType);
      }

      return idX;
   }

   /**
    * Returns the Image Management Version info object for the specified id. Throws EntityNotFound exception if the Image Management Version does not exist.
    *
    * @param imageVersionId
    * @return the ImageManagementVersionInfo corresponding to the id
    */
   public ImageManagementVersionInfo get(ImageManagementVersionId imageVersionId) {

      // Any exception in this block, including one from the privilege check, is reported as
      // EntityNotFound for this id.
      ImageManagementVersionIdX idX = new ImageManagementVersionIdX(imageVersionId);

      try {
         PermissionUtil.enforcePrivilege(context, AdminPrivilege.GLOBAL_CONFIG_VIEW, "Insufficient privilege to get the ImageManagementVersion");

         log.trace("Get Image Management Version information");

         ImageManagementVersionInfo info = new ImageManagementVersionInfo();
         info.setId(idX);

         DALPartialObject po = infoObjectStore.get(idX.getInternalId());
         INFO_UTIL.read(info, IMAGE_MANAGEMENT_VERSION_INFO_ENTITY, po);

         return info;
      } catch (Exception e) {
         throw FaultUtil.createEntityNotFound(idX, "Requested entity ImageManagementVersion does not exist.");
      }
   }

   /**
    * Deletes the Image Management Version for the specified id. Throws EntityNotFound exception if the Image Management Version does not exist.
    *
    * @param imageVersionId id of the Image Management Version to be deleted
    */
   public void delete(ImageManagementVersionId imageVersionId) {

      // The tag check runs before the asset check, and both run before the entry is looked up.
      // When both exist, only the tag in-use fault is raised. Only ObjectNotFound is turned into
      // EntityNotFound; other exceptions propagate unchanged, and a failure event is sent for all
      // of them.
      EventType eventType = VLSI_IM_VERSION_DELETE_FAILED;
      ImageManagementVersionIdX idX = new ImageManagementVersionIdX(imageVersionId);

      try {
         PermissionUtil.enforcePrivilege(context, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to delete the ImageManagementVersion");

         checkIfVersionHasTags(imageVersionId, idX);

         checkIfVersionHasAssets(imageVersionId, idX);

         log.trace("Delete specified Image Management Version");
         DALPartialObject po = infoObjectStore.get(idX.getInternalId());
         po.delete();
         eventType = VLSI_IM_VERSION_DELETED;
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idX, "Failed to find the specified ImageManagementVersionId");
      } finally {
         createAndEmitEvent(idX, eventType);
      }
   }

   /**
    * Returns all Image Management Versions for the specified Image Management Stream. Throws EntityNotFound exception if the Image Management Stream does not exist.
    *
    * @param imageStreamId id of the Image Management Stream for which the versions are to be returned
    * @return an array of ImageManagementVersionInfo objects
    */
   public ImageManagementVersionInfo[] listByImageManagementStream(ImageManagementStreamId imageStreamId) {

      PermissionUtil.enforcePrivilege(context, AdminPrivilege.GLOBAL_CONFIG_VIEW, "Insufficient privilege to list the ImageManagementVersion");

      log.trace("List Image Management Versions for the specified Image Management Stream");

      // This will throw EntityNotFound exception if the Image Management Stream does not exist
      ImageManagementStreamManager imageManagementStreamManager = new ImageManagementStreamManager(context);
      // The returned info is not used. The call is there for its EntityNotFound on a missing
      // stream, which stops the listing before the filter runs.
      imageManagementStreamManager.get(imageStreamId);

      List<ImageManagementVersionInfo> imageVersionList = new ArrayList<>();

      ImageManagementStreamIdX idX = new ImageManagementStreamIdX(imageStreamId);

      AttrFilter streamFilter = AttrFilter.checkIsEquals(INFO_IMAGE_MANAGEMENT_STREAM_ID, idX);

      // Try-with-resources closes the paged result even when reading one entry throws.
      try (DALPagedResult pr = infoObjectStore.filter(streamFilter)) {
         for (DALPartialObject po : pr) {
            // The private overload does no privilege check of its own, because this method has
            // already enforced GLOBAL_CONFIG_VIEW. A read failure becomes an unexpected fault,
            // which ends the whole listing.
            ImageManagementVersionInfo info = get(po);
            imageVersionList.add(info);
         }
      }

      return imageVersionList.toArray(new ImageManagementVersionInfo[imageVersionList.size()]);
   }

   /**
    * Updates the base field of Image Management Version with the values specified in the MapEntry[]. Returns the id of the Image Management Version that was updated. Throws EntityNotFound exception if
    * the Image Management Version does not exist. In case of failure, the original image version remains unchanged.
    *
    * @param imageVersionId id of Image Management Version that is to be updated
    * @param mapEntries     map entities that represent the property-value pairs for the update
    * @return newly updated Image Management Version id
    */
   public ImageManagementVersionId update(ImageManagementVersionId imageVersionId, MapEntry[] mapEntries) {

      EventType eventType = VLSI_IM_VERSION_UPDATE_FAILED;
      ImageManagementVersionIdX imageVersionIdX = new ImageManagementVersionIdX(imageVersionId);

      try {
         PermissionUtil.enforcePrivilege(context, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to update the ImageManagementVersion");
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(mapEntries);

         log.debug("ImageManagementVersion update request. ID: {}, UpdateMap: {}", imageVersionId, updateMap);

         // The public get also enforces GLOBAL_CONFIG_VIEW and raises EntityNotFound for a missing
         // id. The update is applied only to this in-memory copy, so a validation failure below
         // leaves the stored entry untouched.
         ImageManagementVersionInfo info = get(imageVersionId);
         INFO_UTIL.update(info, updateMap);

         // The name is rechecked only when the update map carries the name key. Updates without a
         // name skip the uniqueness query.
         String versionName = (String) updateMap.get(INFO_CNAME.base.name.cname());

         if (versionName != null) {
            // The stream is read from the info after the update has been applied to it.
            validateVersionName(versionName, new ImageManagementStreamIdX(info.getBase().getImageManagementStream()), imageVersionIdX);
         }

         INFO_UTIL.validate(info);

         // This partial object is built under the existing id from the fully merged info, so
         // write() stores every mapped attribute, not just the changed ones.
         DALPartialObject po = infoObjectStore.createPartialObject(imageVersionIdX.getInternalId());
         INFO_UTIL.write(info, IMAGE_MANAGEMENT_VERSION_INFO_ENTITY, po);
         po.write();

         eventType = VLSI_IM_VERSION_UPDATED;
         log.trace("ImageManagementVersion update successfull");
         return imageVersionIdX;
      } finally {
         createAndEmitEvent(imageVersionIdX, eventType);
      }
   }

   private ImageManagementVersionInfo get(DALPartialObject po) {
      try {
         ImageManagementVersionInfo info = new ImageManagementVersionInfo();
         info.id = new ImageManagementVersionIdX(po.getObjectId());

         INFO_UTIL.read(info, IMAGE_MANAGEMENT_VERSION_INFO_ENTITY, po);

         return info;
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to fetch the Image Management Version.");
      }
   }

   /**
    * Create and emit Image Management Version events
    *
    * @param entityIdX Id for Image Management Version
    * @param eventType event type assicated with event
    */
   private void createAndEmitEvent(EntityIdX entityIdX, EventType eventType) {
      // An event is sent even without an id. PROP_IM_VERSION_ID is added only when an id is known.
      Event event = events.create(eventType, context);
      if (entityIdX != null) {
         event.put(PROP_IM_VERSION_ID, entityIdX.getInternalId());
      }
      events.send(event);
   }

   /**
    * Validate the name of the Image Management Version
    *
    * @param idX  object id for version
    * @param base base information for Image Management Version
    */
   private void validateBase(ImageManagementVersionIdX idX, ImageManagementVersionBase base) {
      validateVersionName(base.getName(), new ImageManagementStreamIdX(base.getImageManagementStream()), idX);
   }

   /**
    * Validate the name for an Image Management Version.
    */
   private void validateVersionName(String versionName, ImageManagementStreamIdX imsIdX, ImageManagementVersionIdX idX) {
      // Search for other versions with the same name.
      AttrFilter nameFilter = AttrFilter.EqualsIgnoreCase(INFO_NAME, versionName);
      AttrFilter streamFilter = AttrFilter.checkIsEquals(INFO_IMAGE_MANAGEMENT_STREAM_ID, imsIdX);
      AttrFilter idFilter = AttrFilter.NotEquals(ATTR_LDAP_CN, idX.getInternalId());
      AttrFilter filter = AttrFilter.And(nameFilter, streamFilter, idFilter);
      if (infoObjectStore.countWithFilter(filter) > 0) {
         throw FaultUtil.createInvalidRequestWithErrorCode(NAME_IN_USE.name(), "An image management version already exists with the same name.");
      }
   }

   /**
    * Validate if the Image Mangament Version has Tags associated.
    */
   private void checkIfVersionHasTags(ImageManagementVersionId imageVersionId, ImageManagementVersionIdX idX) {

      ImageManagementTagManager imtMgr = new ImageManagementTagManager(this.context);

      ImageManagementTagInfo[] imtInfos = imtMgr.listByImageManagementVersion(imageVersionId);

      // Every tag id is collected into the EntityInUse fault, so the caller sees all blockers at
      // once.
      if (imtInfos.length != 0) {
         // The version has tags so it cannot be deleted, thus throw EntityInUse
         List<ImageManagementTagId> imtIds = new ArrayList<>();
         for (ImageManagementTagInfo imtInfo : imtInfos) {
            imtIds.add(imtInfo.id);
         }

         throw FaultUtil.createEntityInUse(idX, imtIds, "Cannot delete image management version as it has Tag(s).");
      }
   }


   /**
    * Validate if the Image Mangament Version has Assets associated.
    */
   private void checkIfVersionHasAssets(ImageManagementVersionId imageVersionId, ImageManagementVersionIdX idX) {

      ImageManagementAssetManager imaMgr = new ImageManagementAssetManager(this.context);

      ImageManagementAssetInfo[] imaInfos = imaMgr.listByImageManagementVersion(imageVersionId);

      // Every asset id is collected into the EntityInUse fault. This check is reached only when
      // the version has no tags.
      if (imaInfos.length != 0) {
         // The version has assets so it cannot be deleted, thus throw EntityInUse
         List<ImageManagementAssetId> imaIds = new ArrayList<>();
         for (ImageManagementAssetInfo imaInfo : imaInfos) {
            imaIds.add(imaInfo.id);
         }

         throw FaultUtil.createEntityInUse(idX, imaIds, "Cannot delete image management version as it has Asset(s).");
      }
   }
}
