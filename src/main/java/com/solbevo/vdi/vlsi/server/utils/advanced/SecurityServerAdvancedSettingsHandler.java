/*
 * Exposes advanced settings and one operation for security server entities through the
 * AdvancedSettingsHandler contract. Reading and writing settings only validate the names, and
 * reads return an empty map. To refresh the message security certificate, the code first loads the
 * server-properties entry and checks its type attribute. It then requires message security and
 * asks the registered refresher to renew the certificate for the internal id. A finally block
 * sends an event that records success or failure.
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
import com.solbevo.vdi.vlsi.binding.vdi.entity.SecurityServerId;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.SecurityServerIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.MessageSecurityUtil;
import com.solbevo.vdi.vlsi.server.infrastructure.SecurityServerEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Security server advanced settings handler.
 *
 */
public class SecurityServerAdvancedSettingsHandler implements
AdvancedSettingsHandler {
    /**
     * One shared event logger for all instances; it builds and sends the refresh events.
     */
    private static final ViewAPIEventLogger EVENT = new ViewAPIEventLogger();

    @Override
    public Class<? extends EntityId> getHandlerType() {
        return SecurityServerId.class;
    }

    @Override
    public Map<String, Object> getValues(
            ViewAPIContext context, EntityId id,
            Collection<String> names) {
        // Names are validated, but the result map never gets any entries.
        AdvancedSettingsUtil.validateAttrs(names);
        Map<String, Object> result = new HashMap<String, Object>();
        return result;
    }

    @Override
    public void setValues(
            ViewAPIContext context, EntityId id,
            Map<String, Object> values) {
        // Only validation happens; none of the values are stored.
        AdvancedSettingsUtil.validateAttrs(values);
    }

    @Override
    public Object performOperation(
            ViewAPIContext context, EntityId id,
            String operationName, Map<String, Object> arguments) {
        // Dispatch matches the exact operation name; any other name falls to the invalid-argument
        // fault.
        switch(operationName) {
        case "refreshMessageSecurityCertificate":
            this.refreshMessageSecurityCertificate(context, id);
            return null;
        default:
            throw FaultUtil.createInvalidArgument("operationName", "Unrecognized operation");
        }
    }

    private void refreshMessageSecurityCertificate(ViewAPIContext ctx, EntityId id) {

        // Stays at the failed type unless every step up to and including the refresh call
        // completes, so the finally block records failure for any exception.
        EventType eventType = EventType.VLSI_SECURITY_SERVER_MESSAGE_SECURITY_CERTIFICATE_REFRESH_FAILED;
        SecurityServerIdX idX = null;

        try {
            // The cast assumes a SecurityServerId; another EntityId subtype throws
            // ClassCastException.
            idX = new SecurityServerIdX((SecurityServerId) id);

            try {
                // Only the type attribute is loaded, because the check below needs nothing else.
                DALObjectStore store = LocalLDAPObjectStoreFactories.SERVER_PROPERTIES
                        .createObjectStore(ctx.getDALContext(),
                                AttrDefn.asList(
                                        SecurityServerEntityDefinition.CS_TYPE));
                DALObjectStore.DALPartialObject po = store.get(idX.getInternalId());
                // Entries whose type is not 1 are treated as not found.
                if (!ObjectUtils.equals(Integer.valueOf(1), (po.get(SecurityServerEntityDefinition.CS_TYPE)))) {
                    // ObjectUtils.equals accepts null, so an entry with no type attribute also
                    // fails the check. Throwing ObjectNotFound sends this case through the same
                    // catch as a missing entry.
                    throw new ObjectNotFound();
                }
            } catch (ObjectNotFound e) {
                // Both a missing entry and a wrong type become an entity-not-found fault for the
                // caller's id.
                throw FaultUtil.createEntityNotFound(id,
                        "Unable to find specified entity.");
            }

            // This is checked after the lookup, so an unknown id reports not-found first.
            MessageSecurityUtil.enforceMessageSecurityInEnhancedModeAndStatus();

            try {
                // This refresher call takes only the internal id, so no DN attributes need
                // loading.
                MQCertificateRefreshManager.getRegisteredCertificateRefresher().refreshSecurityServerCertificate(idX.getInternalId());
            } catch (Exception ex) {
                // Any refresher exception is wrapped as an unexpected fault with a security-server
                // message.
                throw FaultUtil.createUnexpectedFault(ex,
                        "Unable to refresh security server message security certificate.");
            }

            eventType = EventType.VLSI_SECURITY_SERVER_MESSAGE_SECURITY_CERTIFICATE_REFRESHED;
        } finally {
            // The event records only the public and internal ids; the partial object is scoped
            // inside the lookup block and no display name is added.
            Event event = EVENT.create(eventType, ctx);
            event.put(EventAttribute.PROP_VIEW_API_SS_ID,
                    ViewAPIEventLogger.getId(id));

            event.put(EventAttribute.PROP_SS_ID, ViewAPIEventLogger.getInternalId(idX));
            EVENT.send(event);
        }
    }
}
