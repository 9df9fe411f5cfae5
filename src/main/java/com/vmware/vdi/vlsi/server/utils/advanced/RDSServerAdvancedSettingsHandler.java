/*
 * Serves advanced-settings requests for RDS servers: reads and writes only validate the keys, with
 * reads returning an empty map, and the one supported operation refreshes a server's message
 * security certificate. The refresh wraps the id, then loads and validates the machine's directory
 * record. It then requires message security in enhanced mode and asks the registered refresher to
 * refresh the certificate by farm DN and machine DN. A finally block sends an event of the success
 * or failure type, depending on how far the refresh got.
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
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.infrastructure.MessageSecurityUtil;
import com.vmware.vdi.vlsi.server.resources.RDSServerInfoEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.RDSServerManagerUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RDSServerAdvancedSettingsHandler implements AdvancedSettingsHandler {

   /**
    * One logger shared by all instances; it both builds and sends the refresh events.
    */
   private static final ViewAPIEventLogger EVENT =
         new ViewAPIEventLogger();

   @Override
   public Class<? extends EntityId> getHandlerType() {
      return RDSServerId.class;
   }

   @Override
   public Map<String, Object> getValues(ViewAPIContext context, EntityId id,
         Collection<String> keys) {
      // Keys are validated, but none is looked up; the result is a new empty map whatever was
      // asked for.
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
            // Any other operation name is rejected as an invalid argument.
            throw FaultUtil.createInvalidArgument("operationName", "Unrecognized operation");
      }
   }

   private void refreshMessageSecurityCertificate(ViewAPIContext ctx, EntityId id) {
      // Starts as the failure type and changes to success only as the last step of the try, so any
      // exception on the way makes the finally block report a failure.
      EventType eventType = EventType.VLSI_RDS_SERVER_MESSAGE_SECURITY_CERTIFICATE_REFRESH_FAILED;
      // Both locals begin as null so the finally block can read them even when the cast or the
      // lookup fails first.
      RDSServerIdX idX = null;
      DALObjectStore.DALPartialObject po = null;

      try {
         // Check if we received a proper id and if the machine exists.
         idX = new RDSServerIdX((RDSServerId) id);

         try {
            DALObjectStore store = LocalLDAPObjectStoreFactories.MACHINE
                  .createObjectStore(ctx.getDALContext(), AttrDefn.asList(new AttrDefn[] {
                        RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN,
                        RDSServerInfoEntityDefinition.RDSSERVER_OS_VERSION_NUMBER,
                        RDSServerInfoEntityDefinition.RDSSERVER_IN_SINGLE_USER_MODE,
                        RDSServerInfoEntityDefinition.RDSSERVER_NAME}));

            // A missing entry throws ObjectNotFound, which the catch below turns into an
            // entity-not-found fault; po then stays null for the event.
            po = store.get(idX.getInternalId());
            RDSServerManagerUtil.validate(idX, po);
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(id, "Unable to find specified machine");
         }

         // Require message security in enhanced mode to be available and enabled.
         MessageSecurityUtil.enforceMessageSecurityInEnhancedModeAndStatus();

         // Refresh certificate of RDS server.
         try {
            // Any exception here, including a failed cast of the farm DN to String, is wrapped as
            // an unexpected fault.
            MQCertificateRefreshManager.getRegisteredCertificateRefresher()
               .refreshMachineCertificate(
                  (String) po.get(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN),
                  LocalLDAPObjectStoreFactories.MACHINE.getDN(idX.getInternalId()));
         } catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e,
                  "Unable to refresh RDS Server message security certificate.");
         }

         // Success.
         eventType = EventType.VLSI_RDS_SERVER_MESSAGE_SECURITY_CERTIFICATE_REFRESHED;
      } finally {
         // Create and send event.
         Event event = EVENT.create(eventType, ctx);
         event.put(EventAttribute.PROP_VIEW_API_RDSSERVER_ID, ViewAPIEventLogger.getId(id));
         event.put(EventAttribute.PROP_RDSSERVER_ID, ViewAPIEventLogger.getInternalId(idX));
         event.put(EventAttribute.PROP_RDSSERVER_DISPLAY_NAME,
               ViewAPIEventLogger.getName(po, RDSServerInfoEntityDefinition.RDSSERVER_NAME));
         EVENT.send(event);
      }
   }

}
