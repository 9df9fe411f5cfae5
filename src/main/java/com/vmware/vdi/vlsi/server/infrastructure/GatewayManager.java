/*
 * Registers, reads, lists and unregisters gateway entries for the single API caller whose context
 * is captured when the manager is built. Registration and removal go through the connection-broker
 * manager. Reads and listing query the gateway object store and keep only records whose
 * GATEWAY_TYPE attribute equals 1. Each record read is filled from the store, its general data is
 * then rebuilt from a GWMonitor for the same internal id, and the stored display name is written
 * onto that rebuilt data. register and unregister each send an audit event from a finally block,
 * so an event goes out whether the call succeeds or fails.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.adamwrapper.adam.ADAMConnectionBrokerManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMObjectAlreadyExistsException;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.ConnectionBroker;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonutils.NetworkAddressUtil;
import com.vmware.vdi.coreadmin.monitor.GWMonitor;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.GatewayId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.Gateway;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.GatewayCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.GatewayIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.GatewayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class GatewayManager {

   private static final Logger log = Logger.getLogger(GatewayManager.class);
   private final ViewAPIContext apiCtx;
   /**
    * Directory context taken from the API context, used both for creating and deleting broker
    * objects and for the user name put in audit events.
    */
   private VDIContext ctx = null;
   /**
    * Gateway record store bound to the caller's DAL context; get, list and unregister all look
    * records up here.
    */
   private final DALObjectStore objectStore;
   /**
    * Shared helper that copies stored attributes into a GatewayInfo; it is static, so every
    * manager instance reuses it.
    */
   private static final GatewayUtil.GatewayInfoUtil UTIL = new GatewayUtil.GatewayInfoUtil();
   /**
    * Supplies the spec field name reported in invalid-argument faults.
    */
   private static final GatewayCName.GatewaySpecCName GATEWAY_SPEC_CNAME = new GatewayCName.GatewaySpecCName();
   private static final ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();

   public GatewayManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
      ctx = apiCtx.getVDIContext();
      objectStore = GatewayEntityDefinition.GATEWAY_INFO_ENTITY.getObjectStore(apiCtx.getDALContext());
   }

   public GatewayId register(Gateway.GatewaySpec createSpec) {
      String gatewayName = "";
      // Starts as the failure type and is replaced only just before the successful return, so any
      // exception, including a failed permission check, is logged as a failed registration.
      EventType eventType = EventType.VLSI_GATEWAY_REGISTERATION_FAILED;
      try {
         PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient permissions to register the gateway.");

         // Blank names such as "   " are rejected before anything is written.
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

         // A gateway is stored as a ConnectionBroker named after the gateway; a duplicate name
         // makes create throw ADAMObjectAlreadyExistsException, which is handled below.
         ConnectionBroker cb = new ConnectionBroker(gatewayName);
         ADAMConnectionBrokerManager.Factory.getInstance().create(ctx, cb);
         // The returned id is built from the name alone and is not read back from the directory.
         GatewayIdX gatewayIdX = new GatewayIdX(gatewayName);
         log.trace("Gateway created : {}", gatewayIdX.getId());

         //Event
         eventType = EventType.VLSI_GATEWAY_REGISTERATION;
         return gatewayIdX;

      } catch (ADAMObjectAlreadyExistsException e) {
         // A duplicate name becomes an entity-already-exists fault whose id is built from the same
         // name.
         throw FaultUtil.createEntityAlreadyExists(new GatewayIdX(gatewayName),
               "Gateway name already exists", createSpec.gatewayName);
      } catch (ADAMServerException e) {
         throw FaultUtil.createUnexpectedFault(e,
               "Failed to add gateway instance: " + e.getMessage());
      } finally {
         //Event
         Event event = eventLogger.create(eventType, apiCtx);
         event.put(EventAttribute.PROP_USER_DISPLAY, ctx.getUserContext().getUserName());
         event.put(EventAttribute.PROP_GATEWAY_DISPLAY_NAME, createSpec.getGatewayName());
         eventLogger.send(event);
      }
   }

   public Gateway.GatewayInfo get(GatewayId entityId) {

      try {
         // The view privilege is checked against this specific entity id.
         PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, entityId,
               Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW),
               "Insufficient permissions to get.");
         log.debug("Inside gateway get. Gateway id: {}", entityId.getId());
         GatewayIdX gatewayIdX = new GatewayIdX(entityId);
         DALObjectStore.DALPartialObject po = null;
         po = objectStore.get(gatewayIdX.getInternalId());
         // A missing record and a record of any type other than 1 are both reported as not found,
         // so an id for a non-gateway object in the same store never yields gateway data.
         if (po == null || (int) po.get(GatewayEntityDefinition.GATEWAY_TYPE) != 1) {
            throw new ObjectNotFound("Gateway does not exist " + entityId.getId());
         }
         Gateway.GatewayInfo info = new Gateway.GatewayInfo();
         // The stored attributes are copied first; setGatewayData below then replaces GeneralData
         // with a new object, so the name must be set after that call or it would be lost.
         UTIL.read(info, GatewayEntityDefinition.GATEWAY_INFO_ENTITY, po);
         info.setId(gatewayIdX);
         info.setRefId((String) po.get(GatewayEntityDefinition.OBJECT_GUID));

         // The monitor for the same internal id supplies address, version, zone and type.
         GWMonitor gwMonitor = new GWMonitor(gatewayIdX.getInternalId());
         setGatewayData(info, gwMonitor);
         info.getGeneralData().setName((String) po.get(GatewayEntityDefinition.BASE_DISPLAY_NAME));
         return info;
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(entityId, "Gateway EntityId cannot be found ",
               e.getMessage());
      }
   }

   /**
    * Set gateway data from the gateway monitor
    */
   private void setGatewayData(Gateway.GatewayInfo gatewayInfo, GWMonitor gwMonitor) {
      // A new GeneralData is always built, replacing whatever UTIL.read put there; its fields keep
      // their defaults when gwMonitor is null.
      Gateway.GeneralData generalData = new Gateway.GeneralData();

      if (Objects.nonNull(gwMonitor)) {
         generalData.address = gwMonitor.getGatewayAddr();
         generalData.version = gwMonitor.getGatewayVersion();
         // True only for the exact string "Internal"; null or any other spelling gives false.
         generalData.gatewayZoneInternal = "Internal".equals(gwMonitor.getGatewayZone());
         generalData.type = com.vmware.vdi.vlsi.server.util.GatewayUtil.getGatewayType(gwMonitor.getGatewayType());
      }

      gatewayInfo.setGeneralData(generalData);
   }

   public Gateway.GatewayInfo[] list() {

      log.trace("Inside gateway list.");
      // The check sits outside the try, so a denial propagates as is instead of being wrapped by
      // the catch-all below as an unexpected fault.
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx,
            Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW), "Insufficient permissions to list.");
      try {
         List<Gateway.GatewayInfo> gatewayInfosList = new ArrayList<>();
         // The type-1 filter is applied by the store, and try-with-resources closes the paged
         // result even when a page or a monitor call throws.
         try (DALObjectStore.DALPagedResult gatewayInfos = objectStore
               .filter(AttrFilter.Equals(GatewayEntityDefinition.GATEWAY_TYPE, 1))) {
            while (gatewayInfos.hasMore()) {
               // Pages of up to 10 objects are fetched until hasMore is false; an empty store
               // yields an empty array.
               List<DALObjectStore.DALPartialObject> pos = gatewayInfos.next(10);
               for (DALObjectStore.DALPartialObject po : pos) {
                  Gateway.GatewayInfo info = new Gateway.GatewayInfo();
                  // Each record goes through the same steps as get, with setGatewayData before the
                  // name is set.
                  GatewayIdX gatewayIdX = new GatewayIdX(po.getObjectId());
                  info.setId(gatewayIdX);
                  info.setRefId((String) po.get(GatewayEntityDefinition.OBJECT_GUID));
                  UTIL.read(info, GatewayEntityDefinition.GATEWAY_INFO_ENTITY, po);
                  GWMonitor gwMonitor = new GWMonitor(gatewayIdX.getInternalId());
                  setGatewayData(info, gwMonitor);
                  info.getGeneralData().setName((String) po.get(GatewayEntityDefinition.BASE_DISPLAY_NAME));
                  gatewayInfosList.add(info);
               }
            }
         }
         log.trace("Gateway list size  {}", gatewayInfosList.size());
         return gatewayInfosList.toArray(new Gateway.GatewayInfo[gatewayInfosList.size()]);
      } catch (Exception e) {
         // Every exception from the query or the per-record build is reported as one generic
         // unexpected fault.
         throw FaultUtil.createUnexpectedFault(e, "Failed to list all gateways");
      }
   }

   public void unregister(GatewayId entityId) {
      // Starts as the failure type and is switched only after the delete returns, so every
      // exception path logs a failed unregistration.
      EventType eventType = EventType.VLSI_GATEWAY_UNREGISTERATION_FAILED;
      try {
         PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient permissions to unregister.");

         GatewayIdX gatewayIdX = new GatewayIdX(entityId);

         DALObjectStore.DALPartialObject po = null;
         po = objectStore.get(gatewayIdX.getInternalId());
         // This uses the same existence and type-1 test as get, so only gateway records can be
         // deleted.
         if (po == null || (int) po.get(GatewayEntityDefinition.GATEWAY_TYPE) != 1) {
            throw new ObjectNotFound("EntityId not found " + gatewayIdX.getInternalId());
         }

         // The delete uses the stored object id rather than the API id.
         ADAMConnectionBrokerManager.Factory.getInstance().delete(ctx, po.getObjectId());
         //Event
         eventType = EventType.VLSI_GATEWAY_UNREGISTERATION;
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(entityId, e.getMessage());
      } catch (ADAMServerException e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to unregister gateway instance: ",
               entityId.getId(), e.getMessage());
      } finally {
         //Event
         Event event = eventLogger.create(eventType, apiCtx);
         event.put(EventAttribute.PROP_USER_DISPLAY, ctx.getUserContext().getUserName());
         // The event shows the API id string, not the stored display name.
         event.put(EventAttribute.PROP_GATEWAY_DISPLAY_NAME, entityId.getId());
         eventLogger.send(event);
      }
   }
}
