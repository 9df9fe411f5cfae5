/*
 * Implements create, delete, get, list and update of GSSAPI authenticator objects in the
 * LDAP-backed DAL store, plus a lookup of the authenticator assigned to a connection server. Each
 * public operation first enforces a global-config privilege on the caller's context. It then works
 * through one of two stores built from the entity definitions: the write store for changes, and
 * the read store, which also carries connection-server DNs and the object GUID, for reporting.
 * Create and update push login-as-current-user settings to the assigned connection servers through
 * ConnectionServerManager; successful changes are recorded as events and failures are logged.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALObjectStore.DALPagedResult;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GSSAPIAuthenticatorId;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.GSSAPIAuthenticator.GSSAPIAuthenticatorInfo;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.GSSAPIAuthenticator.GSSAPIAuthenticatorSpec;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.GSSAPIAuthenticatorIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.solbevo.vdi.vlsi.server.vdi.infrastructure.GSSAPIAuthenticatorUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GSSAPIAuthenticatorManager {
   private static final Logger logger = Logger.getLogger(GSSAPIAuthenticatorManager.class);
   private static final ViewAPIEventLogger EVENT = new ViewAPIEventLogger();
   private static final GSSAPIAuthenticatorUtil.GSSAPIAuthenticatorSpecUtil SPEC_UTIL = new GSSAPIAuthenticatorUtil.GSSAPIAuthenticatorSpecUtil();
   private static final GSSAPIAuthenticatorUtil.GSSAPIAuthenticatorInfoUtil INFO_UTIL = new GSSAPIAuthenticatorUtil.GSSAPIAuthenticatorInfoUtil();
   private final ViewAPIContext ctx;
   /**
    * Both stores are built once per manager from the context's DAL context.
    */
   private final DALObjectStore authenticatorStore;
   private final DALObjectStore authenticatorReadStore;

   public GSSAPIAuthenticatorManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      this.authenticatorStore = GSSAPIAuthenticatorEntityDefinition.GSSAPI_AUTHENTICATOR_DEFN.getObjectStore(ctx.getDALContext());
      this.authenticatorReadStore = GSSAPIAuthenticatorEntityDefinition.GSSAPI_AUTHENTICATOR_READ_DEFN.getObjectStore(ctx.getDALContext());
   }

   /**
    * Loads from the write store when isUpdate is true and from the read store otherwise. Both a
    * missing object and an object of another LDAP class become an entity-not-found fault for idX.
    */
   private DALPartialObject getPartialObject(GSSAPIAuthenticatorIdX idX, boolean isUpdate) {
      try {
         DALPartialObject po = isUpdate ? this.authenticatorStore.get(idX.getInternalId()) : this.authenticatorReadStore.get(idX.getInternalId());
         // An id can resolve to an object that is not a GSSAPI authenticator; such objects are
         // rejected the same way as missing ones.
         if (!LocalLDAPObjectStoreFactories.GSSAPI_AUTHENTICATOR.isInstance(po)) {
            throw new ObjectNotFound();
         } else {
            return po;
         }
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idX, "Unable to find GSSAPI Authenticator.", new Object[0]);
      }
   }

   /**
    * Sets a null trigger mode to DISABLED, matching the transform's default, so the validate step
    * that follows in create sees a concrete mode.
    */
   private void defaultIfNullCreationSpec(GSSAPIAuthenticatorSpec spec) {
      if (spec.general.triggerMode == null) {
         spec.general.triggerMode = "DISABLED";
      }

   }

   private GSSAPIAuthenticatorInfo populate(GSSAPIAuthenticatorId id, DALPartialObject po) {
      return this.populateGSSAPIAuthenticatorInfo(po, id);
   }

   private GSSAPIAuthenticatorInfo populateGSSAPIAuthenticatorInfo(DALPartialObject po, GSSAPIAuthenticatorId gssapiAuthenticatorId) {
      // Holds ids derived from the stored DNs; it may be null or empty when no server is assigned.
      Set<ConnectionServerId> csDNs = (Set)po.get(GSSAPIAuthenticatorEntityDefinition.CONNECTION_SERVER_IDS);
      GSSAPIAuthenticatorInfo result = new GSSAPIAuthenticatorInfo();
      INFO_UTIL.read(result, GSSAPIAuthenticatorEntityDefinition.GSSAPI_AUTHENTICATOR_READ_DEFN, po);
      // The id and refId are set after the generic read, the refId from the GUID attribute that
      // only the read definition exposes.
      result.id = gssapiAuthenticatorId;
      result.setRefId((String)po.get(GSSAPIAuthenticatorEntityDefinition.OBJECT_GUID));
      // Only the first assigned connection server is reported.
      if (csDNs != null && !csDNs.isEmpty()) {
         result.setConnectionServers(new ConnectionServerId[]{(ConnectionServerId)(csDNs.iterator()).next()});
      }

      return result;
   }

   /**
    * Checks the privilege, defaults and validates the spec, and writes and creates the object
    * under a new GSSAPIAuthenticatorIdX. It then assigns each listed connection server to it and
    * returns the new id.
    */
   public GSSAPIAuthenticatorId create(GSSAPIAuthenticatorSpec spec) {
      boolean success = false;

      GSSAPIAuthenticatorIdX id = new GSSAPIAuthenticatorIdX();
      GSSAPIAuthenticatorIdX createdId;
      try {
         PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to create a GSSAPI Authenticator.");
         this.defaultIfNullCreationSpec(spec);
         SPEC_UTIL.validate(spec);
         DALPartialObject po = this.authenticatorStore.createPartialObject(id.getInternalId());
         SPEC_UTIL.write(spec, GSSAPIAuthenticatorEntityDefinition.GSSAPI_AUTHENTICATOR_DEFN, po);
         // The object is stored before any connection server is touched; if a later
         // connection-server update throws, the authenticator stays created while the failure is
         // logged and rethrown.
         po.create();
         if (spec.connectionServers != null) {
            ConnectionServerManager csMgr = new ConnectionServerManager(this.ctx);

            for (ConnectionServerId csId : spec.connectionServers) {
               // Three settings per server: the authenticator reference, plus gssAPIEnabled and
               // discloseServicePrincipalName, both set to the spec's enableLoginAsCurrentUser. A
               // spec with false assigns the server but leaves GSSAPI disabled on it.
               MapEntry[] map = new MapEntry[3];
               map[0] = new MapEntry();
               map[1] = new MapEntry();
               map[2] = new MapEntry();
               map[0].key = "authentication.gssAPIConfig.gssAPIAuthenticator";
               map[0].value = id;
               map[1].key = "authentication.gssAPIConfig.gssAPIEnabled";
               map[1].value = spec.general.enableLoginAsCurrentUser;
               map[2].key = "general.discloseServicePrincipalName";
               map[2].value = spec.general.enableLoginAsCurrentUser;
               csMgr.update(csId, map);
            }
         }

         success = true;
         createdId = id;
      } catch (Throwable e) {
         Map<EventAttribute, String> attrs = new EnumMap<>(EventAttribute.class);
         if (!success) {
            logger.info("Unable to create GSS API authenticator.");
         } else {
            attrs.put(EventAttribute.PROP_GSSAPI_AUTHENTICATOR_ID, id.getId());
            EVENT.createAndSend(EventType.GSSAPI_AUTHENTICATOR_CREATED, this.ctx, attrs);
         }

         throw e;
      }

      // On the normal path, the created event carries the new id as its only attribute.
      Map<EventAttribute, String> attrs = new EnumMap<>(EventAttribute.class);
      if (!success) {
         logger.info("Unable to create GSS API authenticator.");
      } else {
         attrs.put(EventAttribute.PROP_GSSAPI_AUTHENTICATOR_ID, id.getId());
         EVENT.createAndSend(EventType.GSSAPI_AUTHENTICATOR_CREATED, this.ctx, attrs);
      }

      return createdId;
   }

   /**
    * Deletes an authenticator only when no connection server still references it.
    */
   public void delete(GSSAPIAuthenticatorId id) {
      boolean success = false;
      DALPartialObject po = null;

      try {
         PermissionUtil.enforcePrivilege(this.ctx, id, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to delete a GSSAPI Authenticator.");
         GSSAPIAuthenticatorIdX idX = new GSSAPIAuthenticatorIdX(id);
         // Only the DN attribute is loaded, which is all the in-use check needs.
         Collection<AttrDefn<?>> attrDefns = AttrDefn.asList(new AttrDefn[]{GSSAPIAuthenticatorEntityDefinition.CONNECTION_SERVER_DNS});
         po = this.authenticatorStore.get(idX.getInternalId(), attrDefns);
         Set<String> connectionServerDns = (Set)po.get(GSSAPIAuthenticatorEntityDefinition.CONNECTION_SERVER_DNS);
         // A non-empty DN set means at least one server points here; the fault carries those DNs
         // and nothing is deleted. Example: one referencing server gives a one-element set and an
         // invalid-request fault.
         if (connectionServerDns != null && !connectionServerDns.isEmpty()) {
            throw FaultUtil.createInvalidRequest("Unable to delete GSSAPI Authenticator as it is in use by at least one connection server.", new Object[]{id, connectionServerDns});
         }

         po.delete();
         success = true;
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(id, "Unable to find GSSAPI Authenticator", new Object[0]);
      } finally {
         Map<EventAttribute, String> attrs = new EnumMap<>(EventAttribute.class);
         if (success) {
            EVENT.createAndSend(EventType.GSSAPI_AUTHENTICATOR_DELETED, this.ctx, attrs);
         } else {
            logger.info("Unable to delete GSS API authenticator : {}", new Object[]{id.getId()});
         }

      }

   }

   public GSSAPIAuthenticatorInfo get(GSSAPIAuthenticatorId id) {
      PermissionUtil.enforcePrivilege(this.ctx, id, AdminPrivilege.GLOBAL_CONFIG_VIEW, "Insufficient privilege to retrieve a GSSAPI Authenticator.");
      GSSAPIAuthenticatorIdX idX = new GSSAPIAuthenticatorIdX(id);
      // Reads through the read store so the result includes refId and the connection server.
      DALPartialObject po = this.getPartialObject(idX, false);
      GSSAPIAuthenticatorInfo info = this.populate(idX, po);
      if (info == null) {
         throw FaultUtil.createEntityNotFound(id, "Failed to find GSSAPI Authenticator.", new Object[0]);
      } else {
         return info;
      }
   }

   public GSSAPIAuthenticatorInfo[] list() {
      PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW, "Insufficient privilege to list GSSAPI Authenticators.");
      List<GSSAPIAuthenticatorInfo> result = new ArrayList<>();

      // try-with-resources closes the paged result even if populating an entry throws.
      try (DALPagedResult pr = this.authenticatorReadStore.list()) {
         for (DALPartialObject po : pr) {
            // Each entry's id is rebuilt from its stored object id.
            GSSAPIAuthenticatorInfo gssapiAuthenticatorInfo = this.populate(new GSSAPIAuthenticatorIdX(po.getObjectId()), po);
            if (gssapiAuthenticatorInfo != null) {
               result.add(gssapiAuthenticatorInfo);
            }
         }
      }

      return result.toArray(new GSSAPIAuthenticatorInfo[result.size()]);
   }

   /**
    * Reads the current info, applies the key/value updates to a copy, and pushes the
    * login-as-current-user flag to its connection servers. It then writes the result through the
    * write store.
    */
   public void update(GSSAPIAuthenticatorId id, MapEntry[] updates) {
      boolean success = false;
      DALPartialObject po = null;
      GSSAPIAuthenticatorInfo originalInfo = null;
      GSSAPIAuthenticatorInfo updatedInfo = null;

      try {
         PermissionUtil.enforcePrivilege(this.ctx, id, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to update a GSSAPI Authenticator.");
         GSSAPIAuthenticatorIdX idX = new GSSAPIAuthenticatorIdX(id);
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);
         po = this.getPartialObject(idX, true);
         // Field values come from the read-store object, while the write-store object po is the
         // one written back.
         DALPartialObject readPo = this.getPartialObject(idX, false);
         // Populating twice from the same object gives two separate instances: one kept as the
         // baseline for the change event, one modified by the update map.
         originalInfo = this.populate(idX, readPo);
         updatedInfo = this.populate(idX, readPo);
         INFO_UTIL.update(updatedInfo, updateMap);
         ConnectionServerManager csMgr = new ConnectionServerManager(this.ctx);
         if (updatedInfo != null) {
            // Each connection server on the updated info gets gssAPIEnabled and
            // discloseServicePrincipalName set to the updated enableLoginAsCurrentUser; with none
            // listed, the loop body never runs.
            for (ConnectionServerId csId : updatedInfo.connectionServers != null ? updatedInfo.connectionServers : new ConnectionServerId[0]) {
               MapEntry[] map = new MapEntry[2];
               map[0] = new MapEntry();
               map[1] = new MapEntry();
               map[0].key = "authentication.gssAPIConfig.gssAPIEnabled";
               map[0].value = updatedInfo.general.enableLoginAsCurrentUser;
               map[1].key = "general.discloseServicePrincipalName";
               map[1].value = updatedInfo.general.enableLoginAsCurrentUser;
               csMgr.update(csId, map);
            }

            // Connection servers are updated before the authenticator is written, so a failing
            // csMgr.update leaves the stored authenticator unchanged.
            INFO_UTIL.write(updatedInfo, GSSAPIAuthenticatorEntityDefinition.GSSAPI_AUTHENTICATOR_DEFN, po);
            po.write();
            success = true;
         }
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(id, "Failed to find GSSAPI Authenticator.", new Object[0]);
      } finally {
         Map<EventAttribute, String> commonAttrs = new EnumMap<>(EventAttribute.class);
         commonAttrs.put(EventAttribute.PROP_GSSAPI_AUTHENTICATOR_ID, id.getId());
         if (success) {
            // The change event compares the baseline and updated info and is sent only after a
            // successful write.
            if (originalInfo != null && updatedInfo != null) {
               EVENT.createAndSendChanges(EventType.GSSAPI_AUTHENTICATOR_UPDATED, this.ctx, commonAttrs, INFO_UTIL, originalInfo, updatedInfo);
            }
         } else {
            logger.info("Unable to update GSS API authenticator : {}", new Object[]{id.getId()});
         }

      }

   }

   /**
    * Returns the id of the authenticator whose reported connection server equals csId, or null
    * when none matches. It goes through list, so the caller needs view privilege. Each populated
    * info reports at most its first connection server, so only that server is compared.
    */
   public GSSAPIAuthenticatorId getGssapiAuthenticationBycsId(ConnectionServerId csId) {
      GSSAPIAuthenticatorInfo[] gssAPIAuthInfos = this.list();
      if (gssAPIAuthInfos.length > 0) {
         for (GSSAPIAuthenticatorInfo info : gssAPIAuthInfos) {
            ConnectionServerId[] connectionServerIds = info.connectionServers;
            if (connectionServerIds == null) {
               continue;
            }

            for (ConnectionServerId connectionServerId : connectionServerIds) {
               if (connectionServerId.equals(csId)) {
                  return info.id;
               }
            }
         }
      }

      return null;
   }
}
