/*
 * Serves advanced-settings requests for security servers: reads and writes only validate keys, and
 * the one supported operation refreshes the server's message security certificate. The refresh
 * checks that the server-properties entry exists and carries a CS_TYPE of Integer 1, then requires
 * message security in enhanced mode. It then asks the registered refresher to refresh by internal
 * id. A success or failure event is sent from a finally block.
 */
package com.vmware.vdi.vlsi.server.utils.advanced;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.messagesecurity.swiftmq.MQCertificateRefreshManager;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SecurityServerId;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.SecurityServerIdX;
import com.vmware.vdi.vlsi.server.infrastructure.MessageSecurityUtil;
import com.vmware.vdi.vlsi.server.infrastructure.SecurityServerEntityDefinition;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

public class SecurityServerAdvancedSettingsHandler implements AdvancedSettingsHandler {

   private static final ViewAPIEventLogger EVENT =
         new ViewAPIEventLogger();

   @Override
   public Class<? extends EntityId> getHandlerType() {
      return SecurityServerId.class;
   }

   @Override
   public Map<String, Object> getValues(ViewAPIContext context, EntityId id,
         Collection<String> keys) {
      // Validation only; the returned map is always new and empty.
      AdvancedSettingsUtil.validateAttrs(keys);
      Map<String, Object> result = new HashMap<String, Object>();
      return result;
   }

   @Override
   public void setValues(ViewAPIContext context, EntityId id, Map<String, Object> entries) {
      AdvancedSettingsUtil.validateAttrs(entries);
   }

   @Override
   public Object performOperation(ViewAPIContext context, EntityId id, String operationName,
         Map<String, Object> parameters) {
      // Delegate to the specific operation handler.
      switch (operationName) {
         case "refreshMessageSecurityCertificate":
            refreshMessageSecurityCertificate(context, id);

            return null;
         default:
            // Names other than refreshMessageSecurityCertificate fail as an invalid argument; a
            // null name throws NullPointerException from the String switch.
            throw FaultUtil.createInvalidArgument("operationName", "Unrecognized operation");
      }
   }

   private void refreshMessageSecurityCertificate(ViewAPIContext ctx, EntityId id) {
      // Reassigned only after the refresh succeeds, so every earlier exit, including a
      // ClassCastException from the id cast, is reported as a failure.
      EventType eventType =
            EventType.VLSI_SECURITY_SERVER_MESSAGE_SECURITY_CERTIFICATE_REFRESH_FAILED;
      // Null until the cast succeeds; the finally block still reads it.
      SecurityServerIdX idX = null;

      try {
         // Check if we received a proper id and if the security server exists.
         idX = new SecurityServerIdX((SecurityServerId) id);

         try {
            DALObjectStore store = LocalLDAPObjectStoreFactories.SERVER_PROPERTIES
                  .createObjectStore(ctx.getDALContext(), AttrDefn.asList(new AttrDefn[] {
                        SecurityServerEntityDefinition.CS_TYPE
                        }));

            DALObjectStore.DALPartialObject po = store.get(idX.getInternalId());
            // A missing or non-Integer value also fails this check: ObjectUtils.equals handles
            // null, and a Long 1 is not equal to Integer 1. Either way the entry is treated as not
            // found.
            if (!ObjectUtils.equals(Integer.valueOf(1), po.get(SecurityServerEntityDefinition.CS_TYPE))) {
               throw new ObjectNotFound();
            }
         } catch (ObjectNotFound e) {
            // Covers both a missing entry from store.get and the type mismatch thrown just above.
            throw FaultUtil.createEntityNotFound(id, "Unable to find specified entity.");
         }

         // Require message security in enhanced mode to be available and enabled.
         MessageSecurityUtil.enforceMessageSecurityInEnhancedModeAndStatus();

         // Refresh certificate of security server.
         try {
            MQCertificateRefreshManager
               .getRegisteredCertificateRefresher()
               .refreshSecurityServerCertificate(idX.getInternalId());
         } catch (Exception e) {
            // Any refresher failure is wrapped as an unexpected fault, and the event type stays at
            // failure.
            throw FaultUtil.createUnexpectedFault(e,
                  "Unable to refresh security server message security certificate.");
         }

         // Success.
         eventType = EventType.VLSI_SECURITY_SERVER_MESSAGE_SECURITY_CERTIFICATE_REFRESHED;
      } finally {
         // Create and send event.
         Event event = EVENT.create(eventType, ctx);
         event.put(EventAttribute.PROP_VIEW_API_SS_ID, ViewAPIEventLogger.getId(id));
         event.put(EventAttribute.PROP_SS_ID, ViewAPIEventLogger.getInternalId(idX));
         EVENT.send(event);
      }
   }

}
