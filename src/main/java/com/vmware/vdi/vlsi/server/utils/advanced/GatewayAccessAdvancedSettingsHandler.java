/*
 * Reads and replaces the member list of a gateway access entry, exposed as the advanced setting
 * MEMBER_DNS. getValues and setValues cast the id to GatewayAccessId and check the keys against
 * ENTITY_DEFN. They then pass the entry's internal id to read or write, which load the object from
 * the store that ENTITY_DEFN names. Members are stored as SID strings but appear on the API as
 * UserOrGroupId arrays, so read turns SIDs into ids and write turns ids back into internal ids. An
 * ObjectNotFound raised on either path becomes an entity-not-found fault.
 */
package com.vmware.vdi.vlsi.server.utils.advanced;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GatewayAccessId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.GatewayAccessIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.users.UnauthenticatedAccessUserManager;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This allows users to manage gateway access advanced settings.
 */
public class GatewayAccessAdvancedSettingsHandler implements AdvancedSettingsHandler {
    /*
     * list of members
     */
    public static final AttrDefn<ChangeTrackingSet<String>> MEMBER_SIDS = new AttrDefn<>("MEMBER_DNS", new LDAPAttrDefn("member", LDAPAttrTransform.SID_CHANGE_TRACKING_SET, null));

    /**
     * Must match the name given to MEMBER_SIDS, because validateAttrs checks keys against
     * ENTITY_DEFN while read and write use this string as the map key.
     */
    private static final String MEMBER_KEY = "MEMBER_DNS";
    private static final DALEntityDefinition ENTITY_DEFN;

    static {
        // This one definition both validates keys and supplies the object store, so an attribute
        // added here becomes a legal key and a loaded field.
        ENTITY_DEFN = new DALEntityDefinition(LocalLDAPObjectStoreFactories.GATEWAY_ACCESS,
                MEMBER_SIDS);
    }

    public GatewayAccessAdvancedSettingsHandler() {
    }

    @Override
    public Class<? extends EntityId> getHandlerType() {
        // getValues and setValues cast the incoming id to this type, so any other EntityId subtype
        // passed to them fails with ClassCastException.
        return GatewayAccessId.class;
    }

    @Override
    public Map<String, Object> getValues(ViewAPIContext context, EntityId id, Collection<String> keys) {
        try {
            GatewayAccessIdX idx = new GatewayAccessIdX((GatewayAccessId)id);
            AdvancedSettingsUtil.validateAttrs(keys, ENTITY_DEFN);
            // read receives the keys but builds its result from the member attribute alone, so the
            // map holds the single MEMBER_DNS entry.
            return read(keys, context, idx.getInternalId());
        } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
        }
    }

    @Override
    public void setValues(ViewAPIContext context, EntityId id, Map<String, Object> entries) {
        try {
            GatewayAccessIdX idx = new GatewayAccessIdX((GatewayAccessId)id);
            AdvancedSettingsUtil.validateAttrs(entries, ENTITY_DEFN);
            write(entries, context, idx.getInternalId());
        } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
        }
    }

    @Override
    public Object performOperation(ViewAPIContext context, EntityId id, String operationName, Map<String, Object> parameters) {
        // This handler defines no operations; any operation name yields null.
        return null;
    }

    public Map<String, Object> read(Collection<String> keys, ViewAPIContext context, String internalId) {
        DALObjectStore objStore = ENTITY_DEFN.getObjectStore(context.getDALContext());
        DALObjectStore.DALPartialObject po = objStore.get(internalId);
        Map<String,Object> entries = new HashMap<String,Object>();
        ChangeTrackingSet<String> members = po.get(MEMBER_SIDS);
        // A missing attribute is reported as an entry whose value is null, not as an empty array.
        if (members == null) {
            entries.put(MEMBER_KEY, members);
        } else {
            Set<UserOrGroupId> idSet = new HashSet<UserOrGroupId>();
            for (String sid: members) {
                UserOrGroupId id = new UserOrGroupIdX(sid);
                idSet.add(id);
            }
            // The array follows HashSet iteration order, not the stored order; stored SIDs "S-A"
            // and "S-B" come back as two ids in either order.
            UserOrGroupId[] ids = idSet.toArray(new UserOrGroupId[idSet.size()]);
            entries.put(MEMBER_KEY, ids);
        }

        return entries;
    }

    public void write(Map<String, Object> parameters, ViewAPIContext context, String internalId) {
        DALObjectStore objStore = ENTITY_DEFN.getObjectStore(context.getDALContext());
        DALObjectStore.DALPartialObject po = objStore.get(internalId);
        // A value that is not a UserOrGroupId array fails here with ClassCastException, before
        // anything is changed.
        UserOrGroupId[] userIds = (UserOrGroupId[]) parameters.get(MEMBER_KEY);
        Set<String> sidSet = new HashSet<String>();
        if (userIds != null && userIds.length > 0) {
            UnauthenticatedAccessUserManager unauthUserManager = new UnauthenticatedAccessUserManager(context);
            for (UserOrGroupId id : userIds) {
                UserOrGroupIdX idx = new UserOrGroupIdX(id);
                if (unauthUserManager.isUnaunthenticatedAccessUser(idx)) {
                    // This is raised while the set is still being built, so one unauthenticated
                    // access user in the array stops the whole update and the stored members stay
                    // as they were.
                    throw FaultUtil.createInvalidArgument("values", "Remote access is not supported" + " for unauthenticated access user %s", idx.getId());
                }
                // Internal ids go into a Set, so a user listed twice is stored once.
                sidSet.add(idx.getInternalId());
            }
        }
        // The old members are cleared and written once the new list is built. Only a non-empty
        // list writes members back.
        po.set(MEMBER_SIDS, null); 
        po.write();

        // For example, ids whose internal ids are X and Y give a set of two strings, which a
        // second po.write stores after the clearing write above.
        if (!sidSet.isEmpty()) {
            ChangeTrackingSet<String> members = new HashChangeTrackingSet<String>();
            members.addAll(sidSet);
            po.set(MEMBER_SIDS, members);
            po.write();
        }
    }
}
