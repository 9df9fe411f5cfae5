package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.adamwrapper.ad.ADContainer;
import com.vmware.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.vmware.vdi.adamwrapper.ad.DirectoryQueryManager.Factory;
import com.vmware.vdi.adamwrapper.ad.DomainInfo;
import com.vmware.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.DirectoryQueryParams;
import com.vmware.vdi.adamwrapper.objects.DirectoryQueryParams.MatchType;
import com.vmware.vdi.adamwrapper.objects.SecurityPrincipal;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.common.admin.AdminException;
import com.vmware.vdi.common.admin.AdminUtils;
import com.vmware.vdi.common.winauth.WinAuthCodifiedException;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.DALPagedResultControls;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADContainerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup.ADUserOrGroupBase;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup.ADUserOrGroupSummaryView;
import com.vmware.vdi.vlsi.binding.vdi.users.UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.ADContainer.ADContainerInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.ADDomain.ADDomainInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ADContainerIdX;
import com.vmware.vdi.vlsi.server.entity.ADDomainIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.ApplicationEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.MachineEntityDefinition;
import com.vmware.vdi.vlsi.server.users.entitlement.LocalDesktopEntitlementEntityDefinition;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Wrapper class for existing libraries to access user/AD information.
 *
 * A way to access user/AD information in VDM.
 *
 */
public class ADUtil {
   private static final Logger log = Logger.getLogger(
         ADUtil.class);

   /**
    * vdiCtx is set by both constructors. apiCtx stays null when the VDIContext constructor is
    * used.
    */
   private VDIContext vdiCtx;
   private ViewAPIContext apiCtx;
   private DirectoryQueryManager dqm = DirectoryQueryManager.Factory.getInstance();
   /**
    * The comparator is stateless, so the single static instance is shared by every ADUtil. A null
    * RDN on either side throws from CASE_INSENSITIVE_ORDER.
    */
   private static class ADContainerComparator implements Comparator<ADContainer> {
      @Override
      public int compare(ADContainer o1, ADContainer o2) {
         return String.CASE_INSENSITIVE_ORDER.compare(o1.getRelativeDistinguishedName(), o2.getRelativeDistinguishedName());
      }
   }
   private static final ADContainerComparator COMPARATOR = new ADContainerComparator();

   public ADUtil(ViewAPIContext apiCtx) {
      vdiCtx = apiCtx.getVDIContext();
      this.apiCtx = apiCtx;
   }

   /**
    * Instances built this way have no apiCtx. Lookups still work, but the unauthenticated-access
    * flag is always false, and the "configured for domain" checks that read this.apiCtx need the
    * other constructor.
    */
   public ADUtil(VDIContext vdiCtx) {
      this.vdiCtx = vdiCtx;
   }

   /*
    * Method converts domain exception to a fault and returns it.
    *
    * @param e Exception object
    * @param domainName name of domain name
    * @param targetId ID of target
    * @param targetType type name of target (User or Group).
    */
   public static RuntimeException createFault(Exception e, String domainName, EntityId targetId, String targetType) {
      // Only the immediate cause is inspected. A WinAuthCodifiedException nested deeper, or thrown
      // directly as e, falls through to the generic fault at the end.
      if (e.getCause() instanceof WinAuthCodifiedException) {
         WinAuthCodifiedException ce = (WinAuthCodifiedException) e.getCause();
         // This check runs before isDomainException(). Whenever the codified error carries neither
         // a NetBIOS nor a DNS domain name, the caller gets "unable to access domain" rather than an
         // invalid-credentials fault.
         if (StringUtils.isBlank(ce.getNetbiosDomainName()) && StringUtils.isBlank(ce.getDnsDomainName())) {
            return FaultUtil.createUnexpectedFault(ErrorCodes.ERROR_CODES.UNABLE_TO_ACCESS_DOMAIN.name(),
                  "There was an error accessing domain %s", domainName);
         }
         if (ce.isDomainException()) {
            return FaultUtil.createInvalidDomainCredentials(
                  targetId, ce.getDomainSid(), ce.getNetbiosDomainName(), ce.getDnsDomainName(),
                  "Invalid credentials on domain %s (%s) for %s", ce.getDnsDomainName(), ce.getNetbiosDomainName(), targetType);
         }
      }
      return FaultUtil.createUnexpectedFaultWithErrorCode(e,
            ErrorCodes.ERROR_CODES.UNABLE_TO_ACCESS_DOMAIN.name(),
            "Could not validate %s on domain %s" , targetType, domainName);
   }

   /*
    * A helper method which handles Exception generically.
    *
    * @param e Exception object
    * @param domainName name of domain name
    * @param targetId ID of target
    * @param targetType type name of target (User or Group).
    */
   public static void handleDomainException(Exception e, String domainName, EntityId targetId, String targetType) {
      // This always throws. Callers still pre-initialise their result variables because the
      // compiler cannot see that the catch block never completes normally.
      throw createFault(e, domainName, targetId, targetType);
   }

   /**
    * Get a user / Group (SID type) information from AD
    *
    * @param userIdX An object containing SID String of 'user'
    * @return An AD user summary view capturing the SID following GUID
    */
   public ADUserOrGroupSummaryView getUserOrGroupSummaryViewFromAD(UserOrGroupIdX userIdX) {
      return getUserOrGroupSummaryViewFromAD(userIdX, false);
   }

   /**
    * Get a user / Group (SID type) information from AD
    *
    * @param userIdX An object containing SID String of 'user'
    * @param checkForPrivileges right checking for user by userid
    * @return An AD user summary view capturing the SID following GUID
    */
   public ADUserOrGroupSummaryView getUserOrGroupSummaryViewFromAD(UserOrGroupIdX userIdX, boolean checkForPrivileges) {
      SecurityPrincipal principal = null;
      try {
         // handleDomainException always throws, so principal can only be null here if the lookup
         // itself returned null. That case is reported as not-found below.
         principal = dqm.getPrincipalById(userIdX.getInternalId(), this.vdiCtx);
      } catch (Exception e) {
         handleDomainException(e, "", userIdX, "User or Group");
      }
      if (principal == null) {
         throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.AD_USER_OR_GROUP_NOT_FOUND.name(),
               userIdX, "Could not find user or group in AD");
     }

      // TODO Make these lookups more efficient on a per-user or per-group basis.
      Set<String> unauthUserSidsSet = populateUnauthAccessUsersSid(this.apiCtx, checkForPrivileges);

      return convertPrincipalToSummaryView(principal, unauthUserSidsSet);
   }

   /**
    * Gets user or group summary information from AD, based on user name & domain.
    * Ensures that there are no extra users with same user name and domain.
    *
    * @param userName
    * @param domainName
    * @return ADUserSummaryView for user.
    */
   public ADUserOrGroupSummaryView getUserOrGroupSummaryViewFromAD(String userName, String domainName) {
      // Exact matching is used so that a name with a wildcard-like prefix does not pull in other
      // principals. The single-result check below depends on this.
      MatchType userMatchType = MatchType.Exact;
      DirectoryQueryParams queryParams= new DirectoryQueryParams(true,
            false,
            userName,
            userMatchType,
            "",
            null,
            domainName);
      List<SecurityPrincipal> principals = new ArrayList<SecurityPrincipal>();
      try {
         Factory.getInstance().QueryDirectory(queryParams, principals, vdiCtx);
      } catch (DirectoryQueryException e) {
         handleDomainException(e, "", null, "query");
      }

      // Zero matches and more than one match both yield null rather than a fault. Callers must
      // treat null as "not uniquely identified".
      if (principals.size() == 1) {
         Set<String> unauthUserSidsSet = populateUnauthAccessUsersSid(this.apiCtx, false);
         return convertPrincipalToSummaryView(principals.get(0), unauthUserSidsSet);
      }
      return null;
   }

   /**
    * Query users or groups from AD
    *
    * @param queryParams query parameters
    * @return A List contains basic infomation of AD users
    */
   public List<ADUserOrGroupSummaryView> queryUserOrGroupSummaryViewsFromAD(DirectoryQueryParams queryParams) {
      List<ADUserOrGroupSummaryView> retVals = new ArrayList<ADUserOrGroupSummaryView>();

      List<SecurityPrincipal>principals = new ArrayList<SecurityPrincipal>();

      try {
         Factory.getInstance().QueryDirectory(queryParams, principals, vdiCtx);
      } catch (DirectoryQueryException e) {
         handleDomainException(e, "", null, "query");
      }

      Set<String> unauthUserSidsSet = populateUnauthAccessUsersSid(this.apiCtx, false);

      // Views keep the order in which QueryDirectory filled the list.
      for(SecurityPrincipal user : principals) {
         retVals.add(convertPrincipalToSummaryView(user, unauthUserSidsSet));
      }

      return retVals;
   }

   /**
    * List members (user or group) from a specific group
    *
    * @param groupId The Key represents a AD 'group'
    * @return A List contains summary views of members (users or groups)
    */
   public List<ADUserOrGroupSummaryView> listUsersForGroupFromAD(UserOrGroupIdX groupId) {
      List<ADUserOrGroupSummaryView> retVals = new ArrayList<ADUserOrGroupSummaryView>();
      List<SecurityPrincipal> sps = null;
      try {
         // The false argument is passed through unchanged to getMemberList. A null member list is
         // treated the same as an empty group.
         sps = dqm.getMemberList(groupId.getInternalId(), false, vdiCtx);
      } catch (Exception e) {
         handleDomainException(e, "", groupId, "Group");
      }

      Set<String> unauthUserSidsSet = populateUnauthAccessUsersSid(this.apiCtx, false);

      if (sps != null) {
         for (SecurityPrincipal sp : sps) {
            retVals.add(convertPrincipalToSummaryView(sp, unauthUserSidsSet));
         }
      }
      return retVals;
   }

   /**
    * List which groups does the user belongs to
    *
    * @param userId The Key represents a AD 'user'
    * @return A List contains IDs of the groups
    */
   public List<UserOrGroupIdX> listGroupsForUserFromAD(UserOrGroupIdX userId) {
      List<UserOrGroupIdX> retVals = new ArrayList<UserOrGroupIdX>();
      List<String> groupSids = null;
      try {
         groupSids = dqm.getBelongsToList(userId.getInternalId(), false, vdiCtx);
      } catch (Exception e) {
         handleDomainException(e, "", userId, "User");
      }

      if (groupSids != null) {
         for (String groupSid : groupSids) {
            // Each group SID becomes an id directly; no further AD lookup is made per group.
            retVals.add(new UserOrGroupIdX(groupSid));
         }
      }

      return retVals;
   }

   /**
    * List which groups does the user belongs to.
    *
    * @param userOrGroupIdX The Key represents a AD 'user'
    * @return A array contains GUID String of groups
    */
   public String[] getGroupsGuidForUserFromAD(UserOrGroupIdX userOrGroupIdX) {
      // Starts as an empty array so callers never receive null when the lookup succeeds but
      // returns nothing.
      String[] groupGuids = new String[0];
      try {
         groupGuids = dqm.getGuidsOfBelongsToList(userOrGroupIdX.getInternalId(), vdiCtx);
      } catch (Exception e) {
         handleDomainException(e, "", userOrGroupIdX , "User");
      }
      return groupGuids;
   }

   /**
    * Validates whether the container(OU) is currently active in the AD.
    *
    * @param domainDNS
    * @param adContainerIdX
    * @return
    */
   public boolean validateContainerFromAD(String domainDNS, ADContainerIdX adContainerIdX) {
      boolean retVal = false;
      try {
         // False comes only from validateContainer itself. Lookup errors are turned into faults
         // instead of being reported as "inactive".
         retVal = dqm.validateContainer(vdiCtx, domainDNS, adContainerIdX.getInternalId());
      } catch (Exception e) {
         handleDomainException(e, domainDNS, adContainerIdX , "AD Container");
      }

      return retVal;
   }

   /**
    * This is a recursive pre-order walk: a container is added before its children, and siblings
    * are sorted case-insensitively by RDN. A container with a blank RDN, such as a tree root, is
    * left out, but its children are still visited. Arrays.sort reorders the children array
    * returned by getChildren() in place.
    */
   private void addToADContainerResult(String domainSID,
         ADContainer container, Collection<ADContainerInfo> result) {
      String rdn = container.getRelativeDistinguishedName();
      if (!StringUtils.isBlank(rdn)) {
         ADContainerId id = new ADContainerIdX(domainSID, rdn);
         result.add(new ADContainerInfo(id, rdn));
      }
      ADContainer[] children = container.getChildren();
      if (children != null) {
         Arrays.sort(children, COMPARATOR);
         for (ADContainer child : children) {
            addToADContainerResult(domainSID, child, result);
         }
      }
   }

   /**
    * Lists AD containers from AD for a domain.
    *
    * @param adDomainIdX
    * @param domainDNS
    * @return
    */
   public List<ADContainerInfo> listContainersForDomainFromAD(ADDomainIdX adDomainIdX, String domainDNS) {
      List<ADContainerInfo> retVals = new ArrayList<ADContainerInfo>();

      try {
         // Errors from both fetching and flattening the tree are turned into faults. The two
         // methods below instead let DirectoryQueryException reach the caller.
         ADContainer root = dqm.getContainerTree(vdiCtx, domainDNS);
         addToADContainerResult(adDomainIdX.getInternalId(), root, retVals);
      } catch (Exception e) {
         handleDomainException(e, domainDNS, adDomainIdX , "AD Container");
      }

      return retVals;
   }

   /** Queries container information based on domain name and container name
    *
    * @param adDomainIdX MO ID represents AD 'Domain'
    * @param domainName domain name
    * @param containerName container name
    * @return
    * @throws DirectoryQueryException
    */
   public List<ADContainerInfo> listADDomainContainers(
         ADDomainIdX adDomainIdX, String domainName, String containerName)
         throws DirectoryQueryException {
      List<ADContainerInfo> retVals = new ArrayList<ADContainerInfo>();

      ADContainer root = dqm.getContainerTree(vdiCtx, domainName, containerName);
      addToADContainerResult(adDomainIdX.getInternalId(), root, retVals);

      return retVals;
   }

   /**
    * The result uses the same flattening as listADDomainContainers. Whether descendants appear
    * depends on what getContainerTreeForRDN returns for listChildContainer.
    */
   public List<ADContainerInfo> findContainerByRDN(
         ADDomainIdX adDomainIdX, String domainName, String containerRDN, boolean listChildContainer)
         throws DirectoryQueryException {

      List<ADContainerInfo> retVals = new ArrayList<ADContainerInfo>();

      ADContainer root = dqm.getContainerTreeForRDN(vdiCtx, domainName, containerRDN, listChildContainer);

      addToADContainerResult(adDomainIdX.getInternalId(), root, retVals);

      return retVals;
   }

   /**
    * Only AdminException is mapped to false. Any other exception from updateLocalFsp propagates to
    * the caller.
    */
   public boolean updateLocalFSP(UserOrGroupIdX userOrGroupIdX) {
      String userOrGroupSid = userOrGroupIdX.getInternalId();
      boolean retVal = true;
      try {
         Utility.updateLocalFsp(vdiCtx, userOrGroupSid);
      } catch (AdminException e) {
         retVal = false;
      }
      return retVal;
   }

   /**
    * Find the SecurityPrincipal for a user.
    *
    * @param queryString (Format: DOMAIN\User| user@domain| user@domain.suffix)
    * @return SecurityPrincipal for the user, or null if none is found.
    */
   public SecurityPrincipal findUser(String queryString) {
      // queryString must not be null, because indexOf is called on it directly.
      String inDomain = null;
      try {
         // Normalize the queryString. We expect (Format: DOMAIN\User| user@domain| user@domain.suffix)
         String upnOrEmailMatch = null;
         boolean isEmailOrUpn = false;
         if (queryString.indexOf("\\") != -1) {
            // Extract domain and user from this string.
            String[] results = queryString.split("\\\\");
            if (results.length != 2) {
               log.error("findUser() : Invalid queryString format : " + queryString);
               return null;
            }
            inDomain = results[0];
            queryString = results[1];
         } else if (AdminUtils.isAUpn(queryString)) {
            upnOrEmailMatch = queryString;
            isEmailOrUpn = true;
            queryString = null;
         }

         DirectoryQueryParams param = new DirectoryQueryParams(
               true /* IncludeUser */, false /* IncludeGroup */, queryString, MatchType.Exact, null /* description */,
               null /* Domain */, inDomain, upnOrEmailMatch, MatchType.Exact,
               upnOrEmailMatch,
               MatchType.Exact,
               isEmailOrUpn /* searchEntireForest */);
         // Only the first match is wanted, so at most one principal is requested. Ambiguous names
         // are not detected here, unlike the name-and-domain lookup above.
         param.setMaxPrincipalsToReturn(1);

         List<SecurityPrincipal> userList = new ArrayList<SecurityPrincipal>();

         Factory.getInstance().QueryDirectory(param, userList, vdiCtx);
         if (userList.size() <= 0) {
            return null;
         }

         return userList.get(0);
      } catch (DirectoryQueryException e) {
         log.error("Error in fetching user data from AD:" + e, e);
      }

      return null;
   }

   /**
    * Method to populate a ADUserOrGroupSummaryView from a security principal .
    */
   public static ADUserOrGroupSummaryView convertPrincipalToSummaryView(
         SecurityPrincipal principal, Set<String> unauthUsersSidSet) {
      ADUserOrGroupBase base = new ADUserOrGroupBase();

      base.setSid(principal.getId());

      base.setName(principal.getCn());
      base.setAdDistinguishedName(principal.getDistinguishedName());
      base.setFirstName(principal.getGivenName());
      base.setLastName(principal.getSn());
      base.setDomain(principal.getDomain());
      base.setEmail(principal.getEmail());
      base.setGroup(principal.isGroup());
      base.setLoginName(principal.getLoginName());
      base.setDisplayName(principal.getDisplayName());
      base.setLongDisplayName(principal.getLongDisplayName());
      base.setUserDisplayName(principal.getUserDisplayName());

      base.setKioskUser(principal.isClientAuthUser());
      if (unauthUsersSidSet.contains(principal.getId())) {
         base.setUnauthenticatedAccessUser(true);
      } else {
         base.setUnauthenticatedAccessUser(false);
      }

      // Other properties that can be retrieved for free.
      base.setDescription(principal.getDescription());
      base.setInFolder(principal.getInFolder());
      base.setPhone(principal.getTelephoneNumber());
      base.setUserPrincipalName(principal.getUserPrincipalName());
      base.setGuid(principal.getObjectGuid());
      base.setFormattedGuid(principal.getFormattedObjectGuid());
      base.setDomainNetbiosName(principal.getNbDomain());

      ADUserOrGroupSummaryView retVal = new ADUserOrGroupSummaryView();
      retVal.setId(new UserOrGroupIdX(principal.getId()));
      retVal.setBase(base);

      return retVal;
   }

   /**
    * Method to list domains from AD
    *
    * @return A list of AD domain managed by connection server
    */
   public static List<ADDomainInfo> listDomainsFromAD() {
      List<ADDomainInfo> retVals = new ArrayList<ADDomainInfo>();

      // The result list follows the order of getKnownDomains().
      List<DomainInfo> domains = DirectoryQueryManager.Factory.getInstance().getKnownDomains();
      for(DomainInfo domain : domains) {
         retVals.add(fromDomainInfo(domain));
      }

      return retVals;
   }

   public static ADDomainInfo fromDomainInfo(DomainInfo domain) {
      // Every domain starts as CONNECTION_SERVER_DOMAIN, and only NoTrust domains are relabelled.
      // Other DomainType values keep the default.
      ADDomainInfo domainInfo = new ADDomainInfo(
            new ADDomainIdX(domain.getDomainSID()),
            domain.getDnsName(),
            domain.getNetBiosName(),
            "CONNECTION_SERVER_DOMAIN",
            null,
            null, null);
      if(domain.getDomainType() == DomainInfo.DomainType.NoTrust) {
         domainInfo.setDomainType("NO_TRUST_DOMAIN");
      }
      return domainInfo;
   }


   /**
    * Method to populate the list of SIDs for Unauth Access Entities.
    */
   public static Set<String> populateUnauthAccessUsersSid(ViewAPIContext apiCtx, boolean checkForPrivileges) {
      Set<String> unauthUsersSidSet = new HashSet<String>();
      // With no API context there is nothing to list, so every principal is reported as not being
      // an unauthenticated-access user.
      if(apiCtx == null) {
         return unauthUsersSidSet;
      }
      UnauthenticatedAccessUserManager unauthAccessMgr =
         new UnauthenticatedAccessUserManager(apiCtx);
      UnauthenticatedAccessUserInfo[] unauthUsersList = unauthAccessMgr.list(checkForPrivileges);
      // Preparing a Set of the SIDs of all UnAuth Access Entities so that we
      // dont have to check their presence in the list for every user.
      // It is more efficient to have a Hashset as for every user we would have to do this check.
      // TODO: Change the internal APIs to allow the Sids to be fetched directly.
      for (UnauthenticatedAccessUserInfo unauthUsers : unauthUsersList) {
         // The stored user id is passed through UserOrGroupIdX and its internal id is kept. This
         // is the form compared against principal.getId() in convertPrincipalToSummaryView.
         UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(unauthUsers.getUserData().getUserId());
         String sid = userOrGroupIdX.getInternalId();
         unauthUsersSidSet.add(sid);
      }
      return unauthUsersSidSet;
   }

   /**
    * Generic Util method. For a given MO Id/Key and attributeDefinition,
    * It scans all the Objects referring to a given domain.
    * Returns 'true' in all cases where the object is associated with the domain.
    * @return boolean
    */
   private boolean areDomainUsersConfigured(AttrDefn<String> attr,
         DALObjectStore store,
         ADDomainId adDomainId) {

      boolean domainUsersConfigured = false;

      ADDomainIdX domainIdx = new ADDomainIdX(adDomainId);

      // Only objects whose attribute is set are fetched, and only that one attribute is requested.
      // Matching is by substring: any stored SID that contains the domain's internal id counts.
      AttrFilter userSidFilter = AttrFilter.NotEquals(attr, null);
      DALPagedResultControls controls = new DALPagedResultControls();
      controls.setAttrDefns(AttrDefn.asList(attr));
      // Try-with-resources closes the paged result even on the early return once a match is found.
      try (DALPagedResult pagedResult = store.filter(userSidFilter, controls)) {
         while (pagedResult.hasMore()) {
            // Results are read 100 at a time, so a match near the start avoids scanning the whole
            // store.
            List<DALPartialObject> pos = pagedResult.next(100);
            domainUsersConfigured = pos.stream()
                  .map(po -> po.get(attr))
                  .anyMatch(userSid -> userSid.contains(domainIdx.getInternalId()));
            if (domainUsersConfigured) {
               return true;
            }
         }
      }
      return domainUsersConfigured;
   }

   /**
    * Checks if user home sites configured for a given domain.
    */
   public boolean areUserHomeSitesConfiguredForDomain(ADDomainId adDomainId) {
      // This uses this.apiCtx, so it needs an instance built from a ViewAPIContext.
      DALObjectStore userHomeSiteStore = GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.USER_HOME_SITE_ENTITY_DEF.getObjectStore(
            this.apiCtx.getDALContext());
      return areDomainUsersConfigured(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_USER_SID,
            userHomeSiteStore, adDomainId);
   }

   /**
    * Checks if user policies are configured for a given domain.
    */
   public boolean areUserPoliciesConfiguredForDomain(ADDomainId adDomainId) {
      DALObjectStore policiesStore = PoliciesEntityDefinition.VDM_POLICY_OVERRIDES_ENTITY.getObjectStore(
            this.apiCtx.getDALContext());
      return areDomainUsersConfigured(PoliciesEntityDefinition.MEMBER, policiesStore, adDomainId);
   }

   /**
    * Checks if user global entitlements are configured for a given domain.
    */
   public boolean areGlobalEntitlementsConfiguredForDomain(ViewAPIContext apiCtx, ADDomainId adDomainId) {
      // Unlike its siblings, this takes the context as a parameter, so it does not depend on how
      // this instance was constructed.
      DALObjectStore globalEntitlementStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(
            apiCtx.getDALContext());
      return areDomainUsersConfigured(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_MEMBER,
            globalEntitlementStore, adDomainId);
   }

   /**
    * Checks if user local entitlements are configured for a given domain.
    * Local entitlements can be either a desktop entitlement or an application entitlement.
    */
   public boolean areLocalEntitlementsConfiguredForDomain(ADDomainId adDomainId) {
      // Short-circuits: application entitlements are not scanned once a desktop entitlement
      // matches.
      return areDesktopEntitlementsConfiguredForDomain(adDomainId) ||
            areApplicationEntitlementsConfiguredForDomain(adDomainId);
   }

   /**
    * Checks if user entitlements at desktop level are configured for a given domain.
    */
   public boolean areDesktopEntitlementsConfiguredForDomain(ADDomainId adDomainId) {
      ADDomainIdX domainIdx = new ADDomainIdX(adDomainId);

      boolean domainUsersConfigured = false;
      DALObjectStore desktopEntitlementStore = LocalDesktopEntitlementEntityDefinition.LOCAL_DESKTOP_ENTITLEMENT_ENTITY.getObjectStore(this.apiCtx.getDALContext());

      AttrFilter userSidFilter = AttrFilter.NotEquals(LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS, null);
      DALPagedResultControls controls = new DALPagedResultControls();
      controls.setAttrDefns(AttrDefn.asList(LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS));
      try (DALPagedResult pagedResult = desktopEntitlementStore.filter(userSidFilter, controls)) {
         while (pagedResult.hasMore()) {
            List<DALPartialObject> pos = pagedResult.next(100);
            for (DALPartialObject po : pos) {
               Set<String> userSids = po.get(LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS);
               // The filter excludes unset attributes, but the value is still null-checked before
               // streaming.
               if (userSids != null) {
                  domainUsersConfigured = userSids.stream().
                        anyMatch(userSid -> userSid.contains(domainIdx.getInternalId()));
                  if (domainUsersConfigured) {
                     return true;
                  }
               }
            }
         }
      }
      return domainUsersConfigured;
   }

   /**
    * Checks if user entitlements at application level are configured for a given domain.
    */
   public boolean areApplicationEntitlementsConfiguredForDomain(ADDomainId adDomainId) {
      ADDomainIdX domainIdx = new ADDomainIdX(adDomainId);

      boolean isDomainReferred = false;
      // Despite the variable name, this is the application store; the desktop store is scanned in
      // the method above.
      DALObjectStore desktopEntitlementStore = ApplicationEntityDefinition.APPLICATION_ENTITY.getObjectStore(this.apiCtx.getDALContext());

      AttrFilter userSidFilter = AttrFilter.NotEquals(ApplicationEntityDefinition.MEMBER_SIDS, null);
      DALPagedResultControls controls = new DALPagedResultControls();
      controls.setAttrDefns(AttrDefn.asList(ApplicationEntityDefinition.MEMBER_SIDS));
      try (DALPagedResult pagedResult = desktopEntitlementStore.filter(userSidFilter, controls)) {
         while (pagedResult.hasMore()) {
            List<DALPartialObject> pos = pagedResult.next(100);
            for (DALPartialObject po : pos) {
               Set<String> userSids = po.get(ApplicationEntityDefinition.MEMBER_SIDS);
               if (userSids != null) {
                  isDomainReferred = userSids.stream().
                        anyMatch(userSid -> userSid.contains(domainIdx.getInternalId()));
                  if (isDomainReferred) {
                     return true;
                  }
               }
            }
         }
      }
      return isDomainReferred;
   }

   /**
    * Checks if users of a given domain have been assigned to any machine in the inventory.
    */
   public boolean areUsersFromDomainAssignedToMachines(ADDomainId adDomainId) {
      // The same early-exit, 100-per-page substring scan is applied here to the SIDs stored on
      // each machine.
      DALObjectStore machineStore = MachineEntityDefinition.MACHINE_ENTITY.getObjectStore(this.apiCtx.getDALContext());

      ADDomainIdX domainIdx = new ADDomainIdX(adDomainId);

      AttrFilter userSidFilter = AttrFilter.NotEquals(MachineEntityDefinition.ATTR_SIDSTRINGS, null);

      DALPagedResultControls controls = new DALPagedResultControls();
      controls.setAttrDefns(AttrDefn.asList(MachineEntityDefinition.ATTR_SIDSTRINGS));

      try (DALPagedResult pagedResult = machineStore.filter(userSidFilter, controls)) {
         while (pagedResult.hasMore()) {
            List<DALPartialObject> pos = pagedResult.next(100);
            for (DALPartialObject po : pos) {
               Set<String> userSids = po.get(MachineEntityDefinition.ATTR_SIDSTRINGS);
               if (userSids != null) {
                  if (userSids.stream().
                        anyMatch(userSid -> userSid.contains(domainIdx.getInternalId()))) {
                     return true;
                  }
               }
            }
         }
      }
      return false;
   }
}
