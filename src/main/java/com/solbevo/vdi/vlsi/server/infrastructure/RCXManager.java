/*
 * Manages registered RCX client records and lists RCX server records through two data-layer object
 * stores bound to the caller's context. Each client operation first enforces a global-config
 * privilege and a cloud-managed check, then creates, reads, writes or deletes the stored object,
 * turning data-layer not-found or already-exists exceptions into faults. Register, update and
 * unregister each send an audit event from a finally block: the event type starts as the failed
 * variant and switches to the success variant only after the store call returns, so every failure
 * is still logged. Update calls get twice, keeping one copy to change and one to diff against.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectAlreadyExists;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.vlsi.binding.vdi.entity.RCXClientId;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.RCX;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate;
import com.solbevo.vdi.vlsi.cname.vdi.infrastructure.RCXCName;
import com.solbevo.vdi.vlsi.server.ChangeDescription;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.RCXClientIdX;
import com.solbevo.vdi.vlsi.server.entity.RCXServerIdX;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.solbevo.vdi.vlsi.server.vdi.infrastructure.RCXUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RCXManager {

    /**
     * Shared by all instances; these map spec and server-info objects to and from store objects
     * and compare specs.
     */
    private static final RCXUtil.RCXServerInfoUtil SERVER_UTIL = new RCXUtil.RCXServerInfoUtil();
    private static final RCXUtil.RCXClientSpecUtil CLIENT_UTIL = new RCXUtil.RCXClientSpecUtil();
    private static final RCXCName.RCXClientSpecCName CLIENT_SPEC_CNAME = new RCXCName.RCXClientSpecCName();
    private static final ViewAPIEventLogger eventLogger=new ViewAPIEventLogger();
    private final ViewAPIContext context;
    private final DALObjectStore rcxServerDataStore;
    private final DALObjectStore rcxClientDataStore;
    



    /**
     * Both stores are bound to this context's DAL context, so an instance serves the one caller
     * whose context it was given.
     */
    public RCXManager(ViewAPIContext ctx) {
        this.context = ctx;
        this.rcxServerDataStore = RCXEntityDefinition.RCXServer.RCX_SERVER_ENTITY.getObjectStore(ctx.getDALContext());
        this.rcxClientDataStore = RCXEntityDefinition.RCXClient.RCX_CLIENT_ENTITY.getObjectStore(ctx.getDALContext());
    }

    /**
     * Register a RCX Client
     * @param spec client configuration
     * @return the id of the registered client
     */
    public RCXClientId registerClient(RCX.RCXClientSpec spec) {
        // The id is built from the spec name, and its internal id becomes the store key for the
        // new object.
        RCXClientIdX idX = new RCXClientIdX(spec.getName());
        // Stays the failed type unless create returns, so privilege faults, validation faults and
        // store errors all produce a failure event.
        EventType eventType = EventType.VLSI_RCX_CLIENT_REGISTER_FAILED;
        try {
            PermissionUtil.enforcePrivilege(context, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to register RCX client");
            PermissionUtil.enforceCloudManagedPrivileges(context, "Cannot register RCX client with name %s from on-premise interfaces", spec.getName());

            CLIENT_UTIL.validate(spec);
            // Rejects a name already present in the store; create can still raise
            // ObjectAlreadyExists for the same key, which the catch below turns into a fault.
            validateData(spec);
            DALObjectStore.DALPartialObject po = this.rcxClientDataStore.createPartialObject(idX.getInternalId());
            CLIENT_UTIL.write(spec, RCXEntityDefinition.RCXClient.RCX_CLIENT_ENTITY, po);
            po.create();
            eventType = EventType.VLSI_RCX_CLIENT_REGISTERED;
        } catch (ObjectAlreadyExists f) {
            // Only ObjectAlreadyExists is converted; other exceptions propagate unchanged after
            // the finally block logs the failure.
            throw FaultUtil.createEntityAlreadyExists(idX, "RCX client named %s already exists. ", spec.name);
        }
        finally {
            Event event = eventLogger.create(eventType, context);
            event.put(EventAttribute.PROP_RCX_CLIENT_NAME, spec.name);
            eventLogger.send(event);
        }
        return (RCXClientId) idX;
    }


    /** Gets the details of the registered client **/
    public RCX.RCXClientSpec get(RCXClientId rcxClientId) {

        RCXClientIdX idx = new RCXClientIdX(rcxClientId);
        try {
            // Empty spec that CLIENT_UTIL.read fills from the stored attributes.
            RCX.RCXClientSpec spec = new RCX.RCXClientSpec();
            PermissionUtil.enforcePrivilege(context, AdminPrivilege.GLOBAL_CONFIG_VIEW, "Insufficient privilege to retrieve RCX client object");
            PermissionUtil.enforceCloudManagedPrivileges(context, "Cannot retrieve RCX client with id %s from on-premise interfaces", idx.getId());
            DALObjectStore.DALPartialObject po = this.rcxClientDataStore.get(idx.getInternalId());
            CLIENT_UTIL.read(spec, RCXEntityDefinition.RCXClient.RCX_CLIENT_ENTITY, po);
            return spec;
        } catch (ObjectNotFound e) {
            // A missing store object becomes an entity-not-found fault for the requested id.
            throw FaultUtil.createEntityNotFound(idx, "Requested entity does not exist");
        }
    }

    /** Validate the data for uniqueness on name*/
    public void validateData(RCX.RCXClientSpec spec) {
        // Exact equality match on the stored client-name attribute.
        AttrFilter nameFilter = AttrFilter.checkIsEquals(RCXEntityDefinition.RCXClient.RCX_CLIENT_NAME, spec.getName());
        // try-with-resources closes the paged result even when the duplicate fault is thrown
        // inside it.
        try (DALObjectStore.DALPagedResult results = rcxClientDataStore.filter(nameFilter)) {
            // One match is enough to reject; only the first object is fetched, so its id can be
            // reported in the fault.
            if (results.hasMore()) {
                DALObjectStore.DALPartialObject po = results.next(1).get(0);
                throw FaultUtil.createEntityAlreadyExistsWithErrorCode(ErrorCodes.ERROR_CODES.RCX_CLIENT_ALREADY_EXISTS.name(), new RCXClientIdX(po.getObjectId()), "RCX Client with the name %s already exists.", spec.getName());
            }
        }
    }


    /** Updates the details of the Registered Client**/
    public void updateClient(RCXClientId rcxClientId, MapEntry[] updates) {
        // These are declared outside the try so the finally block can read them; if a failure
        // happens before clientName is set, the failure event carries a null name.
        EventType eventType = EventType.VLSI_RCX_CLIENT_UPDATE_FAILED;
        boolean success = false;
        String clientName =null;
        RCX.RCXClientSpec oldSpec = null;
        RCX.RCXClientSpec newSpec = null;
        try {
            RCXClientIdX idx = new RCXClientIdX(rcxClientId);
            PermissionUtil.enforcePrivilege(context, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to update RCX client properties");
            PermissionUtil.enforceCloudManagedPrivileges(context, "Cannot update RCX client with id %s from on-premise interfaces", idx.getId());


            // Two separate get calls give independent specs: newSpec is modified, oldSpec stays as
            // stored for the diff. get also enforces the view privilege and throws not-found for
            // an unknown id.
            oldSpec = get(idx);
            newSpec = get(idx);
            // Events for updates carry the internal id, not the spec name.
            clientName = idx.getInternalId();

            // The object is created as a partial object rather than fetched; the get calls above
            // have already confirmed that it exists.
            DALObjectStore.DALPartialObject po = this.rcxClientDataStore.createPartialObject(idx.getInternalId());

            Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);
            // Must run before CLIENT_UTIL.update so thumbprints sent as lists of maps arrive as
            // typed arrays.
            processThumbprints(updateMap);
            CLIENT_UTIL.update(newSpec, updateMap);

            // Checked after newSpec was changed but before write, so a rename request is rejected
            // and nothing is saved.
            if (updateMap.containsKey(CLIENT_SPEC_CNAME.name.cname())) {
                throw FaultUtil.createInvalidArgument(CLIENT_SPEC_CNAME.name.cname(), "Client name can not be modified.", new Object[0]);
            }
            CLIENT_UTIL.write(newSpec, RCXEntityDefinition.RCXClient.RCX_CLIENT_ENTITY, po);
            po.write();
            success=true;
        }
        finally {
            // A flag is used because the try has no catch: exceptions still propagate, and this
            // only chooses which events to send.
            if (success) {
                eventType = EventType.VLSI_RCX_CLIENT_UPDATED;
                // One event is sent per changed field; if the diff is empty, a successful update
                // sends no event at all.
                List<ChangeDescription> diffs = CLIENT_UTIL.diff(oldSpec,newSpec);
                for (ChangeDescription changeDescription : diffs) {
                    Event event = eventLogger.create(eventType, context);
                    event.put(EventAttribute.PROP_RCX_CLIENT_NAME,clientName);
                    eventLogger.addChangeInfo(event, ViewAPIEventLogger.ChangeType.MODIFY, changeDescription.getName(), changeDescription.getNewValue());
                    eventLogger.send(event);

                }
            } else {
                Event event = eventLogger.create(eventType, context);
                event.put(EventAttribute.PROP_RCX_CLIENT_NAME, clientName);
                eventLogger.send(event);
            }
        }
    }

    /**
     * Rewrites the thumbprints entry of the update map from a list of maps into a
     * CertificateThumbprint array, in place.
     */
    private void processThumbprints(Map<String, Object> updateMap) {
        Object obj = updateMap.get(CLIENT_SPEC_CNAME.thumbprints.cname());
        // Values that are already typed arrays are left alone; an absent key gives null, which
        // fails instanceof and is then skipped by the null check.
        if(!(obj instanceof Certificate.CertificateThumbprint[])){
            List<Map<String,String>> list = (List<Map<String,String>>)obj;
            // An empty list is left as it is.
            if (list != null && !list.isEmpty()) {
                int len = list.size();
                Certificate.CertificateThumbprint[] thumbprints = new Certificate.CertificateThumbprint[len];
                for (int i = 0; i < len; ++i) {
                    Map<String,String> tp = list.get(i);
                    // For example, a list of two maps, each holding sslCertThumbprint and
                    // sslCertThumbprintAlgorithm, yields a two-element array in the same order; a
                    // missing key gives a null field.
                    thumbprints[i] = new Certificate.CertificateThumbprint(tp.get("sslCertThumbprint"), tp.get("sslCertThumbprintAlgorithm"));
                }
                updateMap.put(CLIENT_SPEC_CNAME.thumbprints.cname(), thumbprints);
            }
        }
    }

    /** Unregister the RCX client**/
    public void unregisterClient(RCXClientId id) {
        EventType eventType = EventType.VLSI_RCX_CLIENT_UNREGISTER_FAILED;
        RCXClientIdX idx = new RCXClientIdX(id);
        // Taken before the try so that failure events also name the client.
        String clientName = idx.getInternalId();
        try {
            PermissionUtil.enforcePrivilege(context, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to unregister RCX client");
            PermissionUtil.enforceCloudManagedPrivileges(context, "Cannot unregister RCX client with id %s from on-premise interfaces", idx.getId());

            // Fetching first makes an unknown id raise ObjectNotFound, which is reported as
            // entity-not-found.
            DALObjectStore.DALPartialObject po = this.rcxClientDataStore.get(idx.getInternalId());
            po.delete();
            eventType = EventType.VLSI_RCX_CLIENT_UNREGISTERED;
        } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(idx, "Requested entity does not exist");
        }
        finally {
            Event event = eventLogger.create(eventType, context);
            event.put(EventAttribute.PROP_RCX_CLIENT_NAME, clientName);
            eventLogger.send(event);
        }
    }


    /** List the RCX servers registered **/
    public RCX.RCXServerInfo[] listServers() {
        // Needs only the view privilege, and unlike the client operations it makes no
        // cloud-managed check.
        PermissionUtil.enforcePrivilege(context, AdminPrivilege.GLOBAL_CONFIG_VIEW, "Insufficient privilege to list RCX servers");
        List<RCX.RCXServerInfo> allObjects = new ArrayList<>();
        for (DALObjectStore.DALPartialObject po : this.rcxServerDataStore.list()) {
            // Stored objects without a host attribute are skipped.
            if (po.get(RCXEntityDefinition.RCXServer.RCX_SERVER_HOST) != null) {
                RCX.RCXServerInfo info = new RCX.RCXServerInfo();
                RCXServerIdX idx = new RCXServerIdX(po.getObjectId());
                SERVER_UTIL.read(info, RCXEntityDefinition.RCXServer.RCX_SERVER_ENTITY, po);
                // The id is set from the store object id after read.
                info.id=idx;
                allObjects.add(info);
            }
        }
        // No matching servers gives null rather than an empty array, so callers must handle null.
        return (allObjects.size()==0)?null:allObjects.toArray(new RCX.RCXServerInfo[allObjects.size()]);
    }
}
