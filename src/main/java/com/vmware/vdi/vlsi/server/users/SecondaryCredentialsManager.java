/*
 * Manages secondary domain credentials kept per owner, which is a user or group SID. Create,
 * update and delete do not write the object store here. They send named admin messages carrying
 * the owner SID, domain and username, plus an encrypted password for create and update. Get and
 * list read the store and add each entry's AD distinguished name and object GUID. Each change
 * enforces GLOBAL_CONFIG_MANAGEMENT, starts with a failed event type, switches to the success type
 * only once its message returns without error, and sends the audit event from a finally block.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.adamwrapper.objects.SecurityPrincipal;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.common.admin.AdminUtils;
import com.vmware.vdi.common.winauth.WinAuthUtils;
import com.vmware.vdi.commonutils.TimeUtil;
import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.crypto.SecurityManagerException;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.mfwj.PropertyBag;
import com.vmware.vdi.vlsi.binding.vdi.entity.SecondaryCredentialsId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.SecondaryCredentials;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.cname.vdi.users.SecondaryCredentialsCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.SecondaryCredentialsIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.users.SecondaryCredentialsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecondaryCredentialsManager {

   private static final Logger log = Logger.getLogger(SecondaryCredentialsManager.class);
   /**
    * Static helpers shared by every instance. INFO_UTIL fills info objects from store entries and
    * applies update maps to them, and DELETE_SPEC_UTIL validates delete specs.
    */
   private static final SecondaryCredentialsUtil.SecondaryCredentialsInfoUtil INFO_UTIL =
      new SecondaryCredentialsUtil.SecondaryCredentialsInfoUtil();
   private static final SecondaryCredentialsUtil.DeleteSpecUtil DELETE_SPEC_UTIL =
      new SecondaryCredentialsUtil.DeleteSpecUtil();
   private static final SecondaryCredentialsCName.SecondaryCredentialsSpecCName SPEC_CNAME =
      new SecondaryCredentialsCName.SecondaryCredentialsSpecCName();
   /**
    * Its id field name is what the invalid-argument fault cites when delete gets neither an id nor
    * a spec.
    */
   private static final SecondaryCredentialsCName.SecondaryCredentialsInfoCName INFO_CNAME =
      new SecondaryCredentialsCName.SecondaryCredentialsInfoCName();

   /**
    * Keys of the PropertyBag sent with each admin message; the password key is set only by the
    * overload that takes a password.
    */
   private static final String WINAUTH_PROPERTY_OWNER_SID = "ownersid";
   private static final String WINAUTH_PROPERTY_DOMAIN = "domain";
   private static final String WINAUTH_PROPERTY_USERNAME = "username";
   private static final String WINAUTH_PROPERTY_PASSWORD = "password";

   /**
    * The request context passed in by the caller; it supplies the DAL context for the store, the
    * AD lookups and the auth-failure counter used when a send fails.
    */
   private final ViewAPIContext ctx;
   private final DALObjectStore secondaryCredsStore;
   private final ADUtil adUtil;


   /**
    * An instance is bound to one request context; the server side builds a new one for each call.
    */
   public SecondaryCredentialsManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      this.secondaryCredsStore =
         SecondaryCredentialsEntityDefinition.SECONDARY_CREDENTIALS_ENTITY.getObjectStore(ctx.getDALContext());
      this.adUtil = new ADUtil(ctx);
   }

   /**
    * Requires GLOBAL_CONFIG_MANAGEMENT. The add message does not return an id, so the entry is
    * found afterwards by owner, domain and username. The result is null when none of the owner's entries
    * matches.
    */
   public SecondaryCredentialsId create(SecondaryCredentials.SecondaryCredentialsSpec spec)
   {
      // Starts as the failure type so that any exception is logged as a failed create, including a
      // failed permission check that happens before any attribute is set.
      EventType eventType = EventType.VLSI_SECONDARY_CREDENTIALS_CREATE_FAILED;
      Map<EventAttribute, String> eventAttributes = new HashMap<EventAttribute, String>();

      try {
         PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                     "Insufficient permission to create secondary credentials");
         // The owner attribute here is the API id string, whereas delete records the internal SID.
         eventAttributes.putAll(eventAttributes(spec.getOwnerId().getId(), spec.getDomain(), spec.getUsername()));

         String ownerSID = new UserOrGroupIdX(spec.getOwnerId()).getInternalId();
         // The password is encrypted before it goes into the message; a nonzero error in the reply
         // becomes an unexpected fault after the failed-logon delay.
         SendWSAdminMsg("domainAuthAdd", ownerSID, spec.getDomain(), spec.getUsername(), spec.getPassword());

         // Reached only after the message succeeded.
         Util.removeAuthFailCountContext(ctx);
         eventType = EventType.VLSI_SECONDARY_CREDENTIALS_CREATED;

         // list also enforces GLOBAL_CONFIG_VIEW, so the caller needs that privilege too for this
         // lookup.
         return getSecondaryCredentialsId(spec.getOwnerId(), spec.getDomain(), spec.getUsername());
      } catch (Exception e) {
         // The exception is rethrown unchanged; the finally block still sends the event with this
         // reason.
         eventAttributes.put(EventAttribute.PROP_FAILURE_REASON, e.getMessage());
         throw e;
      } finally {
         ViewAPIEventLogger eventLog = new ViewAPIEventLogger();
         eventLog.createAndSend(eventType, ctx, eventAttributes);
      }
   }

   /*
    * This method updates secondary credentials
    */
   public void update(SecondaryCredentialsId id, MapEntry[] updates) throws SecurityManagerException
   {
      // Same event pattern as create: the failure type stays until the message succeeds.
      EventType eventType = EventType.VLSI_SECONDARY_CREDENTIALS_UPDATE_FAILED;
      Map<EventAttribute, String> eventAttributes = new HashMap<EventAttribute, String>();

      try {
         PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                     "Insufficient permission to update secondary credentials");
         // get enforces GLOBAL_CONFIG_VIEW and throws an entity-not-found fault for an unknown id,
         // before any message is sent.
         SecondaryCredentials.SecondaryCredentialsInfo info = get(id);
         UserOrGroupIdX userOrGroupIdx = new UserOrGroupIdX(info.data.ownerId);
         // The updates are applied to the in-memory info read above, not written to the store
         // here; the merged values are what the message sends.
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);
         INFO_UTIL.update(info, updateMap);
         // Read after the updates, so it is whichever password the info holds once they are
         // applied.
         SecureString securePassword = info.getData().getPassword();
         // The owner attribute here is the credentials id string.
         eventAttributes.putAll(eventAttributes(id.getId(), info.data.domain, info.data.username));

         // Domain and username are the post-update values.
         SendWSAdminMsg("domainAuthUpdate", userOrGroupIdx.getInternalId(), info.data.domain, info.data.username, securePassword);

         Util.removeAuthFailCountContext(ctx);
         eventType = EventType.VLSI_SECONDARY_CREDENTIALS_UPDATED;
      } catch (Exception e) {
         eventAttributes.put(EventAttribute.PROP_FAILURE_REASON, e.getMessage());
         throw e;
      } finally {
         ViewAPIEventLogger eventLog = new ViewAPIEventLogger();
         eventLog.createAndSend(eventType, ctx, eventAttributes);
      }
   }

   public void delete(SecondaryCredentialsId id, SecondaryCredentials.DeleteSpec deleteSpec) {
      EventType eventType = EventType.VLSI_SECONDARY_CREDENTIALS_DELETE_FAILED;
      Map<EventAttribute, String> eventAttributes = new HashMap<EventAttribute, String>();

      try {
         PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                     "Insufficient permission to delete secondary credentials");
         // An id takes precedence; the spec is only read when id is null.
         if (id != null) {
            SecondaryCredentials.SecondaryCredentialsInfo info = get(id);
            UserOrGroupIdX userOrGroupIdx = new UserOrGroupIdX(info.data.ownerId);
            eventAttributes.putAll(eventAttributes(userOrGroupIdx.getInternalId(), info.data.domain, info.data.username));
            // The remove message carries no password, so it goes through the non-local send path,
            // which neither delays nor counts failures.
            SendWSAdminMsg("domainAuthRemove", userOrGroupIdx.getInternalId(), info.data.domain, info.data.username);
            eventType = EventType.VLSI_SECONDARY_CREDENTIALS_DELETED;
         } else {
            if (deleteSpec == null) {
               throw FaultUtil.createInvalidArgument(INFO_CNAME.id, "either id or spec is required");
            }
            DELETE_SPEC_UTIL.validate(deleteSpec);
            // A DNS domain name is replaced by its NetBIOS name when the map has it, for example
            // sales.corp.local becomes SALES; a name not in the map is sent as given.
            Map<String, String> domainToNetBios = WinAuthUtils.getDnsDomainNameToNetbiosMap();
            String netBiosName = domainToNetBios.get(deleteSpec.getDomain());
            netBiosName = netBiosName == null ? deleteSpec.getDomain() : netBiosName;
            UserOrGroupIdX userOrGroupIdx = new UserOrGroupIdX(deleteSpec.getOwnerId());
            eventAttributes.putAll(eventAttributes(userOrGroupIdx.getInternalId(), netBiosName, deleteSpec.getUsername()));
            SendWSAdminMsg("domainAuthRemove", userOrGroupIdx.getInternalId(), netBiosName, deleteSpec.getUsername());
            eventType = EventType.VLSI_SECONDARY_CREDENTIALS_DELETED;
         }
      } catch (Exception e) {
         eventAttributes.put(EventAttribute.PROP_FAILURE_REASON, e.getMessage());
         throw e;
      } finally {
         ViewAPIEventLogger eventLog = new ViewAPIEventLogger();
         eventLog.createAndSend(eventType, ctx, eventAttributes);
      }
   }

   public SecondaryCredentials.SecondaryCredentialsInfo get(SecondaryCredentialsId id) {
      // Needs only GLOBAL_CONFIG_VIEW, which update and delete also require through their call to
      // this method.
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW,
                  "Insufficient permission to get secondary credentials");
      SecondaryCredentialsIdX idx = new SecondaryCredentialsIdX(id);
      SecondaryCredentials.SecondaryCredentialsInfo result = new SecondaryCredentials.SecondaryCredentialsInfo();
      DALObjectStore.DALPartialObject po = null;
      // The id is set before the store read so the not-found fault can cite it.
      result.id = idx;
      try {
         po = secondaryCredsStore.get(idx.getInternalId());
         INFO_UTIL.read(result, SecondaryCredentialsEntityDefinition.SECONDARY_CREDENTIALS_ENTITY, po);
         // Null when AD has no matching user.
         result.getData().setAdDistinguishedName(getDistinguishedName(result.getData().getDomain(), result.getData().getUsername()));
         // The reference id is the entry's object GUID.
         result.setRefId((String) po.get(SecondaryCredentialsEntityDefinition.OBJECT_GUID));
         return result;
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idx, "Requested entity does not exist");
      }
   }

   public SecondaryCredentials.SecondaryCredentialsInfo[] list(UserOrGroupId ownerId) {
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW,
                  "Insufficient permission to list secondary credentials");
      List<SecondaryCredentials.SecondaryCredentialsInfo> allObjects = new ArrayList<SecondaryCredentials.SecondaryCredentialsInfo>();
      UserOrGroupIdX userOrGroupIdx = new UserOrGroupIdX(ownerId);
      // Matches the owner SID ignoring case; an owner with no entries gives an empty array.
      AttrFilter sidFilter = AttrFilter.EqualsIgnoreCase(
                  SecondaryCredentialsEntityDefinition.OWNER_SID, userOrGroupIdx.getInternalId());
      // try-with-resources closes the paged result even if reading an entry throws.
      try (DALObjectStore.DALPagedResult result = secondaryCredsStore.filter(sidFilter)) {
         for (DALObjectStore.DALPartialObject po: result) {
            SecondaryCredentials.SecondaryCredentialsInfo info = new SecondaryCredentials.SecondaryCredentialsInfo();
            // Each entry's id comes from its store object id.
            SecondaryCredentialsIdX idx = new SecondaryCredentialsIdX(po.getObjectId());
            INFO_UTIL.read(info, SecondaryCredentialsEntityDefinition.SECONDARY_CREDENTIALS_ENTITY, po);
            info.id = idx;
            info.getData().setAdDistinguishedName(getDistinguishedName(info.getData().getDomain(), info.getData().getUsername()));
            info.setRefId((String) po.get(SecondaryCredentialsEntityDefinition.OBJECT_GUID));
            allObjects.add(info);
         }
      }
      return allObjects.toArray(new SecondaryCredentials.SecondaryCredentialsInfo[allObjects.size()]);
   }

   private String getDistinguishedName(String domain, String username) {
      StringBuilder queryBuilder = new StringBuilder(domain)
                 .append("\\").append(username);
      SecurityPrincipal principal = adUtil.findUser(queryBuilder.toString());
      return principal == null ? null : principal.getDistinguishedName();
   }

   /**
    * Overload for messages without a password, used by delete; it sends through the non-local
    * path.
    */
   private void SendWSAdminMsg(String messageName, String ownerSid, String domain, String userName)
   {
      PropertyBag input = new PropertyBag();
      input.add(WINAUTH_PROPERTY_OWNER_SID, ownerSid);
      input.add(WINAUTH_PROPERTY_DOMAIN, domain);
      input.add(WINAUTH_PROPERTY_USERNAME, userName);
      SendWSAdminMsg(messageName, input);
   }

   /**
    * Overload for create and update: the password is encrypted first, and the message goes through
    * the local path with failed-logon handling.
    */
   private void SendWSAdminMsg(
               String messageName, String ownerSid, String domain, String userName, SecureString password)
   {
      PropertyBag input = new PropertyBag();
      input.add(WINAUTH_PROPERTY_PASSWORD, encrypt(password));
      input.add(WINAUTH_PROPERTY_OWNER_SID, ownerSid);
      input.add(WINAUTH_PROPERTY_DOMAIN, domain);
      input.add(WINAUTH_PROPERTY_USERNAME, userName);
      SendLocalWSAdminMsg(messageName, input);
   }

   private void SendWSAdminMsg(String messageName, PropertyBag input)
   {
      PropertyBag output = new PropertyBag();
      AdminUtils.SendAdminMsg(messageName, input, output);
      // Any nonzero error code becomes an unexpected fault carrying the code as a string and the
      // error text.
      if (output.getError() != 0) {
          throw FaultUtil.createUnexpectedFault(String.valueOf(output.getError()) , output.getErrorText());
      }
   }

   private void SendLocalWSAdminMsg(String messageName, PropertyBag input)
   {
      PropertyBag output = new PropertyBag();
      // The failure count is read before sending, so the delay is based on failures prior to this
      // attempt.
      int authFailCount = Util.getAuthFailCount(ctx);
      // Timing starts just before the send so the delay call receives the elapsed time of this
      // attempt.
      long startTime = TimeUtil.getPrecisionDurationStart();
      AdminUtils.SendLocalAdminMsg(messageName, input, output);
      if (output.getError() != 0) {
         long logonTimeTaken = TimeUtil.getPrecisionDuration(startTime, TimeUtil.Units.MILLISECONDS);
         // The delay and the counter increment happen before the fault is thrown, so the caller
         // waits on every failed attempt.
         Utility.delayForFailedLogon(authFailCount, logonTimeTaken);
         Util.incrementFailures(ctx);
         throw FaultUtil.createUnexpectedFault(String.valueOf(output.getError()) , output.getErrorText());
      }
   }

   private static Map<EventAttribute, String> eventAttributes(String ownerId,
               String domain, String username) {
      // A new map each call; null values are kept, since HashMap allows them.
      Map<EventAttribute, String> attributes = new HashMap<EventAttribute, String>();
      attributes.put(EventAttribute.PROP_DOMAIN, domain);
      attributes.put(EventAttribute.PROP_USER_NAME, username);
      attributes.put(EventAttribute.PROP_OWNER, ownerId);
      return attributes;
   }

   /**
    * Returns the first entry whose stored domain equals the given name or its NetBIOS mapping,
    * and whose stored username equals the given one, ignoring case. When there is no mapping, the
    * second test compares with null, which equalsIgnoreCase treats as false.
    */
   private SecondaryCredentialsId getSecondaryCredentialsId(UserOrGroupId ownerId, String domain, String username) {
      SecondaryCredentials.SecondaryCredentialsInfo[] allCredentials =    list(ownerId);
      // Fetched once for the whole loop.
      Map<String, String> domainToNetBios = WinAuthUtils.getDnsDomainNameToNetbiosMap();

      for (SecondaryCredentials.SecondaryCredentialsInfo info: allCredentials) {
         if ((info.getData().getDomain().equalsIgnoreCase(domain) ||
             info.getData().getDomain().equalsIgnoreCase(domainToNetBios.get(domain))) &&
             info.getData().getUsername().equalsIgnoreCase(username)) {
            return info.getId();
         }
      }
      // Null when no entry of the owner matches, for example when the stored domain differs from
      // both forms of the given one.
      return null;
   }


   private String encrypt(SecureString password) {
      // try-with-resources closes the DestroyableString once the cipher string is taken.
      try (DestroyableString encryptedPassword = DestroyableString.from(Util.secureStringAsBytes(password), true)) {
         return encryptedPassword.getCipherString();
      } catch (Exception e) {
         // Any encryption error becomes an unexpected fault with its message.
         throw FaultUtil.createUnexpectedFault(e.getMessage());
      }
   }

}
