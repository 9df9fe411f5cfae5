/*
 * Implements create, read, list, update and delete for RADIUS authenticator entities kept in the
 * LDAP-backed DAL, on behalf of the caller held in a ViewAPIContext. Every public method first
 * enforces a global configuration privilege. It then reads or writes a DALPartialObject through
 * one of two object stores built in the constructor: the full definition serves writes and fetches
 * meant for writing, and the read definition serves get and list. Create, update and delete track
 * a success flag and send a success or failure event from a finally block. Text fields are trimmed
 * in place before validation, and the primary and secondary servers are checked against each other
 * before anything is written.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import static com.vmware.vdi.vlsi.server.infrastructure.RADIUSAuthenticatorEntityDefinition.CONNECTION_SERVER_IDS;
import static com.vmware.vdi.vlsi.server.infrastructure.RADIUSAuthenticatorEntityDefinition.LABEL;
import static com.vmware.vdi.vlsi.server.infrastructure.RADIUSAuthenticatorEntityDefinition.OBJECT_GUID;
import static com.vmware.vdi.vlsi.server.infrastructure.RADIUSAuthenticatorEntityDefinition.RADIUS_AUTHENTICATOR_DEFN;
import static com.vmware.vdi.vlsi.server.infrastructure.RADIUSAuthenticatorEntityDefinition.RADIUS_AUTHENTICATOR_PRIMARY_READ_DEFN;
import static com.vmware.vdi.vlsi.server.infrastructure.RADIUSAuthenticatorEntityDefinition.RADIUS_AUTHENTICATOR_READ_DEFN;
import static com.vmware.vdi.vlsi.server.infrastructure.RADIUSAuthenticatorEntityDefinition.SECONDARY_HOSTNAME;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RADIUSAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.RADIUSAuthenticator;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.RADIUSAuthenticator.GeneralData;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.RADIUSAuthenticator.RADIUSAuthenticatorInfo;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.RADIUSAuthenticator.RADIUSAuthenticatorSpec;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.RADIUSAuthenticatorIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.RADIUSAuthenticatorUtil.GeneralDataUtil;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.RADIUSAuthenticatorUtil.RADIUSAuthenticatorInfoUtil;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.RADIUSAuthenticatorUtil.RADIUSAuthenticatorSpecUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RADIUSAuthenticatorManager {
   private static final ViewAPIEventLogger EVENT =
      new ViewAPIEventLogger();
   private static final RADIUSAuthenticatorSpecUtil SPEC_UTIL =
      new RADIUSAuthenticatorSpecUtil();
   private static final RADIUSAuthenticatorInfoUtil INFO_UTIL =
      new RADIUSAuthenticatorInfoUtil();

   private static final GeneralDataUtil GENERAL_DATA_UTIL =
    new GeneralDataUtil();

   private final ViewAPIContext ctx;
   /**
    * Store built from the full authenticator definition; it creates, writes and deletes objects
    * and fetches any object that will be written back.
    */
   private final DALObjectStore store;
   /**
    * Store built from the read definition; get and list load objects through it, so they see that
    * definition's attributes.
    */
   private final DALObjectStore authenticatorReadStore;

   public RADIUSAuthenticatorManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      this.store = RADIUS_AUTHENTICATOR_DEFN.getObjectStore(ctx.getDALContext());
      this.authenticatorReadStore = RADIUS_AUTHENTICATOR_READ_DEFN.getObjectStore(ctx.getDALContext());
   }

   /**
    * Loads the object with the given id from the full store when isUpdate is true, so the result
    * can be written back, or from the read store otherwise. A missing object and an object of
    * another LDAP type both become the same entity-not-found fault.
    */
   private DALPartialObject getPartialObject(RADIUSAuthenticatorIdX idX, boolean isUpdate) {
      try {
         DALPartialObject po = isUpdate ? this.store.get(idX.getInternalId()) : this.authenticatorReadStore.get(idX.getInternalId());

         // An id can resolve to an object of a different type; that case is thrown as
         // ObjectNotFound so the catch below gives it the same fault as a missing entry.
         if (!LocalLDAPObjectStoreFactories.RADIUS_AUTHENTICATOR.isInstance(po)) {
            throw new ObjectNotFound();
         }

         return po;
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idX, "Unable to find RADIUS Authenticator.");
      }
   }

   /**
    * Builds a new info object for the given id from a loaded object. The caller supplies the id:
    * get passes the requested id, and list wraps each object's own id.
    */
   private RADIUSAuthenticatorInfo populate(RADIUSAuthenticatorId id, DALPartialObject po) {
      RADIUSAuthenticatorInfo result = new RADIUSAuthenticatorInfo();
      result.id = id;
      // With no secondary hostname stored, the object is read through the primary-only definition
      // instead of the full read definition.
      if (po.get(SECONDARY_HOSTNAME) == null) {
         INFO_UTIL.read(result, RADIUS_AUTHENTICATOR_PRIMARY_READ_DEFN, po);
      } else {
         INFO_UTIL.read(result, RADIUS_AUTHENTICATOR_READ_DEFN, po);
      }

      // The object's GUID is exposed as the info's reference id.
      result.setRefId((String)po.get(OBJECT_GUID));
      return result;
   }

   /**
    * Checks privilege, trims and validates the spec, and rejects a secondary server that
    * duplicates the primary. It then writes the spec into a new object under a freshly generated
    * id and returns that id.
    */
   public RADIUSAuthenticatorId create(RADIUSAuthenticatorSpec spec) {
		// Created before the try so the finally block can send the failure event with a display
		// name even when an early step throws; the name is taken from the spec as passed in.
		Map<EventAttribute, String> attrs =
		    new EnumMap<EventAttribute, String>(EventAttribute.class);
		attrs.put(EventAttribute.PROP_RADIUS_DISPLAY_NAME, spec.general.label);
      boolean success = false;
      try {
         // Privilege is checked before validation or any store access, so an unauthorised caller
         // is refused before the spec is examined.
         PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to create a RADIUS Authenticator.");
         // Trimming runs before validation, so the validator sees and the store receives values
         // without surrounding whitespace; for example, a label of "  Lab  " is checked and saved
         // as "Lab".
         setGeneralData(spec.general);
         SPEC_UTIL.validate(spec);
         validateServerConfiguration(spec.primaryServer, spec.secondaryServer);
         // A new id is generated here, and its internal id keys the LDAP object created below.
         RADIUSAuthenticatorIdX id = new RADIUSAuthenticatorIdX();
         DALPartialObject po = this.store.createPartialObject(id.getInternalId());
         SPEC_UTIL.write(spec, RADIUS_AUTHENTICATOR_DEFN, po);
         // success is set only after the object is created, so a fault from privilege, validation
         // or the store leads to the CREATE_FAILED event in finally.
         po.create();
         success = true;
			// The authenticator id is added only on success, so the failure event carries just the
			// display name.
			attrs.put(EventAttribute.PROP_RADIUS_AUTHENTICATOR_ID, id.getId());
			EVENT.createAndSend(EventType.VLSI_RADIUS_AUTHENTICATOR_CREATED, ctx,
					attrs);
         return id;
      } finally {
			if (!success) {
				EVENT.createAndSend(EventType.VLSI_RADIUS_AUTHENTICATOR_CREATE_FAILED, ctx,
						attrs);
			}
      }
   }

   /**
    * Deletes an authenticator unless a connection server still references it. A missing object
    * becomes an entity-not-found fault, and the finally block sends a DELETED or DELETE_FAILED
    * event.
    */
   public void delete(RADIUSAuthenticatorId id) {
      boolean success = false;
      DALPartialObject po = null;
      try {
         PermissionUtil.enforcePrivilege(ctx, id, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to delete a RADIUS Authenticator.");
         RADIUSAuthenticatorIdX idX = new RADIUSAuthenticatorIdX(id);
         // Only the label, used for the event, and the connection-server ids, used for the in-use
         // check, are fetched.
         Collection<AttrDefn<?>> attrDefns = AttrDefn.asList(new AttrDefn[]{LABEL, CONNECTION_SERVER_IDS});
         po = this.store.get(idX.getInternalId(), attrDefns);
         Set<ConnectionServerId> connectionServers = (Set)po.get(CONNECTION_SERVER_IDS);
         // A null or empty set means no connection server uses this authenticator. One or more ids
         // raise an in-use fault naming them, which also produces the failure event.
         if (connectionServers != null && !connectionServers.isEmpty()) {
            throw FaultUtil.createEntityInUse(id, connectionServers, "Unable to delete RADIUS Authenticator as it is in use by at least one connection server.");
         }

         po.delete();
         success = true;
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(id, "Unable to find RADIUS Authenticator");
      } finally {
         // Built in finally so both outcomes carry the id and label; po is still null here when
         // the privilege check or the fetch failed.
         Map<EventAttribute, String> attrs =
            new EnumMap<EventAttribute, String>(EventAttribute.class);
			attrs.put(EventAttribute.PROP_RADIUS_AUTHENTICATOR_ID, id.getId());
			attrs.put(EventAttribute.PROP_RADIUS_DISPLAY_NAME,
					ViewAPIEventLogger.getName(po, LABEL));
         if (success) {
				EVENT.createAndSend(EventType.VLSI_RADIUS_AUTHENTICATOR_DELETED, ctx,
						attrs);
         } else {
				EVENT.createAndSend(EventType.VLSI_RADIUS_AUTHENTICATOR_DELETE_FAILED,
						ctx, attrs);
         }

      }

   }

   /**
    * Returns one authenticator after a view-privilege check, loading it through the read store; an
    * unknown id or an object of another type surfaces as entity-not-found.
    */
   public RADIUSAuthenticatorInfo get(RADIUSAuthenticatorId id) {
      PermissionUtil.enforcePrivilege(ctx, id, AdminPrivilege.GLOBAL_CONFIG_VIEW, "Insufficient privilege to retrieve a RADIUS Authenticator.");
      RADIUSAuthenticatorIdX idX = new RADIUSAuthenticatorIdX(id);
      DALPartialObject po = this.getPartialObject(idX, false);
      return this.populate(idX, po);
   }

   /**
    * Returns each authenticator yielded by the read store's paged result, in that order, as an
    * array; an empty store gives an empty array.
    */
   public RADIUSAuthenticatorInfo[] list() {
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW, "Insufficient privilege to list RADIUS Authenticators.");
      List<RADIUSAuthenticatorInfo> result = new ArrayList<>();

      // try-with-resources closes the paged result even if populating an entry throws.
      try (DALPagedResult pr = this.authenticatorReadStore.list()) {
         for (DALPartialObject po : pr) {
            result.add(this.populate(new RADIUSAuthenticatorIdX(po.getObjectId()), po));
         }
      }

      RADIUSAuthenticatorInfo[] array = new RADIUSAuthenticatorInfo[result.size()];
      return result.toArray(array);
   }

    /**
     * Applies property-path updates to one authenticator. It loads the object for writing, builds
     * an original and an updated info, applies the map to the updated one, re-validates and writes
     * it back. The finally block then sends an UPDATED event with the changes or an UPDATE_FAILED
     * event.
     */
    public void update(RADIUSAuthenticatorId id, MapEntry[] updates) {
        boolean success = false;
        DALPartialObject po = null;

        RADIUSAuthenticatorInfo originalInfo = null;
        RADIUSAuthenticatorInfo updatedInfo = null;

        try {
            PermissionUtil.enforcePrivilege(ctx, id, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to update a RADIUS Authenticator.");

            /*
             * Fetch the RADIUS Authenticator
             */
            RADIUSAuthenticatorIdX idX = new RADIUSAuthenticatorIdX(id);
            Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);
            po = this.getPartialObject(idX, true);
            // populate is called twice, so originalInfo and updatedInfo are separate top-level
            // objects, each filled by its own read; only updatedInfo receives the changes, and the
            // original goes to the change event.
            originalInfo = this.populate(idX, po);
            updatedInfo = this.populate(idX, po);
            // Values from the update map are applied to updatedInfo; keys are property paths such
            // as "primaryServer.hostname".
            INFO_UTIL.update(updatedInfo, updateMap);
            // Trimming happens after the updates are applied, so newly supplied label and text
            // values are trimmed before validation.
            setGeneralData(updatedInfo.general);

            /*
             * Validate the configuration
             */
            GENERAL_DATA_UTIL.validate(updatedInfo.general);
            // The primary/secondary clash check runs only when the update map contains either
            // hostname key.
            if (updateMap.containsKey("primaryServer.hostname") || updateMap.containsKey("secondaryServer.hostname")) {
                validateServerConfiguration(updatedInfo.primaryServer, updatedInfo.secondaryServer);
            }

            // An absent secondary server is replaced by an empty ServerData, so the write below
            // receives a secondary server object.
            if (updatedInfo.secondaryServer == null) {
                updatedInfo.secondaryServer = new RADIUSAuthenticator.ServerData();
            }

            /*
             * Write the updates into LDAP
             */
            INFO_UTIL.write(updatedInfo, RADIUS_AUTHENTICATOR_DEFN, po);
            // success is set only after this write returns, so a fault at any earlier step leads
            // to the UPDATE_FAILED event.
            po.write();
            success = true;
        } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(id, "Failed to find RADIUS Authenticator.");
        } finally {
            Map<EventAttribute, String> commonAttrs = new EnumMap<EventAttribute, String>(EventAttribute.class);
            commonAttrs.put(EventAttribute.PROP_RADIUS_AUTHENTICATOR_ID,
					id.getId());
						commonAttrs.put(
							EventAttribute.PROP_RADIUS_DISPLAY_NAME,
								ViewAPIEventLogger.getName(po, LABEL));

            // On success the logger receives INFO_UTIL, cast to ServerUtil, together with the
            // original and updated info, and builds the change event from them.
            if (success) {
						EVENT.createAndSendChanges(
								EventType.VLSI_RADIUS_AUTHENTICATOR_UPDATED, ctx,
								commonAttrs, (ServerUtil) INFO_UTIL, originalInfo,
								updatedInfo);
                
            } else {
						EVENT.createAndSend(EventType.VLSI_RADIUS_AUTHENTICATOR_UPDATE_FAILED,
								ctx, commonAttrs);
            }
        }
    }

    /**
     * Rejects a secondary server whose hostname matches the primary's, ignoring case, and whose
     * authentication port is equal. For example, "rad1" and "RAD1" both on port 1812 fail, while
     * the same host on 1812 and 1813 passes. A null secondary passes; a non-null secondary needs a
     * non-null hostname of its own and a non-null primary.
     */
    private void validateServerConfiguration(RADIUSAuthenticator.ServerData primaryServer, RADIUSAuthenticator.ServerData secondaryServer) {
        if (secondaryServer != null &&
                secondaryServer.hostname.equalsIgnoreCase(primaryServer.hostname) &&
                (secondaryServer.authenticationPort == primaryServer.authenticationPort)) {
            throw FaultUtil.createInvalidArgument(secondaryServer.hostname, "Primary and secondary servers should not have same hostname and authentication port.");
        }
    }

	/**
	 * Trims the label, description, user-name label and passcode label in place and leaves null
	 * fields null; callers rely on it changing their spec or info before validation.
	 */
	private void setGeneralData(GeneralData generalData) {
		if (generalData.label != null) {
			generalData.label = generalData.label.trim();
		}
		if (generalData.description != null) {
			generalData.description = generalData.description.trim();
		}
		if (generalData.userNameLabel != null) {
			generalData.userNameLabel = generalData.userNameLabel.trim();
		}
		if (generalData.passcodeLabel != null) {
			generalData.passcodeLabel = generalData.passcodeLabel.trim();
		}
   }
}
