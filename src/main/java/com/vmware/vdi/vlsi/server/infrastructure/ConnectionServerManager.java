/*
 * Serves the admin API's read, list and update operations on connection server configuration, plus
 * domain and tag lookups and on-demand LDAP backup. Three DAL stores are built once from the
 * caller's context. Reads pass a stored partial object to getCSInfo, which merges common config,
 * per-server attributes, ADAM broker state and the message-security key into one
 * ConnectionServerInfo. update builds a working copy and a baseline copy from the same object,
 * applies the change map, validates the result, persists it, pushes any change of the enabled flag
 * to the federation pod endpoint, and always ends by sending a success or failure event. Backups
 * set a flag on the broker record and emit an initiated or failed event.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import static com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.PodEndpointEntityDefinition.AD_ENDPOINT_ENABLED;
import static com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition.COMMON_CONFIG_ENTITY;
import static com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition.CONNECTION_SERVER_INFO_ENTITY;
import static com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition.CONNECTION_SERVER_READ_ENTITY;
import static com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition.CS_TYPE;
import static com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition.SERVER_ADDRESS;
import static com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition.SMART_CARD_SUPPORT;
import static com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition.WORKSPACE_ONE_HOSTNAME;
import static com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition.WORKSPACE_ONE_MODE_ENABLED;
import static com.vmware.vdi.vlsi.server.infrastructure.GatewayEntityDefinition.GATEWAY_TYPE;

import com.vmware.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.vmware.vdi.adamwrapper.ad.DomainInfo;
import com.vmware.vdi.adamwrapper.adam.ADAMConnectionBrokerManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.ConnectionBroker;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.common.winauth.WinAuthUtils;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories.LDAPObjectStoreFactory;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GSSAPIAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RADIUSAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.ConnectionServer.AuthenticationData;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.ConnectionServer.ConnectionServerInfo;
import com.vmware.vdi.vlsi.binding.vdi.users.UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.ConnectionServerCName.ConnectionServerInfoCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.vmware.vdi.vlsi.server.entity.GSSAPIAuthenticatorIdX;
import com.vmware.vdi.vlsi.server.entity.RADIUSAuthenticatorIdX;
import com.vmware.vdi.vlsi.server.entity.SAMLAuthenticatorIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerExtendedUtil.ConnectionServerInfoExtendedUtil;
import com.vmware.vdi.vlsi.server.users.UnauthenticatedAccessUserManager;
import com.vmware.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads and updates connection server configuration.
 */
public class ConnectionServerManager {

   private static final Logger logger = Logger.getLogger(ConnectionServerManager.class);
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
   private static final String ERROR_UNKNOWN = "ERROR_UNKNOWN";
   /**
    * Shared helper that fills ConnectionServerInfo from entity data, applies update maps and
    * writes them back; it is also handed to the event logger so success events can describe the
    * changes.
    */
   private final ConnectionServerInfoExtendedUtil util;
   private final ViewAPIContext apiCtx;
   /**
    * Store for the writable connection server entity; update reads through it so the returned
    * partial object can be written back.
    */
   private final DALObjectStore objectStore;
   /**
    * Store for the read-side entity used by get and list.
    */
   private final DALObjectStore objectReadStore;
   /**
    * Common config is a single object, fetched with a null id in getCSInfo.
    */
   private final DALObjectStore commonConfigStore;

   /**
    * The stores are bound to this context's DAL context, so a manager serves only the API context
    * it was built with.
    */
   public ConnectionServerManager(final ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
      objectStore = CONNECTION_SERVER_INFO_ENTITY.getObjectStore(apiCtx.getDALContext());
      commonConfigStore = COMMON_CONFIG_ENTITY.getObjectStore(apiCtx.getDALContext());
      objectReadStore = CONNECTION_SERVER_READ_ENTITY.getObjectStore(apiCtx.getDALContext());
      util = new ConnectionServerInfoExtendedUtil();
   }

   /**
    * Determine if an authenticator exists.
    */
   private boolean authenticatorExists(final LDAPObjectStoreFactory factory, final String objectId) {
      // An empty attribute list is enough because only existence and type are checked.
      final DALObjectStore store = factory.createObjectStore(apiCtx.getDALContext(), AttrDefn.emptyCollection());
      try {
         // isInstance turns an object of the wrong kind stored at this id into false, just as a
         // missing object is.
         return factory.isInstance(store.get(objectId));
      } catch (final ObjectNotFound e) {
         return false;
      }
   }

   /**
    * Verify a RADIUS authenticator.
    */
   private void validateRADIUSAuthenticator(final RADIUSAuthenticatorId id) {
      // A null id means no RADIUS authenticator is referenced, so there is nothing to verify.
      if (id == null) {
         return;
      }
      final RADIUSAuthenticatorIdX idX = new RADIUSAuthenticatorIdX(id);
      if (!authenticatorExists(LocalLDAPObjectStoreFactories.RADIUS_AUTHENTICATOR, idX.getInternalId())) {
         throw FaultUtil.createEntityNotFound(id, "Unable to find RADIUS authenticator.");
      }
   }

   /**
    * Verify a SAML authenticator.
    */
   private void validateSAMLAuthenticator(final SAMLAuthenticatorId id) {
      // A null entry is skipped, so a SAML list containing nulls passes validation.
      if (id == null) {
         return;
      }
      final SAMLAuthenticatorIdX idX = new SAMLAuthenticatorIdX(id);
      if (!authenticatorExists(LocalLDAPObjectStoreFactories.SAML_AUTHENTICATOR, idX.getInternalId())) {
         throw FaultUtil.createEntityNotFound(id, "Unable to find SAML authenticator.");
      }
   }

   /**
    * Acts only when the new config enables unauthenticated access; otherwise it returns without
    * checks. oldInfo is the baseline and newInfo the edited copy, and newInfo may be changed in
    * place.
    */
   private void validateUnauthenticatedAccessConfig(final ConnectionServerInfo oldInfo, final ConnectionServerInfo newInfo) {
      final AuthenticationData oldAuthData =  oldInfo.authentication;
      final AuthenticationData newAuthData =  newInfo.authentication;

      // Unauthenticated access counts as newly enabled when the old config had none or had it
      // disabled.
      if (newAuthData != null && newAuthData.unauthenticatedAccessConfig != null && newAuthData.unauthenticatedAccessConfig.enabled) {
         // unauth access status is updated
         final boolean isUnauthenticatedStatusUpdated = (oldAuthData.unauthenticatedAccessConfig == null) ||
                                                        (oldAuthData.unauthenticatedAccessConfig.enabled != newAuthData.unauthenticatedAccessConfig.enabled);

         // SmartCard Support value is updated to required
         if (StringUtils.equalsIgnoreCase("REQUIRED", newAuthData.smartCardSupport)) {
            // SmartCard Support value is changed
            final boolean isSmartCardSupportValueUpdated = !(StringUtils.equalsIgnoreCase(oldAuthData.smartCardSupport, newAuthData.smartCardSupport));

            // With smart card REQUIRED in the new config: if both it and unauthenticated access
            // changed, or only access changed, the request is rejected; if only smart card
            // changed, access is switched off and the default-user checks are skipped. For
            // example, old smart card OPTIONAL with access already enabled, new smart card
            // REQUIRED: only the smart card value changed, so enabled becomes false. If neither
            // changed, control falls through to the default-user checks.
            if (isUnauthenticatedStatusUpdated && isSmartCardSupportValueUpdated) {
               // if the smartCard support is being set to required and the unauth access is also being set to enable, then throw error
               throw FaultUtil.createInvalidRequest("Smart card authentication is being set to required and Unauthenticated Access is "
                     + "being set to enabled which can not be done together");
            } else if (isUnauthenticatedStatusUpdated) {
               // smartcard support is already set to required, and trying to enable the unauth access again will throw an error
               throw FaultUtil.createInvalidRequest(
                     "Unauthenticated Access can not be enabled when Smart card authentication is set to required.");
            } else if (isSmartCardSupportValueUpdated) {
               // if a smart card is enabled before, we cannot enable it if smartcard support is set to required, we will disable it.
               logger.info("Disabling the Unauthenticated Access since Smart card authentication is being set to required.");
               // Changes newInfo in place, so any later use of this object sees access disabled.
               newAuthData.unauthenticatedAccessConfig.enabled = false;
               return; // during save its value will be used to disable
            }
         }

         // if unauth access default user is deleted, and some other users still exist in AL.
         final UnauthenticatedAccessUserManager userManager = new UnauthenticatedAccessUserManager(apiCtx);
         // When a default user is given, it must exist in local LDAP or be copied there from
         // global LDAP; otherwise the request fails with EntityNotFound.
         final UserOrGroupId defaultUser = newAuthData.unauthenticatedAccessConfig.defaultUser;
         if (newAuthData.unauthenticatedAccessConfig.defaultUser != null) {
            // A local user is still there, nothing to do
            if (userManager.getFromLocalLDAP(defaultUser) != null) {
               // The default user already exists locally, so nothing needs to be created.
               return;
            }

            // If the selected user is present in AL, activate that user by creating the user in local LDAP
            final UnauthenticatedAccessUserInfo alUserInfo = userManager.getFromGlobalLDAP(defaultUser);
            if (alUserInfo == null) { // its not present in AL list then throw error
               throw FaultUtil.createEntityNotFound(defaultUser, "Entity Not found, selected default user is not an Unauthenticated Access user");
            }
            // Copies the global user's data into local LDAP so that the chosen default becomes
            // usable on this server.
            userManager.create(alUserInfo.userData, true);
         } else {
            // Leaving the default user null is accepted only when local LDAP holds no
            // unauthenticated access users; otherwise a dedicated error code is returned.
            final List<UnauthenticatedAccessUserInfo> existingUAUsers = userManager.listFromLocalLDAP();
            if (!existingUAUsers.isEmpty()) {
               // If there are users then we need to show a user pick dialog, and user can not be null
               throw FaultUtil.createInvalidRequestWithErrorCode(ERROR_CODES.DEFAULT_UNAUTH_USER_NULL.name(),
                                                                 "Default Unauthenticated Access user can not be null.");
            }
         }
      }
   }

   /**
    * Verifies that the object is a connection server rather than a gateway.
    * Gateways and connection servers share the same entity, so a field
    * only connection servers have (the server address) tells them apart.
    */
   private boolean isValidCSObject(final DALPartialObject po) {
      return po.get(SERVER_ADDRESS) != null;
   }
   /**
    * Fetch the connection server, given its ID
    * @param idX the connection server to fetch
    * @param readPo if true the read PO will be read
    * @return the DAL partial object
    */
   private DALPartialObject get(final ConnectionServerIdX idX, final boolean readPo) {
      // readPo selects the read-side or the writable store; the writable store is used when the
      // caller will call write on the result.
      DALPartialObject po = null;
      try {
         po = readPo ? objectReadStore.get(idX.getInternalId()) : objectStore.get(idX.getInternalId());
         // Objects whose CS_TYPE is 1, or that lack a server address, are rejected. They end in
         // the same EntityNotFound fault as a missing object.
         if ((Integer) po.get(CS_TYPE) != 1 && isValidCSObject(po)) {
            return po;
         }
      } catch (final ObjectNotFound ignore) {
         // fall through to exception
      }
      // Reached both from ObjectNotFound and from a rejected object type.
      throw FaultUtil.createEntityNotFound(idX, "Failed to find specified connection server");
   }

   /**
    * This methods reads the data from objectReadStore
    * @return list of connectionServers with info
    */
   private List<ConnectionServerInfo> fetchConnectionServers() {
      // Gathers every connection server from the read-side store and converts each row with
      // getCSInfo, with the security file cleared.
      final List<ConnectionServerInfo> result = new ArrayList<ConnectionServerInfo>();
      // The query filter drops rows where either type attribute equals 1; isValidCSObject then
      // removes any remaining rows that lack a server address.
      final AttrFilter filter = AttrFilter.And(AttrFilter.NotEquals(CS_TYPE, 1),
                                         AttrFilter.NotEquals(GATEWAY_TYPE, 1));
      // try-with-resources closes the paged result even if getCSInfo throws partway through.
      try (DALPagedResult csInfos = objectReadStore.filter(filter)) {
         while (csInfos.hasMore()) {
            // Reads up to ten rows per page until the result reports no more.
            final List<DALPartialObject> pos = csInfos.next(10);
            for (final DALPartialObject po : pos) {
               // Skip gateway rows, which have no server address.
               if (isValidCSObject(po)) {
                  final ConnectionServerInfo info = getCSInfo(new ConnectionServerIdX(po.getObjectId()), po, true);
                  result.add(info);
               }
            }
         }
      }
      return result;
   }

   /**
    * Requires GLOBAL_CONFIG_VIEW on the given id, then reads from the read-side store, so the
    * returned info has its security file cleared.
    */
   public ConnectionServerInfo get(final ConnectionServerId csId) {
      // check permissions
      PermissionUtil.enforcePrivilege(apiCtx, csId, AdminPrivilege.GLOBAL_CONFIG_VIEW,
                                        "Insufficent privileges to read Connection Server config.");

      final ConnectionServerIdX csIdX = new ConnectionServerIdX(csId);
      final DALPartialObject po = get(csIdX, true);
      return getCSInfo(csIdX, po, true);
   }

   /**
    * Either of the two view privileges on any folder is enough; with no servers the result is an
    * empty array.
    */
   public ConnectionServerInfo[] list() {
      // check permissions
      PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(apiCtx, Arrays.asList(AdminPrivilege.INVENTORY_ADMINISTRATOR_VIEW,
                                                                      AdminPrivilege.GLOBAL_CONFIG_VIEW),
                                            "Insufficent privileges to read connection server information.");

      final List<ConnectionServerInfo> result = fetchConnectionServers();
      return result.toArray(new ConnectionServerInfo[result.size()]);
   }

   /**
    * This method is used to get the ConnectionServerInfo BE object using the data read from the objectstore
    */
   private ConnectionServerInfo getCSInfo(final ConnectionServerIdX csIdX, final DALPartialObject po, final boolean setSecurityFileToNull) {
      // Builds the API object in layers: common config first, then the per-server entity, then
      // broker backup and pairing data, GSSAPI flags, and the public key. setSecurityFileToNull is
      // passed through to util.read for the per-server entity.
      final ConnectionServerInfo csInfo = new ConnectionServerInfo();
      // The local machine's internal id; comparing it case-insensitively with the stored name
      // marks the server that is answering the request.
      final String computerName = ConnectionServerIdX.getLocalInternalId();

      //set fields from common config entity
      final DALPartialObject commonPO = commonConfigStore.get(null);
      // Common config is read before per-server data because both are written into the same csInfo
      // object.
      util.read(csInfo, COMMON_CONFIG_ENTITY, commonPO);

      // check to see if this is the local connection server or a replica
      util.read(csInfo, CONNECTION_SERVER_READ_ENTITY, po, setSecurityFileToNull);
      if (csInfo.general.name.equalsIgnoreCase(computerName)) {
         csInfo.general.localConnectionServer = true;
      } else {
         csInfo.general.localConnectionServer = false;
      }
      csInfo.setId(csIdX);

      // Throws EntityNotFound if the broker record is missing, so a server without an ADAM broker
      // entry cannot be read.
      final ConnectionBroker broker = getConnectionBrokerByID(this.apiCtx.getVDIContext(), csIdX.getInternalId());
      final Date date = broker.getLdapBackupLastTime();
      // A missing status becomes "ERROR_UNKNOWN", but it is stored only together with a
      // last-backup time.
      final String status = (broker.getLdapBackupLastStatus() == null) ? ERROR_UNKNOWN : broker.getLdapBackupLastStatus().toString();

      csInfo.backup.setIsBackupInProgress(broker.isLdapBackupImmediate());

      // With no recorded backup time, neither the time nor the status is set.
      if (date != null) {
         final Calendar calendar = Calendar.getInstance();
         calendar.setTime(date);
         csInfo.backup.setLastLdapBackupTime(calendar);
         csInfo.backup.setLastLdapBackupStatus(status);
      }

      // discloseServicePrincipalName is forced to false when no GSSAPI authenticator is set, and
      // gssAPIEnabled then mirrors it. For example, disclose true with a null authenticator gives
      // both false.
      if (csInfo.authentication != null && csInfo.authentication.gssAPIConfig != null) {
         try {
            if (csInfo.general.discloseServicePrincipalName && csInfo.authentication.gssAPIConfig.gssAPIAuthenticator == null) {
               // If the service principal name is not set we will disable this option in our user interface
               csInfo.general.discloseServicePrincipalName = false;
            }
            // Update the gssapiEnabled
            csInfo.authentication.gssAPIConfig.gssAPIEnabled = csInfo.general.discloseServicePrincipalName;
            // Receiving NTLM is reported as allowed exactly when the Windows policy does not
            // restrict it.
            csInfo.authentication.gssAPIConfig.allowReceivingNTLM = !WinAuthUtils.restrictReceivingNTLM();
         } catch (final WinAuthException e) {
            // A failure to read the NTLM policy fails the whole read with an unexpected fault.
            logger.error("Failed to retrieve NTLM policy settings", e.getMessage());
            throw FaultUtil.createUnexpectedFault(e.getMessage());
         }
      }

      // The pairing mechanism is a bit mask. For example, a value of 10 sets bits 2 and 8, so both
      // PCoIP and Blast gateway support are reported, while a value of 2 reports PCoIP only.
      final int pairingMechanism = broker.getPairingMechanism();
      // bit 2: PCoIP gateway pairing
      if ((pairingMechanism & 2) > 0) {
         csInfo.general.setHasPCoIPGatewaySupport(true);
      } else {
         csInfo.general.setHasPCoIPGatewaySupport(false);
      }

      // bit 8: Blast gateway pairing
      if ((pairingMechanism & 8) > 0) {
         csInfo.general.setHasBlastGatewaySupport(true);
      } else {
         csInfo.general.setHasBlastGatewaySupport(false);
      }

      // TODO: should build into connection server entity / struct
      final AttrDefn<String> BROKER_PUBLIC_KEY = new AttrDefn<>("$brokerPublicKey", "pae-MsgSecPublicKey", LDAPAttrTransform.STRING, null);

      // Read the message security public key from common config
      final DALObjectStore commonConfigStore = LocalLDAPObjectStoreFactories.COMMON_CONFIG.createObjectStore(
                     apiCtx.getDALContext(), AttrDefn.asList(BROKER_PUBLIC_KEY));
      // This local store shadows the field of the same name and loads only the public-key
      // attribute.
      final DALPartialObject commonConfigPO = commonConfigStore.get(null);
      csInfo.messageSecurity.setMsgSecurityPublicKey(commonConfigPO.get(BROKER_PUBLIC_KEY));

      // Pairing data is always blanked in responses, matching update's rejection of that property.
      csInfo.securityServerPairing = null;

      // The reference id is taken from the object's GUID attribute.
      csInfo.setRefId(po.get(ConnectionServerEntityDefinition.OBJECT_GUID));

      return csInfo;
   }

   public void update(final ConnectionServerId csId, final MapEntry[] updateMap) {
      // check permissions
      PermissionUtil.enforcePrivilege(apiCtx, csId, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                                        "Insufficent privileges to update Connection Server settings.");
      boolean success = true;
      final ConnectionServerIdX csIdX = new ConnectionServerIdX(csId);
      // Reads from the writable store, because po is modified and written at the end of this
      // method.
      final DALPartialObject po = get(csIdX, false);

      final Map<String, Object> newMap = Util.mapEntryArrayToMap(updateMap);
      final ConnectionServerInfoCName INFO_NAME = new ConnectionServerInfoCName();
      // Rejected before the try block, so this request sends no update event of either kind.
      if (newMap.containsKey(INFO_NAME.securityServerPairing.cname())) {
         throw new UnsupportedOperationException(
                  "This property cannot be updated since security server is no longer supported. Please use VMware Unified Access Gateway instead.");
      }

      ConnectionServerInfo csInfo = null;
      ConnectionServerInfo oldCopy = null;

      try {
         // Two independent objects are built from the same po: csInfo receives the changes, and
         // oldCopy stays as the baseline for the write diff, validation, the enabled comparison
         // and the change event.
         csInfo = getCSInfo(csIdX, po, false);
         oldCopy = getCSInfo(csIdX, po, false);
         // This is in-place update of connection server
         util.update(csInfo, newMap);
         // Legacy SAML modes are converted before the write, so they are stored in their MULTI
         // forms.
         csInfo = handleSamlConfigBackwardcompatibility(csInfo);
         // The explicit po.write below comes after every validation step, so a fault from any
         // check between here and there skips it.
         util.write(csInfo, oldCopy, CONNECTION_SERVER_INFO_ENTITY, po, apiCtx);
         validateRADIUSAuthenticator(csInfo.authentication.radiusConfig.radiusAuthenticator);
         if (csInfo.authentication.samlConfig.samlAuthenticators != null) {
            for (final SAMLAuthenticatorId id : csInfo.authentication.samlConfig.samlAuthenticators) {
               validateSAMLAuthenticator(id);
            }
         }
         validateUnauthenticatedAccessConfig(oldCopy, csInfo);

         // Read from po after util.write has been applied; when the mode is off, the stored
         // hostname and the block-clients flag are cleared.
         final boolean workspaceOneModeEnabled = (Boolean) po.get(WORKSPACE_ONE_MODE_ENABLED);
         if (!workspaceOneModeEnabled) {
            po.set(WORKSPACE_ONE_HOSTNAME, null);
            po.set(ConnectionServerEntityDefinition.WORKSPACE_ONE_BLOCK_CLIENTS, false);
         } else {
            // Only a hostname present in this update map under this key is validated; an unchanged
            // stored hostname is not checked again.
            final String hostName = (String) newMap.get("authentication.samlConfig.workspaceOneData.workspaceOneHostName");
            if (StringUtils.isNotEmpty(hostName) && !Util.validateWorkspaceoneHostnameURL(hostName)) {
               throw FaultUtil.createInvalidRequestWithErrorCode(ERROR_CODES.INVALID_WORKSPACE_ONE_HOSTNAME.name(),
                                                                 "Provided work space one host name is invalid");
            }
         }

         // Enabling Smart Card and SAMLProvider can be mutually exclusive.
         if (csInfo.getAuthentication() != null && csInfo.getAuthentication().getSamlConfig() != null &&
               "MULTI_REQUIRED".equals(csInfo.getAuthentication().getSamlConfig().getSamlSupport())) {
            po.set(SMART_CARD_SUPPORT, "OFF");
         }

         validateGSSAPIAuthenticator(csInfo.authentication.gssAPIConfig.gssAPIAuthenticator);

         po.write();

         //Federation - If the enabled attribute of this connection server changed, propagate it
         //to its pod endpoint too.
         if (csInfo.general.enabled != oldCopy.general.enabled) {
            if (FederationUtil.isPodFederationInitialized()) {
               // The pod endpoint id is "CN=<server internal id>,CN=<local pod GUID>"; this runs
               // only when pod federation is initialized.
               final String podEndpointObjectId = "CN=" + csIdX.getInternalId() + ",CN="
                                                  + FederationUtil.getLMVLocalPodGuid();
               // A separate default DAL context is used for the global store and is closed when
               // the block ends.
               try (DefaultDALContext ctx = DefaultDALContext.get()) {
                  final DALObjectStore peStore = GlobalLDAPObjectStoreFactories.POD_ENDPOINT.createObjectStore(ctx,
                           AttrDefn.asList(AD_ENDPOINT_ENABLED));
                  // A partial object carrying only the enabled attribute, so the write touches
                  // that field alone.
                  final DALPartialObject pePO = peStore.createPartialObject(podEndpointObjectId);
                  pePO.set(AD_ENDPOINT_ENABLED, csInfo.general.enabled);
                  pePO.write();
               }
            }
         }
      } catch (final Exception e) {
         // The exception is rethrown unchanged; only the flag changes, so that the finally block
         // sends the failure event.
         success = false;
         logger.debug("Failed to update Connection Server", e);
         throw e;
      } finally {
         // Runs whether or not the update succeeded. Success sends a change event comparing
         // oldCopy with csInfo; failure sends an update-failed event that carries only the broker
         // id.
         if (success) {
            final Map<EventAttribute, String> commonAttrs = Collections.singletonMap(EventAttribute.PROP_BROKER_ID, csIdX.getInternalId());
            events.createAndSendChanges(EventType.ADMIN_CONNECTION_BROKER_UPDATED, apiCtx, commonAttrs, util, oldCopy, csInfo);
         } else {
            final Event event = events.create(EventType.ADMIN_CONNECTION_BROKER_UPDATE_FAILED, apiCtx);
            event.put(EventAttribute.PROP_BROKER_ID, csIdX.getInternalId());
            events.send(event);
         }
      }
   }

   private ConnectionServerInfo handleSamlConfigBackwardcompatibility(final ConnectionServerInfo csInfo) {
      // Maps the legacy single-authenticator modes ENABLED and REQUIRED to MULTI_ENABLED and
      // MULTI_REQUIRED. The single authenticator becomes a one-element array that replaces any
      // existing list. Other modes are left untouched, and the same instance is returned.
      if ("ENABLED".equals(csInfo.authentication.samlConfig.samlSupport)) {
         csInfo.authentication.samlConfig.samlSupport = "MULTI_ENABLED";
         final SAMLAuthenticatorId[] tempSamlAuthenticators = { csInfo.authentication.samlConfig.getSamlAuthenticator() };
         csInfo.authentication.samlConfig.setSamlAuthenticators(tempSamlAuthenticators);
      }else if ("REQUIRED".equals(csInfo.authentication.samlConfig.samlSupport)) {
         csInfo.authentication.samlConfig.samlSupport = "MULTI_REQUIRED";
         final SAMLAuthenticatorId[] tempSamlAuthenticators = { csInfo.authentication.samlConfig.getSamlAuthenticator() };
         csInfo.authentication.samlConfig.setSamlAuthenticators(tempSamlAuthenticators);
      }
      return csInfo;
   }

   public String[] getKnownDomains() {
      // check permissions
      PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_CONFIG_VIEW,
                                        "Insufficent privileges to read Connection Server configs.");
      // Returns the DNS name of each known domain, or an empty array when the query returns null
      // or nothing.
      final DirectoryQueryManager dqMgr = DirectoryQueryManager.Factory.getInstance();
      final List<DomainInfo> domainsInfo = dqMgr.getKnownDomains();
      final List<String> domains = new ArrayList<String>();
      if (domainsInfo != null && !domainsInfo.isEmpty()) {
         for (final DomainInfo info : domainsInfo) {
            domains.add(info.getDnsName());
         }
      }
      return domains.toArray(new String[domains.size()]);
   }

   public String[] getConnectionServerTags() {
      // check permissions
      PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(apiCtx, Arrays.asList(AdminPrivilege.POOL_VIEW,
                                                                      AdminPrivilege.GLOBAL_CONFIG_VIEW),
                                            "Insufficent privileges to read Connection Server tags.");

      // Retrieve CS and iterate over
      final Set<String> tags = new TreeSet<String>();
      // Builds full info for every server, including broker lookups, even though only the tags are
      // used.
      for (final ConnectionServerInfo csInfo: fetchConnectionServers()) {
         final String[] tagsArray = csInfo.general.getTags();
         if (tagsArray != null && tagsArray.length > 0) {
            tags.addAll(Arrays.asList(tagsArray));
         }
      }
      return tags.toArray(new String[tags.size()]);
   }

  /**
    * Initiate backup now
    *
    * @param vdmServerId
    */
   public void backupVDMServer(final ConnectionServerId vdmServerId) {
      // check permissions
      PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                                        "Insufficient privilege to initiate ldap data backup.");
      // Requires GLOBAL_CONFIG_MANAGEMENT globally rather than on the given server id; ADAM
      // failures are wrapped as unexpected faults.
      try {
         final ConnectionServerIdX csIdx = new ConnectionServerIdX(vdmServerId);
         triggerBackupNow(this.apiCtx.getVDIContext(), csIdx.getInternalId());
      } catch (final ADAMServerException ase) {
         throw FaultUtil.createUnexpectedFault(ase, "Failed to backup Ldap data.");
      }
   }

   /**
    * Initiate/trigger the immediate backup for given connection broker with input cn.
    *
    * @param ctx
    * @param cn
    * @throws ADAMServerException
    */
    private void triggerBackupNow(final VDIContext ctx, final String cn) throws ADAMServerException {

      // A missing broker throws here, before the try block, so no backup event is sent in that
      // case.
      final ConnectionBroker broker = getConnectionBrokerByID(ctx, cn);
      EventType ev = EventType.VLSI_CONNECTION_SERVER_BACKUP_INITIATED;

      logger.debug("Initiated Ldap data backup.");
      try {
         final ADAMConnectionBrokerManager mgr = ADAMConnectionBrokerManager.Factory.getInstance();
         // Sets the broker's immediate-backup flag, which getCSInfo later reports as backup in
         // progress.
         mgr.updateImmediateBackup(ctx, broker.getCN(), true);
      } catch (final ADAMServerException e) {
         // The event type is switched before rethrowing, so the finally block reports a failure
         // instead of an initiation.
         ev = EventType.VLSI_CONNECTION_SERVER_BACKUP_FAILED;
         logger.debug("Ldap data backup failed.");
         throw e;
      } finally {
         // One event is sent per attempt that reaches the try block, tagged with the broker id and
         // the caller's display name.
         final Event e = events.create(ev);
         e.put(EventAttribute.PROP_BROKER_ID, cn);
         e.put(EventAttribute.PROP_USER_DISPLAY, ctx.getUserContext().getUserDisplayName());
         events.send(e);
      }
   }

      /**
       * Get an instance of the ConnectionBroker given a string ID.
       *
       * @param ctx
       *          the VDI context.
       * @param id
       *          the connection server ID string.
       * @return The connectionbroker if found, an error if not.
       */
      private ConnectionBroker getConnectionBrokerByID(final VDIContext ctx, final String id) {
         // A null result and an ADAM exception both become the same EntityNotFound fault for the
         // given id.
         ConnectionBroker cb = null;
         try {
            cb = (ConnectionBroker) ADAMConnectionBrokerManager.Factory.getInstance().getById(ctx, id);
            if (cb == null) {
               logger.debug("Failed to retrieve connection server by id: " + id);
               throw FaultUtil.createEntityNotFound(new ConnectionServerIdX(id), "Failed to retrieve connection server by id.");
            }
         } catch (final ADAMServerException e) {
            throw FaultUtil.createEntityNotFound(new ConnectionServerIdX(id), "Failed to retrieve connection server by id.");
         }
         return cb;
      }

      /**
       * Verify a GSSAPI authenticator.
       */
      private void validateGSSAPIAuthenticator(final GSSAPIAuthenticatorId id) {
         // Same check as the RADIUS and SAML validators, but the fault carries a dedicated error
         // code.
         if (id == null) {
            return;
         }
         final GSSAPIAuthenticatorIdX idX = new GSSAPIAuthenticatorIdX(id);
         if (!authenticatorExists(LocalLDAPObjectStoreFactories.GSSAPI_AUTHENTICATOR, idX.getInternalId())) {
            throw FaultUtil.createEntityNotFoundWithErrorCode(ERROR_CODES.GSSAPI_AUTH_NOT_FOUND.name(), id,
                  "Unable to find GSS API authenticator.");
         }
      }
}
