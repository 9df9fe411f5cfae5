/*
 * Manages image management versions: bulk creation, lookup, listing by stream, update and
 * deletion, all against the version object store bound to the caller's DAL context. Each public
 * operation first enforces an admin privilege, management for changes and view for reads. Create,
 * update and delete each start with a failure event type, switch to the success type only after
 * the store call returns, and emit the event in a finally block, so one audit event is sent per
 * attempt. Names must be unique, ignoring case, within a stream, and a version with tags or assets
 * cannot be deleted.
 */
package com.vmware.vdi.vlsi.server.utils.imagemanagement;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementAssetId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementVersion;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementVersionIdX;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.utils.imagemanagement.ImageManagementVersionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageManagementVersionManager {

    /**
     * Caller's context; supplies the DAL context for the store and the identity for privilege
     * checks and events.
     */
    private final ViewAPIContext context;
    /**
     * Version store, obtained once in the constructor and reused by every method.
     */
    private final DALObjectStore infoObjectStore;

    /**
     * INFO_UTIL reads, writes, updates and validates info objects and BASE_UTIL validates bases;
     * each manager instance holds its own pair.
     */
    private ImageManagementVersionUtil.ImageManagementVersionInfoUtil INFO_UTIL = new ImageManagementVersionUtil.ImageManagementVersionInfoUtil();
    private ImageManagementVersionUtil.ImageManagementVersionBaseUtil BASE_UTIL = new ImageManagementVersionUtil.ImageManagementVersionBaseUtil();

    private final static Logger log = Logger.getLogger(ImageManagementVersionManager.class);

    /**
     * Shared by all instances; creates and sends the audit events.
     */
    private final static ViewAPIEventLogger events = new ViewAPIEventLogger();

    public ImageManagementVersionManager(ViewAPIContext context) {
        this.context = context;
        this.infoObjectStore = ImageManagementVersionEntityDefinition.IMAGE_MANAGEMENT_VERSION_INFO_ENTITY.getObjectStore(context.getDALContext());
    }

    /**
     * Each base is created independently through create, so one failure does not stop the rest;
     * successes and exceptions both go to opTracker.
     */
    public ImageManagementVersionId[] createVersions(final ImageManagementVersion.ImageManagementVersionBase[] imageVersionBases)
            throws PartialFailureFault {

        PermissionUtil.enforcePrivilege(this.context, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                "Insufficient privilege to create the ImageManagementVersion");

        log.debug("ImageManagementVersion create request");

        // A null array fails here with NullPointerException, after the privilege check has passed.
        final BulkOperationTracker<ImageManagementVersionIdX> opTracker = new BulkOperationTracker<>(imageVersionBases.length);
        final List<ImageManagementVersionId> imageManagementVersionList = new ArrayList<>();

        for (final ImageManagementVersion.ImageManagementVersionBase base : imageVersionBases) {
            try {
                final ImageManagementVersionIdX imageVersionIdX = create(base);
                opTracker.addResult(imageVersionIdX);
                imageManagementVersionList.add(imageVersionIdX);
            } catch (final Exception e) {
                opTracker.addException(e);
            }
        }

        // Called only after every base has been attempted; the method declares PartialFailureFault
        // for the case where some bases failed, and if it returns, the array lists created ids in
        // input order.
        opTracker.checkForFault("Not all image managment versions could be created successfully.");

        return imageManagementVersionList.toArray(new ImageManagementVersionId[imageManagementVersionList.size()]);
    }

    /**
     * Emits one event whether or not creation succeeds. Example: if BASE_UTIL.validate throws, idX
     * is still null, so the failed event goes out without a version id.
     */
    private ImageManagementVersionIdX create(final ImageManagementVersion.ImageManagementVersionBase base) {

        EventType eventType = EventType.VLSI_IM_VERSION_ADD_FAILED;
        ImageManagementVersionIdX idX = null;

        try {

            log.debug("ImageManagementVersionBase: {}", base);
            BASE_UTIL.validate(base);

            idX = new ImageManagementVersionIdX();

            // The name check runs before anything is written; idX has not yet been stored by
            // po.create, so the exclude-self filter in validateVersionName only matters in update.
            validateBase(idX, base);

            final ImageManagementVersion.ImageManagementVersionInfo imageVersionInfo = new ImageManagementVersion.ImageManagementVersionInfo();
            imageVersionInfo.setBase(base);

            // The partial object is keyed by the new id's internal id; nothing is persisted until
            // po.create().
            final DALObjectStore.DALPartialObject po =
                    infoObjectStore.createPartialObject(idX.getInternalId());

            INFO_UTIL.write(imageVersionInfo, ImageManagementVersionEntityDefinition.IMAGE_MANAGEMENT_VERSION_INFO_ENTITY, po);

            log.debug("Creating Image Management Version with name = {}", base.name);

            po.create();
            // Reached only if po.create() returned, so a failed write never produces the success
            // event.
            eventType = EventType.VLSI_IM_VERSION_ADDED;

        } finally {
            createAndEmitEvent(idX, eventType);
        }

        return idX;
    }

    /**
     * Any exception inside the try, including a failed privilege check or read, is reported as
     * EntityNotFound for this id.
     */
    public ImageManagementVersion.ImageManagementVersionInfo get(final ImageManagementVersionId imageVersionId) {

        final ImageManagementVersionIdX idX = new ImageManagementVersionIdX(imageVersionId);

        try {
            PermissionUtil.enforcePrivilege(this.context, AdminPrivilege.GLOBAL_CONFIG_VIEW,
                    "Insufficient privilege to get the ImageManagementVersion");

            log.trace("Get Image Management Version information");

            final ImageManagementVersion.ImageManagementVersionInfo info = new ImageManagementVersion.ImageManagementVersionInfo();
            // The id on the returned info is taken from the argument, not from the store.
            info.setId(idX);

            final DALObjectStore.DALPartialObject po =
                    infoObjectStore.get(idX.getInternalId());

            INFO_UTIL.read(info, ImageManagementVersionEntityDefinition.IMAGE_MANAGEMENT_VERSION_INFO_ENTITY, po);

            return info;
        } catch (Exception e) {
          throw FaultUtil.createEntityNotFound(idX, "Requested entity ImageManagementVersion does not exist.");
       }
   }

    /**
     * Order is privilege, then tags, then assets, then removal; a version with both tags and
     * assets gets an EntityInUse fault listing only its tags.
     */
    public void delete(final ImageManagementVersionId imageVersionId) {

        EventType eventType = EventType.VLSI_IM_VERSION_DELETE_FAILED;
        final ImageManagementVersionIdX idX = new ImageManagementVersionIdX(imageVersionId);

        try {
            PermissionUtil.enforcePrivilege(this.context, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                    "Insufficient privilege to delete the ImageManagementVersion");

            // Check for Tags associated with this version, throw fault if found
            checkIfVersionHasTags(imageVersionId, idX);

            // Check for Assets associated with this version, throw fault if found
            checkIfVersionHasAssets(imageVersionId, idX);

            log.trace("Delete specified Image Management Version");

            // An ObjectNotFound from the try block becomes EntityNotFound, and the finally block
            // still emits the failed delete event.
            final DALObjectStore.DALPartialObject po = infoObjectStore.get(idX.getInternalId());
            po.delete();
            eventType = EventType.VLSI_IM_VERSION_DELETED;
        } catch (final ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(idX, "Failed to find the specified ImageManagementVersionId");
        } finally {
            createAndEmitEvent(idX, eventType);
        }
    }

    /**
     * Returns every version whose stored stream id equals imageStreamId, empty if there are none;
     * rows are read through the private get, so there is no per-row privilege check or extra
     * lookup.
     */
    public ImageManagementVersion.ImageManagementVersionInfo[] listByImageManagementStream(final ImageManagementStreamId imageStreamId) {

        PermissionUtil.enforcePrivilege(this.context, AdminPrivilege.GLOBAL_CONFIG_VIEW,
                "Insufficient privilege to list the ImageManagementVersion");

        log.trace("List Image Management Versions for the specified Image Management Stream");

        final ImageManagementStreamManager imageManagementStreamManager = new ImageManagementStreamManager(this.context);

        // Fails if the stream does not exist
        imageManagementStreamManager.get(imageStreamId);

        final List<ImageManagementVersion.ImageManagementVersionInfo> imageVersionList = new ArrayList<>();

        final ImageManagementStreamIdX idX = new ImageManagementStreamIdX(imageStreamId);

        final AttrFilter streamFilter =
                AttrFilter.Equals(ImageManagementVersionEntityDefinition.INFO_IMAGE_MANAGEMENT_STREAM_ID, idX);

        // try-with-resources closes the paged result even if reading a row throws.
        try (final DALObjectStore.DALPagedResult pr = infoObjectStore.filter(streamFilter)) {
            for (final DALObjectStore.DALPartialObject po : pr) {
                final ImageManagementVersion.ImageManagementVersionInfo info = get(po);
                imageVersionList.add(info);
            }
        }

        return imageVersionList.toArray(new ImageManagementVersion.ImageManagementVersionInfo[imageVersionList.size()]);
    }

    /**
     * Read, modify, validate, write: the current info is loaded, which fails with EntityNotFound
     * if the version is missing, the update map is applied onto it, and the whole info is written
     * back.
     */
    public ImageManagementVersionId update(final ImageManagementVersionId imageVersionId, final MapEntry[] mapEntries) {

        EventType eventType = EventType.VLSI_IM_VERSION_UPDATE_FAILED;
        final ImageManagementVersionIdX imageVersionIdX = new ImageManagementVersionIdX(imageVersionId);

        try {
            PermissionUtil.enforcePrivilege(this.context, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                    "Insufficient privilege to update the ImageManagementVersion");

            // Example: an entry whose key is the name field and whose value is "Gold v2" becomes
            // one map entry that INFO_UTIL.update applies.
            final Map<String, Object> updateMap = Util.mapEntryArrayToMap(mapEntries);

            log.debug("ImageManagementVersion update request. ID: {}, UpdateMap: {}", imageVersionId, updateMap);

            final ImageManagementVersion.ImageManagementVersionInfo info = get(imageVersionId);

            INFO_UTIL.update(info, updateMap) ;

            // The name is checked only when the map carries one; the stream is read from info
            // after the map was applied.
            final String versionName = (String)updateMap.get(ImageManagementStreamEntityDefinition.INFO_CNAME.base.name.cname());

            if (versionName != null) {
                // Passing this version's id lets the exclude-self filter ignore it, so renaming
                // "gold" to "Gold" does not clash with itself.
                validateVersionName(versionName,
                                    new ImageManagementStreamIdX(info.getBase().getImageManagementStream()),
                                    imageVersionIdX);
            }

            INFO_UTIL.validate(info);

            // A partial object is built for the existing id and po.write() stores the info over
            // it, unlike create, which calls po.create().
            final DALObjectStore.DALPartialObject po = infoObjectStore.createPartialObject(imageVersionIdX.getInternalId());

            INFO_UTIL.write(info, ImageManagementVersionEntityDefinition.IMAGE_MANAGEMENT_VERSION_INFO_ENTITY, po);

            po.write();
            eventType = EventType.VLSI_IM_VERSION_UPDATED;
            log.trace("ImageManagementVersion update successfull");

            return imageVersionIdX;
        } finally {
            createAndEmitEvent(imageVersionIdX, eventType);
        }
    }

    /**
     * Builds an info from a row already returned by a filter; any failure becomes an unexpected
     * fault rather than EntityNotFound, since the row was found.
     */
    private ImageManagementVersion.ImageManagementVersionInfo get(final DALObjectStore.DALPartialObject po) {
        try {
            final ImageManagementVersion.ImageManagementVersionInfo info = new ImageManagementVersion.ImageManagementVersionInfo();
            info.id = new ImageManagementVersionIdX(po.getObjectId());

            INFO_UTIL.read(info, ImageManagementVersionEntityDefinition.IMAGE_MANAGEMENT_VERSION_INFO_ENTITY, po);
            return info;
        } catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e, "Failed to fetch the Image Management Version.");
        }
    }

    /**
     * The version id attribute is added only when an id is known; the event is sent either way.
     */
    private void createAndEmitEvent(final EntityIdX entityIdX, final EventType eventType) {
        final Event event = events.create(eventType, this.context);
        if (entityIdX != null) {
            event.put(EventAttribute.PROP_IM_VERSION_ID, entityIdX.getInternalId());
        }
        events.send(event);
    }

    /**
     * Creation form of the name check, taking the stream from the base being created.
     */
    private void validateBase(final ImageManagementVersionIdX idX, final ImageManagementVersion.ImageManagementVersionBase base) {
        validateVersionName(base.getName(), new ImageManagementStreamIdX(base.getImageManagementStream()), idX);
    }

   // * DisplayName must not already be in use by another
   // * Image Management Version within the same Image Management
   // * Stream

    private void validateVersionName(final String versionName, final ImageManagementStreamIdX imsIdX, final ImageManagementVersionIdX idX) {
        // A clash needs all three: same name ignoring case, same stream, and a different internal
        // id compared via cn. Example: "Gold" exists in stream S; "gold" in S counts 1 and fails
        // with NAME_IN_USE, while "gold" in another stream counts 0 and passes.
        final AttrFilter nameFilter = AttrFilter.EqualsIgnoreCase(ImageManagementStreamEntityDefinition.INFO_NAME, versionName);
        final AttrFilter streamFilter = AttrFilter.Equals(ImageManagementVersionEntityDefinition.INFO_IMAGE_MANAGEMENT_STREAM_ID, imsIdX);
        final AttrFilter idFilter = AttrFilter.NotEquals(ImageManagementVersionEntityDefinition.ATTR_LDAP_CN, idX.getInternalId());
        final AttrFilter filter = AttrFilter.And(nameFilter, streamFilter, idFilter);

        if (infoObjectStore.countWithFilter(filter) > 0) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.NAME_IN_USE.name(),
                    "An image management version already exists with the same name.");
        }

    }

    /**
     * Lists the tags of the version and, if there are any, throws EntityInUse carrying all their
     * ids; an empty list returns normally.
     */
    private void checkIfVersionHasTags(ImageManagementVersionId imageVersionId, ImageManagementVersionIdX idX) {
        ImageManagementTagManager imtMgr = new ImageManagementTagManager(this.context) ;
        ImageManagementTag.ImageManagementTagInfo[] imtInfos = imtMgr.listByImageManagementVersion((imageVersionId));

        if (imtInfos.length != 0) {
            List<ImageManagementTagId> imtIds = new ArrayList<ImageManagementTagId>();
            for (ImageManagementTag.ImageManagementTagInfo imtInfo : imtInfos) {
                imtIds.add(imtInfo.id) ;
            }

            throw FaultUtil.createEntityInUse(idX, imtIds, "Cannot delete image management version as it has Tag(s).");
        }
    }
    
    /**
     * Same pattern for assets, run only after the tag check passed.
     */
    private void checkIfVersionHasAssets(ImageManagementVersionId imageVersionId, ImageManagementVersionIdX idX) {
        ImageManagementAssetManager imaMgr = new ImageManagementAssetManager(this.context) ;
        ImageManagementAsset.ImageManagementAssetInfo[] imaInfos = imaMgr.listByImageManagementVersion((imageVersionId));

        if (imaInfos.length != 0) {
            List<ImageManagementAssetId> imaIds = new ArrayList<ImageManagementAssetId>();
            for (ImageManagementAsset.ImageManagementAssetInfo imaInfo : imaInfos) {
                imaIds.add(imaInfo.id) ;
            }

            throw FaultUtil.createEntityInUse(idX, imaIds, "Cannot delete image management version as it has Asset(s).");
        }
    }
}
