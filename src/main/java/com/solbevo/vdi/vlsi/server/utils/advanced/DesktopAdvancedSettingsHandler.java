/*
 * Exposes one advanced setting, autoRecoveryDisabled, for desktop pools and one operation that
 * refreshes the message security certificate of the farm behind a desktop. getValues and setValues
 * validate keys against ENTITY_DEFN and read or write through AdvancedSettingsUtil on the POOL
 * store with no extra filter. refreshMessageSecurityCertificate reads the desktop entitlement and
 * follows its farm common name to the farm entry. It rejects deleting desktops and
 * terminal-service farms, then calls the registered certificate refresher and sends an audit event
 * in every case.
 */
package com.solbevo.vdi.vlsi.server.utils.advanced;

import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.messagesecurity.swiftmq.MQCertificateRefreshManager;
import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.MessageSecurityUtil;
import com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.Collection;
import java.util.Map;

public class DesktopAdvancedSettingsHandler implements AdvancedSettingsHandler {
   private static final ViewAPIEventLogger EVENT = new ViewAPIEventLogger();

   /**
    * Boolean pool attribute mapped to pae-RecoveryDisabled; it is the only key ENTITY_DEFN holds.
    */
   private static final AttrDefn<Boolean> RECOVERY_DISABLED = new AttrDefn<>(
      "autoRecoveryDisabled",
      "pae-RecoveryDisabled",
      LDAPAttrTransform.BOOLEAN,
      false);

   private static final DALEntityDefinition ENTITY_DEFN =
      new DALEntityDefinition(
         LocalLDAPObjectStoreFactories.POOL,
         new AttrDefn[] { RECOVERY_DISABLED });

   @Override
   public Class<? extends EntityId> getHandlerType() {
      return DesktopId.class;
   }

   @Override
   public Map<String, Object> getValues(ViewAPIContext context, EntityId id, Collection<String> keys) {
      try {
         DesktopIdX idX = new DesktopIdX((DesktopId) id);
         AdvancedSettingsUtil.validateAttrs(keys, ENTITY_DEFN);

         // Unlike the connection server handler, read and write are called here without a
         // restriction filter.
         return AdvancedSettingsUtil.read(keys, ENTITY_DEFN, context, idX.getInternalId());
      } catch (ObjectNotFound onf) {
         throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
      }
   }

   @Override
   public void setValues(ViewAPIContext context, EntityId id, Map<String, Object> entries) {
      try {
         DesktopIdX idX = new DesktopIdX((DesktopId) id);
         AdvancedSettingsUtil.validateAttrs(entries, ENTITY_DEFN);
         AdvancedSettingsUtil.write(entries, ENTITY_DEFN, context, idX.getInternalId());
      } catch (ObjectNotFound onf) {
         throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
      }
   }

   @Override
   public Object performOperation(ViewAPIContext context, EntityId id, String operationName, Map<String, Object> parameters) {
      // Only one operation name is recognised; parameters are not read, and the method returns
      // null once the operation completes.
      switch (operationName) {
         case "refreshMessageSecurityCertificate":
            refreshMessageSecurityCertificate(context, id);
            break;
         default:
            throw FaultUtil.createInvalidArgument("operationName", "Unrecognized operation");
      }

      return null;
   }

   /**
    * eventType changes to the refreshed type only after the refresher call returns; idX stays null
    * in the event if the cast or constructor threw.
    */
   private void refreshMessageSecurityCertificate(ViewAPIContext ctx, EntityId id) {
      EventType eventType = EventType.VLSI_DESKTOP_MESSAGE_SECURITY_CERTIFICATE_REFRESH_FAILED;
      DesktopIdX idX = null;
      DALObjectStore.DALPartialObject desktopPO = null;

      try {
         idX = new DesktopIdX((DesktopId) id);

         String serverGroupCN;

         try {
            // Reads three attributes: the farm common name used next, the deleting flag, and the
            // display name used in the event.
            DALObjectStore desktopStore = LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT.createObjectStore(
               ctx.getDALContext(),
               AttrDefn.asList(
                  DesktopEntityDefinition.FARM_CN_FROM_ENTITLEMENT,
                  DesktopEntityDefinition.IS_DELETING,
                  DesktopEntityDefinition.DISPLAY_NAME_ENTITLEMENT));
            desktopPO = desktopStore.get(idX.getInternalId());

            if ((Boolean) desktopPO.get(DesktopEntityDefinition.IS_DELETING)) {
               throw FaultUtil.createInvalidRequest("Specified desktop is being deleted.");
            }

            serverGroupCN = (String) desktopPO.get(DesktopEntityDefinition.FARM_CN_FROM_ENTITLEMENT);

            // The refresh below works on the farm's DN, so a desktop with no farm common name is
            // reported as not found.
            if (serverGroupCN == null) {
               throw FaultUtil.createEntityNotFound(id, "Unable to find specified desktop.");
            }

            DALObjectStore serverGroupStore = LocalLDAPObjectStoreFactories.FARM.createObjectStore(
               ctx.getDALContext(),
               AttrDefn.asList(DesktopEntityDefinition.POOL_TYPE));
            // The farm is looked up by the common name taken from the desktop entry; if that farm
            // is missing, the ObjectNotFound is caught below and reported against the desktop id.
            DALObjectStore.DALPartialObject serverGroupPO = serverGroupStore.get(serverGroupCN);
            DesktopPool.Type desktopType = (DesktopPool.Type) serverGroupPO.get(DesktopEntityDefinition.POOL_TYPE);

            // Desktops whose farm source is TerminalService or TerminalServiceSVI are refused with
            // an invalid-request fault; every other source continues.
            if (desktopType.getSource() == DesktopPool.DesktopSource.TerminalService ||
               desktopType.getSource() == DesktopPool.DesktopSource.TerminalServiceSVI) {
               throw FaultUtil.createInvalidRequest("Unable to refresh message security certificate on RDS Desktops.");
            }
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(id, "Unable to find specified desktop.");
         }

         // Runs only after the desktop and farm checks pass, so their faults take precedence over
         // message security state.
         MessageSecurityUtil.enforceMessageSecurityInEnhancedModeAndStatus();

         try {
            // The refresh targets the farm's DN built from serverGroupCN, not the desktop id; any
            // exception from it becomes an unexpected fault.
            MQCertificateRefreshManager.getRegisteredCertificateRefresher().refreshFarmCertificate(LocalLDAPObjectStoreFactories.FARM.getDN(serverGroupCN));
         } catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e, "Unable to refresh desktop message security certificates.", new Object[0]);
         }

         eventType = EventType.VLSI_DESKTOP_MESSAGE_SECURITY_CERTIFICATE_REFRESHED;
      } finally {
         Event event = EVENT.create(eventType, ctx);
         event.put(EventAttribute.PROP_VIEW_API_DESKTOP_ID, ViewAPIEventLogger.getId(id));
         event.put(EventAttribute.PROP_DESKTOP_ID, ViewAPIEventLogger.getInternalId(idX));
         // desktopPO is null here if the failure came before or during the desktop lookup.
         event.put(EventAttribute.PROP_DESKTOP_DISPLAY, ViewAPIEventLogger.getName(desktopPO, DesktopEntityDefinition.DISPLAY_NAME_ENTITLEMENT));
         EVENT.send(event);
      }
   }
}
