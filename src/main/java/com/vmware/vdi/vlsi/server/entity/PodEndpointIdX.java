/*
 * Represents a pod endpoint as a federated entity id and provides two conversions.
 * PodEndpointTrackerIdTransform rewrites between a slash-separated tracker id and a
 * comma-separated cn internal id, reordering segments. TRANSFORMER maps object ids straight to
 * internal ids for the single, Set and ChangeTrackingSet transforms. The tracker transform's get
 * and update invert each other except for case: PodEndpoint/pod1/cs1 becomes cn=cs1,cn=pod1 and
 * comes back as podendpoint/pod1/cs1.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodEndpointId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PodEndpointIdX extends FederatedEntityIdX implements PodEndpointId {
    private static final long serialVersionUID = 1L;
    /**
     * Besides being the entity type, this is matched case-insensitively as the tracker id prefix
     * and emitted in lower case by update.
     */
    private static final String entityType = "PodEndpoint";

    @Override
    protected String getEntityType() {
        return PodEndpointIdX.entityType;
    }

    public PodEndpointIdX(final String internalId) {
        super(internalId);
    }

    public PodEndpointIdX(final PodEndpointId podEndpointId) {
        super(podEndpointId);
    }

    /**
     * Works on plain strings, not entity ids. get yields an internal id from a stored tracker id,
     * and update rebuilds the tracker id from an internal id.
     */
    public static class PodEndpointTrackerIdTransform extends AbstractSingleAttrTransform<String, String> {

        public PodEndpointTrackerIdTransform(final AttrDefn<String> trackerObjectIdAttr) {
            super(trackerObjectIdAttr);
        }

        /**
         * Tracker Id is of the format: entityType/podId/csName
         * Internal id is of the format: cn=csName,cn=podId
         */
        @Override
        protected String get(final String trackerObjectId) {
            // Expects exactly three segments with a case-insensitive PodEndpoint prefix, e.g.
            // podendpoint/pod1/cs1 becomes cn=cs1,cn=pod1; no tracker id, no internal id. split
            // drops trailing empty strings, so podendpoint/pod1/ has two parts and is rejected.
            if (trackerObjectId == null) {
                return null;
            }
            final String[] parts = trackerObjectId.split("/");

            if ((parts != null) && (parts.length == 3) &&
                    (StringUtils.equalsIgnoreCase(PodEndpointIdX.entityType, parts[0]))) {
                final String podEndpointInternalId;
                final String csName = parts[2];
                final String podCn = parts[1];

                podEndpointInternalId = "cn=" + csName + ",cn=" + podCn;

                return podEndpointInternalId;
            } else {
                throw new IllegalArgumentException("Malformed trackerId: " + trackerObjectId);
            }
        }

        /**
         * Takes the text after the first CN= anywhere in the part, not only at its start, so xcn=a
         * gives a. A part without CN= gives an empty string.
         */
        private static String afterCn(final String part) {
            final int idx = StringUtils.indexOfIgnoreCase(part, "CN=");
            return idx < 0 ? StringUtils.EMPTY : part.substring(idx + 3);
        }

        /**
         * storedValue is ignored. Because the split is on commas, a name containing a comma gives
         * more than two parts and is rejected; for example, cn=a,b,cn=pod1 splits into three
         * parts.
         */
        @Override
        protected String update(final String internalId, final String storedValue) {
            if (internalId == null) {
                return null;
            }

            final String[] parts = internalId.split(",");

            if (parts != null && parts.length == 2) {

                // The prefix match is case-insensitive and finds CN= or cn=. A part without it yields
                // an empty string, which the blank check rejects. E.g. CN=cs1,CN=pod1 becomes
                // podendpoint/pod1/cs1.
                final String csName = afterCn(parts[0]);
                final String podCn = afterCn(parts[1]);

                if (StringUtils.isBlank(csName) || StringUtils.isBlank(podCn)) {
                    throw new IllegalArgumentException("Malformed internalId: " + internalId);
                }

                // The type is always emitted in lower case, and the pod segment comes before the
                // cs segment, reversing the internal order.
                return PodEndpointIdX.entityType.toLowerCase() +
                        "/" + podCn +
                        "/" + csName;

            } else {
                throw new IllegalArgumentException("Malformed internalId: " + internalId);
            }
        }
    }

    /**
     * Unlike the tracker transform, this does no reformatting: the object id is the internal id in
     * both directions. Other implementations are first wrapped by the PodEndpointId constructor.
     */
    private static class PodEndpointIdTransformer implements EntityIdTransformer<PodEndpointId> {
        @Override
        public PodEndpointIdX fromObjectIdToEntityId(final String objectId) {
            return objectId == null ? null : new PodEndpointIdX(objectId);
        }

        @Override
        public String fromEntityIdtoObjectId(final PodEndpointId entityId) {
            if (entityId == null) {
                return null;
            }

            PodEndpointIdX idX;
            if (entityId instanceof PodEndpointIdX) {
                idX = (PodEndpointIdX) entityId;
            } else {
                idX = new PodEndpointIdX(entityId);
            }
            return idX.getInternalId();
        }
    }

    /**
     * Shared by the three transform classes below, which differ only in the attribute shape they
     * accept.
     */
    public static EntityIdTransformer<PodEndpointId> TRANSFORMER = new PodEndpointIdTransformer();

    public static class PodEndpointIdTransform extends ObjectIdToEntityIdTransform<PodEndpointId> {
        public PodEndpointIdTransform(final AttrDefn<String> objectIdAttrDefn) {
            super(objectIdAttrDefn, TRANSFORMER);
        }
    }

    public static class PodEndpointIdSetTransform extends ObjectIdSetToEntityIdSetTransform<PodEndpointId> {
        public PodEndpointIdSetTransform(final AttrDefn<Set<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, TRANSFORMER);
        }
    }

    public static class PodEndpointIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<PodEndpointId> {
        public PodEndpointIdCTSetTransform(final AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, TRANSFORMER);
        }
    }
}
