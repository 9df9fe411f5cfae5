/*
 * Creates, updates, deletes, reads and lists image management stream records held in a DAL object
 * store. Each create, update and delete checks an admin privilege and emits an event in a finally
 * block, so failed attempts are logged too. Create and update reject a name another stream already
 * uses, compared case-insensitively. Delete refuses while the stream still has versions. Listing
 * either reads streams directly, or, when the query narrows by virtual center, provisioning type
 * or resource type, scans asset records for matching stream IDs and then loads each stream.
 */
package com.vmware.vdi.vlsi.server.utils.imagemanagement;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream.ImageManagementStreamBase;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream.ImageManagementStreamInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream.ImageManagementStreamQuerySpec;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag.ImageManagementTagInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag.ImageManagementTagQuerySpec;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementVersion.ImageManagementVersionInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.vmware.vdi.vlsi.server.infrastructure.VirtualCenterManager;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.utils.imagemanagement.ImageManagementStreamUtil.ImageManagementStreamBaseUtil;
import com.vmware.vdi.vlsi.server.vdi.utils.imagemanagement.ImageManagementStreamUtil.ImageManagementStreamInfoUtil;
import com.vmware.vdi.vlsi.server.vdi.utils.imagemanagement.ImageManagementStreamUtil.ImageManagementStreamQuerySpecUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageManagementStreamManager {

    private static final Logger log = Logger.getLogger(ImageManagementStreamManager.class);

    /**
     * Helpers that validate stream info and copy it to and from DAL partial objects; static, so
     * every manager instance uses the same pair.
     */
    private static final ImageManagementStreamInfoUtil INFO_UTIL = new ImageManagementStreamInfoUtil();
    private static final ImageManagementStreamBaseUtil BASE_UTIL = new ImageManagementStreamBaseUtil();

    /**
     * Shared by all instances; createAndEmitEvent builds and sends every event through it.
     */
    private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

    /**
     * Supplies the privileges checked by each public operation and the DAL context both stores
     * come from.
     */
    private ViewAPIContext  ctx = null;
    private final DALObjectStore imStreamStore;
    /**
     * Asset records are read only when listing, to turn virtual center, clone type and image type
     * criteria into stream IDs.
     */
    private final DALObjectStore imAssetStore;

    /**
     * Both stores are opened from apiCtx's DAL context right away, so apiCtx must be non-null.
     */
    public ImageManagementStreamManager(ViewAPIContext apiCtx) {
        this.ctx = apiCtx;
        this.imStreamStore = ImageManagementStreamEntityDefinition.INFO_ENTITY.getObjectStore(ctx.getDALContext());
        this.imAssetStore = ImageManagementAssetEntityDefinition.INFO_ENTITY.getObjectStore(ctx.getDALContext());
    }

    /**
     * Each base is created on its own, and a failure is recorded in the tracker while the loop
     * goes on with the next base. The returned array keeps input order, and its slot stays null
     * wherever create threw.
     */
    public ImageManagementStreamId[] createStreams(ImageManagementStreamBase[] bases) throws PartialFailureFault {
        ImageManagementStreamId[] ids = new ImageManagementStreamId[bases.length];
        BulkOperationTracker<ImageManagementStreamId> opTracker = new BulkOperationTracker<>(bases.length);

        for (int i = 0; i < bases.length; i++) {
            try {
                ImageManagementStreamBase base = bases[i];
                ImageManagementStreamIdX idX = this.create(base);
                ids[i] = idX;
                opTracker.addResult(idX);
            } catch (Exception e) {
                opTracker.addException(e);
            }
        }
        // The tracker has seen every result and exception by this point, and the signature
        // declares PartialFailureFault for the case where some creates failed.
        opTracker.checkForFault("Not all image managment streams could be created successfully");
        return ids;
    }

    /**
     * Runs as read, merge, validate, write. The stored info is loaded and the update map is
     * applied to it. The merged info is validated as a whole and then written back. The event type
     * starts as failure and switches only after the write, so a privilege error or validation
     * error still emits a failed-update event.
     */
    public void update(ImageManagementStreamId id, MapEntry[] updates) {
        EventType eventType = EventType.VLSI_IM_STREAM_UPDATE_FAILED;
        ImageManagementStreamIdX idX = new ImageManagementStreamIdX(id);

        try {
            PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to update image management stream.");
            Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);
            log.debug("ImageManagementStream update request. ID: {}, UpdateMap: {}", new Object[] { id, updateMap });

            // The key is the column name of base.name. A null value means the update does not
            // rename the stream, so no uniqueness query is run.
            String name = (String) updateMap.get(ImageManagementStreamEntityDefinition.INFO_CNAME.base.name.cname());
            if (name != null) {
                validateStreamName(idX, name);
            }

            // get adds a view-privilege check and throws entity-not-found for an unknown ID before
            // the store is touched for writing.
            ImageManagementStreamInfo info = this.get(id);
            INFO_UTIL.update(info, updateMap);
            INFO_UTIL.validate(info);

            DALPartialObject po;
            try {
                po = this.imStreamStore.get(idX.getInternalId());
            } catch (ObjectNotFound e) {
                throw FaultUtil.createEntityNotFound(idX, "Requested entity ImageManagementStream does not exist", new Object[0]);
            }

            // The merged info is copied onto the freshly read partial object, and only po.write()
            // persists it.
            INFO_UTIL.write(info, ImageManagementStreamEntityDefinition.INFO_ENTITY, po);
            po.write();

            eventType = EventType.VLSI_IM_STREAM_UPDATED;
        } finally {
            this.createAndEmitEvent(idX, eventType);
        }
    }

    /**
     * The version check comes before the store lookup, so a stream with versions fails with
     * entity-in-use rather than being removed.
     */
    public void delete(ImageManagementStreamId id) {
        EventType eventType = EventType.VLSI_IM_STREAM_DELETE_FAILED;

        final ImageManagementStreamIdX idX = new ImageManagementStreamIdX(id);
        try {
            PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to delete image management stream.");

            // Throws an entity-in-use fault listing every version ID that still belongs to the
            // stream.
            checkIfStreamhasVersions(idX);

            try {
                DALPartialObject po = this.imStreamStore.get(idX.getInternalId());
                po.delete();
            } catch (ObjectNotFound e) {
                throw FaultUtil.createEntityNotFound(id, "Failed to find the specified ImageManagementStream", new Object[0]);
            }

            eventType = EventType.VLSI_IM_STREAM_DELETED;
        } finally {
            this.createAndEmitEvent(idX, eventType);
        }
    }

    /**
     * Either of the two view privileges is enough.
     */
    public ImageManagementStreamInfo get(ImageManagementStreamId id) {
        PermissionUtil.enforceAtLeastOnePrivilege(this.ctx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW), "Insufficient privilege to read image management stream.");
        return  getStream(id);
    }

    /**
     * No privilege check is made here. An unknown ID becomes an entity-not-found fault instead of
     * an ObjectNotFound.
     */
    public ImageManagementStreamInfo getStream(ImageManagementStreamId id) {
        final ImageManagementStreamIdX idX = new ImageManagementStreamIdX(id);

        DALPartialObject po;
        try {
            po = this.imStreamStore.get(idX.getInternalId());
        } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(idX, "Requested entity ImageManagementStream does not exist", new Object[0]);
        }

        ImageManagementStreamInfo info = getInfo(idX, po);

        return info;
    }

    public ImageManagementStreamInfo[] listBySpec(ImageManagementStreamQuerySpec spec) {
        PermissionUtil.enforceAtLeastOnePrivilege(this.ctx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW), "Insufficient privilege to read image management stream.");
        return fetchStreams(spec);
    }

    /**
     * idX stays null if the privilege check or base validation throws. In that case the failure
     * event carries no stream ID attribute.
     */
    private ImageManagementStreamIdX create(ImageManagementStreamBase base) {
        EventType eventType = EventType.VLSI_IM_STREAM_ADD_FAILED;
        ImageManagementStreamIdX idX = null;

        try {
            PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to create image management stream.");

            log.debug("ImageManagementStreamBase: {}", new Object[] { base });

            BASE_UTIL.validate(base);

            // A fresh ID is generated before the name check, so the NotEquals term in
            // validateStreamName excludes no existing stream and every same-name record counts.
            idX = new ImageManagementStreamIdX();
            validateStreamName(idX, base.name);

            log.debug("About to create a Image Management Stream with name = {}", new Object[] { base.name });

            final ImageManagementStream.ImageManagementStreamInfo info = new ImageManagementStreamInfo();
            info.base = base;

            final DALPartialObject po = this.imStreamStore.createPartialObject(idX.getInternalId());
            INFO_UTIL.write(info, ImageManagementStreamEntityDefinition.INFO_ENTITY, po);

            po.create();
            // The event switches to added only after po.create() returns, so a store failure still
            // reports a failed add.
            eventType = EventType.VLSI_IM_STREAM_ADDED;

        } finally {
            this.createAndEmitEvent(idX, eventType);
        }

        return idX;
    }

    /**
     * Counts streams whose name matches ignoring case, leaving out the record with idX's own ID.
     * For example, renaming stream A from "Gold" to "GOLD" counts 0 and passes. If another stream
     * is named "gold", the count is 1 and the NAME_IN_USE fault is thrown.
     */
    private void validateStreamName(ImageManagementStreamIdX idX, String name) {
        final int count = this.imStreamStore.countWithFilter(AttrFilter.And(
                AttrFilter.EqualsIgnoreCase(ImageManagementStreamEntityDefinition.INFO_NAME, name),
                AttrFilter.NotEquals(ImageManagementStreamEntityDefinition.ATTR_LDAP_CN, idX.getInternalId())));
        if (count > 0) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ERROR_CODES.NAME_IN_USE.name(),
                    "An image management stream already exists with the same name.", new Object[0]);
        }
    }

    /**
     * The stream ID attribute is added only when an ID is known, which covers a create that failed
     * before its ID was made.
     */
    private void createAndEmitEvent(EntityIdX entityIdX, EventType eventType) {
        final Event event = this.events.create(eventType, this.ctx);
        if (entityIdX != null) {
            event.put(EventAttribute.PROP_IM_STREAM_ID, entityIdX.getInternalId());
        }
        this.events.send(event);
    }

    /**
     * The ID is set on the info first, and the remaining fields come from the partial object.
     */
    private ImageManagementStreamInfo getInfo(ImageManagementStreamIdX idX, DALPartialObject po) {
        final ImageManagementStreamInfo info = new ImageManagementStreamInfo();
        info.setId(idX);
        INFO_UTIL.read(info, ImageManagementStreamEntityDefinition.INFO_ENTITY , po);
        return info;
    }

    private ImageManagementStreamInfo[] fetchStreams(final ImageManagementStreamQuerySpec spec) {
        new ImageManagementStreamQuerySpecUtil().validate(spec);

        List<ImageManagementStreamInfo> result = new ArrayList<>();
        // Filter is not null only when virtualCenter, provisioningType or resourceType is part of spec, Otherwise we fetch all streams from database.
        AttrFilter filter = createFilter(spec);

        if (filter != null) {
            // Several assets can point at one stream, so the set keeps each stream ID once before
            // streams are loaded.
            final Set<ImageManagementStreamId> streamIds = new HashSet<>();

            try (DALPagedResult pos = this.imAssetStore.filter(filter)) {
                for (DALPartialObject po : pos) {
                    streamIds.add((ImageManagementStreamId)po.get(ImageManagementAssetEntityDefinition.INFO_STREAM_ID));
                }
            }

            for (final ImageManagementStreamId imsId : streamIds) {
                // get re-checks privileges and throws for an ID with no stream record. A single
                // asset that points at a missing stream therefore fails the whole listing.
                ImageManagementStreamInfo imsInfo = get(imsId);

                // Each ImageManagement Stream Info contains the tag available property only when virtual center is specified.
                if (spec.virtualCenter != null) {
                    // Starts as false and becomes true only for an AVAILABLE or
                    // PARTIALLY_AVAILABLE stream when a tag query with the same provisioning type,
                    // resource type and virtual center returns at least one tag.
                    imsInfo.base.tagAvailable = false;
                    if ("AVAILABLE".equals(imsInfo.base.status) || "PARTIALLY_AVAILABLE".equals(imsInfo.base.status)) {
                        ImageManagementTagManager tagMgr = new ImageManagementTagManager(ctx);
                        ImageManagementTagInfo[] tags = tagMgr.listBySpec(new ImageManagementTagQuerySpec(true,
                                spec.provisioningType, spec.resourceType, imsId, spec.virtualCenter));
                        imsInfo.base.tagAvailable = tags.length > 0;
                    }
                }
                // If status is specified in ImageManagementStreamQuerySpec, only images with that particular status are fetched.
                if (spec.status != null && !spec.status.equals(imsInfo.base.status)) {
                    // Status is a stream attribute, not an asset one, so on this path it is
                    // filtered in memory after each stream is loaded.
                    continue;
                }

                result.add(imsInfo);
            }
        } else {
            // If status is specified in ImageManagementStreamQuerySpec, only images with that particular status are fetched from database.
            if (spec.status != null) {
                // With no status given, filter stays null, and the store is queried with a null
                // filter.
                filter = AttrFilter.Equals(ImageManagementStreamEntityDefinition.INFO_STATUS, spec.status);
            }
            try (DALPagedResult pos = this.imStreamStore.filter(filter)) {
                for (DALPartialObject po : pos) {
                    // The ID is rebuilt from the stored object ID, and no privilege check is
                    // repeated per row, unlike the asset path.
                    result.add(getInfo(new ImageManagementStreamIdX(po.getObjectId()), po));
                }
            }
        }
        return result.toArray(new ImageManagementStreamInfo[result.size()]);
    }

    /**
     * Creates a filter on Image Management Asset based on query spec parameters. For example, If virtualCenter is specified in query spec,
     * new filter will be created on Image Management Asset based on Virtual Center ID.<br>
     * This filter will be used to fetch list of Image Management Streams and not assets. <br> <br>
     *
     * @param spec list of filters which will be used for fetching list of Image Management Streams
     * @return null if none of the ImageManagementStreamQuerySpec parameters are specified.
     */
    private AttrFilter createFilter(ImageManagementStreamQuerySpec spec) {
        final List<AttrFilter> filters = new ArrayList<>();

        if (spec.virtualCenter != null) {
            VirtualCenterManager vcManager = new VirtualCenterManager(this.ctx);
            // Validate VC ID
            vcManager.get(spec.virtualCenter);
            filters.add(AttrFilter.Equals(ImageManagementAssetEntityDefinition.INFO_VC_ID, spec.virtualCenter));
        }
        // "VIRTUAL_CENTER" maps to FULL_CLONE, and any other non-null value maps to INSTANT_CLONE.
        // For example, virtualCenter vc1 with "VIRTUAL_CENTER" gives And(VC_ID = vc1, CLONE_TYPE =
        // FULL_CLONE).
        if (spec.provisioningType != null) {
            String cloneType = "INSTANT_CLONE";
            if ("VIRTUAL_CENTER".equals(spec.provisioningType)) {
                cloneType = "FULL_CLONE";
            }
            filters.add(AttrFilter.Equals(ImageManagementAssetEntityDefinition.INFO_CLONE_TYPE, cloneType));
        }
        if (spec.resourceType != null) {
            // Only "FARM" selects non-desktop images, and every other non-null resource type falls
            // to the VDI_DESKTOP branch.
            if ("FARM".equals(spec.resourceType)) {
                // Any asset with image types other than VDI desktop.
                filters.add(AttrFilter.NotEquals(ImageManagementAssetEntityDefinition.INFO_IMAGE_TYPE, "VDI_DESKTOP"));
            } else {
                // Only assets with VDI desktops.
                filters.add(AttrFilter.Equals(ImageManagementAssetEntityDefinition.INFO_IMAGE_TYPE, "VDI_DESKTOP"));
            }
        }

        if (filters.isEmpty()) {
            return null;
        }

        // All collected terms must hold. One term still gets wrapped in And.
        return AttrFilter.And(filters);
    }

    private void checkIfStreamhasVersions(ImageManagementStreamIdX idX) {
        ImageManagementVersionManager imvMgr = new ImageManagementVersionManager(this.ctx);
        // Asks the version manager for every version belonging to this stream; an empty array lets
        // the delete continue.
        ImageManagementVersionInfo[] imvInfos = imvMgr.listByImageManagementStream(idX);

        if (imvInfos.length > 0) {
            List<ImageManagementVersionId> imvIds = new ArrayList<>();
            for (ImageManagementVersionInfo imvInfo : imvInfos) {
                imvIds.add(imvInfo.id);
            }
            throw FaultUtil.createEntityInUse(idX, imvIds, "Cannot delete image management stream as it has version(s).", new Object[0]);
        }
    }

    /**
     *
     * @param ctx The DAL Context.
     * @return Map which has ImageManagementStream ID as key and an info holding only the stream name as value.
     */
    public static Map<ImageManagementStreamId, ImageManagementStreamInfo> getImageManagementStreamInfoMap(DALContext ctx) {
        // No privilege check is made and only a DAL context is needed. Every stream is read, and
        // each info has only its base name set, with no ID or other fields.
        Map<ImageManagementStreamId, ImageManagementStreamInfo> streamMap = new HashMap<>();
        DALObjectStore imStreamStore = ImageManagementStreamEntityDefinition.INFO_ENTITY.getObjectStore(ctx);
        try (DALPagedResult pagedResult = imStreamStore.list()) {
            for (DALPartialObject streamPO : pagedResult) {
                ImageManagementStreamIdX streamIdX = new ImageManagementStreamIdX(streamPO.getObjectId());
                String streamName = (String) streamPO.get(ImageManagementStreamEntityDefinition.INFO_NAME);

                ImageManagementStream.ImageManagementStreamInfo info = new ImageManagementStream.ImageManagementStreamInfo();
                ImageManagementStream.ImageManagementStreamBase base = new ImageManagementStream.ImageManagementStreamBase();
                info.setBase(base);
                info.base.setName(streamName);

                streamMap.put(streamIdX, info);
            }
        }
        return streamMap;
    }
}
