/*
 * Manages stored instant clone engine domain administrator records, each holding a domain, user
 * name and password, in a DAL object store: create, update, delete, get, list, and listing AD
 * sites for one record. Create and update both pass the administrator's base through
 * validateBaseAndGetDnsName. That check rejects a user name already stored for the same domain,
 * resolves the domain against the domains AD reports, and proves the credentials by logging in.
 * The resolved DNS name is then stored as DOMAIN_FQDN. Delete refuses while any desktop references
 * the administrator, and each mutating method sends a success or failure event from its finally
 * block.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.daas.cloneprep.service.adobject.AdSite;
import com.vmware.vdi.adamwrapper.ad.AdUserAuthInfo;
import com.vmware.vdi.adamwrapper.ad.HorizonAdServiceClient;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.common.winauth.UserContext;
import com.vmware.vdi.common.winauth.UserContextFactory;
import com.vmware.vdi.commonutils.TimeUtil;
import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktopcontroller.AdServiceManager;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.ADDomain.ADDomainInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.InstantCloneEngineDomainAdministrator.ADSiteInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.InstantCloneEngineDomainAdministrator.DomainAdministratorBase;
import com.vmware.vdi.vlsi.binding.vdi.utils.InstantCloneEngineDomainAdministrator.InstantCloneEngineDomainAdministratorInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.InstantCloneEngineDomainAdministrator.InstantCloneEngineDomainAdministratorSpec;
import com.vmware.vdi.vlsi.cname.vdi.utils.InstantCloneEngineDomainAdministratorCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ADDomainIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.InstantCloneEngineDomainAdministratorIdX;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.vmware.vdi.vlsi.server.users.ADUtil;
import com.vmware.vdi.vlsi.server.util.CommonUtils;
import com.vmware.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.utils.InstantCloneEngineDomainAdministratorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance is tied to one API context, which is used for permission checks, authentication
 * failure counting and event sending, and whose DAL context backs the administrator store.
 */
public class InstantCloneEngineDomainAdministratorManager {

   /**
    * Static and shared by all instances; every create, update and delete sends its events through
    * it.
    */
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
   /**
    * Supplies the field names (cname()) that invalid argument faults point at, such as
    * base.userName or base.password.
    */
   private static final InstantCloneEngineDomainAdministratorCName.InstantCloneEngineDomainAdministratorInfoCName CNAME
         = new InstantCloneEngineDomainAdministratorCName.InstantCloneEngineDomainAdministratorInfoCName();
   /**
    * Validates an incoming spec and copies its fields onto a new store object during create.
    */
   private static final InstantCloneEngineDomainAdministratorUtil.InstantCloneEngineDomainAdministratorSpecUtil SPEC_UTIL
         = new InstantCloneEngineDomainAdministratorUtil.InstantCloneEngineDomainAdministratorSpecUtil();
   /**
    * Reads stored objects into info objects, applies update maps to them and writes them back
    * during update.
    */
   private static final InstantCloneEngineDomainAdministratorUtil.InstantCloneEngineDomainAdministratorInfoUtil INFO_UTIL
         = new InstantCloneEngineDomainAdministratorUtil.InstantCloneEngineDomainAdministratorInfoUtil();

   private final ViewAPIContext apiCtx;
   /**
    * Obtained once in the constructor from apiCtx's DAL context, so every method of an instance
    * works against the same store.
    */
   private final DALObjectStore domainAdministratorStore;

   public InstantCloneEngineDomainAdministratorManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
      domainAdministratorStore = InstantCloneEngineDomainAdministratorEntityDefinition.
            ICE_DOMAIN_ADMINISTRATOR_ENTITY_DEFN.getObjectStore(apiCtx.getDALContext());
   }

   /**
    * Returns the domain's DNS name or throws an invalid argument fault. The checks run from
    * cheapest to costliest: a store query for a duplicate user, then the AD domain list, then a
    * real login attempt.
    */
   private String validateBaseAndGetDnsName(InstantCloneEngineDomainAdministratorIdX adminIdX,
         DomainAdministratorBase base) {

      // The domain filter matches the internal id (SID) of base.domain, and both filters compare
      // case-insensitively, so "Admin" and "admin" on one domain count as the same user.
      AttrFilter domainFilter = AttrFilter.EqualsIgnoreCase(InstantCloneEngineDomainAdministratorEntityDefinition.DOMAIN_SID,
            (String)new ADDomainIdX(base.domain).getInternalId());
      AttrFilter userFilter = AttrFilter.EqualsIgnoreCase(InstantCloneEngineDomainAdministratorEntityDefinition.DOMAIN_USER, base.userName);

      //check for conflicting username
      try (DALPagedResult results = domainAdministratorStore.filter(AttrFilter.And(domainFilter, userFilter))) {
         for (DALPartialObject curPO : results) {
            // A match whose id equals adminIdX is the record being updated, so an update that
            // keeps its own user name passes. In create the id is freshly generated and stored
            // nowhere yet, so any match is a conflict.
            if (!StringUtils.equals(adminIdX.getInternalId(), curPO.getObjectId())) {
               throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.USER_ALREADY_EXISTS.name(), CNAME.base.userName.cname(),
                  "User %s already exists on this domain", base.userName);
            }
         }
      }

      // ensure domain exists
      String domainDnsName = null;
      String domainNetbiosName = null;
      // The domain list is fetched from AD on every call, so a domain removed from AD fails
      // validation even for an existing record.
      List<ADDomainInfo> domainInfos = ADUtil.listDomainsFromAD();
      for (ADDomainInfo domainInfo : domainInfos) {
         if (EntityIdX.equals(base.domain, domainInfo.id)) {
            domainDnsName = domainInfo.dnsName;
            domainNetbiosName = domainInfo.netBiosName;
            break;
         }
      }
      // Both names are required: NetBIOS is what the login uses, and DNS is what this method
      // returns.
      if (domainDnsName == null || domainNetbiosName == null) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.DOMAIN_NOT_FOUND.name(), CNAME.base.domain.cname(),
               "Domain %s does not exist", base.domain.getId());
      }

      //ensure user exists on domain
      long startTime = 0;
      // The failure count is read before the attempt so the delay logic below can judge this
      // attempt against earlier ones.
      int authFailCount = Util.getAuthFailCount(apiCtx);
      // The feature flag selects which of two login mechanisms checks the credentials; both
      // branches handle success and failure the same way.
      if (HorizonAdServiceClient.getInstance().isFeatureEnabled()) {
         AdUserAuthInfo userInfo = null;
         // The unpacked password lives in a DestroyableString that try-with-resources closes as
         // soon as the login attempt ends.
         try (DestroyableString password = CommonUtils.unpackSensitiveData(Util.secureStringAsBytes(base.password), null)) {
            // startTime is taken only after unpacking, so if unpacking throws it stays 0 when
            // passed to the delay handler.
            startTime = TimeUtil.getPrecisionDurationStart();
            userInfo = AdUserAuthInfo.authenticate(domainNetbiosName, base.userName, password);
            // Reached only after a successful login, this clears the stored failure count for the
            // context.
            Util.removeAuthFailCountContext(apiCtx);
         } catch (Exception e) {
            // Every exception, including one thrown while unpacking the password, is turned into
            // an INVALID_CREDENTIALS fault. The failure counter is raised only when the delay
            // handler returns true.
            if (Utility.handleDelayDueToAuthFailure(e, authFailCount, startTime)) {
               Util.incrementFailures(apiCtx);
            }
            throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.INVALID_CREDENTIALS.name(), CNAME.base.password.cname(),
               "Invalid credentials for username %s on domain %s (%s)", base.userName, domainDnsName, domainNetbiosName);
         } finally {
            // The login result only proves the credentials, so it is released right away whether
            // or not the fault path was taken.
            if (userInfo != null) {
               userInfo.release();
            }
         }
      } else {
         UserContext userCtx = null;
         try (DestroyableString encryptedPassword = CommonUtils.unpackSensitiveData(Util.secureStringAsBytes(base.password), null)) {
            startTime = TimeUtil.getPrecisionDurationStart();
            // This path passes the cipher string of the unpacked password rather than a plain
            // value.
            userCtx = UserContextFactory.userContext(domainNetbiosName, base.userName, encryptedPassword.getCipherString());
            Util.removeAuthFailCountContext(apiCtx);
         } catch (Exception e) {
            if (Utility.handleDelayDueToAuthFailure(e, authFailCount, startTime)) {
               Util.incrementFailures(apiCtx);
            }
            throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.INVALID_CREDENTIALS.name(), CNAME.base.password.cname(),
               "Invalid credentials for username %s on domain %s (%s)", base.userName, domainDnsName,
               domainNetbiosName);
         } finally {
            if (userCtx != null) {
               userCtx.release();
               userCtx = null;
            }
         }
      }

      return domainDnsName;
   }

   /**
    * Throws an entity-in-use fault listing every desktop whose ICE_DOMAIN_ADMIN_ID equals this id.
    * It opens its own DefaultDALContext for the pool store instead of apiCtx's.
    */
   private void validateNotInUse(InstantCloneEngineDomainAdministratorIdX adminIdX) {
      try (DefaultDALContext dalCtx = DefaultDALContext.get()) {
         DALObjectStore desktopStore = LocalLDAPObjectStoreFactories.POOL.createObjectStore(dalCtx,
            AttrDefn.asList(DesktopEntityDefinition.ICE_DOMAIN_ADMIN_ID));

         try (DALPagedResult results = desktopStore.filter(AttrFilter.Equals(DesktopEntityDefinition.ICE_DOMAIN_ADMIN_ID, adminIdX))) {
            // hasMore is true when at least one desktop matches. The loop then collects every
            // match so the fault lists all of them, not just the first.
            if (results.hasMore()) {
               List<DesktopIdX> desktopIdXs = new ArrayList<DesktopIdX>();
               List<String> desktopNames = new ArrayList<String>();
               for (DALPartialObject desktopPO : results) {
                  desktopIdXs.add(new DesktopIdX(desktopPO.getObjectId()));
                  // The names in the message are desktop object ids, the same values used to build
                  // the DesktopIdX list.
                  desktopNames.add(desktopPO.getObjectId());
               }

               throw FaultUtil.createEntityInUseWithErrorCode(ERROR_CODES.INSTANT_CLONE_DOMAIN_ADMINISTRATOR_IN_USE.name(), adminIdX,
                     desktopIdXs,
                     "This instant clone engine domain administrator cannot be deleted, it is in use by the following desktops: %s",
                     desktopNames);
            }
         }
      }
   }

   /**
    * On success returns the new id. On any exception the finally block still sends
    * VLSI_INSTANT_CLONE_ADMIN_CREATE_FAILED, carrying whichever of name, DNS name and id had been
    * set.
    */
   public InstantCloneEngineDomainAdministratorId create(InstantCloneEngineDomainAdministratorSpec adminSpec) {
      EventType eventType = EventType.VLSI_INSTANT_CLONE_ADMIN_CREATE_FAILED;
      InstantCloneEngineDomainAdministratorIdX adminIdX = null;
      String adminName = null;
      String dnsName = null;
      try {
         PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                 "Insufficient privilege to create an instant clone engine domain administrator.");
         SPEC_UTIL.validate(adminSpec);

         // The id is generated before validation so the duplicate check has an id to compare
         // against; see validateBaseAndGetDnsName.
         adminIdX = new InstantCloneEngineDomainAdministratorIdX();
         adminName = adminSpec.base.userName;
         dnsName = validateBaseAndGetDnsName(adminIdX, adminSpec.base);

         DALPartialObject po = domainAdministratorStore.createPartialObject(adminIdX.getInternalId());
         SPEC_UTIL.write(adminSpec, InstantCloneEngineDomainAdministratorEntityDefinition.ICE_DOMAIN_ADMINISTRATOR_ENTITY_DEFN, po);
         // DOMAIN_FQDN comes from the DNS name resolved from AD, not from the spec.
         po.set(InstantCloneEngineDomainAdministratorEntityDefinition.DOMAIN_FQDN, dnsName);
         po.create();
         // The event type switches to success only after po.create() returns, so a failed store
         // write is reported as a failure.
         eventType = EventType.VLSI_INSTANT_CLONE_ADMIN_CREATED;
      } finally {
         // Attributes can be null: for example, a privilege failure leaves dnsName, adminName and
         // adminIdX all unset.
         Map<EventAttribute, String> attrs = new EnumMap<EventAttribute, String>(EventAttribute.class);
         attrs.put(EventAttribute.PROP_INSTANT_CLONE_DOMAIN_ADMIN_FQDN, dnsName);
         attrs.put(EventAttribute.PROP_INSTANT_CLONE_DOMAIN_ADMIN_NAME, adminName);
         attrs.put(EventAttribute.PROP_VIEW_API_INSTANT_CLONE_DOMAIN_ADMIN_ID, adminIdX == null ? null : adminIdX.getId());
         events.createAndSend(eventType, apiCtx, attrs);
      }

      return adminIdX;
   }

   /**
    * updates is converted to a string-keyed map that INFO_UTIL applies over the stored values;
    * fields not named in it keep their stored values.
    */
   public void update(InstantCloneEngineDomainAdministratorId adminId, MapEntry[] updates) {
      EventType eventType = EventType.VLSI_INSTANT_CLONE_ADMIN_UPDATE_FAILED;
      DALPartialObject po = null;
      InstantCloneEngineDomainAdministratorInfo originalInfo = null;
      InstantCloneEngineDomainAdministratorInfo updatedInfo = null;
      try {
         PermissionUtil.enforcePrivilege(apiCtx, adminId, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient privilege to update an instant clone engine domain administrator.");
         InstantCloneEngineDomainAdministratorIdX adminIdX = new InstantCloneEngineDomainAdministratorIdX(adminId);
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);

         try {
            po = domainAdministratorStore.get(adminIdX.getInternalId());
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(adminIdX, "Unable to find instant clone engine domain administrator.");
         }

         // populate is called twice to get two separate objects. originalInfo stays untouched for
         // the change event, while updatedInfo receives the edits.
         originalInfo = populate(po);
         updatedInfo = populate(po);
         INFO_UTIL.update(updatedInfo, updateMap);
         // The returned DNS name is written back to the record as DOMAIN_FQDN.
         String dnsName = validateBaseAndGetDnsName(adminIdX, updatedInfo.base);
         INFO_UTIL.write(updatedInfo, InstantCloneEngineDomainAdministratorEntityDefinition.ICE_DOMAIN_ADMINISTRATOR_ENTITY_DEFN, po);
         po.set(InstantCloneEngineDomainAdministratorEntityDefinition.DOMAIN_FQDN, dnsName);
         po.write();
         eventType = EventType.VLSI_INSTANT_CLONE_ADMIN_UPDATED;
      } finally {
         Map<EventAttribute, String> attrs = new EnumMap<EventAttribute, String>(EventAttribute.class);
         // The FQDN and user name are read back from po after the write, so on success they
         // reflect the updated values.
         attrs.put(EventAttribute.PROP_INSTANT_CLONE_DOMAIN_ADMIN_FQDN,
            ViewAPIEventLogger.getName(po, InstantCloneEngineDomainAdministratorEntityDefinition.DOMAIN_FQDN));
         attrs.put(EventAttribute.PROP_INSTANT_CLONE_DOMAIN_ADMIN_NAME,
            ViewAPIEventLogger.getName(po, InstantCloneEngineDomainAdministratorEntityDefinition.DOMAIN_USER));
         attrs.put(EventAttribute.PROP_VIEW_API_INSTANT_CLONE_DOMAIN_ADMIN_ID, adminId.getId());
         events.createAndSend(eventType, apiCtx, attrs);
         // Besides the plain event, a change event is sent with the original and updated info
         // objects, which are still null if the failure came before populate.
         events.createAndSendChanges(eventType, apiCtx, attrs, INFO_UTIL, originalInfo, updatedInfo);
      }
   }

   /**
    * Only DOMAIN_FQDN and DOMAIN_USER are loaded, because the finally block's event needs nothing
    * else. The in-use check must pass before po.delete() runs.
    */
   public void delete(InstantCloneEngineDomainAdministratorId adminId) {
      EventType eventType = EventType.VLSI_INSTANT_CLONE_ADMIN_DELETE_FAILED;
      DALPartialObject po = null;
      try {
         PermissionUtil.enforcePrivilege(apiCtx, adminId, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient privilege to delete instant clone engine domain administrator.");
         InstantCloneEngineDomainAdministratorIdX adminIdX = new InstantCloneEngineDomainAdministratorIdX(adminId);
         Collection<AttrDefn<?>> attrDefns =
            AttrDefn.asList(InstantCloneEngineDomainAdministratorEntityDefinition.DOMAIN_FQDN,
            InstantCloneEngineDomainAdministratorEntityDefinition.DOMAIN_USER);
         po = domainAdministratorStore.get(adminIdX.getInternalId(), attrDefns);
         validateNotInUse(adminIdX);
         po.delete();
         eventType = EventType.VLSI_INSTANT_CLONE_ADMIN_DELETED;
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFoundWithErrorCode(
            ERROR_CODES.INSTANT_CLONE_DOMAIN_ADMINISTRATOR_NOT_FOUND.name(), adminId,
            "Unable to find instant clone engine domain administrator.");
      } finally {
         Map<EventAttribute, String> attrs = new EnumMap<EventAttribute, String>(EventAttribute.class);
         attrs.put(EventAttribute.PROP_INSTANT_CLONE_DOMAIN_ADMIN_FQDN,
            ViewAPIEventLogger.getName(po, InstantCloneEngineDomainAdministratorEntityDefinition.DOMAIN_FQDN));
         attrs.put(EventAttribute.PROP_INSTANT_CLONE_DOMAIN_ADMIN_NAME,
            ViewAPIEventLogger.getName(po, InstantCloneEngineDomainAdministratorEntityDefinition.DOMAIN_USER));
         attrs.put(EventAttribute.PROP_VIEW_API_INSTANT_CLONE_DOMAIN_ADMIN_ID, adminId.getId());
         events.createAndSend(eventType, apiCtx, attrs);
      }
   }

   /**
    * Either GLOBAL_CONFIG_VIEW or POOL_VIEW on any folder is enough to read a record.
    */
   public InstantCloneEngineDomainAdministratorInfo get(InstantCloneEngineDomainAdministratorId domainAdministratorId) {
      PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(apiCtx, domainAdministratorId,
         Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.POOL_VIEW),
         "Insufficent privileges to read Instant Clone Engine administrator.");

      InstantCloneEngineDomainAdministratorIdX domainAdministratorIdX = new InstantCloneEngineDomainAdministratorIdX(
         domainAdministratorId);
      DALObjectStore.DALPartialObject po;
      try {
         po = domainAdministratorStore.get(domainAdministratorIdX.getInternalId());
      } catch (ObjectNotFound onf) {
         throw FaultUtil.createEntityNotFound(domainAdministratorIdX, "Failed to find specified Instant Clone Engine administrator.");
      }

      return populate(po);
   }

   /**
    * Uses the same privilege rule as get and returns every stored record; an empty store yields an
    * empty array.
    */
   public InstantCloneEngineDomainAdministratorInfo[] list() {
      PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(apiCtx,
         Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.POOL_VIEW),
         "Insufficent privileges to list Instant Clone Engine administrators.");

      List<InstantCloneEngineDomainAdministratorInfo> retVals = new ArrayList<InstantCloneEngineDomainAdministratorInfo>();
      try (DALObjectStore.DALPagedResult results = domainAdministratorStore.list()) {
         for (DALObjectStore.DALPartialObject po : results){
            InstantCloneEngineDomainAdministratorInfo domainAdministratorInfo = populate(po);
            retVals.add(domainAdministratorInfo);
         }
      }
      return retVals.toArray(new InstantCloneEngineDomainAdministratorInfo[retVals.size()]);
   }

   /**
    * The id is rebuilt from the store object's id; every other field is filled in by INFO_UTIL
    * from the entity definition.
    */
   private InstantCloneEngineDomainAdministratorInfo populate(DALObjectStore.DALPartialObject po) {
      InstantCloneEngineDomainAdministratorInfo retVal = new InstantCloneEngineDomainAdministratorInfo();
      retVal.id = new InstantCloneEngineDomainAdministratorIdX(po.getObjectId());
      INFO_UTIL.read(retVal, InstantCloneEngineDomainAdministratorEntityDefinition.ICE_DOMAIN_ADMINISTRATOR_ENTITY_DEFN, po);
      return retVal;
   }

   /**
    * Requires GLOBAL_CONFIG_VIEW on the record. It asks the AD service for sites using the stored
    * FQDN, user and stored password, and returns each site's cn in the order the service lists
    * them.
    */
   public ADSiteInfo[] getADSitesInfo(InstantCloneEngineDomainAdministratorId domainAdministratorId) {
      PermissionUtil.enforcePrivilege(apiCtx, domainAdministratorId,
            AdminPrivilege.GLOBAL_CONFIG_VIEW,
            "Insufficient privilege to list AD Sites associated with instant clone domain administrator.");

      InstantCloneEngineDomainAdministratorIdX adminIdX = new InstantCloneEngineDomainAdministratorIdX(domainAdministratorId);
      DALPartialObject po = null;

      try {
         po = domainAdministratorStore.get(adminIdX.getInternalId());
         List<AdSite> adSites = AdServiceManager.getInstance().getSites(
                  po.get(InstantCloneEngineDomainAdministratorEntityDefinition.DOMAIN_FQDN),
                  po.get(InstantCloneEngineDomainAdministratorEntityDefinition.DOMAIN_USER),
                  po.get(InstantCloneEngineDomainAdministratorEntityDefinition.DOMAIN_PASSWORD_STORED)).sites;
         // The result array matches the site list in size and order, so two sites give a
         // two-element array.
         ADSiteInfo[] retVals = new ADSiteInfo[adSites.size()];
         for (int i = 0; i < retVals.length; i++) {
            retVals[i] = new ADSiteInfo(adSites.get(i).cn);
         }
         return retVals;

      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(
               adminIdX,
               "Unable to find instant clone engine domain administrator.");
      } catch (Exception e) {
         // po is still null when reading the administrator itself failed
         throw FaultUtil.createInvalidArgumentWithErrorCode(
               ERROR_CODES.ERROR_FETCHING_SITES_FROM_AD.name(), adminIdX.toString(),
               "Error fetching sites from AD %s",
               po == null ? null : po.get(InstantCloneEngineDomainAdministratorEntityDefinition.DOMAIN_FQDN));
      }
   }
}
