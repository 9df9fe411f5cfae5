/*
 * Serves farm entities that have no stored advanced settings, plus one operation that refreshes
 * the farm's message security certificate. getValues and setValues only run key validation,
 * without an entity definition, and store nothing. refreshMessageSecurityCertificate reads the
 * farm entry, validates it through FarmManagerUtil and rejects a farm that is being deleted. It
 * then requires enhanced message security, calls the registered certificate refresher with the
 * farm's DN, and in finally sends an audit event whether or not it succeeded.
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
import com.solbevo.vdi.vlsi.binding.vdi.entity.FarmId;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.MessageSecurityUtil;
import com.solbevo.vdi.vlsi.server.resources.FarmEntityDefinition;
import com.solbevo.vdi.vlsi.server.resources.FarmManagerUtil;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FarmAdvancedSettingsHandler implements AdvancedSettingsHandler {
   private static final ViewAPIEventLogger EVENT = new ViewAPIEventLogger();

   @Override
   public Class<? extends EntityId> getHandlerType() {
      return FarmId.class;
   }

   @Override
   public Map<String, Object> getValues(ViewAPIContext context, EntityId id, Collection<String> keys) {
      // Validation is called without a definition, and the result is an empty map whenever it
      // returns.
      AdvancedSettingsUtil.validateAttrs(keys);

      Map<String, Object> result = new HashMap<>();

      return result;
   }

   @Override
   public void setValues(ViewAPIContext context, EntityId id, Map<String, Object> entries) {
      // Nothing is written; the entries are only passed to validation.
      AdvancedSettingsUtil.validateAttrs(entries);
   }

   @Override
   public Object performOperation(ViewAPIContext context, EntityId id, String operationName, Map<String, Object> parameters) {
      switch (operationName) {
         case "refreshMessageSecurityCertificate":
            refreshMessageSecurityCertificate(context, id);
            break;
         default:
            throw FaultUtil.createInvalidArgument("operationName", "Unrecognized operation");
      }

      return null;
   }

   private void refreshMessageSecurityCertificate(ViewAPIContext ctx, EntityId id) {
      // eventType changes to the refreshed type only after the refresher call returns; idX and po
      // stay null in the event if the failure came before they were set.
      EventType eventType = EventType.VLSI_FARM_MESSAGE_SECURITY_CERTIFICATE_REFRESH_FAILED;
      FarmIdX idX = null;
      DALObjectStore.DALPartialObject po = null;

      try {
         idX = new FarmIdX((FarmId) id);

         // Reads the pool type, the display name and two deletion attributes; the display name
         // feeds the event in finally.
         DALObjectStore store = LocalLDAPObjectStoreFactories.FARM.createObjectStore(
            ctx.getDALContext(),
            AttrDefn.asList(
               FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE,
               FarmEntityDefinition.FARMINFO_DISPLAY_NAME,
               FarmEntityDefinition.FARMINFO_DELETING,
               FarmEntityDefinition.DELETING_TYPE));

         try {
            po = store.get(idX.getInternalId());
            // Both the lookup and FarmManagerUtil.validate sit inside the ObjectNotFound catch, so
            // either one raising it gives the entity-not-found fault.
            FarmManagerUtil.validate(idX, po);
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
         }

         // Boolean.TRUE.equals treats a missing flag as not deleting, so only an explicit true
         // blocks the refresh.
         if (Boolean.TRUE.equals(po.get(FarmEntityDefinition.FARMINFO_DELETING))) {
            throw FaultUtil.createInvalidRequest("Farm is being deleted");
         }

         MessageSecurityUtil.enforceMessageSecurityInEnhancedModeAndStatus();

         try {
            // The DN is built from the farm's internal id; any exception from the refresher
            // becomes an unexpected fault and leaves the failure event in place.
            MQCertificateRefreshManager.getRegisteredCertificateRefresher().refreshFarmCertificate(LocalLDAPObjectStoreFactories.FARM.getDN(idX.getInternalId()));
         } catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e, "Unable to refresh farm message security certificates.", new Object[0]);
         }

         eventType = EventType.VLSI_FARM_MESSAGE_SECURITY_CERTIFICATE_REFRESHED;
      } finally {
         Event event = EVENT.create(eventType, ctx);
         event.put(EventAttribute.PROP_VIEW_API_FARM_ID, ViewAPIEventLogger.getId(id));
         event.put(EventAttribute.PROP_FARM_ID, ViewAPIEventLogger.getInternalId(idX));
         event.put(EventAttribute.PROP_FARM_DISPLAY_NAME, ViewAPIEventLogger.getName(po, FarmEntityDefinition.FARMINFO_DISPLAY_NAME));
         EVENT.send(event);
      }
   }
}
