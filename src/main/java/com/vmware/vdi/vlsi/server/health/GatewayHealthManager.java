/*
 * Produces gateway health reports from two sources. The gateway's LDAP entry supplies the id, name
 * and reference GUID. A GWMonitor built from the internal id supplies the address, version, zone,
 * type, status and connection counts. get(GatewayId) fetches one entry and rejects any whose type
 * is not 1, while list filters the store for type 1. Both paths build each report in the private
 * get(po).
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.coreadmin.monitor.GWMonitor;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.vlsi.binding.vdi.entity.GatewayId;
import com.vmware.vdi.vlsi.binding.vdi.health.GatewayHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.GatewayIdX;
import com.vmware.vdi.vlsi.server.util.GatewayUtil;
import com.vmware.vdi.vlsi.server.vdi.health.GatewayHealthUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class GatewayHealthManager {

    private final static com.vmware.vdi.logger.Logger log = com.vmware.vdi.logger.Logger.getLogger(GatewayHealthManager.class);
    private final ViewAPIContext ctx;

    public GatewayHealthManager(ViewAPIContext ctx) {
        this.ctx = ctx;
    }

    /**
     * A single static helper shared by every instance, used to copy the entity's attributes into
     * each report.
     */
    private static final GatewayHealthUtil.GatewayHealthInfoUtil UTIL = new GatewayHealthUtil.GatewayHealthInfoUtil();

    /**
     * Gets the Gateway health information
     * @param entityId gateway id
     * @return gateway health information
     */
    public GatewayHealth.GatewayHealthInfo get(GatewayId entityId) {
        log.trace("Inside gatewayHealth get, Gateway id: {}", entityId.getId());
        GatewayIdX gatewayIdx = new GatewayIdX(entityId);
        final DALObjectStore store = GatewayHealthEntityDefinition.GATEWAY_HEALTH_INFO_ENTITY.getObjectStore(this.ctx.getDALContext());
        final DALObjectStore.DALPartialObject po = store.get(gatewayIdx.getInternalId());
        // An entry whose type is anything other than 1, including the default 0, is reported as
        // not found.
        if (po == null || po.get(GatewayHealthEntityDefinition.GATEWAY_TYPE) != 1) {
            throw new ObjectNotFound("Gateway does not exist " + entityId.getId());
        }
        return this.get(po);
    }

    private GatewayHealth.GatewayHealthInfo get(final DALObjectStore.DALPartialObject po) {
        GatewayHealth.GatewayHealthInfo info = new GatewayHealth.GatewayHealthInfo();
        info.id = new GatewayIdX(po.getObjectId());
        // Name and refId are set explicitly after this copy, so they end up holding those
        // attribute values.
        UTIL.read(info, GatewayHealthEntityDefinition.GATEWAY_HEALTH_INFO_ENTITY, po);
        GatewayIdX gatewayIdX = new GatewayIdX(po.getObjectId());
        GWMonitor gwMonitor = new GWMonitor(gatewayIdX.getInternalId());
        setGatewayHealthinfo(info, gwMonitor);

        info.setName((String) po.get(GatewayHealthEntityDefinition.BASE_DISPLAY_NAME));
        info.setRefId((String) po.get(GatewayHealthEntityDefinition.GATEWAY_OBJECT_GUID));
        return info;
    }

    /**
     * When the monitor's data is stale, the counts keep the defaults of the new ConnectionData,
     * which is still attached to the report.
     */
    private void setGatewayHealthinfo(GatewayHealth.GatewayHealthInfo gatewayHealthInfo, GWMonitor gwMonitor) {
        GatewayHealth.ConnectionData connectionData = new GatewayHealth.ConnectionData();
        if (Objects.nonNull(gwMonitor)) {
            gatewayHealthInfo.address = gwMonitor.getGatewayAddr();
            gatewayHealthInfo.version = gwMonitor.getGatewayVersion();
            // The zone match is case-sensitive, while the status match below ignores case.
            gatewayHealthInfo.gatewayZoneInternal = "Internal".equals(gwMonitor.getGatewayZone()) ?
                    Boolean.TRUE :
                    Boolean.FALSE;
            gatewayHealthInfo.type = GatewayUtil.getGatewayType(gwMonitor.getGatewayType());

            // A gateway counts as contacted only when the monitor reports a non-blank address.
            if (StringUtils.isNotBlank(gwMonitor.getGatewayAddr())) {
                gatewayHealthInfo.gatewayContacted = Boolean.TRUE;
            } else {
                gatewayHealthInfo.gatewayContacted = Boolean.FALSE;
            }

            gatewayHealthInfo.setGatewayStatusStale(gwMonitor.isInfoStale());

            if (!gatewayHealthInfo.gatewayStatusStale) {
                connectionData.numActiveConnections = gwMonitor.getNumActiveConnections();
                connectionData.numPcoipConnections = gwMonitor.getNumPCOIPConnections();
                connectionData.numBlastConnections = gwMonitor.getNumBlastConnections();
                connectionData.unrecognizedPcoipRequestsCount = gwMonitor.getUnrecognizedPcoipRequestsCount();
                connectionData.unrecognizedTunnelRequestsCount = gwMonitor.getUnrecognizedTunnelRequestsCount();
                connectionData.unrecognizedXMLApiRequestsCount = gwMonitor.getUnrecognizedXMLApiRequestsCount();
                // The Blast count is copied only when it is positive; otherwise it keeps its
                // default.
                if (gwMonitor.getUnrecognizedBlastRequestsCount() > 0) {
                    connectionData.unrecognizedBlastRequestsCount = gwMonitor.getUnrecognizedBlastRequestsCount();
                }
            }
            gatewayHealthInfo.gatewayStatusActive = "OK".equalsIgnoreCase(gwMonitor.getGatewayStatus()) ?
                    Boolean.TRUE :
                    Boolean.FALSE;
        }
        gatewayHealthInfo.setConnectionData(connectionData);
        gatewayHealthInfo.setLastUpdatedTimestamp(gwMonitor.getLastUpdateTime());
    }

    /**
     * Returns the list of all gateway health information
     * @return list of all gateway health information
     */
    public GatewayHealth.GatewayHealthInfo[] list() {
        log.trace("Inside gateway list.");
        final DALObjectStore store = GatewayHealthEntityDefinition.GATEWAY_HEALTH_INFO_ENTITY.getObjectStore(this.ctx.getDALContext());
        List<GatewayHealth.GatewayHealthInfo> gatewayHealthInfoList = new ArrayList<>();
        // Try-with-resources closes the paged result even if building a report throws.
        try (DALObjectStore.DALPagedResult pr = store.filter(AttrFilter.Equals(GatewayHealthEntityDefinition.GATEWAY_TYPE, Integer.valueOf(1)))) {
            for (DALObjectStore.DALPartialObject po : pr) {
                gatewayHealthInfoList.add(this.get(po));
            }
        }
        log.trace("Gateway list size  {}",gatewayHealthInfoList.size());
        // Returns an empty array when no gateway entries match.
        return gatewayHealthInfoList.toArray(new GatewayHealth.GatewayHealthInfo[gatewayHealthInfoList.size()]);
    }


}
