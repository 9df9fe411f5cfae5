/*
 * Exposes advanced settings and one operation for RDS server entities through the
 * AdvancedSettingsHandler contract. Reading and writing settings only validate the attribute
 * names, and reads return an empty map. The refreshMessageSecurityCertificate operation works in
 * steps: it loads the server's machine entry from LDAP, checks it against the id, and requires
 * message security. It then asks the registered certificate refresher to renew the machine
 * certificate. A finally block sends an event that records whether the refresh succeeded or
 * failed.
 */
package com.solbevo.vdi.vlsi.server.utils.advanced;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.messagesecurity.swiftmq.MQCertificateRefreshManager;
import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.RDSServerIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.MessageSecurityUtil;
import com.solbevo.vdi.vlsi.server.resources.RDSServerInfoEntityDefinition;
import com.solbevo.vdi.vlsi.server.resources.RDSServerManagerUtil;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * RDS server advanced settings handler.
 *
 */
public class RDSServerAdvancedSettingsHandler implements
AdvancedSettingsHandler {
    /**
     * One shared event logger for all instances; it builds and sends the refresh events.
     */
    private static final ViewAPIEventLogger EVENT = new ViewAPIEventLogger();

    @Override
    public Class<? extends EntityId> getHandlerType() {
        // The entity id class this handler serves.
        return RDSServerId.class;
    }

    @Override
    public Map<String, Object> getValues(
            ViewAPIContext context, EntityId id,
            Collection<String> names) {
        // Names are validated first, but the returned map never gets any entries.
        AdvancedSettingsUtil.validateAttrs(names);
        Map<String, Object> result = new HashMap<String, Object>();
        return result;
    }

    @Override
    public void setValues(
            ViewAPIContext context, EntityId id,
            Map<String, Object> values) {
        // Only validation happens here; this method stores none of the values.
        AdvancedSettingsUtil.validateAttrs(values);
    }

    @Override
    public Object performOperation(
            ViewAPIContext context, EntityId id,
            String operationName, Map<String, Object> arguments) {
        // Dispatch matches the exact operation name; a null name makes the string switch throw a
        // NullPointerException before any case is reached.
        switch(operationName) {
        case "refreshMessageSecurityCertificate":
            this.refreshMessageSecurityCertificate(context, id);
            return null;
        default:
            // Any other name becomes an invalid-argument fault on the operationName field.
            throw FaultUtil.createInvalidArgument("operationName", "Unrecognized operation");
        }
    }

    private void refreshMessageSecurityCertificate(ViewAPIContext ctx, EntityId id) {

        // Starts as the failed event type and is switched to the success type only after the
        // refresh call returns, so the finally block reports failure for an exception thrown at
        // any earlier step.
        EventType eventType = EventType.VLSI_RDS_SERVER_MESSAGE_SECURITY_CERTIFICATE_REFRESH_FAILED;
        // Declared outside the try so the finally block can read the id and the loaded entry for
        // the event attributes.
        RDSServerIdX idX = null;
        DALObjectStore.DALPartialObject po = null;

        try {
            // The cast assumes the caller passed an RDSServerId; any other EntityId subtype throws
            // ClassCastException here.
            idX = new RDSServerIdX((RDSServerId) id);

            try {
                // Only four attributes are loaded: farm DN, OS version, single-user flag and name.
                // The farm DN feeds the refresh call and the name feeds the event.
                DALObjectStore store = LocalLDAPObjectStoreFactories.MACHINE
                        .createObjectStore(ctx.getDALContext(),
                                AttrDefn.asList(
                                        RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN,
                                        RDSServerInfoEntityDefinition.RDSSERVER_OS_VERSION_NUMBER,
                                        RDSServerInfoEntityDefinition.RDSSERVER_IN_SINGLE_USER_MODE,
                                        RDSServerInfoEntityDefinition.RDSSERVER_NAME));
                po = store.get(idX.getInternalId());
                // The loaded entry is checked against the id before any certificate work starts.
                RDSServerManagerUtil.validate(idX, po);
            } catch (ObjectNotFound e) {
                // A missing LDAP entry becomes an entity-not-found fault that carries the caller's
                // id.
                throw FaultUtil.createEntityNotFound(id,
                        "Unable to find specified machine");
            }

            // This runs after the lookup, so an unknown server reports not-found even when message
            // security is not in the required mode.
            MessageSecurityUtil.enforceMessageSecurityInEnhancedModeAndStatus();

            try {
                // The refresher gets the farm DN read from the entry and the machine entry DN
                // derived from the internal id.
                MQCertificateRefreshManager.getRegisteredCertificateRefresher().refreshMachineCertificate(
                        po.get(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN),
                        LocalLDAPObjectStoreFactories.MACHINE.getDN(idX.getInternalId()));
            } catch (Exception ex) {
                // Any exception from the refresher is wrapped as an unexpected fault with an
                // RDS-specific message.
                throw FaultUtil.createUnexpectedFault(ex,
                        "Unable to refresh RDS Server message security certificate.");
            }

            eventType = EventType.VLSI_RDS_SERVER_MESSAGE_SECURITY_CERTIFICATE_REFRESHED;
        } finally {
            // The event carries the public id, the internal id and the display name read from the
            // partial object loaded above.
            Event event = EVENT.create(eventType, ctx);
            event.put(EventAttribute.PROP_VIEW_API_RDSSERVER_ID,
                    ViewAPIEventLogger.getId(id));

            event.put(EventAttribute.PROP_RDSSERVER_ID,
                    ViewAPIEventLogger.getInternalId(idX));

            event.put(EventAttribute.PROP_RDSSERVER_DISPLAY_NAME,
                    ViewAPIEventLogger.getName(po,
                            RDSServerInfoEntityDefinition.RDSSERVER_NAME));

            EVENT.send(event);
        }
    }
}
