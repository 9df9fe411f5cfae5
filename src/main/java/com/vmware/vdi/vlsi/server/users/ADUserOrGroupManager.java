package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.adamwrapper.ad.AdUserAuthInfo;
import com.vmware.vdi.adamwrapper.ad.HorizonAdServiceClient;
import com.vmware.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.ldap.VDIContextFactory;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.common.admin.AdminException;
import com.vmware.vdi.common.admin.AdminUtils;
import com.vmware.vdi.common.winauth.UserContext;
import com.vmware.vdi.common.winauth.UserContextFactory;
import com.vmware.vdi.common.winauth.WinAuthChangePasswordException;
import com.vmware.vdi.common.winauth.WinAuthCodifiedException;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.common.winauth.WinAuthUserInfo;
import com.vmware.vdi.common.winauth.WinAuthUtils;
import com.vmware.vdi.commonutils.TimeUtil;
import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.crypto.SecurityManagerException;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sharedkeypairman.KeyPairUtils;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidDomainCredentials;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.fault.ViewRuntimeFault;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup.ADGroupInfo;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup.ADUserChangePasswordSpec;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup.ADUserCredentialSpec;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup.ADUserInfo;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup.ADUserOrGroupBase;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup.ADUserOrGroupExtendedData;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup.ADUserOrGroupInfo;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup.ADUserOrGroupSummaryView;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup.ADUserOrGroupView;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.vdi.users.ADUserOrGroupUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import static com.vmware.vdi.admin.be.roles.AdminPrivilege.FEDERATED_LDAP_VIEW;
import static com.vmware.vdi.commonutils.Truncate.truncateUserName;
import static com.vmware.vdi.dal.AttrFilter.NotEquals;
import static com.vmware.vdi.vlsi.server.users.UserOrGroupEntityDefinition.ATTR_LDAP_DESC;
import static com.vmware.vdi.vlsi.server.users.UserOrGroupEntityDefinition.ATTR_LDAP_MACHINE_DNS;
import static com.vmware.vdi.vlsi.server.users.UserOrGroupEntityDefinition.DESC_DISPLAY_NAME;
import static com.vmware.vdi.vlsi.server.users.UserOrGroupEntityDefinition.DESC_DN;
import static com.vmware.vdi.vlsi.server.users.UserOrGroupEntityDefinition.DESC_GROUP;
import static com.vmware.vdi.vlsi.server.users.UserOrGroupEntityDefinition.DESC_IS_GROUP;
import static com.vmware.vdi.vlsi.server.users.UserOrGroupEntityDefinition.DESC_NBDOMAIN;
import static com.vmware.vdi.vlsi.server.users.UserOrGroupEntityDefinition.DESC_OBJECT_GUID;
import static com.vmware.vdi.vlsi.server.users.UserOrGroupEntityDefinition.DESC_USER;
import static com.vmware.vdi.vlsi.server.users.UserOrGroupEntityDefinition.GLOBAL_FSP_ENTITY_DEF;
import static com.vmware.vdi.vlsi.server.users.UserOrGroupEntityDefinition.LOCAL_FSP_ENTITY_DEF;
import static com.vmware.vdi.vlsi.server.util.CommonUtils.unpackSensitiveData;
import static com.vmware.vdi.vlsi.server.util.Util.secureStringAsBytes;

public class ADUserOrGroupManager {
   private final static Logger log = Logger.getLogger(ADUserOrGroupManager.class);
   private final ViewAPIContext apiCtx;
   private static final ADUserOrGroupUtil.ADUserOrGroupBaseUtil AD_USER_BASE_UTIL = new ADUserOrGroupUtil.ADUserOrGroupBaseUtil(
      "base");
   private static final ADUserOrGroupUtil.ADUserOrGroupSummaryViewUtil AD_USER_SUMMARY_VIEW_UTIL = new ADUserOrGroupUtil.ADUserOrGroupSummaryViewUtil();
   private final DALObjectStore localFSPStore;
   private final DALObjectStore globalFSPStore;
   private final ADUtil adUtil;
   private final static int MAX_USERNAME_LENGTH = 20;

   public ADUserOrGroupManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
      final DALContext dalContext = apiCtx.getDALContext();
      // Both stores are bound to this API context's DAL context, which is used for all lookups and
      // writes here.
      localFSPStore = LOCAL_FSP_ENTITY_DEF.getObjectStore(dalContext);
      globalFSPStore = GLOBAL_FSP_ENTITY_DEF.getObjectStore(dalContext);
      adUtil = new ADUtil(apiCtx);
   }

   /**
    * Returns the base and extended data of a user or group.
    *
    * @param entityId
    * @return
    */
   public ADUserOrGroupInfo get(UserOrGroupId entityId) {
      final UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(entityId);
      final ADUserOrGroupInfo retVal = new ADUserOrGroupInfo();
      retVal.setId(entityId);
      retVal.setBase(getBase(entityId, false));
      retVal.setExtendedData(getExtendedData(userOrGroupIdX));
      return retVal;
   }

   /**
    * Bulk version of #get(entityId).
    *
    * @param entityIds
    * @return
    */
   public ADUserOrGroupInfo[] getInfos(UserOrGroupId[] entityIds) {
      final ADUserOrGroupInfo[] retVals = new ADUserOrGroupInfo[entityIds.length];
      for (int i = 0; i < retVals.length; ++i) {
         // Any failure aborts the whole batch, unlike getSummaryViews, which skips ids that are
         // not found.
         retVals[i] = get(entityIds[i]);
      }
      return retVals;
   }

   /**
    * Returns the summary view of a user or group.
    *
    * @param entityId
    * @return
    */
   public ADUserOrGroupSummaryView getSummaryView(UserOrGroupId entityId) {
      ADUserOrGroupSummaryView retVal = new ADUserOrGroupSummaryView();
      retVal.setId(entityId);
      retVal.setBase(getBase(entityId, false));
      return retVal;
   }

   /**
    * getView
    *
    * @param entityId
    * @return
    */
   public ADUserOrGroupView getView(UserOrGroupId entityId) {
      final UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(entityId);
      ADUserOrGroupView retVal = new ADUserOrGroupView();
      retVal.setId(entityId);
      retVal.setBase(getBase(entityId, false));
      retVal.setExtendedData(getExtendedData(userOrGroupIdX));

      // get groups
      List<UserOrGroupIdX> groupSids = adUtil.listGroupsForUserFromAD(userOrGroupIdX);
      ADUserOrGroupSummaryView[] groupSVs = new ADUserOrGroupSummaryView[groupSids.size()];
      int index = 0;
      // A group that cannot be found is logged and skipped. index counts only the filled slots.
      for (UserOrGroupId groupSid : groupSids) {
         try {
            groupSVs[index] = getSummaryView(groupSid);
            index++;
         } catch (EntityNotFound ex) {
            log.warn("AD Group search failed or dropped for {}. Reason: {}", groupSid, ex.getErrorMessage());
         }
      }
      // This trims the unfilled tail. For example, with 3 groups and 1 not found, the result holds
      // 2 views.
      retVal.setGroupSVs(Arrays.copyOf(groupSVs, index));
      return retVal;
   }

   /**
    * Returns summary views for given user entities
    *
    * @param entityIds - user Ids
    * @return summary views of the entities that were found, possibly empty.
    */
   public ADUserOrGroupSummaryView[] getSummaryViews(UserOrGroupId[] entityIds) {
      List<ADUserOrGroupSummaryView> response = new ArrayList<>(entityIds.length);
      UserOrGroupId id = null;
      for (int i = 0; i < entityIds.length; i++) {
         try {
            // id is assigned before the lookup so that the catch logs the id that failed.
            id = entityIds[i];
            response.add(getSummaryView(id));
         } catch (EntityNotFound ex) {
            log.warn("Failed to retrieve {} information. Reason: {}",
               new UserOrGroupIdX(id).getInternalId(),
               ex.getErrorMessage());
         }
      }
      // Ids that are not found are omitted, so the result can be shorter than the input or empty.
      return response.toArray(new ADUserOrGroupSummaryView[response.size()]);
   }

   /**
    * getViews
    *
    * @param entityIds
    * @return retVals
    */
   public ADUserOrGroupView[] getViews(UserOrGroupId[] entityIds) {
      ADUserOrGroupView[] retVals = new ADUserOrGroupView[entityIds.length];
      for (int i = 0; i < retVals.length; ++i) {
         // As in getInfos, one failing id fails the whole call.
         retVals[i] = getView(entityIds[i]);
      }
      return retVals;
   }

   /**
    * Force updates the basic information of a user/group to FSP. First it updates the
    * Global FSP (when privileged and pod federation is initialized) and then updates local FSP.
    * A failed global update only errors out if the local update fails too.
    *
    * @param entityId user id
    */
   public ADUserOrGroupSummaryView refresh(UserOrGroupId entityId) {
      final UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(entityId);
      ADUserOrGroupSummaryView retVal = null;
      try {
         // With invalid domain credentials retVal stays null, so neither FSP is written and null
         // is returned. Callers such as updateFSP and refreshUsersOrGroups have to accept a null
         // view.
         retVal = adUtil.getUserOrGroupSummaryViewFromAD(userOrGroupIdX, false);
      } catch (InvalidDomainCredentials credentials) {
         //Ignore; nothing is refreshed in this case
      }
      boolean isPrivilegedToManageGlobalFSP =
         (PermissionUtil.checkPrivilegeOnAnyFolder(apiCtx, AdminPrivilege.FEDERATED_LDAP_MANAGE)
            && (FederationUtil.isPodFederationInitialized()));
      Exception globalFSPException = null;
      // The global store is written before the local one. A global failure is only remembered
      // here, so the local write is still attempted.
      if (retVal != null) {
         /* Attempting to update all FSPs. */
         if (isPrivilegedToManageGlobalFSP) {
            try {
               updateGlobalFSPs(apiCtx, Collections.singletonList(retVal));

            } catch (Exception ex) {
               globalFSPException = ex;
               /* Ignore for now and try updating local FSP. */

            }
         }
         try {
            updateLocalFSPs(apiCtx, Collections.singletonList(retVal));
         } catch (Exception e) {
            // This branch is reached whenever the global update was not attempted. When it was
            // attempted, a local failure is
            // rethrown only if the global update also failed; otherwise it is dropped and the
            // refreshed view is still returned.
            if (isPrivilegedToManageGlobalFSP == false) {
               log.error("Unable to update FSP {} in local AD LDS ", entityId);
               log.debug("Unable to update FSP in local AD LDS ", e);
               // EntityNotFound is rethrown unchanged so its FSP_NOT_FOUND error code reaches the
               // caller. Any other local failure becomes a generic runtime fault naming the
               // display name.
               if (e instanceof EntityNotFound) {
                  throw e;
               }
               throw FaultUtil.createViewRuntimeFault("User general information failed to get updated for %s", retVal.getBase().displayName);
            } else {
               if (globalFSPException != null) {
                  log.debug("Unable to update FSP in local and global AD LDS ", globalFSPException);
                  log.debug("Unable to update FSP in local and global AD LDS ", e);
                  throw e;
               }
            }
         }
      }
      return retVal;
   }

   /**
    * Bulk operation of #refresh(entityId).
    *
    * @param entityIds
    */
   public ADUserOrGroupSummaryView[] refreshUsersOrGroups(UserOrGroupId[] entityIds) throws PartialFailureFault {
      if (ArrayUtils.isEmpty(entityIds)) {
         // refresh all entries in local and global AD LDS.
         try {
            AdminUtils.updateAllUserFSPs(null);
         } catch (AdminException e) {
            throw FaultUtil.createUnexpectedFault("Unable to refresh FSP entries.", e);
         }
         return null;
      }
      BulkOperationTracker<?> opTracker = new BulkOperationTracker<>(entityIds);
      ADUserOrGroupSummaryView[] retVals = new ADUserOrGroupSummaryView[entityIds.length];
      for (int i = 0; i < retVals.length; ++i) {
         // A failed id leaves a null slot and is recorded in the tracker. An id whose domain
         // credentials are invalid also leaves null but counts as a success.
         try {
            retVals[i] = refresh(entityIds[i]);
            opTracker.addSuccess();
         } catch (Exception ex) {
            opTracker.addException(ex);
         }
      }
      // This runs only after every id has been attempted, so one failure does not stop the rest.
      opTracker.checkForFault("Unable to refresh all users and groups");
      return retVals;
   }

   /**
    * Same as #getBase(entityId, true).
    *
    * @param entityId
    * @return
    */
   public ADUserOrGroupBase getBase(UserOrGroupId entityId) {
      return getBase(entityId, true);
   }

   /**
    * Retrieve user from FSP, global first, then local. If user does not exist, get the user from
    * Active Directory and return it.
    */
   public ADUserOrGroupBase getUserInfoFromFSP(UserOrGroupId userOrGroupId) {
      UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(userOrGroupId);
      final String sid = userOrGroupIdX.getInternalId();
      DALPartialObject fspPO = null;
      try {
         // Unlike getBase, the global store is read here with no privilege or federation check.
         // updateFSP is called with checkForPrivileges false.
         try {
            fspPO = globalFSPStore.get(sid);
         } catch (ObjectNotFound ex) {
            /* If it is not in global, then it should be in local. */
         }
         if (fspPO == null) {
            fspPO = localFSPStore.get(sid);
         }
      } catch (ObjectNotFound onf) {
         /* Ignore, handled in updateFSP */
         fspPO = null;
      }

      ADUserOrGroupBase retVal = updateFSP(fspPO, userOrGroupIdX, false);
      if (retVal != null) {
         // The unauthenticated-access flag is always reported false here, without asking
         // UnauthenticatedAccessUserManager.
         retVal.setUnauthenticatedAccessUser(false);
         retVal.setDescription(null);
         retVal.setInFolder(null);
         retVal.setPhone(null);
      }
      return retVal;
   }

   /**
    * Reads the user or group from the FSP in AD LDS, the global one first when checking
    * privileges allows it. If no entry is found, the data is read from AD.
    * An incomplete entry is refreshed from AD first.
    *
    * @param entityId
    * @return
    */
   public ADUserOrGroupBase getBase(UserOrGroupId entityId, boolean checkForPrivileges) {
      final UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(entityId);
      final String sid = userOrGroupIdX.getInternalId();
      final UnauthenticatedAccessUserManager unauthAccessMgr = new UnauthenticatedAccessUserManager(apiCtx);
      DALPartialObject fspPO = null;
      try {
         // The global store is consulted only when privileges are checked, FEDERATED_LDAP_VIEW is
         // held and federation is initialized. Otherwise only the local entry is used.
         if (checkForPrivileges && FederationUtil.checkPermission(apiCtx, null, FEDERATED_LDAP_VIEW)
            && FederationUtil.isPodFederationInitialized()) {
            // This inner catch lets a global miss fall through to the local lookup. A local miss
            // is caught by the outer handler and leaves fspPO null.
            try {
               fspPO = globalFSPStore.get(sid);
            } catch (ObjectNotFound ex) {
               /* If it is not in global, then it should be in local. */
            }
         }
         if (fspPO == null) {
            fspPO = localFSPStore.get(sid);
         }
      } catch (ObjectNotFound onf) {
         /* ignore, handled in updateFSP. */
         fspPO = null;
      }
      ADUserOrGroupBase retVal = updateFSP(fspPO, userOrGroupIdX, checkForPrivileges);
      if (retVal != null) {
         // Description, folder and phone are always cleared on the returned base, whichever path
         // produced it.
         retVal.setUnauthenticatedAccessUser(unauthAccessMgr.isUnaunthenticatedAccessUser(entityId));
         retVal.setDescription(null);
         retVal.setInFolder(null);
         retVal.setPhone(null);
      }
      return retVal;
   }

   /* An FSP is incomplete if it is missing or lacks the description,
    * DN, object GUID or NetBIOS domain.
    */
   public static boolean isIncompleteFSP(DALPartialObject fspPO) {
      // A missing entry counts as incomplete, which sends updateFSP to AD. Empty strings count as
      // missing, and so does an empty description map.
      if (fspPO == null)
         return true;
      @SuppressWarnings("unchecked")
      final Map<String, String> descriptionMap = (Map<String, String>) fspPO.get(ATTR_LDAP_DESC);
      if (descriptionMap == null || descriptionMap.isEmpty())
         return true;
      final String distinguishedName = fspPO.get(DESC_DN);
      if (StringUtils.isEmpty(distinguishedName))
         return true;
      final String objectGuid = fspPO.get(DESC_OBJECT_GUID);
      if (StringUtils.isEmpty(objectGuid))
         return true;
      final String nbdomain = fspPO.get(DESC_NBDOMAIN);
      if (StringUtils.isEmpty(nbdomain))
         return true;

      return false;
   }

   public ADUserOrGroupBase updateFSP(DALPartialObject fspPO, UserOrGroupIdX userOrGroupIdX,
                                      boolean checkForPrivileges) {
      if (fspPO == null) {
         // A missing entry means neither store had the SID, so the base comes straight from AD.
         // Nothing is written to the FSP on this path.
         return adUtil.getUserOrGroupSummaryViewFromAD(userOrGroupIdX, checkForPrivileges).getBase();
      }
      // An incomplete entry is refreshed from AD first. If the refresh returns null (invalid
      // credentials), the stored partial entry is read and returned below.
      if (isIncompleteFSP(fspPO)) {
         try {
            ADUserOrGroupSummaryView summaryView = refresh(userOrGroupIdX);
            if (summaryView != null) {
               return summaryView.getBase();
            }
         } catch (ViewRuntimeFault ex) {
            String errorMessage = ex.getErrorMessage();
            // Only a missing FSP is rethrown. A vanished AD object is logged, and any other
            // ViewRuntimeFault is swallowed; in both cases the possibly incomplete stored entry is
            // returned.
            if (errorMessage.contains(ErrorCodes.ERROR_CODES.FSP_NOT_FOUND.toString())) {
               throw ex; /* if local or global FSP is missing from AD LDS */
            }
            if (errorMessage.contains(ErrorCodes.ERROR_CODES.AD_USER_OR_GROUP_NOT_FOUND.toString())) {
               /* Stale entry in local or global AD LDS. Log it and return what the FSP holds. */
               log.error("Stale user found in AD LDS, ", ex.getMessage());
               log.trace("Stale user found in AD LDS, ", ex);
            }
         }
      }
      ADUserOrGroupBase retVal = new ADUserOrGroupBase();
      AD_USER_BASE_UTIL.read(retVal, LOCAL_FSP_ENTITY_DEF, fspPO);
      return retVal;
   }

   /**
    * Returns the extended data, looking up whether the entity is a group.
    *
    * @param entityId
    * @return
    */
   public ADUserOrGroupExtendedData getExtendedData(UserOrGroupIdX entityId) {
      // This reads the base without a privilege check, only to decide whether the group counts are
      // needed.
      final ADUserOrGroupBase base = getBase(entityId, false);
      return getExtendedData(entityId, base.isGroup());
   }

   /**
    * Returns the group memberships and, for groups, the user and subgroup counts.
    */
   public ADUserOrGroupExtendedData getExtendedData(UserOrGroupIdX userOrGroupId, boolean isGroup) {
      ADUserOrGroupExtendedData retVal = new ADUserOrGroupExtendedData();
      if (isGroup) {
         int userCount = 0;
         int groupCount = 0;

         // Each member is counted as a user or a subgroup according to its group flag. For
         // example, 5 members with 2 groups give userCount 3 and subgroupCount 2.
         List<ADUserOrGroupSummaryView> members = adUtil.listUsersForGroupFromAD(userOrGroupId);
         for (ADUserOrGroupSummaryView member : members) {
            if (member.getBase().group)
               groupCount++;
            else
               userCount++;
         }
         retVal.setUserCount(userCount);
         retVal.setSubgroupCount(groupCount);
      }

      // Group memberships are filled for users and groups alike.
      List<UserOrGroupIdX> groupIds = adUtil.listGroupsForUserFromAD(userOrGroupId);
      retVal.setGroupMemberships(groupIds.toArray(new UserOrGroupId[groupIds.size()]));
      return retVal;
   }

   /**
    * Validates a user name and password against Windows AD
    *
    * @param userCredential
    * @throws InvalidCredentialsFault
    */
   public void validateCredentials(ADUserCredentialSpec userCredential) {
      {
         long startTime = 0;
         // previous authentication failure count
         int authFailCount = Util.getAuthFailCount(apiCtx);
         if (HorizonAdServiceClient.getInstance().isFeatureEnabled()) {
            AdUserAuthInfo userInfo = null;
            // The try-with-resources closes the unpacked password when the block ends, whether
            // authentication succeeded or threw.
            try (DestroyableString encryptedPassword = unpackSensitiveData(
                  secureStringAsBytes(userCredential.password),
                  null)) {
               // The delay is measured from this point. If unpacking the password throws first,
               // startTime is still 0 when it reaches handleDelayDueToAuthFailure.
               startTime = TimeUtil.getPrecisionDurationStart();
               userInfo = AdUserAuthInfo.authenticate(userCredential.getDomain(), userCredential.getUsername(),
                     encryptedPassword);
               Util.removeAuthFailCountContext(apiCtx);
            } catch (WinAuthCodifiedException wace) {
               // Throttle only for bad password
               if (Utility.handleDelayDueToAuthFailure(wace, authFailCount, startTime)) {
                  Util.incrementFailures(apiCtx);
               }
               log.warn("unable to validate", wace);
               throw FaultUtil.createInvalidCredentialsFault(
                     String.valueOf(wace.getCode()), wace.getMessage());
            } catch (Exception e) {
               // Check if we need to throttle the request in case of bad password
               if (Utility.handleDelayDueToAuthFailure(e, authFailCount, startTime)) {
                  Util.incrementFailures(apiCtx);
               }
               log.error("unable to validate credentials: {}", e.getMessage());
               log.debug("unable to validate credentials", e);
               throw FaultUtil.createUnexpectedFault(e.getMessage());
            } finally {
               if (userInfo != null) {
                  userInfo.release();
               }
            }
         } else {
            {
               UserContext userCtx = null;
               try (DestroyableString encryptedPassword = unpackSensitiveData(
                     secureStringAsBytes(userCredential.getPassword()),
                     null)) {
                  startTime = TimeUtil.getPrecisionDurationStart();
                  userCtx = UserContextFactory.userContext(userCredential.getDomain(),
                        userCredential.getUsername(),
                        encryptedPassword.getCipherString());

                  Util.removeAuthFailCountContext(apiCtx);
               } catch (WinAuthCodifiedException wace) {
                  // Throttle only for bad password
                  if (Utility.handleDelayDueToAuthFailure(wace, authFailCount, startTime)) {
                     Util.incrementFailures(apiCtx);
                  }
                  log.warn("unable to validate", wace);
                  throw FaultUtil.createInvalidCredentialsFault(
                        String.valueOf(wace.getCode()), wace.getMessage());
               } catch (WinAuthException wae) {

                  log.error("unable to validate credentials: {}", wae.getMessage());
                  log.debug("unable to validate credentials", wae);
                  throw FaultUtil.createUnexpectedFault(wae.getMessage());
               } catch (SecurityManagerException se) {
                  log.error("unable to decrypt credentials", se.getMessage());
                  throw FaultUtil.createUnexpectedFault(se.getMessage());
               } finally {
                  if (userCtx != null) {
                     userCtx.release();
                     userCtx = null;
                  }
               }
            }
         }
      }
   }

   /**
    * End user authentication.
    *
    * @param userCredential
    * @return
    */
   public ADUserInfo authenticate(ADUserCredentialSpec userCredential) {

      VDIContext ctx = null;

      try {
         // fault if user protectedPasswordKey is null for end user login
         if (userCredential.protectedPasswordKey == null) {
            throw FaultUtil.createInvalidArgument("protectedPasswordKey",
               "Can't be null for end user login.");
         }
         // fault if user keyId is null for end user login
         if (userCredential.keyId == null) {
            throw FaultUtil.createInvalidArgument("keyID", "Can't be null for end user login.");
         }

         log.debug("Attempting to authenticate user: {} in domain: {}", userCredential.username,
            userCredential.domain);

         // decrypt the password with the protected password key
         byte[] decryptedPassword = KeyPairUtils.decryptPassword(
            Util.fromSecureString(userCredential.getPassword()),
            userCredential.protectedPasswordKey,
            userCredential.keyId);

         ctx = VDIContextFactory.VDIContext(
            userCredential.getUsername(),
            new String(decryptedPassword, StandardCharsets.UTF_8),
            userCredential.getDomain()
         );

         log.debug("Successfully authenticated user {}", userCredential.getUsername());

         return getUserInfo(ctx);
      } catch (ADAMConnectionFailedException e) {
         log.error("unable to authenticate user {}", userCredential.getUsername(), e);
         throw FaultUtil.createUnexpectedFault(String.valueOf(e.getErrorCode()),
            "Unable to authenticate user. Detailed error message: %s", e.getMessage());
      } catch (Exception e) {
         log.error("unable to authenticate user {}", userCredential.getUsername(), e);
         throw FaultUtil.createUnexpectedFault(e, "Unable to authenticate user");
      } finally {
         VDIContext.release(ctx);
         ctx = null;
      }
   }

   /**
    * Change end user password.
    *
    * @param spec
    * @return
    */
   public ADUserInfo changePassword(ADUserChangePasswordSpec spec) {

      VDIContext ctx = null;

      try {
         // fault if user protectedPasswordKey is null for changing password
         if (spec.protectedPasswordKey == null) {
            throw FaultUtil.createInvalidArgument("protectedPasswordKey",
                  "Can't be null for changing user password.");
         }
         // fault if user keyId is null for changing password
         if (spec.keyId == null) {
            throw FaultUtil.createInvalidArgument("keyID",
                  "Can't be null for changing user password.");
         }

         String userNameIn = spec.getUsername();
         String domain = spec.getDomain();
         // The user might come as UPN; map it to domain and user name
         if ((userNameIn != null) && (AdminUtils.isAUpn(userNameIn))) {
            log.trace("Attempting to authenticate user with upn: {}", truncateUserName(userNameIn));
            String sid = WinAuthUtils.upnToSID(userNameIn);
            log.trace("The UPN {} has been found to have the sid {}", truncateUserName(userNameIn), sid);
            WinAuthUserInfo info = WinAuthUtils.getUserInformationFromSid(sid);
            log.trace("The UPN {} has been mapped to domain= {} ,username= {}",
                    truncateUserName(userNameIn), info.getDomainName(), info.getUserName());
            userNameIn = info.getUserName();
            domain = info.getDomainName();
         }
         // A non-UPN name longer than 20 characters is cut to its first 20. For example, a
         // 25-character name keeps characters 0 to 19.
         String username = getLegacyUsername(userNameIn);

         log.debug("Attempting to change password for user: {} in domain: {}",
               username, domain);

         // decrypt the passwords with the protected password key
         byte[] decryptedOldPassword = KeyPairUtils.decryptPassword(
               Util.fromSecureString(spec.getOldPassword()),
               spec.protectedPasswordKey,
               spec.keyId);

         byte[] decryptedNewPassword = KeyPairUtils.decryptPassword(
               Util.fromSecureString(spec.getNewPassword()),
               spec.protectedPasswordKey,
               spec.keyId);

         String newPassword = new String(decryptedNewPassword, StandardCharsets.UTF_8);

         UserContext.changePassword(
               username,
               domain,
               new String(decryptedOldPassword, StandardCharsets.UTF_8),
               newPassword
         );

         log.debug("Successfully changed password for user {}", username);

         // The context is opened with the new password after the change succeeds. The returned
         // info therefore comes from a login that uses the new password.
         ctx = VDIContextFactory.VDIContext(
               username,
               newPassword,
               domain
         );

         return getUserInfo(ctx);
      } catch (ADAMConnectionFailedException e) {
         log.error("Unable to change user's password: {}", e.getMessage());
         log.debug("Unable to change user's password", e);
         throw FaultUtil.createUnexpectedFault(String.valueOf(e.getErrorCode()),
               "Unable to change user's password. Detailed error message: %s", e.getMessage());
      } catch (WinAuthChangePasswordException e) {
         log.error("Unable to change user's password: {}", e.getMessage());
         log.debug("Unable to change user's password", e);
         throw FaultUtil.createUnexpectedFault(String.valueOf(e.getErrorCode()),
               "Unable to change user's password. Detailed error message: %s", e.getMessage());
      } catch (Exception e) {
         log.error("Unable to change user's password: {}", e.getMessage());
         log.debug("Unable to change user's password", e);
         throw FaultUtil.createUnexpectedFault(e, "Unable to change user's password");
      } finally {
         VDIContext.release(ctx);
         ctx = null;
      }
   }


   /**
    * Returns username trimmed to 20 characters if it is longer than that and not a UPN.
    * @param userIn
    * @return
    */
   private String getLegacyUsername(String userIn) {
      String userName = null;
      // A null name is returned as null. A UPN is never trimmed, whatever its length.
      if ((userIn != null) && (userIn.length() > MAX_USERNAME_LENGTH) && !AdminUtils.isAUpn(userIn)) {
         userName = userIn.substring(0, MAX_USERNAME_LENGTH);
         log.debug("Trimming username {} to {} characters, now {}", truncateUserName(userIn), MAX_USERNAME_LENGTH, userName);
      } else {
         userName = userIn;
      }

    return userName;
   }


   /**
    * Builds the user info of the authenticated user in the given context.
    *
    * @param ctx
    * @return
    * @throws WinAuthException
    */
   private ADUserInfo getUserInfo(VDIContext ctx) throws WinAuthException {

      // This local ADUtil hides the field. It is bound to the authenticated user's context, not to
      // the API caller's context.
      ADUtil adUtil = new ADUtil(ctx);
      UserContext userCtx = ctx.getUserContext();

      String userSID = userCtx.getUserSID();

      // groupSIDs come from the user's login token, while groupInfo comes from an AD lookup. The
      // two lists need not match.
      String[] groupSIDs = (String[]) userCtx.getUserSIDs().stream().toArray(String[]::new);
      UserOrGroupIdX id = new UserOrGroupIdX(userSID);
      ADGroupInfo[] groupInfo = null;

      String[] guids = adUtil.getGroupsGuidForUserFromAD(id);

      // groupInfo stays null when AD returns no GUIDs. getEntitlementGroup returns an empty array
      // in the same case.
      if ((guids != null) && (guids.length > 0)) {
         groupInfo = new ADGroupInfo[guids.length];
         for (int i = 0; i < guids.length; i++) {
            groupInfo[i] = new ADGroupInfo(guids[i]);
         }
      }

      final ADUserOrGroupSummaryView summaryView = adUtil.getUserOrGroupSummaryViewFromAD(id);
      final ADUserOrGroupBase base = summaryView.getBase();

      return new ADUserInfo(base.getSid() , base.getFormattedGuid(), groupInfo,
            base.getLoginName(), base.getUserPrincipalName(), userCtx.getUserDomain(), groupSIDs);
   }

   /**
    * Attempts to fetch user or group from local AD LDS.
    *
    * @param ctx    context of the calling API
    * @param userIdX user's internal object id (SID)
    */
   public static ADUserOrGroupSummaryView getUserOrGroupSummaryViewFromLocalLDAP(ViewAPIContext ctx,
                                                                                 UserOrGroupIdX userIdX) {
      ADUserOrGroupSummaryView adUserSV = new ADUserOrGroupSummaryView();
      final DALObjectStore localFSPStore = LOCAL_FSP_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      try {
         // A missing local entry becomes EntityNotFound instead of returning an empty view.
         final DALPartialObject localFSPPo = localFSPStore.get(userIdX.getInternalId());
         adUserSV.setId(userIdX);
         AD_USER_SUMMARY_VIEW_UTIL.read(adUserSV, LOCAL_FSP_ENTITY_DEF, localFSPPo);
         return adUserSV;
      } catch (ObjectNotFound onf) {
         throw FaultUtil.createEntityNotFound(userIdX, "User or group not found in local LDAP");
      }
   }

   /**
    * Attempts to fetch user or group from global AD LDS.
    *
    * @param ctx    context of the calling API
    * @param userIdX user's internal object id (SID)
    */
   public static ADUserOrGroupSummaryView getUserOrGroupSummaryViewFromGlobalLDAP(ViewAPIContext ctx,
                                                                                  UserOrGroupIdX userIdX) {
      ADUserOrGroupSummaryView adUserSV = new ADUserOrGroupSummaryView();
      final DALObjectStore globalFSPStore = GLOBAL_FSP_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      try {
         // A missing global entry becomes EntityNotFound instead of returning an empty view.
         final DALPartialObject globalFSPPo = globalFSPStore.get(userIdX.getInternalId());
         adUserSV.setId(userIdX);
         AD_USER_SUMMARY_VIEW_UTIL.read(adUserSV, GLOBAL_FSP_ENTITY_DEF, globalFSPPo);
         return adUserSV;
      } catch (ObjectNotFound onf) {
         throw FaultUtil.createEntityNotFound(userIdX, "User or group not found in global LDAP");
      }
   }

   /**
    * Updates the given users' information in the global FSPs.
    *
    * @param ctx   - call context
    * @param views - list of users information(as summary view) to be updated.
    */
   public static void updateGlobalFSPs(ViewAPIContext ctx, List<ADUserOrGroupSummaryView> views) {
      updateFSPs(GLOBAL_FSP_ENTITY_DEF, ctx, views);
   }

   /**
    * Updates the given users' information in the local FSPs.
    *
    * @param ctx   - call context
    * @param views - list of users information(as summary view) to be updated.
    */
   public static void updateLocalFSPs(ViewAPIContext ctx, List<ADUserOrGroupSummaryView> views) {
      updateFSPs(LOCAL_FSP_ENTITY_DEF, ctx, views);
   }

   /**
    * Worker for updateLocal or UpdateGlobal FSPs.
    *
    * @param fspDefinition - Local/Global - DALEntityDefinition
    * @param ctx           - call context
    * @param views         - list of users information(as summary view) to be updated.
    */
   public static void updateFSPs(
      DALEntityDefinition fspDefinition,
      ViewAPIContext ctx,
      List<ADUserOrGroupSummaryView> views) {
      // Global writes require FEDERATED_LDAP_MANAGE and an initialized federation. Both are
      // checked before any entry is touched.
      if (fspDefinition == GLOBAL_FSP_ENTITY_DEF) {
         FederationUtil.enforcePermissionOnAnyFolder(ctx, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforcePodFederationInitialized();
      }
      for (ADUserOrGroupSummaryView view : views) {
         ADUserOrGroupBase base = view.getBase();
         /* Update the existing fspPO; a missing one is an error. */
         final String sid = new UserOrGroupIdX(view.getId()).getInternalId();
         final DALPartialObject fspPo;
         try {
            // Entries are only updated, never created. A missing SID throws FSP_NOT_FOUND, and
            // entries earlier in the list stay written.
            fspPo = fspDefinition.getObjectStore(ctx.getDALContext()).get(sid);
         } catch (ObjectNotFound onf) {
            String adLdsInstanceType = fspDefinition == GLOBAL_FSP_ENTITY_DEF ? "global" : "local";
            throw FaultUtil.createEntityNotFoundWithErrorCode(
               ErrorCodes.ERROR_CODES.FSP_NOT_FOUND.name(), view.getId(),
               "FSP does not exist in %s AD LDS", adLdsInstanceType);
         }
         AD_USER_BASE_UTIL.write(base, fspDefinition, fspPo);
         // The login name is stored under the group or the user attribute, depending on isGroup.
         if (base.isGroup()) {
            fspPo.set(DESC_GROUP, base.getLoginName());
         } else {
            fspPo.set(DESC_USER, base.getLoginName());
         }
         fspPo.write();
      }
   }

   /**
    * Return the group infos, built from the group GUIDs, for a given user
    *
    * @param entityId : user id
    */
   public ADUserOrGroup.ADGroupInfo[] getEntitlementGroup(UserOrGroupId entityId) {
      UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(entityId);
      String[] guids = adUtil.getGroupsGuidForUserFromAD(userOrGroupIdX);

      if ((guids != null) && (guids.length > 0)) {
         ADUserOrGroup.ADGroupInfo[] infos = new ADUserOrGroup.ADGroupInfo[guids.length];
         for (int i = 0; i < guids.length; i++) {
            infos[i] = new ADUserOrGroup.ADGroupInfo(guids[i]);
         }
         return infos;
      }
      // The result is never null; no GUIDs give an empty array.
      return new ADUserOrGroup.ADGroupInfo[0];
   }



   /**
    * Goes through the local FSPs that have a display name and a machine DNS name and are not
    * groups, and puts each entity with its display name into the given map.
    *
    * @param userOrGroupIdToDisplayNameMap
    */
   public void populateDisplayNamesFromLocalFSP(Map<UserOrGroupId, String> userOrGroupIdToDisplayNameMap) {
      /* Attributes of interest */
      AttrFilter displayNameFilter = NotEquals(DESC_DISPLAY_NAME, null);
      // Only non-group entries that have both a display name and a machine DNS name are selected.
      AttrFilter groupFilter = NotEquals(DESC_IS_GROUP, true);
      AttrFilter machineFilter = NotEquals(ATTR_LDAP_MACHINE_DNS, null);

      /* Filter query */
      try (DALPagedResult userOrGroupIdPOMap = localFSPStore.filter(
         AttrFilter.And(displayNameFilter, groupFilter, machineFilter))) {
         // Entries are added to the caller's map; an id already present has its display name
         // overwritten. The paged result is closed when the loop ends.
         for (DALPartialObject po : userOrGroupIdPOMap) {
            String displayName = po.get(DESC_DISPLAY_NAME);
            UserOrGroupIdX entityId = new UserOrGroupIdX(po.getObjectId());
            userOrGroupIdToDisplayNameMap.put(entityId, displayName);
         }
      }
   }
}
