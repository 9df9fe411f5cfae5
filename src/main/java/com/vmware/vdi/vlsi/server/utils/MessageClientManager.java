/*
 * Creates, updates, reads and deletes message client records holding PEM certificates and their
 * SHA-256 thumbprints in an LDAP-backed DAL object store. Each public operation first enforces
 * privileges when doPermissionCheck is set, then maps the MessageClientId to a cn and reads the
 * record by that cn. create and update validate the certificates and store two parallel lists,
 * while get and delete share getOrDelete, which returns the stored certificates in reverse order.
 * create, update and delete send one audit event from a finally block, which reports failure
 * unless the store operation completed. The event logger, info reader and permission flag are
 * static, so changes through the package setters affect every instance.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.MessageClientId;
import com.vmware.vdi.vlsi.binding.vdi.utils.MessageClient;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.utils.MessageClientUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

public class MessageClientManager {
   private static final Logger log = Logger.getLogger(MessageClientManager.class);

   private static final String MESSAGE_CLIENT_ALREADY_EXIST = "MessageClient already exists.";
   private static final String MESSAGE_CLIENT_DONT_EXIST = "MessageClient doesn't exist.";

   /**
    * Static and replaceable through setEventLogger, so every manager in the process sends events
    * through whichever logger was set last.
    */
   private static ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();
   private static MessageClientUtil.MessageClientInfoUtil messageClientInfoUtil = new MessageClientUtil.MessageClientInfoUtil();
   /**
    * When false, all four operations skip privilege enforcement entirely.
    */
   private static boolean doPermissionCheck = true;

   private final ViewAPIContext apiCtx;
   private final DALObjectStore objectStore;

   public MessageClientManager(final ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;

      // The store is resolved once from the caller's DAL context, so a manager should not outlive
      // the API context it was built with.
      this.objectStore = MessageClientInfoEntityDefinition.MESSAGE_CLIENT_INFO_ENTITY.getObjectStore(apiCtx.getDALContext());
   }

   /**
    * This package-private constructor takes the store directly instead of deriving it from the
    * context.
    */
   MessageClientManager(final ViewAPIContext apiCtx, final DALObjectStore objectStore) {
      this.apiCtx = apiCtx;
      this.objectStore = objectStore;
   }

   static void setEventLogger(ViewAPIEventLogger aEventLogger) {
      MessageClientManager.eventLogger = aEventLogger;
   }

   static void setMessageClientInfoUtil(MessageClientUtil.MessageClientInfoUtil messageClientInfoUtil) {
      MessageClientManager.messageClientInfoUtil = messageClientInfoUtil;
   }

   static void setDoPermissionCheck(boolean check) {
      MessageClientManager.doPermissionCheck = check;
   }

   public MessageClient.MessageClientInfo create(String clientUuid, String clientType, String[] pemCertificates) {
      log.debug("ENTER create with clientUuid: {} clientType: {}", clientUuid, clientType);

      // The privilege check sits outside the try block, so a denied caller gets a fault without
      // any audit event being sent.
      if (doPermissionCheck) {
         PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_CVP_REGISTER, "Insufficent privileges to create a new message client.");
      }

      // The event type starts as the failure type and switches to success only after po.create()
      // returns, so any exception, such as an invalid certificate or a duplicate client, is
      // audited as a failure.
      EventType eventType = EventType.VLSI_CREATE_MESSAGE_CLIENT_FAILED;
      // If deriving the id throws, id is still null when the finally block builds the event
      // attributes.
      MessageClientId id = null;
      String cause = null;
      try {
         id = MessageClientManagerUtils.messageClientIdFromClientUuidAndClientType(clientUuid, clientType);
         final String cn = MessageClientManagerUtils.cnFromMessageClientId(id);

         // Certificates are validated before the existence check, so bad input is rejected even
         // when the client already exists.
         final List<MessageClientManagerUtils.CertificateWrapper> certificateWrapperList = MessageClientManagerUtils.validateCertificatePemStrings(pemCertificates, clientType, clientUuid);
         DALObjectStore.DALPartialObject po = null;
         try {
            // ObjectNotFound is mapped to null so that absence is the normal path; a record that
            // is found means the client is a duplicate.
            po = objectStore.get(cn);
         } catch (ObjectNotFound e) {
            po = null;
         }
         if (po != null) {
            throw FaultUtil.createEntityAlreadyExists(id, MESSAGE_CLIENT_ALREADY_EXIST);
         }

         // The partial object exists only in memory until create() below writes it to LDAP.
         po = objectStore.createPartialObject(cn);

         // order of sha256Thumbprints should match the order of certificates as entityDefintion.
         final List<String> sha256Thumbprints = certificateWrapperList.stream().
            map(MessageClientManagerUtils.CertificateWrapper::getSha256Thumbprint).
            map(MessageClientManagerUtils::addSHA256PostfixToLowercase).
            collect(Collectors.toList());

         // order of certificates should match the order of sha256Thumbprints as entityDefintion.
         final List<String> certificatePemStrings = certificateWrapperList.stream().
            map(MessageClientManagerUtils.CertificateWrapper::getCertificatePemString).
            collect(Collectors.toList());
         // Both lists come from the same wrapper list in one pass order, which keeps thumbprint i
         // matched with certificate i.
         po.set(MessageClientInfoEntityDefinition.SHA256_THUMBPRINTS, sha256Thumbprints);
         po.set(MessageClientInfoEntityDefinition.CERTIFICATES, certificatePemStrings);

         log.debug("Ready to create message client: {} in ldap", cn);

         po.create();

         eventType = EventType.VLSI_CREATE_MESSAGE_CLIENT;

         MessageClient.MessageClientInfo ret = new MessageClient.MessageClientInfo();
         ret.setId(id);
         ret.setClientType(clientType);
         // The caller's original array is echoed back rather than the stored strings.
         ret.setPemCertificates(pemCertificates);

         log.debug("Create message client with clientUuid: {} clientType: {} successfully", clientUuid, clientType);
         return ret;
      } catch (Exception e) {
         cause = e.getMessage();

         log.error("Failed to create message client with clientUuid:{} clientType: {} due to:{}", clientUuid, clientType, cause);
         throw e;
      } finally {
         // The finally block runs on success and on failure, so each call that passed the
         // privilege check sends one event.
         final Map<EventAttribute, ?> attributes = MessageClientManagerUtils.createEventAttributes(id, clientUuid);
         eventLogger.createAndSend(eventType, apiCtx, attributes);
      }
   }

   public MessageClient.MessageClientInfo update(MessageClientId id, String[] pemCertificates) {
      log.debug("ENTER update with messageClientId: {}" , MessageClientManagerUtils.safeIdFromMessageClientId(id));

      if (doPermissionCheck) {
         // Update accepts either the register privilege or configuration management.
         PermissionUtil.enforceAtLeastOnePrivilege(
            apiCtx,
            List.of(AdminPrivilege.GLOBAL_CVP_REGISTER, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT),
            "Insufficent privileges to update the message client.");
      }

      EventType eventType = EventType.VLSI_UPDATE_MESSAGE_CLIENT_FAILED;
      String cause = null;
      try {
         final String cn = MessageClientManagerUtils.cnFromMessageClientId(id);

         // Type and uuid are recovered from the cn rather than taken from the caller, so the
         // certificates are validated against the stored identity.
         final String clientType = MessageClientManagerUtils.clientTypeFromCn(cn);
         final String clientUuid = MessageClientManagerUtils.clientUuidFromCn(cn);
         final List<MessageClientManagerUtils.CertificateWrapper> certificateWrapperList = MessageClientManagerUtils.validateCertificatePemStrings(pemCertificates, clientType, clientUuid);

         DALObjectStore.DALPartialObject po = null;
         try {
            po = objectStore.get(cn);
         } catch (ObjectNotFound e) {
            po = null;
         }
         if (po == null) {
            throw FaultUtil.createEntityNotFound(id, MESSAGE_CLIENT_DONT_EXIST);
         }
         // order of sha256Thumbprints should match the order of certificates as entityDefintion.
         final List<String> sha256Thumbprints = certificateWrapperList.stream().
            map(MessageClientManagerUtils.CertificateWrapper::getSha256Thumbprint).
            map(MessageClientManagerUtils::addSHA256PostfixToLowercase).
            collect(Collectors.toList());

         // order of certificates should match the order of sha256Thumbprints as entityDefintion.
         final List<String> certificatePemStrings = certificateWrapperList.stream().
            map(MessageClientManagerUtils.CertificateWrapper::getCertificatePemString).
            collect(Collectors.toList());
         po.set(MessageClientInfoEntityDefinition.SHA256_THUMBPRINTS, sha256Thumbprints);
         po.set(MessageClientInfoEntityDefinition.CERTIFICATES, certificatePemStrings);
         log.debug("Ready to update message client: {} in ldap", cn);
         // write() persists changes to the existing record, whereas create() is used only for new
         // ones.
         po.write();

         eventType = EventType.VLSI_UPDATE_MESSAGE_CLIENT;
         MessageClient.MessageClientInfo ret = new MessageClient.MessageClientInfo();
         ret.setId(id);
         ret.setClientType(clientType);
         ret.setPemCertificates(pemCertificates);

         log.debug("Update message client with messageClientId: {} successfully", MessageClientManagerUtils.safeIdFromMessageClientId(id));
         return ret;
      } catch (Exception e) {
         cause = e.getMessage();

         log.error("Failed to update message client with messageClientId: {} due to {}", MessageClientManagerUtils.safeIdFromMessageClientId(id), cause);
         throw e;
      } finally {
         // Update has no client uuid parameter, so null is passed for it.
         final Map<EventAttribute, ?> attributes = MessageClientManagerUtils.createEventAttributes(id, null);
         eventLogger.createAndSend(eventType, apiCtx, attributes);
      }
   }

   public MessageClient.MessageClientInfo get(MessageClientId id) {
      log.debug("ENTER get with messageClientId: {}" , MessageClientManagerUtils.safeIdFromMessageClientId(id));

      if (doPermissionCheck) {
         // Reads accept the register privilege or configuration view, and unlike the other
         // operations they send no audit event.
         PermissionUtil.enforceAtLeastOnePrivilege(
            apiCtx,
            List.of(AdminPrivilege.GLOBAL_CVP_REGISTER, AdminPrivilege.GLOBAL_CONFIG_VIEW),
            "Insufficent privileges to get message client info.");
      }

      try {
         MessageClient.MessageClientInfo ret = getOrDelete(id, false);

         log.debug("Get message client with messageClientId: {} successfully", MessageClientManagerUtils.safeIdFromMessageClientId(id));
         return ret;
      } catch (Exception e) {
         // Failed reads are logged at debug level only, while failed creates and updates are
         // logged as errors.
         log.debug("Failed to get with messageClientId: {} due to: {}", MessageClientManagerUtils.safeIdFromMessageClientId(id), e.getMessage());
         throw e;
      }
   }

   public MessageClient.MessageClientInfo delete(MessageClientId id) {
      log.debug("ENTER delete with messageClientId: {}" , MessageClientManagerUtils.safeIdFromMessageClientId(id));

      if (doPermissionCheck) {
         PermissionUtil.enforceAtLeastOnePrivilege(
            apiCtx,
            List.of(AdminPrivilege.GLOBAL_CVP_REGISTER, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT),
            "Insufficent privileges to delete message client info.");
      }
      EventType eventType = EventType.VLSI_DELETE_MESSAGE_CLIENT_FAILED;
      String cause = null;
      try {
         // Passing true makes getOrDelete remove the record after reading it, so the caller gets
         // back the info of the client it deleted.
         MessageClient.MessageClientInfo ret = getOrDelete(id, true);

         eventType = EventType.VLSI_DELETE_MESSAGE_CLIENT;
         log.debug("Delete message client with messageClientId: {} successfully", MessageClientManagerUtils.safeIdFromMessageClientId(id));
         return ret;
      } catch (Exception e) {
         cause = e.getMessage();

         log.debug("Failed to delete message client with messageClientId: {} due to: {}", MessageClientManagerUtils.safeIdFromMessageClientId(id), cause);
         throw e;
      } finally {
         final Map<EventAttribute, ?> attributes = MessageClientManagerUtils.createEventAttributes(id, null);
         eventLogger.createAndSend(eventType, apiCtx, attributes);
      }
   }

   /**
    * Reads the record for the id and builds its info before any deletion, so the returned data is
    * always what was stored; a missing record raises an entity-not-found fault in both modes.
    */
   private MessageClient.MessageClientInfo getOrDelete(MessageClientId id, boolean shouldDelete) {
      final String cn = MessageClientManagerUtils.cnFromMessageClientId(id);
      DALObjectStore.DALPartialObject po = null;
      try {
         po = objectStore.get(cn);
      } catch (ObjectNotFound e) {
         po = null;
      }

      if (po == null) {
         throw FaultUtil.createEntityNotFound(id, MESSAGE_CLIENT_DONT_EXIST);
      }

      //read data from entity
      MessageClient.MessageClientInfo ret = new MessageClient.MessageClientInfo();
      // The shared info reader copies the mapped attributes into ret; only certificates are
      // mapped, so the id and client type are set afterwards.
      messageClientInfoUtil.read(ret, MessageClientInfoEntityDefinition.MESSAGE_CLIENT_INFO_ENTITY, po);
      ret.setId(id);
      String clientType = MessageClientManagerUtils.clientTypeFromCn(cn);
      ret.setClientType(clientType);
      // return the stored certificates in reverse order
      String[] pemCertificates = ret.getPemCertificates();
      // The array is reversed in place: stored certificates [A, B, C] are returned as [C, B, A].
      // ArrayUtils.reverse does nothing on a null array.
      ArrayUtils.reverse(pemCertificates);
      ret.setPemCertificates(pemCertificates);

      if (shouldDelete) {
         log.debug("Ready to delete message client: {} in ldap", cn);
         // Deletion happens only after all fields are read, since the returned info must reflect
         // the removed record.
         po.delete();
      }

      return ret;
   }
}
