/*
 * Stores and manages the records that let Active Directory users serve for unauthenticated access.
 * Each record lives in a local DAL store and, once pod federation is initialized, is mirrored into
 * a global store tagged with the local pod id. Public create, update and delete check admin
 * privileges, validate against the user's AD summary and the existing records, write or remove
 * entries, and send a success or failure event from a finally block. Reads pick the global or
 * local store based on federation and the caller's federated view permission, and get and list
 * redact the hybrid logon password. A new user may also be pushed as default user to every
 * connection server that has unauthenticated access enabled, and helpers copy local entries into
 * the global store or purge one pod's global entries.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.adamwrapper.ad.AdUserAuthInfo;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.certssoutil.CertSsoEnv;
import com.vmware.vdi.commonutils.TimeUtil;
import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.crypto.SecurityManagerException;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALPagedResultControls;
import com.vmware.vdi.dal.exception.ObjectAlreadyExists;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.ConnectionServer;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.Session;
import com.vmware.vdi.vlsi.binding.vdi.users.UnauthenticatedAccessUser;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerManager;
import com.vmware.vdi.vlsi.server.util.CommonUtils;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.users.UnauthenticatedAccessUserUtil;
import com.vmware.vdi.vlsi.updateutil.vdi.infrastructure.ConnectionServerUpdateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class UnauthenticatedAccessUserManager {
   private static final Logger logger = Logger.getLogger(UnauthenticatedAccessUserManager.class);
   /**
    * Shared helper that validates UnauthenticatedAccessUserInfo and maps it to and from DAL
    * partial objects, for both the local and the global entity definitions.
    */
   private static final UnauthenticatedAccessUserUtil.UnauthenticatedAccessUserInfoUtil INFO_UTIL =
                                                             new UnauthenticatedAccessUserUtil.UnauthenticatedAccessUserInfoUtil();
   /**
    * Builds and sends the audit events; create, update and delete each send one event from their
    * finally blocks.
    */
   private static final ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();
   /**
    * Compared case-insensitively with hybridLogonConfig; a non-blank value that matches neither
    * constant passes validation with no extra checks.
    */
   private final static String ATTRVAL_TRUESSO = "truesso";
   private final static String ATTRVAL_PASSWORD = "password";

   /**
    * Picks the error codes and the verb text used by validateIfUserCanBeDeleted and
    * getOpActionString.
    */
   private enum Operations {
      DELETE, UPDATE
   }

   private final ViewAPIContext context;
   /**
    * Local per-pod store, looked up by the AD_USER_ID attribute and holding one entry per user.
    */
   private final DALObjectStore unauthenticatedAccessDataStore;
   /**
    * Global store used only under pod federation, where each pod writes its own entry for a user
    * under the same GUID as its local entry.
    */
   private final DALObjectStore unauthenticatedAccessDataStoreGlobal;
   /**
    * Supplies AD summaries for validation, refreshes AD user entries after writes, and reads
    * domain and name for session display.
    */
   private final ADUserOrGroupManager adUserManager;

   /**
    * Every privilege check in this class runs against the context passed here, and both stores are
    * resolved once from its DAL context.
    */
   public UnauthenticatedAccessUserManager(ViewAPIContext context) {
      this.context = context;
      this.unauthenticatedAccessDataStore = UnauthenticatedAccessUserEntityDefinition.UNAUTHENTICATED_ACCESS_USER_ENTITY.getObjectStore(context.getDALContext());
      this.unauthenticatedAccessDataStoreGlobal = UnauthenticatedAccessUserEntityDefinition.UNAUTHENTICATED_ACCESS_USER_GLOBAL_ENTITY.getObjectStore(context.getDALContext());
      this.adUserManager = new ADUserOrGroupManager(context);
   }

   /**
    * Runs the deletion checks in UPDATE mode without the default-user error, so a pod's default
    * user can still be updated. It then runs the creation checks without the duplicate lookup,
    * because the user's own entry would match itself. The AD lookup in the creation checks also
    * fills in a blank loginName.
    */
   private void validateIfUserCanBeModified(
         UnauthenticatedAccessUser.UnauthenticatedAccessUserData userData, Boolean isDefaultUserOnPod) {
      // validate only delete and create validations, as rest are fine for update
      validateIfUserCanBeDeleted(userData.getUserId(), false,
            Operations.UPDATE, isDefaultUserOnPod);
      validateIfUserCanBeCreated(userData, false, false);
   }

   /**
    * Replaces a user's settings by validating, deleting the old entry and writing a new one.
    * createUserData allocates a fresh GUID, so the updated entry does not keep its old GUID or CN.
    * Needs global config management privilege. The event type starts as the failure type and
    * changes only after creation succeeds.
    */
   public UserOrGroupId update(
         UnauthenticatedAccessUser.UnauthenticatedAccessUserData updatedUserData) {
      PermissionUtil.enforcePrivilege(this.context,
            AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient privilege to update Unauthenticated Access User");
      EventType eventType = EventType.VLSI_UNAUTHENTICATED_ACCESS_USER_UPDATE_FAILED;

      // Runs before the try block, so an unknown userId throws an invalid-argument fault without
      // sending any event.
      UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo currUserInfo = get(updatedUserData.userId);
      // keep the current loginName when none is given
      if (updatedUserData.loginName == null) {
         updatedUserData.loginName = currUserInfo.userData.loginName;
      }

      // Passed as false, so createUserData makes this user the pod default only when it ends up as
      // the single local entry.
      Boolean isDefaultUserOnPod = false;
      try {

         // validate the entity.        
         validateIfUserCanBeModified(updatedUserData, isDefaultUserOnPod);

         // Order matters: validation runs before this delete, so rejected input leaves the old
         // entry in place. From here on, a failure in createUserData restores the previously
         // stored local entry.
         UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo storedUserInfo = getFromLocalLDAP(updatedUserData.userId);
         // Removes the local entry and, under federation, the global entry that shares its GUID.
         deleteUserData(updatedUserData.userId, currUserInfo);
         try {
            createUserData(updatedUserData, isDefaultUserOnPod);
         } catch (Throwable createError) {
            // Restoring first and then rethrowing keeps the caller's fault the original creation
            // error, not any restore error.
            restoreUserData(updatedUserData.userId, currUserInfo, storedUserInfo, isDefaultUserOnPod);
            throw createError;
         }

         // Reached only when validation, deletion and re-creation all succeeded.
         eventType = EventType.VLSI_UNAUTHENTICATED_ACCESS_USER_UPDATED;

      } catch (Throwable t) {
         // The fault is rethrown unchanged after logging, so callers see the original error type.
         logger.error(
               "Unable to update Unauthenticated Access User settings for user: "
                     + updatedUserData.loginName);
         throw t;
      } finally {
         // Sends either the updated or the update-failed event, whatever path the try block took.
         logEvent(eventType, updatedUserData);
      }
      return updatedUserData.userId;
   }

   /**
    * Best effort: every error here is logged, not thrown, so update still rethrows the creation
    * error that triggered the restore.
    */
   private void restoreUserData(UserOrGroupId userId,
         UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo currUserInfo,
         UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo storedUserInfo,
         Boolean isDefaultUserOnPod) {
      try {
         // remove any partially created entry
         deleteUserData(userId, currUserInfo);
      } catch (Throwable cleanupError) {
         // A failed cleanup is logged at debug level, and the restore still goes on to re-create
         // the stored entry.
         logger.debug("Unable to remove partial Unauthenticated Access User settings", cleanupError);
      }
      // There is nothing to re-create when the user had no local entry before the update.
      if (storedUserInfo == null) {
         return;
      }
      try {
         // Re-creation goes through createUserData again, so the restored entry gets the old data
         // under a new GUID and may again be pushed as the pod default.
         createUserData(storedUserInfo.userData, isDefaultUserOnPod);
      } catch (Throwable restoreError) {
         logger.error("Unable to restore Unauthenticated Access User settings for user: "
               + storedUserInfo.userData.loginName);
      }
   }

   private void logEvent(EventType eventType,
         UnauthenticatedAccessUser.UnauthenticatedAccessUserData userData) {
      // A blank or null loginName is reported as "Unknown userId", so an event is still sent when
      // validation failed before the name was filled in.
      String loginName = StringUtils.isNotBlank(userData.loginName) ? userData.loginName
            : "Unknown userId";

      Event event = eventLogger.create(eventType, this.context);
      event.put(EventAttribute.PROP_USER_NAME, loginName);
      eventLogger.send(event);
   }

   /**
    * Treats the user as a local-pod user, so password hybrid logon is allowed.
    */
   public UserOrGroupId create(
         UnauthenticatedAccessUser.UnauthenticatedAccessUserData userData) {
      return create(userData, false);
   }

   /**
    * Validates with the duplicate checks on, then writes the entry. When remotePodUser is true,
    * password hybrid logon is rejected. The failure event type is replaced by the created type
    * only after createUserData returns.
    */
   public UserOrGroupId create(
         UnauthenticatedAccessUser.UnauthenticatedAccessUserData userData,
         boolean remotePodUser) {
      PermissionUtil.enforcePrivilege(this.context,
            AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient privilege to create Unauthenticated Access User");

      EventType eventType = EventType.VLSI_UNAUTHENTICATED_ACCESS_USER_CREATION_FAILED;
      try {
         // validate the entity.
         validateIfUserCanBeCreated(userData, true, remotePodUser);

         // A null default flag makes the default-user push depend only on the local entry count,
         // so the first user created on a pod becomes its default.
         createUserData(userData, null);

         eventType = EventType.VLSI_UNAUTHENTICATED_ACCESS_USER_CREATED;
      } catch (Throwable t) {
         logger.error("Failed to create a unauthenticated access user : "
               + userData.loginName);
         throw t;
      } finally {
         logEvent(eventType, userData);
      }

      // loginName may have been filled in from AD during validation, but the returned id is the
      // one the caller supplied.
      return userData.userId;
   }

   /**
    * Changes userData as a side effect: it fills a blank loginName from AD and clears the hybrid
    * password when no hybrid config is set. Checks run in this order: group, duplicate id,
    * duplicate alias, kiosk user, UPN, hybrid logon, and the first failure throws.
    */
   private void validateIfUserCanBeCreated(
         UnauthenticatedAccessUser.UnauthenticatedAccessUserData userData,
         boolean checkExistingUsers, boolean remotePodUser) {
      // Every later check reads this AD summary, including the domain and login name used in fault
      // messages.
      ADUserOrGroup.ADUserOrGroupSummaryView userSummary = adUserManager
            .getSummaryView(userData.userId);

      if (StringUtils.isEmpty(userData.loginName)) {
         // no loginName given, fall back to the AD user loginName.
         userData.loginName = userSummary.getBase().loginName;
      }
      // Runs after the loginName fallback, so a group is rejected even when the caller gave a
      // loginName.
      if (userSummary.getBase().group) {
         throw FaultUtil.createInvalidRequest(
               "Active directory group %s can not be associated with "
                     + "unauthenticated access.", userSummary.getBase().displayName);
      }

      // Only create passes true; update skips these checks because the user's own entry would
      // match.
      if (checkExistingUsers) {
         // getFromLocalLDAP enforces GLOBAL_CONFIG_VIEW, so create also needs view privilege on
         // top of management privilege.
         UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo userInfo = getFromLocalLDAP(userData.userId);
         if (userInfo != null) {
            throw FaultUtil.createInvalidRequestWithErrorCode(
                  ErrorCodes.ERROR_CODES.UNAUTHENTICATED_ACCESS_USER_EXISTS.name(),
                  "Unauthenticated Access user %s already exists.",
                  userData.loginName);
         }
         // Matches login names case-insensitively across all local entries, so "Guest" collides
         // with an existing "guest" even under a different AD user.
         if (isUserAliasExistsInLocalLDAP(userData.loginName)) {
            throw FaultUtil.createInvalidRequestWithErrorCode(
                  ErrorCodes.ERROR_CODES.UNAUTHENTICATED_ACCESS_USER_ALIAS_EXISTS.name(),
                  "Unauthenticated Access user %s with same alias(LoginName) already exists.",
                  userData.loginName);
         }
      }

      if (userSummary.getBase().kioskUser) {
         throw FaultUtil
               .createInvalidRequest("Kiosk user %s cannot be associated with unauthenticated access.",
                     userSummary.getBase().loginName);
      }

      // A user without a UPN is rejected whatever hybrid logon setting is asked for.
      if (StringUtils.isEmpty(userSummary.getBase().getUserPrincipalName())) {
         throw FaultUtil
               .createInvalidRequestWithErrorCode(
                     ErrorCodes.ERROR_CODES.AD_USER_MUST_HAVE_UPN.name(),
                     "Active directory user %s must have User principal name(UPN) set in order to associate with unauthenticated access.",
                     userSummary.getBase().loginName);
      }

      // Hybrid checks run last, so a password is sent to AD only after every cheaper check has
      // passed.
      validateHybridLogonInfo(userData, userSummary, remotePodUser);
   }

   private void validateHybridLogonInfo(
         UnauthenticatedAccessUser.UnauthenticatedAccessUserData userData,
         ADUserOrGroup.ADUserOrGroupSummaryView userSummary, boolean remotePodUser) {
      // With no hybrid config, any supplied password is dropped so it never reaches the store.
      if (StringUtils.isBlank(userData.hybridLogonConfig)) {
         userData.hybridLogonPassword = null;
         return;
      }
      // The domain comes from the AD summary, not from the request, for both the TrueSSO and the
      // password paths.
      String domainFqdn = userSummary.getBase().getDomain();
      if (StringUtils.equalsIgnoreCase(userData.hybridLogonConfig, ATTRVAL_TRUESSO)) {
         // TrueSSO needs a known domain with an active connector.
         if(StringUtils.isBlank(domainFqdn)) {
            throw FaultUtil.createInvalidRequest("Failed to lookup domainFqdn for active directory user %s and"
                  + " domain %s, which is required for setting up unauthenticated access with hybrid logon(TrueSSO)",
                  userSummary.getBase().loginName,
                  userSummary.getBase().getDomain());

         }
         // The domain must be non-blank and have an active TrueSSO connector; a blank domain fails
         // first with a different message.
         if (!CertSsoEnv.hasActiveConnector(domainFqdn)) {
            throw FaultUtil
                  .createInvalidRequestWithErrorCode(
                        ErrorCodes.ERROR_CODES.TRUESSO_NOT_CONFIGURED.name(),
                        "TrueSSO must be configured for domain %s before setting up user %s"
                              + " for unauthenticated access with hybrid logon(TrueSSO)",
                        userSummary.getBase().getDomain(),
                        userSummary.getBase().loginName);
         }
         
      } else if (StringUtils.equalsIgnoreCase(userData.hybridLogonConfig,
            ATTRVAL_PASSWORD)) {
         // This is checked before the password is looked at, so a remote-pod user is rejected even
         // when a valid password is supplied.
         if (remotePodUser) {
            throw FaultUtil
                  .createInvalidRequestWithErrorCode(
                        ErrorCodes.ERROR_CODES.REMOTE_HYBRID_USER_CANNOT_BE_DEFAULT_USER.name(),
                        "Unauthenticated access user with hybrid logon Password"
                              + " of remote pod cannot be default user for this pod",
                        userSummary.getBase().loginName,
                        userSummary.getBase().getDomain());
         }
         
         // check if password is provided.
         if (userData.getHybridLogonPassword() == null) {
            throw FaultUtil
                  .createInvalidRequest("Domain password must be provide for active directory user %s of domain %s"
                        + " in order to setup unauthenticated access with hybrid logon(Password)",
                        userSummary.getBase().loginName,
                        userSummary.getBase().getDomain());
         }
         // userInfo stays null unless authentication succeeds, and the finally block releases it
         // only in that case.
         AdUserAuthInfo userInfo = null;
         long startTime = 0;
         // The context's earlier failure count is read before trying, for the delay applied after
         // a failed attempt.
         int authFailCount = Util.getAuthFailCount(context);

         try {
            // check if credentials can authenticate user in given domain
            try (DestroyableString encPw = CommonUtils.unpackSensitiveData(
                  Util.secureStringAsBytes(userData.getHybridLogonPassword()),
                  null)) {
               // The start time feeds the failure delay worked out in handleDelayDueToAuthFailure;
               // it stays 0 if the failure happens before this line.
               startTime = TimeUtil.getPrecisionDurationStart();
               userInfo = AdUserAuthInfo.authenticate(
                     userSummary.getBase().getDomain(),
                     userSummary.getBase().loginName, encPw);
               // A successful login clears the context's failure count, so later failures start
               // again from zero.
               Util.removeAuthFailCountContext(context);
            }
         } catch (SecurityManagerException secEx) {
            throw FaultUtil
                  .createInvalidRequest("Failed to decode provided domain password for active directory user %s of domain %s inorder"
                        + " to setup unauthenticated access with hybrid logon(Password), details: %s",
                        userSummary.getBase().loginName,
                        userSummary.getBase().getDomain(), secEx.getMessage());
         } catch (Exception exception) {
            // The failure counter goes up only when the delay helper returns true for this
            // exception.
            if ( Utility.handleDelayDueToAuthFailure(exception, authFailCount, startTime) ) {
               Util.incrementFailures(context);
            }
            // A blank exception message is reported as "Unknown" in the invalid-credentials fault.
            String msg = exception.getMessage();
            if (StringUtils.isBlank(msg)) {
               msg = "Unknown";
            }
            throw FaultUtil
                  .createInvalidRequestWithErrorCode(
                        ErrorCodes.ERROR_CODES.INVALID_CREDENTIALS.name(),
                        "Failed to lookup user %s using password in domain %s, which is required to"
                              + " setup unauthenticated access with hybrid logon(Password), Error details: %s",
                        userSummary.getBase().loginName,
                        userSummary.getBase().getDomain(), msg);
         } finally {
            if (userInfo != null) {
               userInfo.release();
            }
         }
      }
   }

   /**
    * Validates the info, allocates a GUID, and writes the local entry with that GUID as both GUID
    * and CN. Under federation it also writes a global entry with the same GUID plus the local pod
    * id. It then refreshes the AD user entry and may push the user as pod default. The global
    * privilege is enforced only after the local entry has been created.
    */
   private void createUserData(
         UnauthenticatedAccessUser.UnauthenticatedAccessUserData userData,
         Boolean isDefaultUserOnPod) {
      UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo userInfo = new UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo();
      userInfo.setUserData(userData);
      // Validation runs before anything is written, so invalid info leaves both stores untouched.
      INFO_UTIL.validate(userInfo);

      // create the DAL entity
      String guid = Utility.allocGUID();
      DALObjectStore.DALPartialObject po = this.unauthenticatedAccessDataStore
            .createPartialObject(guid);
      INFO_UTIL.write(userInfo,
            UnauthenticatedAccessUserEntityDefinition.UNAUTHENTICATED_ACCESS_USER_ENTITY,
            po);
      // Using the same GUID locally and globally is what lets deleteUserData find the global entry
      // with get(guid).
      po.set(UnauthenticatedAccessUserEntityDefinition.ATTR_GUID, guid);
      po.set(UnauthenticatedAccessUserEntityDefinition.ATTR_CN, guid);
      po.create();

      // create global DAL object for unauthenticated access user
      if (FederationUtil.isPodFederationInitialized()) {
         // Federated manage privilege is needed whenever federation is initialized, not just when
         // a global write would otherwise fail.
         FederationUtil.enforcePermission(this.context, null,
               AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforcePodFederationInitialized();

         DALObjectStore.DALPartialObject poGlobal = this.unauthenticatedAccessDataStoreGlobal
               .createPartialObject(guid);
         INFO_UTIL.write(
               userInfo,
               UnauthenticatedAccessUserEntityDefinition.UNAUTHENTICATED_ACCESS_USER_GLOBAL_ENTITY,
               poGlobal);
         poGlobal.set(UnauthenticatedAccessUserEntityDefinition.ATTR_GUID, guid);
         poGlobal.set(UnauthenticatedAccessUserEntityDefinition.ATTR_CN, guid);
         // The pod tag lets getSourcePodsForUnauthUserFromGlobalLDAP report owning pods and lets
         // deletePodUnauthUserEntriesInGlobalLDAP purge one pod's entries.
         poGlobal.set(UnauthenticatedAccessUserEntityDefinition.AD_POD_ID,
               new PodIdX(FederationUtil.getLMVLocalPodGuid()));
         poGlobal.create();
      }

      // refresh the AD user entry.
      adUserManager.refresh(userData.userId);

      // listFromLocalLDAP enforces GLOBAL_CONFIG_VIEW, so this step also needs view privilege.
      List<UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo> localUsers = listFromLocalLDAP();
      // A size of 1 means the entry just written is the only one, for example the first user on a
      // fresh pod; a true flag forces the push whatever the count.
      if (localUsers.size() == 1 ||(isDefaultUserOnPod != null && isDefaultUserOnPod)) {
         // set this user as defaultUser in all brokers.
         setAsDefaultUserInPod(userData.userId);
      }
   }

   /**
    * Reads from the global store only when federation is initialized and the caller has federated
    * view permission, and from the local store otherwise. Throws an invalid-argument fault when
    * nothing matches, and redacts the password on the returned object.
    */
   public UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo get(
         UserOrGroupId userId) {
      UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo alUserInfo = null;
      if (FederationUtil.isPodFederationInitialized()) {
         if (FederationUtil.checkPermission(context, null,
               AdminPrivilege.FEDERATED_LDAP_VIEW)) {
            // The global read returns the first matching entry, with sourcePods gathered from
            // every pod entry for this user and login name.
            alUserInfo = getFromGlobalLDAP(userId);
         }
         else {
            alUserInfo =  getFromLocalLDAP(userId);
         }
      }
      else {
         alUserInfo =  getFromLocalLDAP(userId);
      }
      if (alUserInfo == null) {
         throw FaultUtil.createInvalidArgument("userId",
               "No Unauthenticated Access User found for this userId");
      }
      // Redaction changes the returned object itself, so callers never see the stored password
      // value through get.
      redactHybridLogonPassword(alUserInfo);
      return alUserInfo;
   }

   /**
    * Swaps the password for Util.REDACTED_PASSWORD; entries with no userData are left as they are.
    */
   private void redactHybridLogonPassword(UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo userInfo) {
      if(null != userInfo.getUserData()) {
         userInfo.getUserData().setHybridLogonPassword(Util.REDACTED_PASSWORD);
      }
   }

   /**
    * Needs management privilege. Looks the user up, validates with the default-user check on, then
    * deletes. The lookup is inside the try block, so even an unknown userId sends a
    * deletion-failed event with "Unknown UserOrGroupId".
    */
   public void delete(UserOrGroupId userId) {

      PermissionUtil.enforcePrivilege(this.context,
            AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient privilege to delete Unauthenticated Access User.");
      EventType eventType = EventType.VLSI_UNAUTHENTICATED_ACCESS_USER_DELETION_FAILED;
      UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo userInfo = null;
      try {
         
         // validateIfUserCanBeDeleted calls get again; this first call only captures the login
         // name for logging and the event.
         userInfo = get(userId);
         // make sure the user may be deleted, else throw.
         validateIfUserCanBeDeleted(userId, true, Operations.DELETE, null);
         deleteUserData(userId, userInfo);
         eventType = EventType.VLSI_UNAUTHENTICATED_ACCESS_USER_DELETED;
      } catch (Throwable t) {
         // This local variable shadows the context field, which is why the event code below uses
         // this.context explicitly.
         String context = (userInfo != null && userInfo.userData != null) 
               ? " for user " + userInfo.userData.loginName : "";
         logger.error("Unable to delete the Unauthenticated Access User settings" + context);
         throw t;
      } finally {
         String loginName = (userInfo != null && userInfo.userData != null) 
               ? userInfo.userData.loginName : "Unknown UserOrGroupId";
         Event event = eventLogger.create(eventType, this.context);
         event.put(EventAttribute.PROP_USER_NAME, loginName);
         eventLogger.send(event);
      }
   }

   /**
    * Finds the first local entry whose AD_USER_ID matches, deletes it and remembers its GUID, then
    * deletes the global entry with that GUID. When no local entry exists, the global store is left
    * untouched. userInfo is used only in the debug message.
    */
   private void deleteUserData(UserOrGroupId userId,
         UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo userInfo) {
      // delete local DAL object 
      DALPagedResultControls resultControls = new DALPagedResultControls();
      String userGuid = null;
      // With a limit of 1, only the first matching local entry is removed.
      resultControls.setLimit(1);
      try (DALObjectStore.DALPagedResult result = this.unauthenticatedAccessDataStore
            .filter(AttrFilter
                  .Equals(UnauthenticatedAccessUserEntityDefinition.AD_USER_ID,
                        userId), resultControls)) {
         Iterator<DALObjectStore.DALPartialObject> iterator = result.iterator();
         if (iterator.hasNext()) {
            DALObjectStore.DALPartialObject po = iterator.next();
            userGuid = (String) po
                  .get(UnauthenticatedAccessUserEntityDefinition.ATTR_GUID);
            po.delete();
         }
      }

      // delete global DAL object 
      if (StringUtils.isNotEmpty(userGuid)
            && FederationUtil.isPodFederationInitialized()) {
         FederationUtil.enforcePermission(this.context, null,
               AdminPrivilege.FEDERATED_LDAP_MANAGE);
         // Find the unauth user DAL entry for the local pod in the GlobalLdap
         try {
            DALObjectStore.DALPartialObject globalPO = this.unauthenticatedAccessDataStoreGlobal.get(userGuid);
            if (globalPO != null) {
               globalPO.delete();
            }
         } catch (ObjectNotFound obf) {
            if (logger.isDebugEnabled()) {
               logger.debug(
                     "Unable to find the the Unauthenticated Access User settings in global LDAP for user: "
                           + userInfo.userData.loginName);
            }
         }
      }
   }

   /**
    * Lists with the privilege checks applied.
    */
   public UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo[] list() {
      return list(true);
   }

   /**
    * With checkForPrivileges false, all view checks are skipped and the global store is used
    * whenever federation is initialized. Every returned entry has its password redacted.
    */
   public UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo[] list(
         boolean checkForPrivileges) {
      List<UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo> result = null;

      if (FederationUtil.isPodFederationInitialized()) {
         if (!checkForPrivileges
               || FederationUtil.checkPermission(this.context, null,
                     AdminPrivilege.FEDERATED_LDAP_VIEW)) {
            // The global store can hold one entry per pod for the same user, which makes the
            // de-duplication below necessary.
            result = listFromGlobalLDAP(checkForPrivileges);

            // Drop duplicate user entries read from Global LDAP
            Collection<UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo> newResult = result.stream()
                  .collect(Collectors.toMap(info -> info.userData.getUserId() + "_" + info.userData.getLoginName(), n -> n, (o, n) -> o))
                  .values();
            if (newResult != null) {
               result = new ArrayList<>(newResult);
            }
         } else {
            result = listFromLocalLDAP(checkForPrivileges);
         }
      } else {
         result = listFromLocalLDAP(checkForPrivileges);
      }
      
      // Redaction happens after de-duplication, on the objects that are returned.
      result.forEach(this::redactHybridLogonPassword);
      
      return result
            .toArray(new UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo[result
                  .size()]);
   }

   /**
    * Needs GLOBAL_CONFIG_VIEW. Returns the first local entry for the AD id, or null when there is
    * none. It does not redact, so the stored password value is left as read. sourcePods is the
    * local pod when federated and null otherwise.
    */
   public UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo getFromLocalLDAP(
         UserOrGroupId userId) {
      PermissionUtil.enforcePrivilege(this.context,
            AdminPrivilege.GLOBAL_CONFIG_VIEW,
            "Insufficient privilege to Unauthenticated Access User Info.");

      DALPagedResultControls resultControls = new DALPagedResultControls();
      resultControls.setLimit(1);
      try (DALObjectStore.DALPagedResult result = this.unauthenticatedAccessDataStore
            .filter(AttrFilter
                  .Equals(UnauthenticatedAccessUserEntityDefinition.AD_USER_ID,
                        userId), resultControls)) {
         UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo info = new UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo();
         Iterator<DALObjectStore.DALPartialObject> iterator = result.iterator();
         if (iterator.hasNext()) {
            DALObjectStore.DALPartialObject po = iterator.next();
            INFO_UTIL.read(
                  info,
                  UnauthenticatedAccessUserEntityDefinition.UNAUTHENTICATED_ACCESS_USER_ENTITY,
                  po);
            // The reference id is derived from the entry's AD_AL_MEMBER and login name attributes,
            // not from its GUID.
            info.setRefId(getRefIdFromPo(po));
            PodId localPod = getLocalPod();
            if (localPod == null) {
               info.sourcePods = null;
            } else {
               info.sourcePods = new PodId[] { localPod };
            }
         } else {
            return null;
         }
         return info;
      }
   }

   /**
    * Returns null when federation is not initialized or the local pod GUID is unavailable, which
    * callers take to mean "no pod restriction".
    */
   public PodId getLocalPod() {
      if (!FederationUtil.isPodFederationInitialized()) {
         return null;
      }
      String podGuid = FederationUtil.getLMVLocalPodGuid();
      if (podGuid == null) {
         return null;
      }
      return new PodIdX(podGuid);
   }

   /**
    * Enforces federated view permission before checking whether federation is initialized, and
    * returns null when it is not. It reads every pod's entry for the AD id and keeps the first as
    * the result.
    */
   public UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo getFromGlobalLDAP(
         UserOrGroupId userId) {
      FederationUtil.enforcePermission(this.context, null,
            AdminPrivilege.FEDERATED_LDAP_VIEW);
      if (!FederationUtil.isPodFederationInitialized()) {
         return null;
      }

      UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo userInfo = null;
      
      try (DALObjectStore.DALPagedResult result = this.unauthenticatedAccessDataStoreGlobal.filter(
            AttrFilter
                  .Equals(UnauthenticatedAccessUserEntityDefinition.AD_USER_ID,
                        userId))) {
         for (DALObjectStore.DALPartialObject po : result) {
            UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo info = new UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo();
            INFO_UTIL.read(
                  info,
                  UnauthenticatedAccessUserEntityDefinition.UNAUTHENTICATED_ACCESS_USER_GLOBAL_ENTITY,
                  po);
            info.setRefId(getRefIdFromPo(po));
            if (userInfo == null) {
               userInfo = info;
            } else if (!StringUtils.equals(userInfo.userData.loginName, info.userData.loginName)){
               FaultUtil.createInvalidState("Conflicting entries" +
                     " from different Pods for unauthenticated user %s.",
                     userInfo.userData.loginName);
            }
            // Owning pods come from entries that match both the AD id and the first entry's login
            // name, so a pod that stored a different login name is not listed.
            userInfo.sourcePods = getSourcePodsForUnauthUserFromGlobalLDAP(userId, userInfo.userData.loginName);
         }
      }

      return userInfo;
   }

   /**
    * Collects the AD_POD_ID of every global entry matching both the AD id and the login name; two
    * pods with matching entries give an array of two.
    */
   private PodId[] getSourcePodsForUnauthUserFromGlobalLDAP(UserOrGroupId userId, String loginName) {
      List<PodId> results = new ArrayList<>();
      AttrFilter filter = AttrFilter
            .And(new AttrFilter[] {
                  AttrFilter.Equals(UnauthenticatedAccessUserEntityDefinition.AD_USER_ID, userId),
                  AttrFilter.Equals(UnauthenticatedAccessUserEntityDefinition.ATTR_LOGIN_NAME, loginName)});

      try (DALObjectStore.DALPagedResult result = this.unauthenticatedAccessDataStoreGlobal.filter(filter)) {
         UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo info = new UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo();
         for (DALObjectStore.DALPartialObject po : result) {
            INFO_UTIL.read(
                  info,
                  UnauthenticatedAccessUserEntityDefinition.UNAUTHENTICATED_ACCESS_USER_GLOBAL_ENTITY,
                  po);
            results.add((PodId)po.get(UnauthenticatedAccessUserEntityDefinition.AD_POD_ID));
         }

         return results.toArray(new PodId[results.size()]);
      }
   }
   
   public List<UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo> listFromLocalLDAP() {
      return listFromLocalLDAP(true);
   }

   /**
    * Every entry gets the local pod as its only source pod under federation, so
    * validateIfUserCanBeDeleted always accepts locally read users.
    */
   public List<UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo> listFromLocalLDAP(
         boolean checkForPrivileges) {
      List<UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo> allObjects = new ArrayList<UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo>();

      if (checkForPrivileges) {
         PermissionUtil.enforcePrivilege(this.context,
               AdminPrivilege.GLOBAL_CONFIG_VIEW,
               "Insufficient privilege to Unauthenticated Access User settings");
      }

      try (DALObjectStore.DALPagedResult result = this.unauthenticatedAccessDataStore.list()) {
         for (DALObjectStore.DALPartialObject po : result) {
            UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo info = new UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo();
            INFO_UTIL.read(
                  info,
                  UnauthenticatedAccessUserEntityDefinition.UNAUTHENTICATED_ACCESS_USER_ENTITY,
                  po);
            info.setRefId(getRefIdFromPo(po));
            PodId localPod = getLocalPod();
            if (localPod == null) {
               info.sourcePods = null;
            } else {
               info.sourcePods = new PodId[] { localPod };
            }
            allObjects.add(info);
         }
      }
      return allObjects;
   }

   /**
    * Returns an empty list when federation is not initialized. Otherwise each entry runs its own
    * extra query to fill sourcePods, so one user stored by N pods appears N times before list
    * de-duplicates.
    */
   private List<UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo> listFromGlobalLDAP(
         boolean checkForPrivileges) {
      List<UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo> allObjects = new ArrayList<UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo>();

      if (FederationUtil.isPodFederationInitialized()) {
         if (checkForPrivileges) {
            FederationUtil.enforcePermission(this.context, null,
                  AdminPrivilege.FEDERATED_LDAP_VIEW);
         }
         try (DALObjectStore.DALPagedResult result = this.unauthenticatedAccessDataStoreGlobal.list()) {
            for (DALObjectStore.DALPartialObject po : result) {
               UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo info = new UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo();
               INFO_UTIL.read(
                     info,
                     UnauthenticatedAccessUserEntityDefinition.UNAUTHENTICATED_ACCESS_USER_GLOBAL_ENTITY,
                     po);
               info.setRefId(getRefIdFromPo(po));
               info.sourcePods = getSourcePodsForUnauthUserFromGlobalLDAP(info.userData.getUserId(), info.userData.loginName);
               allObjects.add(info);
            }
         }
      }

      return allObjects;
   }

   /**
    * Each link of the chain is null-checked, so servers with missing authentication or config
    * count as disabled.
    */
   private boolean isUnauthenticatedAccessEnabledInCS(
         ConnectionServer.ConnectionServerInfo csInfo) {
      return csInfo != null
            && csInfo.authentication != null
            && csInfo.authentication.unauthenticatedAccessConfig != null
            && csInfo.authentication.unauthenticatedAccessConfig.enabled;
   }

   /**
    * Builds one update map that sets only the default user and applies it to each connection
    * server with unauthenticated access enabled; servers where it is disabled are not changed.
    */
   private void setAsDefaultUserInPod(UserOrGroupId userId) {
      ConnectionServerManager csManager = new ConnectionServerManager(
            this.context);
      ConnectionServer.ConnectionServerInfo[] csList = csManager.list();
      ConnectionServerUpdateUtil.ConnectionServerInfoUpdateUtil infoUpdateutil = new ConnectionServerUpdateUtil.ConnectionServerInfoUpdateUtil();
      infoUpdateutil.getAuthenticationUpdateUtil()
            .getUnauthenticatedAccessConfigUpdateUtil().setDefaultUser(userId);
      MapEntry[] updateMap = infoUpdateutil.getUpdateMap();
      for (ConnectionServer.ConnectionServerInfo csInfo : csList) {
         if (isUnauthenticatedAccessEnabledInCS(csInfo)) {
            csManager.update(csInfo.id, updateMap);// Existing defaultUser
                                                   // will be overwritten.
         }
      }
   }

   /**
    * With isVerb true it returns "delete" or "update" for the "Cannot ..." message, and "deleted"
    * or "updated" otherwise.
    */
   private String getOpActionString(Operations op, boolean isVerb) {
      switch (op) {
      case DELETE:
         return isVerb ? "delete" : "deleted";
      case UPDATE:
         return isVerb ? "update" : "updated";
      default:
         return "unknown";
      }
   }

   /**
    * Looks up the user through get, then, under federation, rejects users whose sourcePods lack
    * the local pod. It collects every enabled connection server whose default user is this user.
    * It throws entity-in-use only when errorIfDefaultUserOnPod is true and that list is not empty.
    */
   private void validateIfUserCanBeDeleted(UserOrGroupId userId,
         boolean errorIfDefaultUserOnPod, Operations op, Boolean isDefaultUserOnPod) {
      UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo userInfo = get(userId);

      // check if given User(userId) exists and is a unauthenticated access user
      // or not
      String errorCode = null;
      if (userInfo == null) {
         throw FaultUtil.createEntityNotFound(userId,
               "Unable to find entity for specified user.");

      }
      
      PodId localPod = getLocalPod();
      // For example, a user read from the global store with only pod B as source is rejected on
      // pod A with the other-pod error code for the given operation.
      if (localPod != null && !ArrayUtils.contains(userInfo.sourcePods, localPod)) {
         switch (op) {
         case DELETE: {
            errorCode = ErrorCodes.ERROR_CODES.USER_OF_OTHER_POD_CANNOT_BE_DELETED.name();
            break;
         }
         case UPDATE: {
            errorCode = ErrorCodes.ERROR_CODES.USER_OF_OTHER_POD_CANNOT_BE_UPDATED.name();
            break;
         }
         default:
            // do nothing
         }
         throw FaultUtil.createInvalidArgumentWithErrorCode(errorCode, "userId",
               "Unauthenticated Access user created in other pod(s) can not be " + getOpActionString(op, false));
      }

      // check if user is default user of any broker
      ConnectionServerManager csManager = new ConnectionServerManager(
            this.context);
      ConnectionServer.ConnectionServerInfo[] csList = csManager.list();
      List<ConnectionServerId> csIdsWithCurrentUserAsDefaultUser = new ArrayList<ConnectionServerId>();
      // Only servers with unauthenticated access enabled count; a disabled server that still names
      // this user as default does not block the operation.
      for (ConnectionServer.ConnectionServerInfo csInfo : csList) {
         if (isUnauthenticatedAccessEnabledInCS(csInfo)) {
            if (UserOrGroupIdX.equals(csInfo.getAuthentication()
                  .getUnauthenticatedAccessConfig().getDefaultUser(), userId)) {
               csIdsWithCurrentUserAsDefaultUser.add(csInfo.getId());
            }
         }
      }
      if (isDefaultUserOnPod != null) {
         isDefaultUserOnPod = !csIdsWithCurrentUserAsDefaultUser.isEmpty();
      }
      if (errorIfDefaultUserOnPod) {
         if (!csIdsWithCurrentUserAsDefaultUser.isEmpty()) {
            switch (op) {
            case DELETE: {
               errorCode = ErrorCodes.ERROR_CODES.DEFAULT_BROKER_USER_CANNOT_BE_DELETED
                     .name();
               break;
            }
            case UPDATE: {
               errorCode = ErrorCodes.ERROR_CODES.DEFAULT_BROKER_USER_CANNOT_BE_UPDATED
                     .name();
               break;
            }
            default:
               // do nothing
            }
            // The fault carries the ids of every blocking connection server, so the caller can see
            // which brokers to reconfigure.
            throw FaultUtil.createEntityInUseWithErrorCode(
                  errorCode,
                  userId,
                  csIdsWithCurrentUserAsDefaultUser,
                  "Cannot " + getOpActionString(op, true)
                        + " unauthenticated user since user being used as default user for broker(s)");
         }
      }
   }
   
   /**
    * Returns false for a null id and otherwise checks the global store under federation and the
    * local store without it. No privilege is checked here. With a limit of 1, any remaining count
    * above zero means the user is configured.
    */
   public boolean isUnaunthenticatedAccessUser (UserOrGroupId userId) {
      if (userId == null) {
         return false;
      }
      DALObjectStore dalObjStore = null ;
      if (FederationUtil.isPodFederationInitialized()) {
         dalObjStore = unauthenticatedAccessDataStoreGlobal;
      }
      else {
         dalObjStore = unauthenticatedAccessDataStore;
      }
      
      AttrFilter filter = AttrFilter.Equals(UnauthenticatedAccessUserEntityDefinition.AD_USER_ID, userId);
      
      DALPagedResultControls resultControls = new DALPagedResultControls();
      resultControls.setLimit(1);
      try (DALObjectStore.DALPagedResult result = dalObjStore.filter(filter, resultControls)) {
         return result.remainingCount().intValue() > 0;
      }
   }
   
   /**
    * Needs federation to be initialized and synced, then management privilege. Copies every local
    * entry into the global store under the same GUID, tagged with the local pod, and entries that
    * already exist are only logged. Any other failure is logged and swallowed, so the method
    * returns normally either way.
    */
   public void createPodUnauthUserEntriesInGlobalLDAP() {

      FederationUtil.enforcePodFederationInitializedAndSynced();

      PermissionUtil.enforcePrivilege(this.context,
               AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient privilege to create user entries in Global LDAP");

      logger.debug("Migrating the unauth user entities into Global LDAP");

      PodId localPodId = new PodIdX(FederationUtil.getLMVLocalPodGuid());

      try (DALObjectStore.DALPagedResult result = this.unauthenticatedAccessDataStore.list()){
         List<UserOrGroupId> userIds = new ArrayList<>();
         for (DALObjectStore.DALPartialObject po : result) {
            UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo info = new UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo();

            INFO_UTIL.read(
                  info,
                  UnauthenticatedAccessUserEntityDefinition.UNAUTHENTICATED_ACCESS_USER_ENTITY,
                  po);
            // Get the unauth user guid.
            String guid = (String) po.get(UnauthenticatedAccessUserEntityDefinition.ATTR_GUID);
            // Reusing the local GUID keeps deleteUserData's global lookup by GUID working for
            // migrated entries.
            DALObjectStore.DALPartialObject globalPO = this.unauthenticatedAccessDataStoreGlobal.createPartialObject(guid);
            if (globalPO != null) {
               INFO_UTIL.write(
                     info,
                     UnauthenticatedAccessUserEntityDefinition.UNAUTHENTICATED_ACCESS_USER_GLOBAL_ENTITY,
                     globalPO);
               globalPO.set(UnauthenticatedAccessUserEntityDefinition.ATTR_GUID, guid);
               globalPO.set(UnauthenticatedAccessUserEntityDefinition.ATTR_CN, guid);
               globalPO.set(UnauthenticatedAccessUserEntityDefinition.AD_POD_ID, localPodId);

               // create, ignore if already exist
               try {
                  globalPO.create();
               } catch (ObjectAlreadyExists oae) {
                  logger.info("Unauth user entry with guid " + guid
                        + " already exists in Global Ldap");
               }
               userIds.add(info.getUserData().getUserId());
            }
         }
         // AD refreshes run only after the whole loop, so a failure partway through skips every
         // refresh.
         userIds.forEach(adUserManager::refresh);
      } catch (Throwable t) {
         logger.error("Failed to migrate the unauth user entities into Global LDAP");
         logger.debug("Failed to migrate the unauth user entities into Global LDAP", t);
         return;
      }

      logger.debug("Successfully migrated the unauth user entities into Global LDAP");
   }
   
   /**
    * Needs either federated manage or global config management. Deletes every global entry whose
    * pod DN is the given pod's DN. Failures are logged and swallowed, and entries deleted before a
    * failure stay deleted.
    */
   public void deletePodUnauthUserEntriesInGlobalLDAP(PodId podId) {

      FederationUtil.enforceAtLeastOnePermission(context, null,
            AdminPrivilege.FEDERATED_LDAP_MANAGE,
            AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient privilege to delete user entries in Global LDAP");

      String podCn = new PodIdX(podId).getInternalId();
      
      if (logger.isDebugEnabled()) {
         logger.debug("Deleting the local unauth user entities in the Global LDAP for pod " + podCn);
      }

      // Entries are matched by the pod's DN built from its internal id, not by the pod id value
      // written at creation.
      String podDn = GlobalLDAPObjectStoreFactories.POD.getDN(podCn);
      AttrFilter finalFilter = AttrFilter.Equals(UnauthenticatedAccessUserEntityDefinition.AD_POD_DN,podDn);
      try (DALObjectStore.DALPagedResult result = unauthenticatedAccessDataStoreGlobal.filter(finalFilter)) {
         for (DALObjectStore.DALPartialObject po : result) {
            if (po != null) {
               po.delete();
            }
         }
      } catch (Throwable t) {
         logger.error("Failed to delete the local unauth user entities in the Global LDAP for pod " + podCn);
         if (logger.isDebugEnabled()) {
            logger.debug("Failed to delete the local unauth user entities in the Global LDAP for pod " + podCn, t);
         }
         return;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Successfully deleted the local unauth user entities in the Global LDAP for pod " + podCn);
      }
   }

   /**
    * Only APPLICATION sessions, compared case-insensitively, with a non-null userId are changed.
    * The user name becomes domain, a backslash, then name; for example domain EXAMPLE and name
    * guest1 give "EXAMPLE\guest1". Other sessions keep their names.
    */
   public void updateUserNameforUnauthenticatedSession(String sessionType,
         UserOrGroupId userId, Session.SessionNamesData sessionNamesData) {
      // for application sessions set the user name as domain\name
      if ("APPLICATION".equalsIgnoreCase(sessionType)) {
         if (userId != null) {
            ADUserOrGroup.ADUserOrGroupBase userBase = adUserManager.getBase(
                  userId, false);
            sessionNamesData.setUserName(userBase.getDomain() + "\\" + userBase.getName());
         }
      }
   }

   /**
    * Runs a case-insensitive login name match over the local store with no result limit; any match
    * counts as an existing alias.
    */
   private boolean isUserAliasExistsInLocalLDAP(String loginName) {
      try (DALObjectStore.DALPagedResult result = unauthenticatedAccessDataStore
            .filter(AttrFilter
                  .EqualsIgnoreCase(UnauthenticatedAccessUserEntityDefinition.ATTR_LOGIN_NAME,
                        loginName))) {
         if (!result.hasMore()) {
            return false;
         }
         return true;
      }
   }

   /**
    * Combines the entry's AD_AL_MEMBER and login name values through Util.generateUUIDString to
    * produce the reference id set on every read.
    */
   private String getRefIdFromPo(DALObjectStore.DALPartialObject po) {
      return  Util.generateUUIDString(
            (String) po.get(UnauthenticatedAccessUserEntityDefinition.AD_AL_MEMBER),
            (String) po.get(UnauthenticatedAccessUserEntityDefinition.ATTR_LOGIN_NAME));
   }
}
