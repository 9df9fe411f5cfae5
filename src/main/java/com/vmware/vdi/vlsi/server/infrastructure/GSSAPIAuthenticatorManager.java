/*
 * Manages GSSAPI authenticator records in the object store for the admin API: create, delete, get,
 * list and update, plus a lookup by connection server. The constructor builds a writable store and
 * a read store from the context's DAL context; writes go through the first, and get and list read
 * through the second. Building an info object cross-checks the connection server list, and if no
 * connection server points at the authenticator the record is deleted and null is returned, so get
 * reports not found and list skips it. Create and update push settings to the referenced
 * connection servers, and each mutating call sends an event or logs a failure in a finally block.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import static com.vmware.vdi.vlsi.server.infrastructure.GSSAPIAuthenticatorEntityDefinition.GSSAPI_AUTHENTICATOR_DEFN;
import static com.vmware.vdi.vlsi.server.infrastructure.GSSAPIAuthenticatorEntityDefinition.GSSAPI_AUTHENTICATOR_READ_DEFN;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GSSAPIAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.ConnectionServer.ConnectionServerInfo;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GSSAPIAuthenticator.GSSAPIAuthenticatorInfo;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GSSAPIAuthenticator.GSSAPIAuthenticatorSpec;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.GSSAPIAuthenticatorIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.GSSAPIAuthenticatorUtil.GSSAPIAuthenticatorInfoUtil;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.GSSAPIAuthenticatorUtil.GSSAPIAuthenticatorSpecUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GSSAPIAuthenticatorManager {

   private static final Logger logger = Logger.getLogger(GSSAPIAuthenticatorManager.class);

   private final static ViewAPIEventLogger EVENT = new ViewAPIEventLogger();

   /**
    * Used only by create, to validate the spec and copy it into the new partial object.
    */
   private final static GSSAPIAuthenticatorSpecUtil SPEC_UTIL = new GSSAPIAuthenticatorSpecUtil();

   /**
    * Reads, updates and writes info objects, and is also passed to the event logger so it can diff
    * the original and updated info.
    */
   private final static GSSAPIAuthenticatorInfoUtil INFO_UTIL = new GSSAPIAuthenticatorInfoUtil();


   private final ViewAPIContext ctx;

   /**
    * Writable store, used wherever a record is created, rewritten or deleted.
    */
   private final DALObjectStore authenticatorStore;

   /**
    * Store built from the read definition, used by get, list and the final read in populate.
    */
   private final DALObjectStore authenticatorReadStore;

   public GSSAPIAuthenticatorManager(ViewAPIContext ctx) {

      this.ctx = ctx;
      this.authenticatorStore = GSSAPI_AUTHENTICATOR_DEFN.getObjectStore(ctx.getDALContext());
      this.authenticatorReadStore = GSSAPI_AUTHENTICATOR_READ_DEFN.getObjectStore(ctx.getDALContext());
   }

   /**
    * Picks the writable store when isUpdate is true and the read store otherwise. An object of
    * another kind under the same id is treated like a missing one, so both cases surface as the
    * same entity-not-found fault.
    */
   private DALPartialObject getPartialObject(GSSAPIAuthenticatorIdX idX, boolean isUpdate) {

      try
      {
         DALPartialObject po = isUpdate ? authenticatorStore.get(idX.getInternalId()) : authenticatorReadStore.get(idX.getInternalId());
         if (LocalLDAPObjectStoreFactories.GSSAPI_AUTHENTICATOR.isInstance(po))
         {
            return po;
         }
         throw new ObjectNotFound();
      }
      catch (ObjectNotFound e)
      {
         throw FaultUtil.createEntityNotFound(idX, "Unable to find GSSAPI Authenticator.");
      }

   }

   /**
    * Mutates the caller's spec in place and dereferences spec.general, so a spec without a general
    * section fails here with a NullPointerException.
    */
   private void defaultIfNullCreationSpec(GSSAPIAuthenticatorSpec spec)
   {
      if(spec.general.triggerMode == null){
         spec.general.triggerMode = "DISABLED";
      }
   }

   private GSSAPIAuthenticatorInfo populate(GSSAPIAuthenticatorId id, DALPartialObject po) {

      return populateGSSAPIAuthenticatorInfo(po, id);
   }

   /**
    * Returns null when no connection server references the authenticator, and in that case deletes
    * the stored record as a side effect, even when reached from get or list. Otherwise it reads
    * the record again through the read store and fills the info from it.
    */
   private GSSAPIAuthenticatorInfo populateGSSAPIAuthenticatorInfo(DALPartialObject po,
                                                              GSSAPIAuthenticatorId gssapiAuthenticatorId)
   {
      GSSAPIAuthenticatorInfo result = null;
      // A null set means the stored connection server link attribute is absent, which selects the
      // branch that rebuilds it.
      Set<String> csDNs = (Set<String>)po.get(GSSAPIAuthenticatorEntityDefinition.CONNECTION_SERVER_DNS);
      GSSAPIAuthenticatorIdX gssapiAuthenticatorIdX = new GSSAPIAuthenticatorIdX(gssapiAuthenticatorId);
      boolean isFound = false;
      // Rebuilds the link from the connection server side: the ids of all servers whose GSSAPI
      // config names this authenticator are collected and written back as CONNECTION_SERVER_IDS.
      if(csDNs == null)
      {
         ConnectionServerManager csMgr = new ConnectionServerManager(ctx);
         ConnectionServerInfo[] infos = csMgr.list();
         // Fetched through the writable store because it is either deleted or rewritten below; a
         // record that has vanished raises entity-not-found here.
         DALPartialObject updatePo = getPartialObject(gssapiAuthenticatorIdX, true);
         Set<ConnectionServerId> connectionServerIds = new HashSet<ConnectionServerId>();
         for (ConnectionServerInfo info: infos)
         {
            // Each level is null-checked, so a server without authentication or GSSAPI settings is
            // simply skipped.
            if (info.getAuthentication() != null &&
             info.getAuthentication().getGssAPIConfig() != null &&
             info.getAuthentication().getGssAPIConfig().getGssAPIAuthenticator() != null &&
             info.getAuthentication().getGssAPIConfig().getGssAPIAuthenticator().equals(gssapiAuthenticatorId))
            {
               connectionServerIds.add(info.id);
            }
         }
         // For example, with three servers and none matching, the set is empty, the record is
         // deleted and the method returns null.
         if(connectionServerIds.size() == 0)
         {
            updatePo.delete();
         }
         else
         {
            updatePo.set(GSSAPIAuthenticatorEntityDefinition.CONNECTION_SERVER_IDS,connectionServerIds);
            updatePo.write();
            isFound = true;
         }
      }
      else
      {
         // Here only the existence of at least one referring server is checked; the stored DN set
         // is neither compared with the servers nor rewritten.
         ConnectionServerManager csMgr = new ConnectionServerManager(ctx);
         ConnectionServerInfo[] infos = csMgr.list();
         for (ConnectionServerInfo info: infos)
         {
            if (info.getAuthentication() != null &&
               info.getAuthentication().getGssAPIConfig() != null &&
               info.getAuthentication().getGssAPIConfig().getGssAPIAuthenticator() != null &&
               info.getAuthentication().getGssAPIConfig().getGssAPIAuthenticator().equals(gssapiAuthenticatorId))
            {
               isFound = true;
            }
         }
         if(isFound == false)
         {
            DALPartialObject updatePo =  getPartialObject(gssapiAuthenticatorIdX, true);
            updatePo.delete();
         }
      }

      if(isFound)
      {
         result = new GSSAPIAuthenticatorInfo();
         // The record is re-read after a possible write so the returned info reflects the ids just
         // stored.
         po = getPartialObject(gssapiAuthenticatorIdX, false);
         INFO_UTIL.read(result, GSSAPI_AUTHENTICATOR_READ_DEFN, po);
         result.id = gssapiAuthenticatorId;
         result.setRefId((String) po.get(GSSAPIAuthenticatorEntityDefinition.OBJECT_GUID));
      }
      return result;

   }

   /**
    * Steps run in order: privilege check, defaulting, validation, record creation, then updates to
    * each listed connection server. The record exists before the server updates, so an exception
    * in a later update leaves it stored while the finally block logs a failure and sends no event.
    */
   public GSSAPIAuthenticatorId create(GSSAPIAuthenticatorSpec spec) {

      boolean success = false;
      // The id is created outside the try so the finally block can put it in the created event.
      GSSAPIAuthenticatorIdX id = new GSSAPIAuthenticatorIdX();
      try
      {
         PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient privilege to create a GSSAPI Authenticator.");

         defaultIfNullCreationSpec(spec);
         SPEC_UTIL.validate(spec);
         DALPartialObject po = authenticatorStore.createPartialObject(id.getInternalId());
         SPEC_UTIL.write(spec, GSSAPI_AUTHENTICATOR_DEFN, po);
         po.create();


         if(spec.connectionServers != null)
         {
            ConnectionServerManager csMgr = new ConnectionServerManager(ctx);
            for (ConnectionServerId csId: spec.connectionServers)
            {

               // Each listed server is pointed at the new authenticator, and both its GSSAPI flag
               // and its service principal disclosure flag are set to enableLoginAsCurrentUser.
               MapEntry[] map = new MapEntry[]{
                  new MapEntry(),
                  new MapEntry(),
                  new MapEntry()
               };

               map[0].key = "authentication.gssAPIConfig.gssAPIAuthenticator";
               map[0].value = id;
               map[1].key = "authentication.gssAPIConfig.gssAPIEnabled";
               map[1].value = spec.general.enableLoginAsCurrentUser;
               map[2].key = "general.discloseServicePrincipalName";
               map[2].value = spec.general.enableLoginAsCurrentUser;
               csMgr.update(csId,map);
            }
         }

         success = true;
         return id;
      }
      finally
      {
         // success is set only after every server update has returned, so any exception path logs
         // instead of sending the created event.
         Map<EventAttribute, String> attrs = new EnumMap<EventAttribute, String>(EventAttribute.class);

         if (!success)
         {

            logger.info("Unable to create GSS API authenticator.");
         }
         else
         {
            attrs.put(EventAttribute.PROP_GSSAPI_AUTHENTICATOR_ID, id.getId());
            EVENT.createAndSend(EventType.GSSAPI_AUTHENTICATOR_CREATED, ctx, attrs);

         }
      }
   }

   /**
    * Refuses to delete an authenticator that still lists any connection server DN, reading only
    * that attribute from the writable store. A missing record becomes an entity-not-found fault
    * through the ObjectNotFound catch.
    */
   public void delete(GSSAPIAuthenticatorId id) {

      boolean success = false;
      DALPartialObject po = null;
      try
      {
         PermissionUtil.enforcePrivilege(ctx, id, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient privilege to delete a GSSAPI Authenticator.");

         GSSAPIAuthenticatorIdX idX = new GSSAPIAuthenticatorIdX(id);
         Collection<AttrDefn<?>> attrDefns = AttrDefn.<String> asList(GSSAPIAuthenticatorEntityDefinition.CONNECTION_SERVER_DNS);
         po = authenticatorStore.get(idX.getInternalId(), attrDefns);
         Set<String> connectionServerDns = (Set<String>) po.get(GSSAPIAuthenticatorEntityDefinition.CONNECTION_SERVER_DNS);
         // A null set and an empty set both count as unused.
         if (connectionServerDns != null && !connectionServerDns.isEmpty())
         {
            throw FaultUtil.createInvalidRequest(
               "Unable to delete GSSAPI Authenticator as it is in use by at least one connection server.",
               id, connectionServerDns);
         }
         po.delete();
         success = true;
      }
      catch (ObjectNotFound e)
      {
         throw FaultUtil.createEntityNotFound(id, "Unable to find GSSAPI Authenticator");
      }
      finally {

         // The deleted event is sent with an empty attribute map, unlike create and update, which
         // add the authenticator id.
         Map<EventAttribute, String> attrs = new EnumMap<EventAttribute, String>(EventAttribute.class);
         if (success)
         {
            EVENT.createAndSend(EventType.GSSAPI_AUTHENTICATOR_DELETED, ctx, attrs);
         }
         else
         {
            logger.info("Unable to delete GSS API authenticator : {}", id.getId());
         }
      }
   }

   /**
    * Requires view privilege. Not-found is raised both when the record is missing and when
    * populate finds no referring server and deletes it.
    */
   public GSSAPIAuthenticatorInfo get(GSSAPIAuthenticatorId id) {

      PermissionUtil.enforcePrivilege(ctx, id, AdminPrivilege.GLOBAL_CONFIG_VIEW,
         "Insufficient privilege to retrieve a GSSAPI Authenticator.");
      GSSAPIAuthenticatorIdX idX = new GSSAPIAuthenticatorIdX(id);
      DALPartialObject po = getPartialObject(idX, false);
      GSSAPIAuthenticatorInfo info = populate(idX, po);
      if(info == null) {
         throw FaultUtil.createEntityNotFound(id, "Failed to find GSSAPI Authenticator.");
      }
      return info;
   }

   public GSSAPIAuthenticatorInfo[] list() {

      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW,
         "Insufficient privilege to list GSSAPI Authenticators.");
      List<GSSAPIAuthenticatorInfo> result = new ArrayList<GSSAPIAuthenticatorInfo>();
      // Try-with-resources closes the paged result even if populate throws mid-iteration.
      try (DALPagedResult pr = authenticatorReadStore.list())
      {
         for (DALPartialObject po : pr)
         {
            // Orphaned records are deleted by populate and come back as null, so they are left out
            // of the returned array.
            GSSAPIAuthenticatorInfo gssapiAuthenticatorInfo = populate(new GSSAPIAuthenticatorIdX(po
               .getObjectId()), po);
            if(gssapiAuthenticatorInfo != null)
            {
               result.add(gssapiAuthenticatorInfo);
            }
         }
      }
      return result.toArray(new GSSAPIAuthenticatorInfo[result.size()]);

   }

   /**
    * Loads the record through the writable store, applies the update map to an info copy, pushes
    * the enable flag to each referenced server, then writes the record. success is set only when
    * the info is non-null and every step completes.
    */
   public void update(GSSAPIAuthenticatorId id, MapEntry[] updates) {


      boolean success = false;
      DALPartialObject po = null;
      GSSAPIAuthenticatorInfo originalInfo = null;
      GSSAPIAuthenticatorInfo updatedInfo = null;
      try
      {
         PermissionUtil.enforcePrivilege(ctx, id, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient privilege to update a GSSAPI Authenticator.");
         GSSAPIAuthenticatorIdX idX = new GSSAPIAuthenticatorIdX(id);
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);
         po = getPartialObject(idX, true);
         // populate runs twice to get two separate info objects: the original is kept for the
         // change event, and the second is mutated by the update map.
         originalInfo = populate(idX,po);
         updatedInfo = populate(idX,po);
         INFO_UTIL.update(updatedInfo, updateMap);


         // Only the two GSSAPI flags of each referenced server are rewritten; which authenticator
         // a server points to is left unchanged.
         ConnectionServerManager csMgr = new ConnectionServerManager(ctx);
         if(updatedInfo != null)
         {
            for (ConnectionServerId csId: updatedInfo.connectionServers)
            {

               MapEntry[] map = new MapEntry[]{
                  new MapEntry(),
                  new MapEntry()
               };

               map[0].key = "authentication.gssAPIConfig.gssAPIEnabled";
               map[0].value = updatedInfo.general.enableLoginAsCurrentUser;
               map[1].key = "general.discloseServicePrincipalName";
               map[1].value = updatedInfo.general.enableLoginAsCurrentUser;
               csMgr.update(csId,map);
            }
            // The authenticator record is written only after every server update has succeeded.
            INFO_UTIL.write(updatedInfo, GSSAPI_AUTHENTICATOR_DEFN, po);
            po.write();
            success = true;
         }

      }
      catch (ObjectNotFound e)
      {
         throw FaultUtil.createEntityNotFound(id, "Failed to find GSSAPI Authenticator.");
      }
      finally {

         // A change event needs both info objects, so it is sent only when both were built.
         Map<EventAttribute, String> commonAttrs = new EnumMap<EventAttribute, String>(EventAttribute.class);
         commonAttrs.put(EventAttribute.PROP_GSSAPI_AUTHENTICATOR_ID, id.getId());
         if(success)
         {
            if ((originalInfo != null) && (updatedInfo != null)) {
               EVENT.createAndSendChanges(EventType.GSSAPI_AUTHENTICATOR_UPDATED, ctx, commonAttrs, INFO_UTIL, originalInfo,
                  updatedInfo);
            }
         }
         else
         {
            logger.info("Unable to update GSS API authenticator : {}", id.getId());
         }
      }

   }

   /**
    * Scans the full list linearly and returns the first authenticator whose connection servers
    * include csId, or null when none does. Because it calls list, it requires view privilege and
    * may delete orphaned records along the way.
    */
   public GSSAPIAuthenticatorId getGssapiAuthenticationBycsId(ConnectionServerId csId)
   {
      GSSAPIAuthenticatorInfo[] gssAPIAuthInfos = list();
      if(gssAPIAuthInfos.length > 0)
      {
         for(GSSAPIAuthenticatorInfo info : gssAPIAuthInfos)
         {
            ConnectionServerId[] connectionServerIds = info.connectionServers;
            for(ConnectionServerId connectionServerId : connectionServerIds)
            {
               if(connectionServerId.equals(csId))
               {
                  return info.id;
               }
            }
         }
      }
      return null;
   }
}
