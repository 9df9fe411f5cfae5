/*
 * Defines the attributes of the RDS server state view and combines them into one entity definition
 * that draws on two sources. Farm and desktop are declared against the LDAP machine store factory,
 * while status, power state, addresses and agent identity are computed from desktop-tracker
 * MachineInformation objects. The static block at the end attaches the tracker definition to the
 * LDAP-based one, so RDSSERVER_STATE_VIEW_ENTITY is complete only after class initialization
 * finishes. Static fields initialize in textual order, so each attribute must be declared above
 * the arrays that list it.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.commonobjects.AgentAddress;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrTransform;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.desktoptracker.DTAttrDefn;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.FarmId;
import com.solbevo.vdi.vlsi.cname.vdi.resources.RDSServerCName;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;
import com.solbevo.vdi.vlsi.server.query.DALAttrFilterWalker;

public final class RDSServerStateViewEntityDefinition {
    private RDSServerStateViewEntityDefinition() {
        // empty
    }
    /**
     * Declared before every attribute that reads its fields, so it is already non-null when those
     * attributes are built during static initialization.
     */
    private static final RDSServerCName.RDSServerStateViewCName RDSSERVER_STATE_VIEW_CNAME = new RDSServerCName.RDSServerStateViewCName();

    /**
     * The farm id is decoded by FarmIdTransform from the info entity's farm object-id attribute,
     * so this view and the info view resolve the farm reference the same way.
     */
    public static final
        AttrDefn<FarmId> RDSSERVER_STATE_VIEW_FARM_ID =
            new AttrDefn<FarmId>(RDSSERVER_STATE_VIEW_CNAME.farm.cname(),
                                 (AttrTransform) new FarmIdX.FarmIdTransform(RDSServerInfoEntityDefinition.FARM_OBJECT_ID));

    /**
     * A FakeAttribute holds a name so that filters can refer to the desktop, but it has no store
     * mapping here; RDSServerStateViewQueryHandler fills the desktop in per result from summary
     * info.
     */
    public static final
        AttrDefn<DesktopId> RDSSERVER_STATE_VIEW_DESKTOP_ID =
            new DALAttrFilterWalker.FakeAttribute<DesktopId>(RDSSERVER_STATE_VIEW_CNAME.desktop);

    /**
     * Reuses the info entity's status definition under this view's name, so both views report the
     * same status value.
     */
    public static final
        AttrDefn<String> RDSSERVER_STATUS =
            new AttrDefn<String>(RDSSERVER_STATE_VIEW_CNAME.status.cname(),
                                 RDSServerInfoEntityDefinition.RDSSERVER_STATUS_DEFN);

    public static final AttrDefn<String> RDSSERVER_STATE_VIEW_MACHINE_POWER_STATE =
        new AttrDefn<String>(RDSSERVER_STATE_VIEW_CNAME.machinePowerState.cname(),
                new DTAttrDefn<String, MachineInformation>() {
                    @Override
                    public String getFromObject(final MachineInformation minfo) {
                        // Power state applies only to VmInformation; any other machine type yields
                        // null, meaning no value.
                        if (minfo instanceof VmInformation) {
                            VmInformation vminfo = (VmInformation)minfo;
                            // Powered-on is checked first, so a VM reporting both powered-on and
                            // suspended gives "POWERED_ON". A VM reporting neither gives
                            // "POWERED_OFF".
                            if (vminfo.isPoweredOn()) {
                                return "POWERED_ON";
                            }
                            if (vminfo.isSuspended()) {
                                return "SUSPENDED";
                            }
                            return "POWERED_OFF";
                        }
                        return null;
                    }
                });

    public static final AttrDefn<String> RDSSERVER_STATE_VIEW_IP_V4 =
        new AttrDefn<String>(RDSSERVER_STATE_VIEW_CNAME.ipV4.cname(),
                new DTAttrDefn<String, MachineInformation>() {
                    @Override
                    public String getFromObject(final MachineInformation minfo) {
                        AgentAddress agentAddress = minfo.getIpHostNumberCached();
                        // A machine with no cached address yields null instead of throwing; the
                        // IPv6 and DNS attributes below use the same guard.
                        if (agentAddress == null) {
                            return null;
                        }
                        return agentAddress.getIpv4Address();
                    }
                });

    public static final AttrDefn<String> RDSSERVER_STATE_VIEW_IP_V6 =
        new AttrDefn<String>(RDSSERVER_STATE_VIEW_CNAME.ipV6.cname(),
                new DTAttrDefn<String, MachineInformation>() {
                    @Override
                    public String getFromObject(final MachineInformation minfo) {
                        AgentAddress agentAddress = minfo.getIpHostNumberCached();
                        if (agentAddress == null) {
                            return null;
                        }
                        return agentAddress.getIpv6Address();
                    }
                });

    public static final AttrDefn<String> RDSSERVER_STATE_VIEW_DNS_ADDRESS =
        new AttrDefn<String>(RDSSERVER_STATE_VIEW_CNAME.dnsName.cname(),
                new DTAttrDefn<String, MachineInformation>() {
                    @Override
                    public String getFromObject(final MachineInformation minfo) {
                        AgentAddress agentAddress = minfo.getIpHostNumberCached();
                        if (agentAddress == null) {
                            return null;
                        }
                        return agentAddress.getDnsName();
                    }
                });

    public static final AttrDefn<String> RDSSERVER_STATE_VIEW_AGENT_ID =
        new AttrDefn<String>(RDSSERVER_STATE_VIEW_CNAME.agentId.cname(),
                new DTAttrDefn<String, MachineInformation>() {
                    @Override
                    public String getFromObject(final MachineInformation minfo) {
                        // The agent id is the machine's identity string, passed through unchanged.
                        return minfo.getIdentity();
                    }
                });

    /**
     * The LDAP part holds only farm and desktop; every other attribute comes from the tracker
     * part.
     */
    public static final DALEntityDefinition LDAP_RDSSERVER_STATE_VIEW_ENTITY =
            new DALEntityDefinition(LocalLDAPObjectStoreFactories.MACHINE,
                new AttrDefn<?>[] {
                    RDSSERVER_STATE_VIEW_FARM_ID,
                    RDSSERVER_STATE_VIEW_DESKTOP_ID,
                });

    /**
     * Private because it is reached only through the combined entity below.
     */
    private static final DALEntityDefinition DT_RDSSERVER_STATE_VIEW_ENTITY =
            new DALEntityDefinition(RDSServerInfoEntityDefinition.dtFactory,
                new AttrDefn<?>[] {
                    RDSSERVER_STATUS,
                    RDSSERVER_STATE_VIEW_MACHINE_POWER_STATE,
                    RDSSERVER_STATE_VIEW_IP_V4,
                    RDSSERVER_STATE_VIEW_IP_V6,
                    RDSSERVER_STATE_VIEW_DNS_ADDRESS,
                    RDSSERVER_STATE_VIEW_AGENT_ID,
                });

    public static final DALEntityDefinition RDSSERVER_STATE_VIEW_ENTITY = new DALEntityDefinition(LDAP_RDSSERVER_STATE_VIEW_ENTITY);

    static {
        // This must run after DT_RDSSERVER_STATE_VIEW_ENTITY has been assigned, which holds
        // because this block comes after it in the source.
        RDSSERVER_STATE_VIEW_ENTITY.addEntityDefinition(DT_RDSSERVER_STATE_VIEW_ENTITY);
    }
}
