/*
 * Manages untrusted Active Directory domains bound to the connection server: listing, binding,
 * unbinding and updating them, and adding, deleting and updating their auxiliary service accounts.
 * Domain records live in one object store and service accounts in another; each domain record
 * holds the DNs of its account records, so both stores change together. Binding first registers
 * the domain temporarily with the AD service to learn its SID, which becomes the record id. Every
 * mutating method checks the global configuration privilege first and emits an event only after
 * the store write has succeeded. Bulk account methods record each item's outcome separately, so
 * one bad account does not stop the others.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.adamwrapper.ad.HorizonAdServiceClient;
import com.vmware.vdi.adamwrapper.ad.LdapAdDomainConfig;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectAlreadyExists;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ServiceAccountCredentialsId;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.GatewayAccessUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.UnauthenticatedAccessUser;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.ADDomain;
import com.vmware.vdi.vlsi.binding.vdi.utils.InstantCloneEngineDomainAdministrator;
import com.vmware.vdi.vlsi.cname.vdi.utils.ADDomainCName;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ADDomainIdX;
import com.vmware.vdi.vlsi.server.entity.ServiceAccountCredentialsIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.vmware.vdi.vlsi.server.users.ADUtil;
import com.vmware.vdi.vlsi.server.users.GatewayAccessUserOrGroupManager;
import com.vmware.vdi.vlsi.server.users.UnauthenticatedAccessUserManager;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.CommonUtils;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.utils.ADDomainUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Holds one request context, so each instance is built per context; the auxiliary-account order
 * counter is instance state that only reads of account records raise.
 */
public class ADDomainManager {
   private static final Logger          LOGGER                = Logger.getLogger(ADDomainManager.class);
   private final ViewAPIContext         ctx;
   private static final ADDomainUtil.ADDomainSpecUtil SPEC_UTIL  = new ADDomainUtil.ADDomainSpecUtil();
   private static final ADDomainUtil.ADDomainInfoUtil INFO_UTIL  = new ADDomainUtil.ADDomainInfoUtil();
   private static final ADDomainCName.ADDomainInfoCName INFO_CNAME = new ADDomainCName.ADDomainInfoCName();
   private static final ADDomainUtil.ServiceAccountCredentialsInfoUtil SERVICE_ACCOUNT_UTIL= new ADDomainUtil.ServiceAccountCredentialsInfoUtil();
   /**
    * Store of untrusted domain records, keyed by the internal id of an ADDomainIdX built from the
    * domain SID.
    */
   private final DALObjectStore         noTrustDomainsStore;
   /**
    * Store of auxiliary service account records, whose DNs are kept in the owning domain record's
    * AUXILIARY_ACCOUNT_DNS attribute.
    */
   private final DALObjectStore         serviceAccountsStore;
   /**
    * Highest AUXILIARY_ACCOUNT_ORDER seen by findAuxiliaryAccountOrder on this instance; it starts
    * at 0 and never decreases, and new accounts are numbered above it.
    */
   private int previousHighestAuxAccOrder     = 0;
   /**
    * Upper bound on how long getDomainSID keeps polling for the SID; with the 500 ms sleep below
    * that is about 120 attempts.
    */
   private static final long            MAX_WAIT_TIME_MILLIS  = TimeUnit.SECONDS.toMillis(60);
   private static final long            SLEEP_DURATION_MILLIS = 500;
   private static final ViewAPIEventLogger EVENT = new ViewAPIEventLogger();

   private InstantCloneEngineDomainAdministratorManager icDomainAdmin;
   private GatewayAccessUserOrGroupManager remoteAccess;
   private ADUserOrGroupManager         adUserOrGroup;
   private ADUtil adUtil;

   /**
    * Creates a manager for the given context.
    * @param ctx The ViewAPIContext
    */
   public ADDomainManager(ViewAPIContext ctx) {
      // Both stores come from the same DAL context, so domain and account records are read and
      // written through the caller's context.
      this.ctx = ctx;
      this.noTrustDomainsStore = ADDomainEntityDefinition.NO_TRUST_ENTITY.getObjectStore(this.ctx.getDALContext());
      this.serviceAccountsStore = ADDomainEntityDefinition.AUXILIARY_ACCOUNTS.getObjectStore(this.ctx.getDALContext());
      this.icDomainAdmin = new InstantCloneEngineDomainAdministratorManager(this.ctx);
      this.adUserOrGroup = new ADUserOrGroupManager(ctx);
      this.remoteAccess = new GatewayAccessUserOrGroupManager(ctx);
      this.adUtil = new ADUtil(ctx);
   }

   /**
    * Starts from the domains the AD service reports and fills in stored settings and auxiliary
    * accounts for the untrusted ones; other domain types are returned as listed.
    */
   public ADDomain.ADDomainInfo[] list() {
      List<ADDomain.ADDomainInfo> domains = ADUtil.listDomainsFromAD();
      this.populateNoTrustDomainsAdditionalData(domains);
      return domains.toArray(new ADDomain.ADDomainInfo[domains.size()]);
   }

   /**
    * Changes the list entries in place; entries whose type is not the exact string NO_TRUST_DOMAIN
    * are left untouched.
    */
   private void populateNoTrustDomainsAdditionalData(List<ADDomain.ADDomainInfo> domains) {
      for (ADDomain.ADDomainInfo domain : domains) {
         if ("NO_TRUST_DOMAIN".equals(domain.getDomainType())) {
            populateNoTrustDomain(domain);
         }
      }
   }

   /**
    * A domain reported by AD but with no stored record is only logged at debug level, so the
    * listing still succeeds and the entry keeps the AD-provided data.
    */
   private void populateNoTrustDomain(ADDomain.ADDomainInfo domain) {
      try {
         DALObjectStore.DALPartialObject po = this.noTrustDomainsStore.get(new ADDomainIdX(domain.getId()).getInternalId());
         readNotrustDomain(po, domain);
         // Reading the accounts after the domain record also raises previousHighestAuxAccOrder as
         // a side effect.
         readAuxiliaryAccounts(po, domain);
      } catch (ObjectNotFound e) {
         LOGGER.debug("Untrusted domain object not found: " + e.getMessage());
      }
   }

   /**
    * Replaces the domain id with one built from the stored object id, then copies the stored
    * attributes into the info through INFO_UTIL.
    */
   private void readNotrustDomain(DALObjectStore.DALPartialObject po, ADDomain.ADDomainInfo domain) {
      domain.id = new ADDomainIdX(po.getObjectId());
      INFO_UTIL.read(domain, ADDomainEntityDefinition.NO_TRUST_ENTITY, po);
   }

   /**
    * When the record has no AUXILIARY_ACCOUNT_DNS value the info's auxiliary accounts are left
    * unset rather than set to an empty array.
    */
   private void readAuxiliaryAccounts(DALObjectStore.DALPartialObject po, ADDomain.ADDomainInfo domain) {
      @SuppressWarnings("unchecked")
      Collection<String> auxiliaryAccountDNs = (Collection<String>) po.get(ADDomainEntityDefinition.AUXILIARY_ACCOUNT_DNS);
      if (auxiliaryAccountDNs != null) {
         // The array is sized to the DN count and filled in iteration order; an account whose
         // record is missing still takes a slot as an empty info, so three DNs with one missing
         // record give three entries, one of them blank.
         ADDomain.ServiceAccountCredentialsInfo[] infos = new ADDomain.ServiceAccountCredentialsInfo[auxiliaryAccountDNs.size()];
         int i = 0;
         for (String auxiliaryAccountDn : auxiliaryAccountDNs) {
            infos[i] = this.readAuxiliaryAccount(domain.getId(), auxiliaryAccountDn);
            i++;
         }
         domain.setAuxiliaryAccounts(infos);
      }
   }

   /**
    * Resolves the account DN to an object id in the service accounts store, reads the stored
    * credentials, and builds the entity id from the domain id plus the stored username.
    */
   private ADDomain.ServiceAccountCredentialsInfo readAuxiliaryAccount(ADDomainId adDomainId, String auxiliaryAccountDn) {
      ADDomainIdX adDomainIdx = new ADDomainIdX(adDomainId);
      ADDomain.ServiceAccountCredentialsInfo info = new ADDomain.ServiceAccountCredentialsInfo();
      try {
         DALObjectStore.DALPartialObject serviceAccountPO = this.serviceAccountsStore.get(LocalLDAPObjectStoreFactories.SERVICE_ACCOUNTS.getObjectId(auxiliaryAccountDn));
         SERVICE_ACCOUNT_UTIL.read(info, ADDomainEntityDefinition.AUXILIARY_ACCOUNTS, serviceAccountPO);
         // The id depends on the username read just above, so it can only be set after the read.
         info.id = new ServiceAccountCredentialsIdX(adDomainIdx, info.getServiceAccountCredentials().getUsername());
         // Each account read raises the shared order counter, which is what lets
         // addAuxiliaryAccounts number new accounts after the existing ones.
         findAuxiliaryAccountOrder(serviceAccountPO);
      } catch (ObjectNotFound e) {
         LOGGER.debug("Service account object not found: " + e.getMessage());
      }
      return info;
   }

   /**
    * Keeps a running maximum: reading accounts with orders 1, 3 and 2 leaves the counter at 3.
    */
   private void findAuxiliaryAccountOrder(DALObjectStore.DALPartialObject serviceAccountPO) {
      int order = (Integer) serviceAccountPO.get(ADDomainEntityDefinition.AUXILIARY_ACCOUNT_ORDER);
      if (order > this.previousHighestAuxAccOrder) {
         this.previousHighestAuxAccOrder = order;
      }
   }

   /**
    * Checks run in this order: privilege, feature switch, spec validation, NetBIOS uniqueness,
    * rejection of the connection server's own domain, discovery settings, then SID lookup. Any
    * failed check throws before anything is stored.
    */
   public ADDomainId bind(ADDomain.ADDomainSpec adDomainSpec) {
      ADDomainIdX adDomainIdx = null;
      boolean success = false;
      try {
         PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to bind an untrusted domain");
         // The feature switch is read from the AD service client, so binding is refused when that
         // service reports the feature disabled.
         if (!HorizonAdServiceClient.getInstance().isFeatureEnabled()) {
            throw FaultUtil.createInvalidRequest("Untrusted domain feature is not enabled.");
         }
         SPEC_UTIL.validate(adDomainSpec);
         // Each of these two checks fetches the full AD domain list again, so a bind makes two
         // separate listing calls.
         if (isDuplicateNetbios(adDomainSpec.netBiosName)) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.DUPLICATE_NETBIOS_NOT_SUPPORTED.name(),
                  "Invalid operation, Connection Server Domain or Untrusted Domain with same NetBIOS already exists.");
         }
         if (isConnectionServerDomain(adDomainSpec.dnsName)) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.BROKER_DOMAIN_NOT_SUPPORTED.name(),
                  "Invalid operation, Connection server domain cannot be bound as untrusted domain");
         }
         validateAdDomainAdvancedSettings(adDomainSpec.getAdDomainAdvancedSettings());
         try {
            // Contacts AD with the primary account; a null result covers unreadable credentials, a
            // refused temporary registration, or no SID within the wait time.
            String domainSID = getDomainSID(adDomainSpec);
            if (domainSID == null) {
               throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_INVALID_INPUT.name(),
                     "Invalid untrusted domain details, provide valid details to bind");
            }
            // The record key comes from the domain SID and not from the names in the spec, so the
            // same domain bound under different spellings hits the same record.
            adDomainIdx = new ADDomainIdX(domainSID);
            DALObjectStore.DALPartialObject noTrustDomainPO = this.noTrustDomainsStore.createPartialObject(adDomainIdx.getInternalId());
            SPEC_UTIL.write(adDomainSpec, ADDomainEntityDefinition.NO_TRUST_ENTITY, noTrustDomainPO);
            // create() rather than write(), so an existing record with this SID raises
            // ObjectAlreadyExists, which is reported with the computed id below.
            noTrustDomainPO.create();
            success = true;
         } catch (ObjectAlreadyExists oae) {
            throw FaultUtil.createEntityAlreadyExistsWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_ALREADY_EXISTS.name(),
                  adDomainIdx, "Given untrusted domain already bound with connection server");
         }
      } finally {
         // The event is raised in finally but guarded by the success flag, so it fires only when
         // the record was created and the method is about to return normally.
         if (success) {
            Map<EventAttribute, String> attrs = new EnumMap<>(EventAttribute.class);
            attrs.put(EventAttribute.PROP_DOMAIN, adDomainSpec.dnsName);
            EVENT.createAndSend(EventType.NOTRUST_DOMAIN_BOUND, this.ctx, attrs);
         }
      }
      return adDomainIdx;
   }

   /**
    * The DNS name comparison is exact and case-sensitive, unlike the NetBIOS check below.
    */
   private boolean isConnectionServerDomain(String dnsname) {
      return ADUtil.listDomainsFromAD().stream().anyMatch(domain -> ("CONNECTION_SERVER_DOMAIN".equals(domain.getDomainType()) 
            &&  domain.getDnsName().equals(dnsname)));
   }

   /**
    * Compares case-insensitively against every domain AD lists, including connection server and
    * already bound untrusted domains; for example "CORP" clashes with an existing "corp".
    */
   private boolean isDuplicateNetbios(String netbiosName) {
      return ADUtil.listDomainsFromAD().stream().anyMatch(domain -> (domain.getNetBiosName().equalsIgnoreCase(netbiosName)));
   }

   /**
    * Exactly one discovery mode must be chosen. Auto-discovery with no controllers and no site
    * passes; auto-discovery off with only controllers, or only a preferred site, passes; nothing
    * chosen, auto-discovery plus either value, or both controllers and site each throw with their
    * own error code.
    */
   private void validateAdDomainAdvancedSettings(ADDomain.ADDomainAdvancedSettings adDomainAdvancedSettings) {
      if (!adDomainAdvancedSettings.adDomainAutoDiscovery 
            && (adDomainAdvancedSettings.getAdDomainControllers() ==null 
            && adDomainAdvancedSettings.getAdDomainPreferredSite() == null)) {
         throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_DISCOVERY_OPTION_REQUIRED.name(), 
               "Any one of AD domain auto discovery, AD domain controllers, AD domain preferred site name is mandatory");
      } else if (adDomainAdvancedSettings.adDomainAutoDiscovery){
         if (adDomainAdvancedSettings.getAdDomainControllers() !=null 
               || adDomainAdvancedSettings.getAdDomainPreferredSite() != null) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.AUTODISCOVERY_DC_PREFERREDSITE_MUTUALLY_EXCLUSIVE.name(), 
                  "AD domain auto discovery, AD domain controllers and AD domain preferred site name are mutually exclusive. Only one of them can be defined at a time");
         }
      } else if (adDomainAdvancedSettings.getAdDomainControllers() !=null 
            && adDomainAdvancedSettings.getAdDomainPreferredSite() != null) {
         throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.DC_PREFERRED_SITE_MUTUALLY_EXCLUSIVE.name(), 
               "AD domain controllers and AD domain preferred site name are mutually exclusive. Only one of them can be defined at a time");
      }
   }

   /**
    * Usage is checked before anything is deleted, so a domain still referenced elsewhere stays
    * bound with its accounts intact.
    */
   public void unbind(ADDomainId domainId) {
      boolean success = false;
      try {
         PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to unbind an untrusted domain");
         ADDomainIdX adDomainIdx = new ADDomainIdX(domainId);
         // A missing record surfaces as ObjectNotFound and is turned into the
         // UNTRUSTED_DOMAIN_NOT_FOUND fault below.
         DALObjectStore.DALPartialObject po = this.noTrustDomainsStore.get(adDomainIdx.getInternalId());
         ADDomain.ADDomainInfo domain = new ADDomain.ADDomainInfo();
         readNotrustDomain(po, domain);
         // The DNS name passed here is the stored one read from the record, not a caller-supplied
         // value.
         validateDomainUsage(domain.dnsName, domainId);
         // Account records are removed before the domain record, since the list of their DNs is
         // only reachable through the domain record.
         deleteAllAuxiliaryAccounts(po);
         po.delete();
         success = true;
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_NOT_FOUND.name(),
               domainId, "Invalid untrusted domain, Given untrusted domain not bound with connection server.");
      } finally {
         if (success) {
            Map<EventAttribute, String> attrs = new EnumMap<>(EventAttribute.class);
            // The event carries the caller's domain id string, whereas bind and update use the DNS
            // name.
            attrs.put(EventAttribute.PROP_DOMAIN, domainId.getId());
            EVENT.createAndSend(EventType.NOTRUST_DOMAIN_UNBOUND, this.ctx, attrs);
         }
      }
   }

   /**
    * Runs a series of reference checks and throws on the first one that finds the domain still in
    * use, so the caller sees one blocking reason at a time. Federation-wide checks run only when
    * pod federation is initialized.
    */
   private void validateDomainUsage(final String dnsName, final ADDomainId adDomainId) {
      if (adUtil.areLocalEntitlementsConfiguredForDomain(adDomainId)) {
         throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_ENTITLEMENT_EXISTS.name(),
               "There are users or groups entitled for desktops/applications. Kindly remove user or group entitlements before unbinding untrusted domain %s",
               dnsName);
      }

      // Unauthenticated users
      UnauthenticatedAccessUserManager unauthAccess = new UnauthenticatedAccessUserManager(this.ctx);
      // Only unauthenticated users in local LDAP are examined.
      List<UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo> unauthUsers = unauthAccess.listFromLocalLDAP();
      if (!unauthUsers.isEmpty()) {
         PodId localPod = unauthAccess.getLocalPod();
         ADDomainIdX domainIdx = new ADDomainIdX(adDomainId);
         for (UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo unauthUser : unauthUsers) {
            // Users are matched by substring: a user SID that starts with the domain SID followed
            // by a relative id contains the domain's internal id and therefore counts as belonging
            // to the domain.
            String userSID = new UserOrGroupIdX(unauthUser.getUserData().getUserId()).getInternalId();
            // This match requires the local pod among the user's source pods; the next check
            // matches on the SID alone.
            if (localPod !=  null && ArrayUtils.contains(unauthUser.sourcePods, localPod) &&
                  userSID.contains(domainIdx.getInternalId())) {
               throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_UNAUTH_USER_EXISTS.name(),
                     "There are unauthenticated users configured for the untrusted domain. Kindly remove unauthenticated users before unbinding untrusted domain %s",
                     dnsName);
            }
            if (userSID.contains(domainIdx.getInternalId())) {
               throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_UNAUTH_USER_EXISTS.name(),
                     "There are unauthenticated users configured for the untrusted domain. Kindly remove unauthenticated users before unbinding untrusted domain %s",
                     dnsName);
            }
         }
      }

      // IC domain administrators
      List<InstantCloneEngineDomainAdministrator.InstantCloneEngineDomainAdministratorInfo> icAdmins = Arrays.asList(this.icDomainAdmin.list());
      if (!icAdmins.isEmpty()) {
         List<String> icAdminDomainsDNS = icAdmins.stream().map(icAdmin -> icAdmin.getNamesData().getDnsName()).collect(Collectors.toList());
         if (icAdminDomainsDNS.contains(dnsName)) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_IC_ADMIN_EXISTS.name(),
                  "There are existing instant clone domain administrators for the untrusted domain. Kindly remove instant clone domain administrators before unbinding untrusted domain %s",
                  dnsName);
         }
      }

      List<GatewayAccessUserOrGroup.GatewayAccessUserOrGroupInfo> remoteAccessUsers = null;
      // A null result from the gateway manager is treated as no remote access users rather than as
      // an error.
      GatewayAccessUserOrGroup.GatewayAccessUserOrGroupInfo[] gatewayUsers = this.remoteAccess.list();

      if (gatewayUsers != null) {
         remoteAccessUsers = Arrays.asList(gatewayUsers);
      }
      // Remote access users are matched by the domain string in their data against the stored DNS
      // name, exact and case-sensitive.
      if (remoteAccessUsers !=null && remoteAccessUsers.stream().anyMatch(user -> user.data.domain.equals(dnsName))) {
         throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_REMOTE_USERS_EXISTS.name(),
               "There are existing remote access users for the untrusted domain. Kindly remove remote access users before unbinding untrusted domain %s",
               dnsName);
      }

      // Machine assignments and policy overrides are checked through ADUtil by domain id rather
      // than by DNS name.
      if (adUtil.areUsersFromDomainAssignedToMachines(adDomainId)) {
         throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_USERS_ASSIGNED.name(),
               "There are existing users assigned to machine(s). Kindly remove user assignments from the machine(s) before unbinding untrusted domain %s",
               dnsName);
      }

      if (adUtil.areUserPoliciesConfiguredForDomain(adDomainId)) {
         throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_USERS_POLICY_EXISTS.name(),
               "There are existing policy overrides for the untrusted domain users. Kindly remove policy overrides before unbinding untrusted domain %s",
               dnsName);
      }

      //For podfederation enabled scenario.
      if (FederationUtil.isPodFederationInitialized()) {
         // Global entitlements report the same error code as local entitlements, so callers cannot
         // tell the two apart by code.
         if (adUtil.areGlobalEntitlementsConfiguredForDomain(this.ctx, adDomainId)) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_ENTITLEMENT_EXISTS.name(),
                  "There are users or groups entitled for desktops/applications. Kindly remove user or group entitlements before unbinding untrusted domain %s",
                  dnsName);
         }

         //Check for Usersite association
         if (adUtil.areUserHomeSitesConfiguredForDomain(adDomainId)) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_USER_HOMESITE_EXISTS.name(),
                  "There are existing user home site for the untrusted domain. Kindly remove user home site before unbinding untrusted domain %s",
                  dnsName);
         }
      }
   }

   /**
    * Account records that are already gone are only logged, so unbinding still completes when the
    * DN list points at deleted accounts.
    */
   private void deleteAllAuxiliaryAccounts(DALObjectStore.DALPartialObject po) {
      @SuppressWarnings("unchecked")
      Collection<String> auxiliaryAccountsDns = (Collection<String>) po.get(ADDomainEntityDefinition.AUXILIARY_ACCOUNT_DNS);
      if (auxiliaryAccountsDns != null) {
         for (String auxiliaryAccountsDn : auxiliaryAccountsDns) {
            try {
               deleteAuxiliaryAccount(auxiliaryAccountsDn);
            } catch (ObjectNotFound e) {
               LOGGER.debug("Service account object not found: " + e.getMessage());
            }
         }
      }
   }

   /**
    * Turns the DN back into an object id; a missing record raises ObjectNotFound from get, and
    * each caller handles that differently.
    */
   private void deleteAuxiliaryAccount(String auxiliaryAccountsDn) {
      DALObjectStore.DALPartialObject auxiliaryAccountPO = this.serviceAccountsStore.get(LocalLDAPObjectStoreFactories.SERVICE_ACCOUNTS.getObjectId(auxiliaryAccountsDn));
      auxiliaryAccountPO.delete();
   }

   /**
    * Loads the stored record twice, once as the unchanged original and once as the copy to edit,
    * so the event can report the difference between them.
    */
   public void update(ADDomainId adDomainId, MapEntry[] updates) {
      DALObjectStore.DALPartialObject po = null;
      ADDomain.ADDomainInfo originalInfo = new ADDomain.ADDomainInfo();
      ADDomain.ADDomainInfo updatedInfo = new ADDomain.ADDomainInfo();
      boolean success = false;
      try {
         // Unlike the other operations, the privilege check here also receives the domain id.
         PermissionUtil.enforcePrivilege(this.ctx, adDomainId, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to update untrusted domain.");
         ADDomainIdX adminIdX = new ADDomainIdX(adDomainId);
         // Updates arrive as name/value pairs; the names are the ADDomainInfo cnames that
         // INFO_UTIL applies and that validateDomainUpdateData inspects.
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);
         try {
            // Only this lookup is turned into a not-found fault; failures later on propagate
            // unchanged.
            po = this.noTrustDomainsStore.get(adminIdX.getInternalId());
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_NOT_FOUND.name(),
                  adminIdX, "Invalid untrusted domain, Given untrusted domain not bound with connection server.");
         }
         readNotrustDomain(po, originalInfo);
         readNotrustDomain(po, updatedInfo);
         // The merged result is validated after the updates are applied, so a rule can depend on
         // both the final values and which keys the caller sent.
         INFO_UTIL.update(updatedInfo, updateMap);
         validateDomainUpdateData(updatedInfo, updateMap);
         // Validation may clear controller or site fields, and those cleared values are what gets
         // written.
         INFO_UTIL.write(updatedInfo, ADDomainEntityDefinition.NO_TRUST_ENTITY, po);
         po.write();
         success = true;
      } finally {
         if (success) {
            Map<EventAttribute, String> attrs = new EnumMap<>(EventAttribute.class);
            attrs.put(EventAttribute.PROP_DOMAIN, updatedInfo.dnsName);
            EVENT.createAndSendChanges(EventType.NOTRUST_DOMAIN_UPDATED, this.ctx, attrs, (ServerUtil) INFO_UTIL, originalInfo, updatedInfo);
         }
      }
   }

   /**
    * With auto-discovery on, sending controllers or a site is rejected; otherwise both are cleared
    * so stale values are dropped. With it off, at least one of them must remain, both may not be
    * sent together, and sending one clears the other. For example, a stored site plus an update
    * containing only controllers ends with controllers set and the site null.
    */
   private void validateDomainUpdateData(ADDomain.ADDomainInfo updatedInfo, Map<String, Object> updateMap) {
      if (updatedInfo.adDomainAdvancedSettings.isAdDomainAutoDiscovery()) {
         if (updateMap.containsKey(INFO_CNAME.adDomainAdvancedSettings.adDomainControllers.cname())
               || updateMap.containsKey(INFO_CNAME.adDomainAdvancedSettings.adDomainPreferredSite.cname())) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.AUTODISCOVERY_DC_PREFERREDSITE_MUTUALLY_EXCLUSIVE.name(), 
                  "AD domain auto discovery, AD domain controllers and AD domain preferred site name are mutually exclusive. Only one of them can be defined at a time");
         } else {
            updatedInfo.adDomainAdvancedSettings.adDomainControllers = null;
            updatedInfo.adDomainAdvancedSettings.adDomainPreferredSite = null;
         }
      } else {
         if (updatedInfo.adDomainAdvancedSettings.adDomainControllers == null
               && updatedInfo.adDomainAdvancedSettings.adDomainPreferredSite == null) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_DISCOVERY_OPTION_REQUIRED.name(), 
                  "Any one of AD domain auto discovery, AD domain controllers, AD domain preferred site name is mandatory");
         } else if (updateMap.containsKey(INFO_CNAME.adDomainAdvancedSettings.adDomainControllers.cname())
               && updateMap.containsKey(INFO_CNAME.adDomainAdvancedSettings.adDomainPreferredSite.cname())) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.DC_PREFERRED_SITE_MUTUALLY_EXCLUSIVE.name(), 
                  "AD domain controllers and AD domain preferred site name are mutually exclusive. Only one of them can be defined at a time");
         } else if (updateMap.containsKey(INFO_CNAME.adDomainAdvancedSettings.adDomainControllers.cname())){
            updatedInfo.adDomainAdvancedSettings.adDomainPreferredSite = null;
         } else if (updateMap.containsKey(INFO_CNAME.adDomainAdvancedSettings.adDomainPreferredSite.cname())) {
            updatedInfo.adDomainAdvancedSettings.adDomainControllers = null;
         }
      }
   }

   /**
    * Adds each requested account separately, then stores the DNs of the newly created records on
    * the domain record in a single write. An account that fails validation or already exists is
    * recorded as a failure without stopping the rest.
    */
   public void addAuxiliaryAccounts(ADDomain.ADDomainAuxiliaryAccountSpec spec) throws Exception {
      BulkOperationTracker<Void> opTracker = new BulkOperationTracker<>(spec.auxiliaryAccounts.length);
      boolean totalFailure = true;
      ADDomainIdX adDomainIdx = new ADDomainIdX(spec.getId());
      try {
         PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient privilege to add service account to an untrusted domain");
         DALObjectStore.DALPartialObject noTrustDomainPO = this.noTrustDomainsStore.get(adDomainIdx.getInternalId());
         ADDomain.ADDomainInfo domainInfo = new ADDomain.ADDomainInfo();
         readNotrustDomain(noTrustDomainPO, domainInfo);
         // Reading the existing accounts raises previousHighestAuxAccOrder, which is needed for
         // the numbering below.
         readAuxiliaryAccounts(noTrustDomainPO, domainInfo);
         ADDomain.ServiceAccountCredentials[] auxiliaryAccounts = spec.getAuxiliaryAccounts();
         
         @SuppressWarnings("unchecked")
         ChangeTrackingSet<String> auxiliaryAccountDNs = (ChangeTrackingSet<String>) new HashChangeTrackingSet();
            
         if (auxiliaryAccounts != null) {
            for (int i = 0; i < auxiliaryAccounts.length; i++) {
               try {
                  // Orders continue after the highest existing one: with a current maximum of 2,
                  // the first new account gets 3 and the second 4. A failed item still uses up its
                  // number, because the index advances regardless.
                  this.addAuxiliaryAccount(adDomainIdx, auxiliaryAccounts[i], this.previousHighestAuxAccOrder + i + 1, auxiliaryAccountDNs, domainInfo.dnsName);
                  opTracker.addSuccess();
               } catch (Exception e) {
                  opTracker.addException(e);
               }
            }
         }
         // The domain record is written even when every item failed; only then is totalFailure
         // cleared and the tracker asked to raise the aggregated fault.
         noTrustDomainPO.set(ADDomainEntityDefinition.AUXILIARY_ACCOUNT_DNS, auxiliaryAccountDNs);
         noTrustDomainPO.write();
         totalFailure =false;
         opTracker.checkForFault("Failed to add auxiliary account(s) to the untrusted domain");
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_NOT_FOUND.name(),
               adDomainIdx, "Invalid untrusted domain, Given untrusted domain not bound with connection server.");
      } finally {
         // Success events go out per account even when checkForFault throws for others, but never
         // when the method failed before the domain record was written.
         Map<EventAttribute, String> attrs = new EnumMap<>(EventAttribute.class);
         ADDomain.ServiceAccountCredentials[] auxiliaryAccounts = spec.auxiliaryAccounts;
         for (int i = 0; i < auxiliaryAccounts.length; i++) {
            if (!totalFailure && opTracker.isSuccessAt(i)) {
               sendEvent(attrs, adDomainIdx, auxiliaryAccounts[i].username, EventType.AUXILIARY_ACCOUNT_ADD_SUCCESS);
            }
         }
      }
   }

   /**
    * The same attribute map is reused across calls; each call overwrites both keys before sending.
    */
   private void sendEvent(Map<EventAttribute, String> attrs, ADDomainIdX adDomainIdx, String auxiliaryAccount, EventType event) {
      attrs.put(EventAttribute.PROP_DOMAIN, adDomainIdx.getInternalId());
      attrs.put(EventAttribute.PROP_AUXILIARY_ACCOUNT, auxiliaryAccount);
      EVENT.createAndSend(event, this.ctx, attrs);
   }

   /**
    * Credentials are checked against the domain before anything is stored, so an account that
    * fails to authenticate never creates a record.
    */
   private void addAuxiliaryAccount(ADDomainIdX adDomainIdx, ADDomain.ServiceAccountCredentials auxiliaryAccount, int order, ChangeTrackingSet<String> auxiliaryAccountDNs, String domain) {
      ADUserOrGroup.ADUserCredentialSpec credSpec = new ADUserOrGroup.ADUserCredentialSpec(domain,
                                          auxiliaryAccount.username, auxiliaryAccount.password, null, null);

      this.adUserOrGroup.validateCredentials(credSpec);
      // The record id is derived from the domain and the username, so adding the same username
      // twice to one domain raises ObjectAlreadyExists and the fault below.
      ServiceAccountCredentialsIdX auxiliaryAccountdX = new ServiceAccountCredentialsIdX(adDomainIdx, auxiliaryAccount.username);
      ADDomain.ServiceAccountCredentialsInfo info = new ADDomain.ServiceAccountCredentialsInfo();
      info.setServiceAccountCredentials(auxiliaryAccount);
      DALObjectStore.DALPartialObject serviceAccountPO = this.serviceAccountsStore.createPartialObject(auxiliaryAccountdX.getInternalId());
      SERVICE_ACCOUNT_UTIL.write(info, ADDomainEntityDefinition.AUXILIARY_ACCOUNTS, serviceAccountPO);
      // The order is stored on the record so that later reads through findAuxiliaryAccountOrder
      // can continue the numbering.
      serviceAccountPO.set(ADDomainEntityDefinition.AUXILIARY_ACCOUNT_ORDER, order);
      try {
         serviceAccountPO.create();
         auxiliaryAccountDNs.add(LocalLDAPObjectStoreFactories.SERVICE_ACCOUNTS.getDN(serviceAccountPO.getObjectId()));
      } catch (ObjectAlreadyExists oae) {
         throw FaultUtil.createEntityAlreadyExistsWithErrorCode(ErrorCodes.ERROR_CODES.AUXILIARY_ACCOUNT_ALREADY_EXISTS.name(),
               adDomainIdx, "Invalid Request, Given auxiliary account is already added to the untrusted domain"); 
      }
      auxiliaryAccountDNs.add(LocalLDAPObjectStoreFactories.SERVICE_ACCOUNTS.getDN(serviceAccountPO.getObjectId()));
   }

   /**
    * Deletes the requested account records one by one, removes their DNs from the domain record's
    * set and writes that set back once; items that fail are recorded and do not stop the others.
    */
   public void deleteAuxiliaryAccounts(ADDomainId adDomainId, ServiceAccountCredentialsId[] ids) throws Exception {
      BulkOperationTracker<Void> opTracker = new BulkOperationTracker<>(ids.length);
      boolean totalFailure = true;
      ADDomainIdX adDomainIdx = new ADDomainIdX(adDomainId);
      try {
         PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient privilege to delete auxiliary accounts from the untrusted domain");
         // Ids are treated as belonging to this domain; each record is found through its own id,
         // and only its DN is removed from this domain's set.
         DALObjectStore.DALPartialObject noTrustDomainPO = this.noTrustDomainsStore.get(adDomainIdx.getInternalId());
         @SuppressWarnings("unchecked")
         ChangeTrackingSet<String> auxiliaryAccountDNs = (ChangeTrackingSet<String>) noTrustDomainPO.get(ADDomainEntityDefinition.AUXILIARY_ACCOUNT_DNS);
         
         for (ServiceAccountCredentialsId id : ids) {
            try {
               ServiceAccountCredentialsIdX idx = new ServiceAccountCredentialsIdX(id);
               // The DN is derived from the id without reading the record, so a missing account
               // shows up as ObjectNotFound from deleteAuxiliaryAccount.
               String auxiliaryAccountDn = LocalLDAPObjectStoreFactories.SERVICE_ACCOUNTS.getDN(idx.getInternalId());
               try {
                  deleteAuxiliaryAccount(auxiliaryAccountDn);
               } catch (ObjectNotFound e) {
                  // This fault is thrown inside the per-item try, so it is recorded by the tracker
                  // as that item's failure and not raised from the method.
                  throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.AUXILIARY_ACCOUNT_NOT_FOUND.name(),
                        idx, "Invalid request, Given auxiliary account is not configured for the untrusted domain");
               }
               opTracker.addSuccess();
               // The DN is removed only after the record was deleted, keeping the set in line with
               // the records that still exist.
               auxiliaryAccountDNs.remove(auxiliaryAccountDn);
            } catch (Exception e) {
               opTracker.addException(e);
            }
         }
         // The set read from the record is changed in place and set back so the store writes its
         // tracked changes.
         noTrustDomainPO.set(ADDomainEntityDefinition.AUXILIARY_ACCOUNT_DNS, auxiliaryAccountDNs);
         noTrustDomainPO.write();
         totalFailure = false;
         opTracker.checkForFault("Failed to delete auxiliary account(s) from the untrusted domain");
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.UNTRUSTED_DOMAIN_NOT_FOUND.name(),
               adDomainIdx, "Invalid untrusted domain, Given untrusted domain not bound with connection server.");
      } finally {
         Map<EventAttribute, String> attrs = new EnumMap<>(EventAttribute.class);
         for (int i = 0; i < ids.length; i++) {
            if (!totalFailure && opTracker.isSuccessAt(i)) {
               sendEvent(attrs, adDomainIdx, ids[i].getId(), EventType.AUXILIARY_ACCOUNT_DELETE_SUCCESS);
            }
         }
      }
   }

   /**
    * Each entry names its own domain through its id, so one call can update accounts of different
    * domains; entries are processed and recorded independently.
    */
   public void updateAuxiliaryAccounts(ADDomain.ADDomainAuxiliaryAccountUpdateSpec spec) throws Exception {
      BulkOperationTracker<Void> opTracker = new BulkOperationTracker<>(spec.getAuxiliaryAccounts().length);
      boolean totalFailure = true;
      ADDomain.AuxiliaryAccountUpdateData[] accountsToUpdate = spec.getAuxiliaryAccounts();
      try {
         PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient privilege to update auxiliary accounts.");
         for(ADDomain.AuxiliaryAccountUpdateData auxAccount : accountsToUpdate) {
            try {
               updateAuxiliaryAccount(auxAccount);
               opTracker.addSuccess();
            } catch (Exception e) {
               opTracker.addException(e);
            }
         }
         // Reached only once every entry has been attempted; only then can the tracker raise a
         // fault for the failed entries and can success events be sent.
         totalFailure = false;
         opTracker.checkForFault("Failed to update auxiliary account(s) for untrusted domain");
      } finally {
         Map<EventAttribute, String> attrs = new EnumMap<>(EventAttribute.class);
         // totalFailure is constant inside this loop, so when events are sent the index advances
         // on every entry and stays aligned with the tracker's positions.
         int i = 0;
         for (ADDomain.AuxiliaryAccountUpdateData auxAcc : accountsToUpdate) {
            ServiceAccountCredentialsIdX id = new ServiceAccountCredentialsIdX(auxAcc.getId());
            if (!totalFailure && opTracker.isSuccessAt(i++)) {
               sendEvent(attrs, id.getADDomainId(), id.getId(), EventType.AUXILIARY_ACCOUNT_UPDATE_SUCCESS);
            }
         }
      }
   }

   /**
    * Only the password is replaced; the username and other stored fields stay as read. The new
    * credentials are checked against the domain's DNS name before the record is written.
    */
   private void updateAuxiliaryAccount(ADDomain.AuxiliaryAccountUpdateData auxAccount) {
      ServiceAccountCredentialsIdX idx = new ServiceAccountCredentialsIdX(auxAccount.getId());
      ADDomain.ServiceAccountCredentialsInfo updatedInfo = new ADDomain.ServiceAccountCredentialsInfo();
      DALObjectStore.DALPartialObject auxiliaryAccountPO = null;
      try {
         auxiliaryAccountPO = this.serviceAccountsStore.get(idx.getInternalId());
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.AUXILIARY_ACCOUNT_NOT_FOUND.name(),
               idx, "Invalid request, Given auxiliary account is not configured for the untrusted domain");
      }
      SERVICE_ACCOUNT_UTIL.read(updatedInfo, ADDomainEntityDefinition.AUXILIARY_ACCOUNTS, auxiliaryAccountPO);
      updatedInfo.getServiceAccountCredentials().setPassword(auxAccount.getPassword());
      ADDomainIdX adDomainIdx = idx.getADDomainId();
      // A missing domain record here propagates as ObjectNotFound and becomes this entry's failure
      // in the caller.
      DALObjectStore.DALPartialObject noTrustDomainPO = this.noTrustDomainsStore.get(adDomainIdx.getInternalId());
      ADDomain.ADDomainInfo domainInfo = new ADDomain.ADDomainInfo();
      readNotrustDomain(noTrustDomainPO, domainInfo);
      ADUserOrGroup.ADUserCredentialSpec credSpec = new ADUserOrGroup.ADUserCredentialSpec(domainInfo.dnsName,
            updatedInfo.serviceAccountCredentials.username, updatedInfo.serviceAccountCredentials.password, null, null);
      this.adUserOrGroup.validateCredentials(credSpec);
      SERVICE_ACCOUNT_UTIL.write(updatedInfo, ADDomainEntityDefinition.AUXILIARY_ACCOUNTS, auxiliaryAccountPO);
      auxiliaryAccountPO.write();
   }

   /**
    * Registers the spec as a temporary domain with the AD configuration, polls the AD service for
    * the domain SID by NetBIOS name, and always removes the temporary domain on exit. Returns null
    * when the password cannot be unpacked, when registration is refused, or when no SID arrives
    * within MAX_WAIT_TIME_MILLIS.
    */
   public static String getDomainSID(ADDomain.ADDomainSpec adDomainSpec) {
      String domainSID = null;
      try {
         List<String> domainControllers = null;
         // Controllers are passed as a list only when given; otherwise null is passed, which
         // applies to auto-discovery and site-based setups.
         if (adDomainSpec.getAdDomainAdvancedSettings().getAdDomainControllers() != null) {
            domainControllers = Arrays.asList(adDomainSpec.getAdDomainAdvancedSettings().getAdDomainControllers());
         }

         LdapAdDomainConfig.NoTrustDomainData data = new LdapAdDomainConfig.NoTrustDomainData(adDomainSpec.netBiosName,
               adDomainSpec.getDnsName(), adDomainSpec.getAdDomainAdvancedSettings().getAdDomainContext(),
               adDomainSpec.getAdDomainAdvancedSettings().getPort(),
               adDomainSpec.getAdDomainAdvancedSettings().adDomainAutoDiscovery,
               adDomainSpec.getAdDomainAdvancedSettings().getAdDomainPreferredSite(),
               domainControllers);

         DestroyableString encryptedPassword;
         try {
            // Any failure to unpack the supplied password gives null, which bind reports as
            // invalid input rather than as the underlying error.
            encryptedPassword = CommonUtils.unpackSensitiveData(Util.secureStringAsBytes(adDomainSpec.getPrimaryAccount().password), null);
         } catch (Exception e) {
            return null;
         }

         // The primary account is the only account passed for this temporary registration.
         LdapAdDomainConfig.NoTrustDomainAccountData accData = new LdapAdDomainConfig.NoTrustDomainAccountData(adDomainSpec.getPrimaryAccount().username, encryptedPassword, true, 0);

         List<LdapAdDomainConfig.NoTrustDomainAccountData> accountList = new ArrayList<>();
         accountList.add(accData);
         boolean domainAdded = LdapAdDomainConfig.getInstance().addTemporaryDomain(data, accountList);

         if (domainAdded) {
            long startTime = System.currentTimeMillis();
            // Polls every SLEEP_DURATION_MILLIS; the time check runs after each sleep, so the loop
            // can run slightly past 60 seconds and a SID found on the first attempt returns at
            // once.
            do {
               domainSID = HorizonAdServiceClient.getInstance().getDomainSid(adDomainSpec.netBiosName);
               if (domainSID != null) {
                  return domainSID;
               }
               try {
                  // An interrupt only cuts the current sleep short; polling continues until the
                  // deadline and the interrupt is not propagated.
                  Thread.sleep(SLEEP_DURATION_MILLIS);
               } catch (InterruptedException e) {
                  // do nothing
               }
            } while (System.currentTimeMillis() < startTime + MAX_WAIT_TIME_MILLIS);
         }
         return domainSID;
      } finally {
         // Runs on every exit path, including the early returns, so the temporary domain never
         // outlives this call.
         LdapAdDomainConfig.getInstance().removeTemporaryDomain(adDomainSpec.netBiosName);
      }
   }
}
