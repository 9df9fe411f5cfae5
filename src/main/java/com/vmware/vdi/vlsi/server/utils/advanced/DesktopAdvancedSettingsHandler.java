/*
 * Exposes one desktop setting, autoRecoveryDisabled (a boolean on the pool entry, default false),
 * and one operation that refreshes message security certificates. Reads and writes validate keys
 * against ENTITY_DEFN and delegate to AdvancedSettingsUtil, with no restriction filter. The
 * refresh operation looks up the desktop's entitlement entry, rejects desktops being deleted,
 * desktops with no farm and RDS desktops, requires enhanced message security, then refreshes the
 * certificate of the farm the desktop belongs to. An audit event is sent from a finally block on
 * both success and failure.
 */
package com.vmware.vdi.vlsi.server.utils.advanced;

import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.messagesecurity.swiftmq.MQCertificateRefreshManager;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.infrastructure.MessageSecurityUtil;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.Collection;
import java.util.Map;

/**
 * Advanced settings handler for desktops. Gets and sets advanced settings of
 * desktops.
 */
public class DesktopAdvancedSettingsHandler implements AdvancedSettingsHandler {
   private static final ViewAPIEventLogger EVENT = new ViewAPIEventLogger();

   // Auto-Recovery Disabled
   // pae-RecoveryDisabled
   private static final AttrDefn<Boolean> RECOVERY_DISABLED = new AttrDefn<>(
      "autoRecoveryDisabled", "pae-RecoveryDisabled", LDAPAttrTransform.BOOLEAN, false);

   /**
    * The only key this handler accepts; it lives on the POOL store under the desktop's internal
    * id.
    */
   private static final DALEntityDefinition ENTITY_DEFN = new DALEntityDefinition(
      LocalLDAPObjectStoreFactories.POOL, RECOVERY_DISABLED);

   @Override
   public Class<? extends EntityId> getHandlerType() {
      return DesktopId.class;
   }

   @Override
   public Map<String, Object> getValues(ViewAPIContext context, EntityId id,
         Collection<String> keys) {
      try {
         DesktopIdX idX = new DesktopIdX((DesktopId) id);
         AdvancedSettingsUtil.validateAttrs(keys, ENTITY_DEFN);
         // Unlike the connection server handler, no attribute filter is passed, so any existing
         // entry with this id is read.
         return AdvancedSettingsUtil.read(keys, ENTITY_DEFN, context, idX.getInternalId());
      } catch (ObjectNotFound onf) {
         throw FaultUtil.createEntityNotFound(id,
            "Requested entity does not exist");
      }
   }

   @Override
   public void setValues(ViewAPIContext context, EntityId id,
         Map<String, Object> entries) {
      try {
         DesktopIdX idX = new DesktopIdX((DesktopId) id);
         AdvancedSettingsUtil.validateAttrs(entries, ENTITY_DEFN);
         AdvancedSettingsUtil.write(entries, ENTITY_DEFN, context, idX.getInternalId());
      } catch (ObjectNotFound onf) {
         throw FaultUtil.createEntityNotFound(id,
            "Requested entity does not exist");
      }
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

   /**
    * The checks run in order: entry exists, not deleting, has a farm, farm exists, not RDS. Only
    * then are the enhanced-mode check and the refresh reached, so a rejected desktop never touches
    * the refresher.
    */
   private void refreshMessageSecurityCertificate(ViewAPIContext ctx, EntityId id) {
      // Starts as the failure type; it becomes the refreshed type only after
      // refreshFarmCertificate returns.
      EventType eventType = EventType.VLSI_DESKTOP_MESSAGE_SECURITY_CERTIFICATE_REFRESH_FAILED;
      DesktopIdX idX = null;
      // Held outside the try so the finally block can log the display name. It stays null if the
      // entitlement lookup fails, and the event is then sent with whatever getName yields for
      // null.
      DALObjectStore.DALPartialObject desktopPO = null;
      try {
         idX = new DesktopIdX((DesktopId) id);

         // Determine the associated server group identifier
         String serverGroupCN;

         try {
            DALObjectStore desktopStore = LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT
                  .createObjectStore(ctx.getDALContext(),
                     AttrDefn.asList(
                        DesktopEntityDefinition.FARM_CN_FROM_ENTITLEMENT,
                        DesktopEntityDefinition.IS_DELETING,
                        DesktopEntityDefinition.DISPLAY_NAME_ENTITLEMENT));

            desktopPO = desktopStore.get(idX.getInternalId());
            // A desktop being deleted is rejected before the farm is looked up.
            if ((boolean) desktopPO.get(DesktopEntityDefinition.IS_DELETING)) {
               throw FaultUtil
                     .createInvalidRequest("Specified desktop is being deleted.");
            }

            // The farm CN comes from the entitlement entry. A null value means the desktop has no
            // farm link, which is reported as not found rather than as a bad request.
            serverGroupCN = desktopPO.get(DesktopEntityDefinition.FARM_CN_FROM_ENTITLEMENT);
            if (serverGroupCN == null) {
               throw FaultUtil.createEntityNotFound(id,
                  "Unable to find specified desktop.");
            }

            DALObjectStore serverGroupStore = LocalLDAPObjectStoreFactories.FARM
                  .createObjectStore(ctx.getDALContext(),
                     AttrDefn.asList(DesktopEntityDefinition.POOL_TYPE));
            // An ObjectNotFound here, when the farm entry is missing, is caught below and reported
            // as the desktop not being found.
            DALObjectStore.DALPartialObject serverGroupPO = serverGroupStore.get(serverGroupCN);
            DesktopPool.Type desktopType = serverGroupPO
                  .get(DesktopEntityDefinition.POOL_TYPE);

            // Certificates cannot be refreshed for RDS desktops.
            if ((desktopType.getSource() == DesktopPool.DesktopSource.TerminalService ||
               desktopType.getSource() == DesktopPool.DesktopSource.TerminalServiceSVI)) {
               throw FaultUtil
                     .createInvalidRequest(
                           "Unable to refresh message security certificate on RDS Desktops.");
            }
         } catch (ObjectNotFound e) {
            // Covers both store lookups: a missing entitlement entry and a missing farm entry give
            // the same not-found fault for the desktop id.
            throw FaultUtil.createEntityNotFound(id,
               "Unable to find specified desktop.");
         }

         // Ensures enhanced mode
         MessageSecurityUtil.enforceMessageSecurityInEnhancedModeAndStatus();

         // Refresh the certificate of the server group the desktop belongs to.
         try {
            // The refresh targets the farm's DN, built from serverGroupCN, not the desktop entry
            // itself.
            MQCertificateRefreshManager.getRegisteredCertificateRefresher()
                  .refreshFarmCertificate(LocalLDAPObjectStoreFactories.FARM
                        .getDN(serverGroupCN));
         } catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e,
               "Unable to refresh desktop message security certificates.");
         }
         eventType = EventType.VLSI_DESKTOP_MESSAGE_SECURITY_CERTIFICATE_REFRESHED;
      } finally {
         // The event records the public id, the internal id and the display name read from
         // desktopPO.
         Event event = EVENT.create(eventType, ctx);
         event.put(EventAttribute.PROP_VIEW_API_DESKTOP_ID, ViewAPIEventLogger.getId(id));
         event.put(EventAttribute.PROP_DESKTOP_ID, ViewAPIEventLogger.getInternalId(idX));
         event.put(EventAttribute.PROP_DESKTOP_DISPLAY,
            ViewAPIEventLogger.getName(desktopPO, DesktopEntityDefinition.DISPLAY_NAME_ENTITLEMENT));
         EVENT.send(event);
      }
   }
}
