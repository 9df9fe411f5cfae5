/*
 * Registers, reads, lists and unregisters gateways for one API context, checking an admin
 * privilege first in each public method. Registration and removal go through the ADAM
 * connection-broker manager with the caller's VDIContext. Reads go through a DAL object store
 * built from GatewayEntityDefinition and accept only records whose type attribute is 1. Each
 * record read gets live address, version, zone and type from a GWMonitor keyed by the gateway's
 * internal id. Register and unregister send an audit event from a finally block, recording success
 * or failure.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.adamwrapper.adam.ADAMConnectionBrokerManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMObjectAlreadyExistsException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.ConnectionBroker;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.coreadmin.monitor.GWMonitor;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GatewayId;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.Gateway;
import com.solbevo.vdi.vlsi.cname.vdi.infrastructure.GatewayCName;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.GatewayIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.solbevo.vdi.vlsi.server.vdi.infrastructure.GatewayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class GatewayManager {
    private static final Logger log = Logger.getLogger(GatewayManager.class);
    private final ViewAPIContext apiCtx;
    private VDIContext ctx = null;
    private final DALObjectStore objectStore;
    private static final GatewayUtil.GatewayInfoUtil UTIL = new GatewayUtil.GatewayInfoUtil();
    private static final GatewayCName.GatewaySpecCName GATEWAY_SPEC_CNAME = new GatewayCName.GatewaySpecCName();
    private static final ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();

    /**
     * The VDIContext and object store are derived from apiCtx once here, so an instance stays tied
     * to the context it was built with.
     */
    public GatewayManager(ViewAPIContext apiCtx) {
        this.apiCtx = apiCtx;
        this.ctx = apiCtx.getVDIContext();
        this.objectStore = GatewayEntityDefinition.GATEWAY_INFO_ENTITY.getObjectStore(apiCtx.getDALContext());
    }

    public GatewayId register(Gateway.GatewaySpec createSpec) {
        // Initialised so the catch blocks can use it; by the time the ADAM create call can throw,
        // it holds the requested name.
        String gatewayName = "";
        // Starts as the failure type and is switched to success only after the broker is created,
        // so the finally block reports failure for any exception, including permission and
        // argument faults.
        EventType eventType = EventType.VLSI_GATEWAY_REGISTERATION_FAILED;
        try {
            PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                    "Insufficient permissions to register the gateway.");
            // isBlank rejects null, empty and whitespace-only names such as "  " before anything
            // is written.
            if (StringUtils.isBlank(createSpec.getGatewayName())) {
                throw FaultUtil.createInvalidArgument(GATEWAY_SPEC_CNAME.gatewayName,
                        "Gateway name cannot be empty");
            }
            log.debug("Gateway register request. gateway name: {}", createSpec.gatewayName);
            gatewayName = createSpec.getGatewayName();
            if (NetworkAddressUtil.isIPv4Address(gatewayName) || NetworkAddressUtil.isIPv6Address(gatewayName)) {
                throw FaultUtil.createInvalidArgument(GATEWAY_SPEC_CNAME.gatewayName,
                        "Gateway name is invalid");
            }
            // The gateway is stored as a connection-broker object named after the gateway, and the
            // returned id is built from that same name.
            ConnectionBroker cb = new ConnectionBroker(gatewayName);
            ADAMConnectionBrokerManager.Factory.getInstance().create(ctx, cb);
            GatewayIdX gatewayIdX = new GatewayIdX(gatewayName);
            log.trace("Gateway created : {}", gatewayIdX.getId());
            eventType = EventType.VLSI_GATEWAY_REGISTERATION;
            return gatewayIdX;
        } catch (ADAMObjectAlreadyExistsException e) {
            // A duplicate name becomes an entity-already-exists fault carrying the id the gateway
            // would have had.
            throw FaultUtil.createEntityAlreadyExists(new GatewayIdX(gatewayName),
                    "Gateway name already exists", createSpec.gatewayName);
        } catch (ADAMServerException e) {
            throw FaultUtil.createUnexpectedFault(e, "Failed to add gateway instance: " + e.getMessage());
        } finally {
            // Runs whether the method returned or threw, so the event carries whichever outcome
            // type was set above.
            Event event = eventLogger.create(eventType, apiCtx);
            event.put(EventAttribute.PROP_USER_DISPLAY, ctx.getUserContext().getUserName());
            event.put(EventAttribute.PROP_GATEWAY_DISPLAY_NAME, createSpec.getGatewayName());
            eventLogger.send(event);
        }
    }

    public Gateway.GatewayInfo get(GatewayId entityId) {
        try {
            // Needs the global config view privilege, checked against this entity id.
            PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, entityId,
                    Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW),
                    "Insufficient permissions to get.");
            log.debug("Inside gateway get. Gateway id: {}", entityId.getId());
            GatewayIdX gatewayIdX = new GatewayIdX(entityId);
            DALObjectStore.DALPartialObject po = null;
            // The record is looked up by the internal id taken from the public id.
            po = objectStore.get(gatewayIdX.getInternalId());
            // A record that exists but has a type other than 1 is treated like a missing one.
            if (po != null &&  po.get(GatewayEntityDefinition.GATEWAY_TYPE) == 1) {
                Gateway.GatewayInfo info = new Gateway.GatewayInfo();
                UTIL.read(info, GatewayEntityDefinition.GATEWAY_INFO_ENTITY, po);
                info.setId(gatewayIdX);
                info.setRefId(po.get(GatewayEntityDefinition.OBJECT_GUID));
                GWMonitor gwMonitor = new GWMonitor(gatewayIdX.getInternalId());
                setGatewayData(info, gwMonitor);
                // Must follow setGatewayData, which replaces the general data object; a name set
                // earlier would be discarded.
                info.getGeneralData().setName(po.get(GatewayEntityDefinition.BASE_DISPLAY_NAME));
                return info;
            } else {
                // Thrown here so the catch below turns both missing and wrong-type records into an
                // entity-not-found fault.
                throw new ObjectNotFound("Gateway does not exist " + entityId.getId());
            }
        } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(entityId,
                    "Gateway EntityId cannot be found ", e.getMessage());
        }
    }

    /**
     * Builds a new GeneralData from monitor readings and attaches it, overwriting any general data
     * already on the info. With a null monitor an empty object is still attached. The zone flag is
     * true only when the zone string is exactly "Internal", so "internal" or null give false. The
     * type is mapped through the GatewayUtil in the util package, not the one imported here.
     */
    private void setGatewayData(Gateway.GatewayInfo gatewayInfo, GWMonitor gwMonitor) {
        Gateway.GeneralData generalData = new Gateway.GeneralData();
        if(Objects.nonNull(gwMonitor)) {
            generalData.address = gwMonitor.getGatewayAddr();
            generalData.version = gwMonitor.getGatewayVersion();
            generalData.gatewayZoneInternal = ("Internal".equals(gwMonitor.getGatewayZone()));
            generalData.type = com.solbevo.vdi.vlsi.server.util.GatewayUtil
                    .getGatewayType(gwMonitor.getGatewayType());
        }
        gatewayInfo.setGeneralData(generalData);
    }

    public Gateway.GatewayInfo[] list() {
        log.trace("Inside gateway list.");
        // The privilege check sits outside the try, so its fault propagates unchanged instead of
        // being wrapped as an unexpected fault.
        PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW),
                "Insufficient permissions to list.");
        try {
            List<Gateway.GatewayInfo> gatewayInfosList = new ArrayList<>();
            // Filters on type 1 in the store itself; try-with-resources closes the paged result
            // even if reading a page fails.
            try (DALObjectStore.DALPagedResult gatewayInfos = objectStore.filter(AttrFilter.checkIsEquals(GatewayEntityDefinition.GATEWAY_TYPE, 1))) {
                while (gatewayInfos.hasMore()) {
                    // Reads up to ten records per page until the result reports no more.
                    List<DALObjectStore.DALPartialObject> pos = gatewayInfos.next(10);
                    for(DALObjectStore.DALPartialObject po : pos) {
                        Gateway.GatewayInfo info = new Gateway.GatewayInfo();
                        // Here the id comes from the record's object id, whereas get builds it
                        // from the caller's id.
                        GatewayIdX gatewayIdX = new GatewayIdX(po.getObjectId());
                        info.setId(gatewayIdX);
                        info.setRefId(po.get(GatewayEntityDefinition.OBJECT_GUID));
                        UTIL.read(info, GatewayEntityDefinition.GATEWAY_INFO_ENTITY, po);
                        GWMonitor gwMonitor = new GWMonitor(gatewayIdX.getInternalId());
                        setGatewayData(info, gwMonitor);
                        // Same ordering as in get: the name is set after setGatewayData replaces
                        // the general data.
                        info.getGeneralData().setName(po.get(GatewayEntityDefinition.BASE_DISPLAY_NAME));
                        gatewayInfosList.add(info);
                    }
                }
            }
            log.trace("Gateway list size  {}", gatewayInfosList.size());
            return gatewayInfosList.toArray(new Gateway.GatewayInfo[gatewayInfosList.size()]);
        } catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e, "Failed to list all gateways");
        }
    }

    public void unregister(GatewayId entityId) {
        // As in register, defaults to the failure type and is switched only after the delete call
        // returns.
        EventType eventType = EventType.VLSI_GATEWAY_UNREGISTERATION_FAILED;
        try {
            PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                    "Insufficient permissions to unregister.");
            GatewayIdX gatewayIdX = new GatewayIdX(entityId);
            DALObjectStore.DALPartialObject po = null;
            po = objectStore.get(gatewayIdX.getInternalId());
            // A record of another type is reported as not found, so only type-1 records are
            // deleted here.
            if(po != null && po.get(GatewayEntityDefinition.GATEWAY_TYPE) == 1) {
                // Deletes by the stored record's object id rather than by the id passed in.
                ADAMConnectionBrokerManager.Factory.getInstance().delete(ctx, po.getObjectId());
            } else {
                throw new ObjectNotFound("EntityId not found " + gatewayIdX.getInternalId());
            }
            eventType = EventType.VLSI_GATEWAY_UNREGISTERATION;
        } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(entityId, e.getMessage());
        } catch (ADAMServerException e) {
            throw FaultUtil.createUnexpectedFault(e, "Failed to unregister gateway instance: ",
                    entityId.getId(), e.getMessage());
        } finally {
            Event event = eventLogger.create(eventType, apiCtx);
            event.put(EventAttribute.PROP_USER_DISPLAY, ctx.getUserContext().getUserName());
            // The event records the caller's public id, since no display name is read in this
            // method.
            event.put(EventAttribute.PROP_GATEWAY_DISPLAY_NAME, entityId.getId());
            eventLogger.send(event);
        }
    }
}
