/*
 * Determines whether pod federation is enabled for the local connection server and, if so, reads
 * the federated cluster GUID from global LDAP. isPodFederationInitialized checks the local status
 * first and then the global GUID. If local LDAP says ENABLED but global LDAP is unreachable or has
 * no GUID, it throws an invalid-state fault. Both lookups cache their result in the current
 * ViewAPIContext under their own key, so repeated calls during one API call avoid extra LDAP reads
 * whenever a context exists. The static attribute and entity definitions describe where each value
 * lives in local and global LDAP.
 */
package com.vmware.vdi.vlsi.server.util;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.vmware.vdi.vlsi.server.entity.LocalConnectionServerLMVStatusEntityDefinition;

import org.apache.commons.lang3.StringUtils;

/**
 * This class contains common federation properties and utility functions
 * for reading the pod federation state.
 */
public class FederationUtilBase {
   private static final Logger log = Logger.getLogger(FederationUtilBase.class);

   /**
    * Cache keys for the current API context; a lookup finding nothing here goes to LDAP and then
    * stores its result.
    */
   private static final ViewAPIContext.Key<String> CONTEXT_LOCAL_CS_STATUS = new ViewAPIContext.Key<>();
   private static final ViewAPIContext.Key<String> CONTEXT_FEDERATED_GUID = new ViewAPIContext.Key<>();

   private static final String ATTR_GUID = "pae-GUID";
   private static final String ATTR_DISPLAY_NAME = "pae-DisplayName";
   private static final String POD_FEDERATION_DEFAULT_NAME = "Horizon Cloud Pod Federation";
   // value is INT in local LDAP
   private static final String ATTR_LMV_ENABLED = "pae-LinkedModeEnabled";
   /**
    * Stored as an integer code; 0 is the value convertLMVStatusCode reports as DISABLED.
    */
   private static final LDAPAttrDefn<Integer> LDAP_ATTR_LMV_ENABLED = new LDAPAttrDefn<>(ATTR_LMV_ENABLED, LDAPAttrTransform.INT, 0);
   public static final AttrDefn<Integer> ATTR_DEF_LMV_ENABLED = new AttrDefn<>("status", LDAP_ATTR_LMV_ENABLED);
   // GUID of the local or federated cluster
   private static final LDAPAttrDefn<String> LDAP_ATTR_GUID_ID = new LDAPAttrDefn<>(ATTR_GUID, LDAPAttrTransform.STRING, null);
   public static final AttrDefn<String> ATTR_DEF_LOCAL_CLUSTER_ID = new AttrDefn<>("$localClusterId", LDAP_ATTR_GUID_ID);

   /**
    * Uses the same LDAP attribute as the local cluster id; the entity definition it belongs to
    * decides whether local or global LDAP is read.
    */
   public static final AttrDefn<String> ATTR_DEF_FEDERATED_CLUSTER_ID = new AttrDefn<>("$federatedClusterId", LDAP_ATTR_GUID_ID);

   private static final LDAPAttrDefn<String> LDAP_ATTR_DISPLAY_NAME = new LDAPAttrDefn<>(ATTR_DISPLAY_NAME, LDAPAttrTransform.STRING,
                                                                                          POD_FEDERATION_DEFAULT_NAME);
   public static final AttrDefn<String> ATTR_DEF_DISPLAY_NAME = new AttrDefn<>("data.displayName", LDAP_ATTR_DISPLAY_NAME);

   public static final DALEntityDefinition LOCAL_COMMON_CONFIG_LMV_ENTITY_DEF =
         new DALEntityDefinition(LocalLDAPObjectStoreFactories.COMMON_GLOBAL_LMV_PROPERTIES,
                                 ATTR_DEF_LMV_ENABLED,
                                 ATTR_DEF_LOCAL_CLUSTER_ID);

   public static final DALEntityDefinition GLOBAL_COMMON_CONFIG_ENTITY_DEF =
         new DALEntityDefinition(GlobalLDAPObjectStoreFactories.COMMON_CONFIG,
                                 ATTR_DEF_FEDERATED_CLUSTER_ID,
                                 ATTR_DEF_DISPLAY_NAME);

   /**
    * Returns false for any local status other than ENABLED, including PENDING and DISABLED. When
    * the status is ENABLED, it returns true only if global LDAP is reachable and holds a non-empty
    * GUID; otherwise it throws.
    */
   public static boolean isPodFederationInitialized() {

      String linkedModeStatus = getLMVStatusForLocalBroker();

      if (!"ENABLED".equals(linkedModeStatus)) {
         return false;
      }

      String federatedClusterId;
      // double check if the Global LDAP store is accessible
      try {
         federatedClusterId = getPodFederationIdInternal();
      } catch (Exception e) {
         // Any failure of the global lookup, whatever its type, becomes an invalid-state fault
         // carrying the original message.
         throw FaultUtilBase.createInvalidState("Local LDAP indicates the PodFederation is initialized,"
                                                + " but no Global LDAP instance can be found: %s", e.getMessage());
      }

      // Catches both a null GUID and an empty one.
      if (StringUtils.isEmpty(federatedClusterId)) {
         throw FaultUtilBase.createInvalidState("Local LDAP indicates the PodFederation is initialized,"
                                                + " and the Global LDAP instance is present, but the federated cluster id is not set");
      }

      return true;
   }

   /**
    * Returns the cached status when the context has one. Otherwise it reads the LMV status of this
    * server's own entry in local LDAP, converts the code to a string and caches it. If the entry
    * is missing, it throws an unexpected fault naming the internal id.
    */
   public static String getLMVStatusForLocalBroker() {

      ViewAPIContext apiCtx = ViewAPIContext.get();
      if (apiCtx != null) {
         String status = apiCtx.getMethodObject(CONTEXT_LOCAL_CS_STATUS);
         if (status != null) {
            return status;
         }
      }

      String localCsInternalId = ConnectionServerIdX.getLocalInternalId();

      String status;
      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         DALObjectStore localCSStore = LocalConnectionServerLMVStatusEntityDefinition.CONNECTION_SERVER_LMV_STATUS_ENTITY.getObjectStore(ctx);

         // Get value from local LDAP
         DALObjectStore.DALPartialObject csPo = localCSStore.get(localCsInternalId,
                                                                 AttrDefn.asList(LocalConnectionServerLMVStatusEntityDefinition.LMV_STATUS));
         // Converts the stored code to a string, e.g. 1 becomes "ENABLED" and 2 becomes "PENDING".
         status = convertLMVStatusCode(csPo.get(LocalConnectionServerLMVStatusEntityDefinition.LMV_STATUS));
      } catch(final ObjectNotFound onf) {
         throw FaultUtilBase.createUnexpectedFault("Could not find local connection server entry: %s", localCsInternalId);
      }
      // The result is cached only after a successful read; the ObjectNotFound path throws before
      // reaching here, so the next call tries again.
      if (apiCtx != null){
         apiCtx.setMethodObject(CONTEXT_LOCAL_CS_STATUS, status);
      }
      return status;
   }

   /**
    * Returns the PODFederation ID of the Horizon Cloud Pod federated pod.
    * Returns null if pod federation is not initialized; throws an InvalidState
    * fault if local and global LDAP disagree about the federation state.
    * @return the PODFederation ID of the Horizon Cloud Pod federated pod, or null.
    */
   public static String getPodFederationId() {
      // The check has already cached the GUID in the context, if one exists, so the lookup below
      // normally avoids a second LDAP read.
      if(!isPodFederationInitialized()) {
         return null;
      }
      return getPodFederationIdInternal();
   }

   /**
    * Reads global LDAP directly without checking the local status, so callers that skip
    * isPodFederationInitialized get whatever the global store holds.
    */
   public static String getPodFederationIdInternal() {

      ViewAPIContext apiCtx = ViewAPIContext.get();
      if (apiCtx != null) {
         String federatedClusterId = apiCtx.getMethodObject(CONTEXT_FEDERATED_GUID);
         if (federatedClusterId != null) {
            return federatedClusterId;
         }
      }
      String federatedClusterId;
      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         DALObjectStore globalPropertiesStore = GLOBAL_COMMON_CONFIG_ENTITY_DEF.getObjectStore(ctx);

         // Get value from Global LDAP
         DALObjectStore.DALPartialObject po = globalPropertiesStore.get(null);
         federatedClusterId = po.get(ATTR_DEF_FEDERATED_CLUSTER_ID);

         if (log.isDebugEnabled()) {
            log.debug("Pae-GUID on Global Layer is " + federatedClusterId);
         }

         // A null GUID is still stored, but the cache check above treats null as a miss, so a
         // missing GUID is read again on every call.
         if (apiCtx != null) {
            apiCtx.setMethodObject(CONTEXT_FEDERATED_GUID, federatedClusterId);
         }
      }

      return federatedClusterId;
   }

   /**
    * Maps 0 to DISABLED and 1 to ENABLED; every other value, negative or larger, becomes PENDING.
    */
   public static String convertLMVStatusCode(int statusCode) {
      if (statusCode == 0) {
         return "DISABLED";
      } else if (statusCode == 1) {
         return "ENABLED";
      } else {
         return "PENDING";
      }
   }
}
