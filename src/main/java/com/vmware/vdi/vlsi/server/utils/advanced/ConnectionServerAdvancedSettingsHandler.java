/*
 * Exposes a connection server's advanced settings (message security level, client config, Hydra
 * base URL, Hydra JWT and Hydra config), stored on its server-properties entry, plus two
 * certificate operations. getValues and setValues check the requested keys against ENTITY_DEFN and
 * then delegate to AdvancedSettingsUtil with the CS_RESTRICTIONS filter; setValues also treats
 * MESSAGE_SECURITY_STATUS as read-only. performOperation dispatches by name to the create-pending
 * and activate-pending certificate paths. Each path checks the server with
 * validateConnectionServer, requires enhanced message security, calls the registered certificate
 * refresher, and sends an audit event from a finally block whether it succeeds or fails.
 */
package com.vmware.vdi.vlsi.server.utils.advanced;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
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
import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition;
import com.vmware.vdi.vlsi.server.infrastructure.GatewayEntityDefinition;
import com.vmware.vdi.vlsi.server.infrastructure.MessageSecurityUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Advanced settings handler for connection servers. Gets and sets advanced
 * settings of connection servers.
 */
public class ConnectionServerAdvancedSettingsHandler implements
      AdvancedSettingsHandler {
   /**
    * One logger, shared by every call on this handler, builds and sends the audit events for both
    * certificate operations.
    */
   private static final ViewAPIEventLogger EVENT = new ViewAPIEventLogger();

   // pae-MsgSecLevel
   private static final AttrDefn<String> MESSAGE_SECURITY_STATUS = new AttrDefn<>(
      "messageSecurityStatus", "pae-MsgSecLevel", LDAPAttrTransform.STRING,
      "Mixed");

   // Client Config Attributes
   // pae-ClientConfig
   private static final AttrDefn<Map<String, Set<String>>> CLIENT_CONFIG_STORED =
      new AttrDefn<>("$clientConfigStored",
         "pae-ClientConfig",
         LDAPAttrTransform.MULTI_VALUE_MAP,
         null);
   /**
    * Callers see the key "clientConfig" as a MapEntry array, while the value is stored as the
    * multi-value map behind CLIENT_CONFIG_STORED; the transform converts between the two forms on
    * read and write.
    */
   private static final AttrDefn<MapEntry[]> CLIENT_CONFIG =
      new AttrDefn<>("clientConfig",
         new MultiValueMapToMapEntryArrayTransform(CLIENT_CONFIG_STORED));

   // Hydra Config Attributes
   // pae-HydraBaseUrl
   private static final AttrDefn<String> HYDRA_BASE_URL = new AttrDefn<>(
      "hydraBaseUrl", "pae-HydraBaseUrl", LDAPAttrTransform.STRING, null);

   // pae-HydraJwt
   private static final AttrDefn<String> HYDRA_JWT = new AttrDefn<>(
      "hydraJwt", "pae-HydraJwt", LDAPAttrTransform.ENCRYPTED_STRING, null);

   // pae-HydraConfig
   private static final AttrDefn<Map<String, Set<String>>> HYDRA_CONFIG_STORED =
      new AttrDefn<>("$hydraConfigStored",
         "pae-HydraConfig",
         LDAPAttrTransform.MULTI_VALUE_MAP,
         null);
   /**
    * Hydra config follows the same pattern as client config: a MapEntry array view over the stored
    * multi-value map.
    */
   private static final AttrDefn<MapEntry[]> HYDRA_CONFIG =
      new AttrDefn<>("hydraConfig",
         new MultiValueMapToMapEntryArrayTransform(HYDRA_CONFIG_STORED));

   /**
    * These five attributes are the keys that getValues and setValues validate against, all on the
    * SERVER_PROPERTIES store; the two "$...Stored" definitions are reached only through their
    * MapEntry wrappers.
    */
   private static final DALEntityDefinition ENTITY_DEFN = new DALEntityDefinition(
      LocalLDAPObjectStoreFactories.SERVER_PROPERTIES,
      MESSAGE_SECURITY_STATUS, CLIENT_CONFIG,
      HYDRA_BASE_URL, HYDRA_JWT,
      HYDRA_CONFIG);

   /**
    * An entry counts as a connection server only when neither CS_TYPE nor GATEWAY_TYPE equals 1.
    * validateConnectionServer applies the same test by hand, so reads, writes and operations agree
    * on which entries qualify.
    */
   private static final AttrFilter CS_RESTRICTIONS =
      AttrFilter.And(AttrFilter.NotEquals(ConnectionServerEntityDefinition.CS_TYPE, 1),
         AttrFilter.NotEquals(GatewayEntityDefinition.GATEWAY_TYPE, 1));

   @Override
   public Class<? extends EntityId> getHandlerType() {
      return ConnectionServerId.class;
   }

   @Override
   public Map<String, Object> getValues(ViewAPIContext context, EntityId id,
         Collection<String> keys) {
      try {
         // The cast assumes the caller passes a ConnectionServerId, the type getHandlerType
         // reports; any other EntityId subtype throws ClassCastException here.
         ConnectionServerIdX idX = new ConnectionServerIdX((ConnectionServerId) id);
         AdvancedSettingsUtil.validateAttrs(keys, ENTITY_DEFN);
         return AdvancedSettingsUtil.read(keys, ENTITY_DEFN, CS_RESTRICTIONS, context,
            idX.getInternalId());
      } catch (ObjectNotFound e) {
         // A missing entry, or one rejected by the restriction filter that surfaces as
         // ObjectNotFound, becomes an entity-not-found fault that names the caller's public id.
         throw FaultUtil.createEntityNotFound(id,
            "Unable to find specified Connection Server");
      }
   }

   @Override
   public void setValues(ViewAPIContext context, EntityId id,
         Map<String, Object> entries) {
      try {
         ConnectionServerIdX idX = new ConnectionServerIdX((ConnectionServerId) id);
         AdvancedSettingsUtil.validateAttrs(entries, ENTITY_DEFN);
         // Rejecting a write to the message security status comes after the general key
         // validation, so an unknown key is reported before a read-only one.
         AdvancedSettingsUtil.validateReadOnlyAttrs(entries, MESSAGE_SECURITY_STATUS);
         AdvancedSettingsUtil.write(entries, ENTITY_DEFN, CS_RESTRICTIONS, context,
            idX.getInternalId());
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(id,
            "Unable to find specified Connection Server");
      }
   }

   @Override
   public Object performOperation(ViewAPIContext context, EntityId id,
         String operationName, Map<String, Object> parameters) {
      // operationName must be non-null, because a switch on a null String throws
      // NullPointerException before any case is matched.
      switch (operationName) {
      case "createPendingMessageSecurityCertificate":
         createPendingMessageSecurityCertificate(context, id);
         return null;
      case "activatePendingMessageSecurityCertificate":
         activatePendingMessageSecurityCertificate(context, id);
         return null;
      default:
         throw FaultUtil.createInvalidArgument("operationName",
            "Unrecognized operation");
      }
   }

   /**
    * Reads only the two type attributes. A missing entry and an entry whose type is 1 both end in
    * the same entity-not-found fault, so callers cannot tell them apart.
    */
   private void validateConnectionServer(ViewAPIContext ctx, ConnectionServerIdX idX) {
      try {
         DALObjectStore store = LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.createObjectStore(
            ctx.getDALContext(), AttrDefn.asList(
               ConnectionServerEntityDefinition.CS_TYPE,
               GatewayEntityDefinition.GATEWAY_TYPE));
         DALObjectStore.DALPartialObject po = store.get(idX.getInternalId());
         // ObjectUtils.equals is null-safe, so an entry without a CS_TYPE or GATEWAY_TYPE value
         // counts as "not 1" and passes the check.
         if (ObjectUtils.equals(1, po.get(ConnectionServerEntityDefinition.CS_TYPE)) ||
            ObjectUtils.equals(1, po.get(GatewayEntityDefinition.GATEWAY_TYPE))) {
            throw new ObjectNotFound();
         }
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idX,
            "Unable to find specified entity.");
      }
   }

   /**
    * Creates a pending message security certificate for the given connection server.
    *
    * @param ctx
    *           The Context
    * @param id
    *           The connection server ID
    */
   private void createPendingMessageSecurityCertificate(ViewAPIContext ctx, EntityId id) {
      // The event type starts as the failure type and is switched to success only after the
      // refresher returns. Any exception before that point, including validation faults, leaves
      // the failure event to be sent by the finally block.
      EventType eventType = EventType.VLSI_CONNECTION_SERVER_MESSAGE_SECURITY_CERTIFICATE_CREATE_FAILED;
      // Declared outside the try so the finally block can read it. If the cast fails, idX stays
      // null and the event gets whatever getInternalId returns for null.
      ConnectionServerIdX idX = null;
      try {
         idX = new ConnectionServerIdX((ConnectionServerId) id);

         // Ensures that the connection server exists.
         validateConnectionServer(ctx, idX);

         // Ensures enhanced mode
         MessageSecurityUtil.enforceMessageSecurityInEnhancedModeAndStatus();

         // Create the pending certificate.
         try {
            // The refresher is looked up on every call; any exception it throws is wrapped in an
            // unexpected fault that carries the original as its cause.
            MQCertificateRefreshManager.getRegisteredCertificateRefresher()
                  .createPendingConnectionBrokerCertificate(idX.getInternalId());
         } catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e,
               "Unable to create pending connection server message security certificate.");
         }
         eventType = EventType.VLSI_CONNECTION_SERVER_MESSAGE_SECURITY_CERTIFICATE_CREATED;
      } finally {
         // Runs on both the success and the failure path. It records the caller's public id and
         // the internal id, and the original exception keeps propagating once the event is sent.
         Event event = EVENT.create(eventType, ctx);
         event.put(EventAttribute.PROP_VIEW_API_BROKER_ID, ViewAPIEventLogger.getId(id));
         event.put(EventAttribute.PROP_BROKER_ID, ViewAPIEventLogger.getInternalId(idX));
         EVENT.send(event);
      }
   }

   /**
    * Activates a pending message security certificate for the given connection server.
    *
    * @param ctx
    *           The Context
    * @param id
    *           The connection server ID
    */
   private void activatePendingMessageSecurityCertificate(ViewAPIContext ctx,
         EntityId id) {
      // Same event pattern as the create path: failure by default, switched to activated only
      // after the refresher call returns.
      EventType eventType = EventType.VLSI_CONNECTION_SERVER_MESSAGE_SECURITY_CERTIFICATE_ACTIVATE_FAILED;
      ConnectionServerIdX idX = null;
      try {
         idX = new ConnectionServerIdX((ConnectionServerId) id);

         // Ensures that the connection server exists.
         validateConnectionServer(ctx, idX);

         // Ensures enhanced mode is set
         MessageSecurityUtil.enforceMessageSecurityInEnhancedModeAndStatus();

         // Activate the pending certificate.
         try {
            // Activation is a separate call from creation, and both operations key the connection
            // broker certificate by the same internal id.
            MQCertificateRefreshManager.getRegisteredCertificateRefresher()
                  .activatePendingConnectionBrokerCertificate(idX.getInternalId());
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
