/*
 * Exposes advanced settings and message security certificate operations for connection server
 * entities. getValues and setValues validate keys against ENTITY_DEFN and delegate to
 * AdvancedSettingsUtil on the server-properties store, passing CS_RESTRICTIONS to both.
 * performOperation routes two operation names to the pending-certificate methods. Each of those
 * methods checks the entry through validateConnectionServer, requires enhanced message security,
 * calls the registered certificate refresher, and sends an audit event whether the step succeeded
 * or failed.
 */
package com.solbevo.vdi.vlsi.server.utils.advanced;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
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
import com.solbevo.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition;
import com.solbevo.vdi.vlsi.server.infrastructure.GatewayEntityDefinition;
import com.solbevo.vdi.vlsi.server.infrastructure.MessageSecurityUtil;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

public class ConnectionServerAdvancedSettingsHandler implements AdvancedSettingsHandler {
   /**
    * Shared by both certificate operations; each one creates a single event in its finally block
    * and sends it.
    */
   private static final ViewAPIEventLogger EVENT = new ViewAPIEventLogger();

   /**
    * The only attribute passed to validateReadOnlyAttrs in setValues, so a write map that contains
    * messageSecurityStatus is checked there before anything is written.
    */
   private static final AttrDefn<String> MESSAGE_SECURITY_STATUS =
      new AttrDefn<>(
         "messageSecurityStatus", "pae-MsgSecLevel", LDAPAttrTransform.STRING,
         "Mixed");

   /**
    * Stored form of clientConfig, mapped to pae-ClientConfig as a map from key to value set; it is
    * not listed in ENTITY_DEFN and is reached only through the transform in CLIENT_CONFIG.
    */
   private static final AttrDefn<Map<String, Set<String>>> CLIENT_CONFIG_STORED =
      new AttrDefn<Map<String, Set<String>>>(
         "$clientConfigStored", "pae-ClientConfig", LDAPAttrTransform.MULTI_VALUE_MAP, null);
   /**
    * MultiValueMapToMapEntryArrayTransform converts between the stored multi-value map and the
    * MapEntry array that callers see under the name clientConfig.
    */
   private static final AttrDefn<MapEntry[]> CLIENT_CONFIG =
      new AttrDefn<MapEntry[]>(
         "clientConfig", new MultiValueMapToMapEntryArrayTransform(CLIENT_CONFIG_STORED));

   private static final AttrDefn<String> HYDRA_BASE_URL = new AttrDefn<>(
      "hydraBaseUrl", "pae-HydraBaseUrl", LDAPAttrTransform.STRING,
      null);

   /**
    * Uses ENCRYPTED_STRING rather than STRING, so the JWT goes through that transform on its way
    * to and from pae-HydraJwt.
    */
   private static final AttrDefn<String> HYDRA_JWT = new AttrDefn<>(
      "hydraJwt", "pae-HydraJwt", LDAPAttrTransform.ENCRYPTED_STRING,
      null);

   private static final AttrDefn<Map<String, Set<String>>> HYDRA_CONFIG_STORED =
      new AttrDefn<Map<String, Set<String>>>(
         "$hydraConfigStored", "pae-HydraConfig", LDAPAttrTransform.MULTI_VALUE_MAP, null);
   private static final AttrDefn<MapEntry[]> HYDRA_CONFIG =
      new AttrDefn<MapEntry[]>(
         "hydraConfig", new MultiValueMapToMapEntryArrayTransform(HYDRA_CONFIG_STORED));

   /**
    * getValues and setValues check keys against these five public attributes and read or write
    * them through the SERVER_PROPERTIES store.
    */
   private static final DALEntityDefinition ENTITY_DEFN =
      new DALEntityDefinition(
         LocalLDAPObjectStoreFactories.SERVER_PROPERTIES,
         new AttrDefn[] { MESSAGE_SECURITY_STATUS, CLIENT_CONFIG, HYDRA_BASE_URL, HYDRA_JWT, HYDRA_CONFIG });

   // Excludes entries whose server type or gateway type is 1
   private static final AttrFilter CS_RESTRICTIONS =
      AttrFilter.And(
         AttrFilter.NotEquals(ConnectionServerEntityDefinition.CS_TYPE, 1),
         AttrFilter.NotEquals(GatewayEntityDefinition.GATEWAY_TYPE, 1));

   @Override
   public Class<? extends EntityId> getHandlerType() {
      return ConnectionServerId.class;
   }

   @Override
   public Map<String, Object> getValues(ViewAPIContext context, EntityId id, Collection<String> keys) {
      try {
         ConnectionServerIdX idX = new ConnectionServerIdX((ConnectionServerId) id);
         AdvancedSettingsUtil.validateAttrs(keys, ENTITY_DEFN);

         // Uses the internal id from ConnectionServerIdX rather than the API id; an ObjectNotFound
         // raised anywhere in the try becomes the entity-not-found fault below.
         return AdvancedSettingsUtil.read(keys, ENTITY_DEFN, CS_RESTRICTIONS, context, idX.getInternalId());
      } catch (ObjectNotFound e) {
         throw FaultUtil
            .createEntityNotFound(id, "Unable to find specified Connection Server");
      }
   }

   @Override
   public void setValues(ViewAPIContext context, EntityId id, Map<String, Object> entries) {
      try {
         ConnectionServerIdX idX = new ConnectionServerIdX((ConnectionServerId) id);
         AdvancedSettingsUtil.validateAttrs(entries, ENTITY_DEFN);
         // Runs after the general key check and before write, so nothing is written when the
         // read-only check throws.
         AdvancedSettingsUtil.validateReadOnlyAttrs(entries, MESSAGE_SECURITY_STATUS);

         AdvancedSettingsUtil.write(entries, ENTITY_DEFN, CS_RESTRICTIONS, context, idX.getInternalId());
      } catch (ObjectNotFound e) {
         throw FaultUtil
            .createEntityNotFound(id, "Unable to find specified Connection Server");
      }
   }

   @Override
   public Object performOperation(ViewAPIContext context, EntityId id, String operationName, Map<String, Object> parameters) {
      // Neither operation reads the parameters map; any other name becomes an invalid-argument
      // fault, and a recognised operation returns null.
      switch (operationName) {
         case "createPendingMessageSecurityCertificate":
            createPendingMessageSecurityCertificate(context, id);
            break;
         case "activatePendingMessageSecurityCertificate":
            activatePendingMessageSecurityCertificate(context, id);
            break;
         default:
            throw FaultUtil.createInvalidArgument("operationName", "Unrecognized operation");
      }

      return null;
   }

   /**
    * Reads only CS_TYPE and GATEWAY_TYPE and turns a type value of 1 into ObjectNotFound, so such
    * an entry gets the same entity-not-found fault as a missing one, in line with CS_RESTRICTIONS
    * on reads and writes.
    */
   private void validateConnectionServer(ViewAPIContext ctx, ConnectionServerIdX idX) {
      try {
         DALObjectStore store = LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.createObjectStore(
            ctx.getDALContext(),
            AttrDefn.asList(ConnectionServerEntityDefinition.CS_TYPE, GatewayEntityDefinition.GATEWAY_TYPE));
         DALObjectStore.DALPartialObject po = store.get(idX.getInternalId());

         // ObjectUtils.equals accepts null, so an entry with neither attribute set passes; with
         // CS_TYPE 1 and GATEWAY_TYPE null, the first test is true and the entry is rejected.
         if (ObjectUtils.equals(1, po.get(ConnectionServerEntityDefinition.CS_TYPE))
            || ObjectUtils.equals(1, po.get(GatewayEntityDefinition.GATEWAY_TYPE))) {
            throw new ObjectNotFound();
         }
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idX, "Unable to find specified entity.");
      }
   }

   /**
    * eventType changes to the success type only after the refresher call returns, so an exception
    * from the cast, the validation, the message security check or the refresher leaves the failure
    * event to be sent in finally.
    */
   private void createPendingMessageSecurityCertificate(ViewAPIContext ctx, EntityId id) {
      EventType eventType = EventType.VLSI_CONNECTION_SERVER_MESSAGE_SECURITY_CERTIFICATE_CREATE_FAILED;
      ConnectionServerIdX idX = null;

      try {
         idX = new ConnectionServerIdX((ConnectionServerId) id);
         validateConnectionServer(ctx, idX);
         // Runs after the entity check, so a missing or excluded server is reported as not found
         // before message security state is checked.
         MessageSecurityUtil.enforceMessageSecurityInEnhancedModeAndStatus();

         try {
            MQCertificateRefreshManager.getRegisteredCertificateRefresher().createPendingConnectionBrokerCertificate(idX.getInternalId());
         } catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e,
               "Unable to create pending connection server message security certificate.");
         }

         eventType = EventType.VLSI_CONNECTION_SERVER_MESSAGE_SECURITY_CERTIFICATE_CREATED;
      } finally {
         Event event = EVENT.create(eventType, ctx);
         event.put(EventAttribute.PROP_VIEW_API_BROKER_ID, ViewAPIEventLogger.getId(id));
         // idX is still null here if the cast or the ConnectionServerIdX constructor threw.
         event.put(EventAttribute.PROP_BROKER_ID, ViewAPIEventLogger.getInternalId(idX));
         EVENT.send(event);
      }
   }

   /**
    * Follows the same validate, enforce, call and event-in-finally order as
    * createPendingMessageSecurityCertificate, but activates the pending certificate and uses the
    * activate event types.
    */
   private void activatePendingMessageSecurityCertificate(ViewAPIContext ctx, EntityId id) {
      EventType eventType = EventType.VLSI_CONNECTION_SERVER_MESSAGE_SECURITY_CERTIFICATE_ACTIVATE_FAILED;
      ConnectionServerIdX idX = null;

      try {
         idX = new ConnectionServerIdX((ConnectionServerId) id);
         validateConnectionServer(ctx, idX);
         MessageSecurityUtil.enforceMessageSecurityInEnhancedModeAndStatus();

         try {
            MQCertificateRefreshManager.getRegisteredCertificateRefresher().activatePendingConnectionBrokerCertificate(idX.getInternalId());
         } catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e,
               "Unable to activate pending connection server message security certificate.");
         }

         eventType = EventType.VLSI_CONNECTION_SERVER_MESSAGE_SECURITY_CERTIFICATE_ACTIVATED;
      } finally {
         Event event = EVENT.create(eventType, ctx);
         event.put(EventAttribute.PROP_VIEW_API_BROKER_ID, ViewAPIEventLogger.getId(id));
         event.put(EventAttribute.PROP_BROKER_ID, ViewAPIEventLogger.getInternalId(idX));
         EVENT.send(event);
      }
   }
}
