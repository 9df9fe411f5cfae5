/*
 * Handles farms, which have no advanced settings, plus one operation that refreshes the farm's
 * message security certificate. getValues and setValues only run key validation with no entity
 * definition; nothing is read or stored. The refresh loads the farm's type, name and deletion
 * attributes, validates them with FarmManagerUtil, rejects a farm being deleted, requires enhanced
 * message security, and refreshes the certificate by the farm's DN. An audit event goes out from a
 * finally block on both success and failure.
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
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.infrastructure.MessageSecurityUtil;
import com.vmware.vdi.vlsi.server.resources.FarmEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.FarmManagerUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Advanced settings handler for farms. Farms have no advanced settings; only
 * operations are supported.
 */
public class FarmAdvancedSettingsHandler implements AdvancedSettingsHandler {
   private static final ViewAPIEventLogger EVENT = new ViewAPIEventLogger();

   @Override
   public Class<? extends EntityId> getHandlerType() {
      return FarmId.class;
   }

   @Override
   public Map<String, Object> getValues(ViewAPIContext context, EntityId id,
         Collection<String> keys) {
      // Validation runs with no entity definition to match keys against; after it, a new empty map
      // is returned on every call.
      AdvancedSettingsUtil.validateAttrs(keys);
      Map<String, Object> result = new HashMap<>();
      return result;
   }

   @Override
   public void setValues(ViewAPIContext context, EntityId id,
         Map<String, Object> entries) {
      // Nothing is written; the call only validates the supplied keys.
      AdvancedSettingsUtil.validateAttrs(entries);
   }

   @Override
   public Object performOperation(ViewAPIContext context, EntityId id,
         String operationName, Map<String, Object> parameters) {
      switch (operationName) {
      case "refreshMessageSecurityCertificate":
         refreshMessageSecurityCertificate(context, id);
         return null;
      default:
         throw FaultUtil.createInvalidArgument("operationName",
            "Unrecognized operation");
      }
   }

   private void refreshMessageSecurityCertificate(ViewAPIContext ctx, EntityId id) {
      // Failure by default, switched to refreshed only after the refresher returns, so the finally
      // block logs the right outcome.
      EventType eventType = EventType.VLSI_FARM_MESSAGE_SECURITY_CERTIFICATE_REFRESH_FAILED;
      FarmIdX idX = null;
      DALObjectStore.DALPartialObject po = null;
      try {
         idX = new FarmIdX((FarmId) id);
         // verify farm
         DALObjectStore store = LocalLDAPObjectStoreFactories.FARM.createObjectStore(
            ctx.getDALContext(), AttrDefn.asList(
               FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE,
               FarmEntityDefinition.FARMINFO_DISPLAY_NAME,
               FarmEntityDefinition.FARMINFO_DELETING,
               FarmEntityDefinition.DELETING_TYPE));

         // An ObjectNotFound from either the lookup or FarmManagerUtil.validate becomes an
         // entity-not-found fault. po may already be set when validate throws, so the event can
         // still carry the display name.
         try {
            po = store.get(idX.getInternalId());
            FarmManagerUtil.validate(idX, po);
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(id,
               "Requested entity does not exist");
         }

         // Boolean.TRUE.equals is null-safe: a farm with no deleting attribute counts as not being
         // deleted.
         if (Boolean.TRUE.equals(po.get(FarmEntityDefinition.FARMINFO_DELETING))) {
            throw FaultUtil
                  .createInvalidRequest("Farm is being deleted");
         }

         // Ensures enhanced mode
         MessageSecurityUtil.enforceMessageSecurityInEnhancedModeAndStatus();

         // Refresh the farm certificate.
         try {
            // The farm's internal id is used directly as the key for the DN lookup, unlike the
            // desktop path, which first resolves a farm CN.
            MQCertificateRefreshManager
                  .getRegisteredCertificateRefresher()
                  .refreshFarmCertificate(
                     LocalLDAPObjectStoreFactories.FARM.getDN(idX.getInternalId()));
         } catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e,
               "Unable to refresh farm message security certificates.");
         }
         eventType = EventType.VLSI_FARM_MESSAGE_SECURITY_CERTIFICATE_REFRESHED;
      } finally {
         // The event carries the public id, the internal id and the display name. po is null if
         // the store lookup failed, and getName then receives null.
         Event event = EVENT.create(eventType, ctx);
         event.put(EventAttribute.PROP_VIEW_API_FARM_ID, ViewAPIEventLogger.getId(id));
         event.put(EventAttribute.PROP_FARM_ID, ViewAPIEventLogger.getInternalId(idX));
         event.put(EventAttribute.PROP_FARM_DISPLAY_NAME,
            ViewAPIEventLogger.getName(po, FarmEntityDefinition.FARMINFO_DISPLAY_NAME));
         EVENT.send(event);
      }
   }
}
