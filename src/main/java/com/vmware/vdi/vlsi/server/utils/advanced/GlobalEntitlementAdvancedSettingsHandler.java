/*
 * Exposes the launchId of a global entitlement as a read-only advanced setting. getValues and
 * setValues both require pod federation to be initialized first. They then convert the id to its
 * internal form, validate keys against ENTITY_DEFN and delegate to AdvancedSettingsUtil for the
 * global GLOBAL_ENTITLEMENT store. An ObjectNotFound on either path becomes an entity-not-found
 * fault for the requested id.
 */
package com.vmware.vdi.vlsi.server.utils.advanced;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.Collection;
import java.util.Map;

/**
 * This allows users to manage launch id in global entitlements
 */
public class GlobalEntitlementAdvancedSettingsHandler implements AdvancedSettingsHandler {

    /**
     * Bound to LDAPAttrDefn.DN_ATTR_DEFN under the key launchId; setValues refuses it as
     * read-only.
     */
    private static final AttrDefn<String>   LAUNCH_ID                  = new AttrDefn<>("launchId", LDAPAttrDefn.DN_ATTR_DEFN);

    private static final DALEntityDefinition ENTITY_DEFN;

    static {
        ENTITY_DEFN = new DALEntityDefinition(GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT,
                LAUNCH_ID
            );
    }

    public GlobalEntitlementAdvancedSettingsHandler() {
    }

    @Override
    public Class<? extends EntityId> getHandlerType() {
        return GlobalEntitlementId.class;
    }

    @Override
    public Map<String, Object> getValues(ViewAPIContext context, EntityId id, Collection<String> keys) {
        try {
            // Checked before the id is converted, so a pod without federation fails here whatever
            // id is given.
            FederationUtil.enforcePodFederationInitialized();
            GlobalEntitlementIdX idX = new GlobalEntitlementIdX((GlobalEntitlementId) id);
            AdvancedSettingsUtil.validateAttrs(keys, ENTITY_DEFN);
            return AdvancedSettingsUtil.read(keys, ENTITY_DEFN, context, idX.getInternalId());
        } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(id, "Unable to find specified Global Entitlement");
        }
    }

    @Override
    public void setValues(ViewAPIContext context, EntityId id, Map<String, Object> entries) {
        try {
            FederationUtil.enforcePodFederationInitialized();
            GlobalEntitlementIdX idX = new GlobalEntitlementIdX((GlobalEntitlementId) id);
            AdvancedSettingsUtil.validateAttrs(entries, ENTITY_DEFN);
            // launchId is the only attribute of ENTITY_DEFN and is refused here as read-only.
            AdvancedSettingsUtil.validateReadOnlyAttrs(entries, LAUNCH_ID);
            AdvancedSettingsUtil.write(entries, ENTITY_DEFN, context, idX.getInternalId());
        } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(id, "Unable to find specified Global Entitlement");
        }
    }

    @Override
    public Object performOperation(ViewAPIContext context, EntityId id, String operationName, Map<String, Object> parameters) {
        // The switch has no cases, so every operation name is rejected as an invalid argument.
        switch (operationName) {
        default:
            throw FaultUtil.createInvalidArgument("operationName", "Unrecognized operation");
        }
    }
}
