/*
 * Declares the attributes of the RDS server summary view and combines them into
 * RDSSERVER_SUMMARY_DATA_ENTITY. The attributes are split into two sets: ldapAttrDefns, paired
 * with the LDAP machine store factory, and dtAttrDefns, paired with the desktop-tracker factory.
 * Several entries in both sets are reused directly from RDSServerInfoEntityDefinition. The static
 * blocks fill both sets before the entity definitions that take them are built, and the last block
 * joins the tracker definition to the LDAP one. A new attribute becomes part of the view only when
 * it is added to one of the two sets.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrTransform;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.desktoptracker.DTAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.ObjectGuidTransform;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.FarmId;
import com.solbevo.vdi.vlsi.cname.vdi.resources.RDSServerCName;
import com.solbevo.vdi.vlsi.server.AbstractEntityDefinition;
import com.solbevo.vdi.vlsi.server.entity.AccessGroupIdX;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;
import com.solbevo.vdi.vlsi.server.query.DALAttrFilterWalker;

import java.util.Collection;
import java.util.HashSet;

public class RDSServerSummaryViewEntityDefinition {

    /**
     * Declared first because every attribute below reads its names from it.
     */
    private static final RDSServerCName.RDSServerSummaryViewCName SUMMARY_CNAME = new RDSServerCName.RDSServerSummaryViewCName();

    /**
     * Name and description map directly to the LDAP attributes "pae-DisplayName" and "description"
     * as plain strings, with an empty property array.
     */
    public static final AttrDefn<String> RDSSERVER_NAME =
            new AttrDefn<String>(SUMMARY_CNAME.base.name.cname(), "pae-DisplayName", LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
    public static final AttrDefn<String> RDSSERVER_DESCRIPTION =
            new AttrDefn<String>(SUMMARY_CNAME.base.description.cname(), "description", LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
    public static final AttrDefn<String> RDSSERVER_OS_VERSION =
            new AttrDefn<String>(SUMMARY_CNAME.agentData.operatingSystem.cname(),
                    RDSServerInfoEntityDefinition.RDSSERVER_OS_VERSION_TRANSFORM);
    /**
     * Reuses the info entity's RDSSERVER_NEGATE_DISABLED transform, so both views derive the
     * enabled flag the same way.
     */
    public static final AttrDefn<Boolean> RDSSERVER_ENABLED =
            new AttrDefn<Boolean>(SUMMARY_CNAME.settings.enabled.cname(), RDSServerInfoEntityDefinition.RDSSERVER_NEGATE_DISABLED);
    public static final AttrDefn<FarmId> RDSSERVER_FARM_ID =
            new AttrDefn<FarmId>(SUMMARY_CNAME.base.farm.cname(), (AttrTransform) new FarmIdX.FarmIdTransform(RDSServerInfoEntityDefinition.FARM_OBJECT_ID));
    /**
     * Has no store mapping here, although it sits in the LDAP set; it exists so that filters can
     * name the desktop.
     */
    public static final AttrDefn<DesktopId> RDSSERVER_DESKTOP_ID =
            new DALAttrFilterWalker.FakeAttribute<DesktopId>(SUMMARY_CNAME.base.desktop);
    /**
     * The access group id is decoded by AccessGroupIdTransform from the info entity's admin folder
     * DN attribute.
     */
    public static final AttrDefn<AccessGroupId> RDSSERVER_FOLDER_ID =
            new AttrDefn<AccessGroupId>(SUMMARY_CNAME.base.accessGroup.cname(), (AttrTransform) new AccessGroupIdX.AccessGroupIdTransform(RDSServerInfoEntityDefinition.RDSSERVER_ADMIN_FOLDER_DN));
    /**
     * Uses the literal name "$msgsecpubkey" rather than a path from SUMMARY_CNAME, and reads the
     * LDAP attribute "pae-MsgSecPublicKey".
     */
    public static final AttrDefn<String> RDSSERVER_MSG_SEC_PUB_KEY =
            new AttrDefn<String>("$msgsecpubkey", "pae-MsgSecPublicKey", LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);

    // Read only attributes fetched from agent data.
    public static final AttrDefn<String> RDSSERVER_AGENT_VERSION =
            new AttrDefn<String>(SUMMARY_CNAME.agentData.agentVersion.cname(),
                    RDSServerInfoEntityDefinition.RDSSERVER_AGENT_VERSION_DEFN);
    public static final AttrDefn<String> RDSSERVER_AGENT_BUILD =
            new AttrDefn<String>(SUMMARY_CNAME.agentData.agentBuildNumber.cname(),
                    RDSServerInfoEntityDefinition.RDSSERVER_AGENT_BUILD_DEFN);
    public static final AttrDefn<String> RDSSERVER_REA_VERSION =
            new AttrDefn<String>(SUMMARY_CNAME.agentData.remoteExperienceAgentVersion.cname(),
                    RDSServerInfoEntityDefinition.RDSSERVER_REA_VERSION_DEFN);
    public static final AttrDefn<String> RDSSERVER_REA_BUILD =
            new AttrDefn<String>(SUMMARY_CNAME.agentData.remoteExperienceAgentBuildNumber.cname(),
                    RDSServerInfoEntityDefinition.RDSSERVER_REA_BUILD_DEFN);
    public static final AttrDefn<String> RDSSERVER_DNSNAME =
            new AttrDefn<String>(SUMMARY_CNAME.agentData.dnsName.cname(), RDSServerInfoEntityDefinition.RDSSERVER_DNSNAME_DEFN);
    /**
     * Status, load preference, session count and load index reuse the info entity's runtime
     * definitions, so both views report identical values.
     */
    public static final AttrDefn<String> RDSSERVER_STATUS =
            new AttrDefn<String>(SUMMARY_CNAME.runtimeData.status.cname(), RDSServerInfoEntityDefinition.RDSSERVER_STATUS_DEFN);
    public static final AttrDefn<String> RDSSERVER_LOAD_PREFERENCE =
            new AttrDefn<String>(SUMMARY_CNAME.runtimeData.loadPreference.cname(), RDSServerInfoEntityDefinition.RDSSERVER_LOAD_PREFERENCE_DEFN);
    public static final AttrDefn<Long> RDSSERVER_SESSIONCOUNT =
            new AttrDefn<Long>(SUMMARY_CNAME.runtimeData.sessionCount.cname(), RDSServerInfoEntityDefinition.RDSSERVER_SESSIONCOUNT_DEFN);
    /**
     * The message security mode sits in the tracker set, while the enhanced-mode flag below sits
     * in the LDAP set, so the two fields come from different stores.
     */
    public static final AttrDefn<String> RDSSERVER_MS_MODE =
            new AttrDefn<String>(SUMMARY_CNAME.messageSecurityData.messageSecurityMode.cname(), RDSServerInfoEntityDefinition.MS_MODE);
    public static final AttrDefn<Boolean> RDSSERVER_MS_ENHANCED_MODE_SUPPORTED =
            new AttrDefn<Boolean>(SUMMARY_CNAME.messageSecurityData.messageSecurityEnhancedModeSupported.cname(), RDSServerInfoEntityDefinition.MS_ENHANCED_MODE_SUPPORTED);
    public static final AttrDefn<Integer> RDSSERVER_LOAD_INDEX =
            new AttrDefn<Integer>(SUMMARY_CNAME.runtimeData.loadIndex.cname(), RDSServerInfoEntityDefinition.RDSSERVER_LOAD_INDEX_DEFN);

    /**
     * The reference id is derived from the stored object GUID; it stays private because it is used
     * only through the LDAP set.
     */
    private static final AttrDefn<String> OBJECT_GUID
        = new AttrDefn<String>(SUMMARY_CNAME.refId.cname(),
                (AttrTransform) new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));

    private static final DTAttrDefn<String, MachineInformation> AGENT_UPGRADE_STATE =
            new DTAttrDefn<String, MachineInformation>() {
        @Override
        public String getFromObject(final  MachineInformation minfo) {
            // A missing "STATE" key yields null, and a non-String value under that key makes the
            // cast throw ClassCastException.
            return (String) minfo.getAgentUpgradeInfoMap().get("STATE");
        }
    };

    /**
     * Exposes the private extractor under the view's agent upgrade state name.
     */
    public static final AttrDefn<String> RDSSERVER_SV_AGENT_UPGRADE_STATE = new AttrDefn<String>(
            SUMMARY_CNAME.agentData.agentUpgradeInfo.agentUpgradeState.cname(), AGENT_UPGRADE_STATE);

    private static final DTAttrDefn<String, MachineInformation> AGENT_UPGRADE_RESULT =
            new DTAttrDefn<String, MachineInformation>() {
        @Override
        public String getFromObject(final  MachineInformation minfo) {
            // Reads the "RESULT" key of the same map, with the same null and cast behaviour as the
            // state attribute.
            return (String) minfo.getAgentUpgradeInfoMap().get("RESULT");
        }
    };

    public static final AttrDefn<String> RDSSERVER_SV_AGENT_UPGRADE_RESULT = new AttrDefn<String>(
            SUMMARY_CNAME.agentData.agentUpgradeInfo.agentUpgradeResult.cname(), AGENT_UPGRADE_RESULT);

    private static final DTAttrDefn<String, MachineInformation> AGENT_UPGRADE_ERROR_MESSAGE =
            new DTAttrDefn<String, MachineInformation>() {
        @Override
        public String getFromObject(final  MachineInformation minfo) {
            // Reads the "ERRORDESC" key, with the same null and cast behaviour as the two
            // attributes above.
            return (String) minfo.getAgentUpgradeInfoMap().get("ERRORDESC");
        }
    };

    public static final AttrDefn<String> RDSSERVER_SV_AGENT_UPGRADE_ERROR_MESSAGE = new AttrDefn<String>(
            SUMMARY_CNAME.agentData.agentUpgradeInfo.agentUpgradeErrorMessage.cname(), AGENT_UPGRADE_ERROR_MESSAGE);

    /**
     * Attribute definitions of the RDSServer summary view, read from LDAP and from the desktop tracker.
     */
    private static final Collection<AttrDefn<?>> ldapAttrDefns = new HashSet<AttrDefn<?>>();
    /**
     * Both collections are HashSets, so their iteration order is unspecified and nothing should
     * depend on the order of the add calls below.
     */
    private static final Collection<AttrDefn<?>> dtAttrDefns = new HashSet<AttrDefn<?>>();
    static {
        ldapAttrDefns.add(RDSSERVER_DESCRIPTION);
        ldapAttrDefns.add(RDSSERVER_OS_VERSION);
        ldapAttrDefns.add(RDSSERVER_ENABLED);
        ldapAttrDefns.add(RDSSERVER_FARM_ID);
        // Maximum sessions appears in both sets: this LDAP variant here and an agent variant in
        // the tracker set.
        ldapAttrDefns.add(RDSServerInfoEntityDefinition.RDSSERVER_MAXIMUM_SESSIONS_LDAP);
        ldapAttrDefns.add(RDSSERVER_NAME);
        ldapAttrDefns.add(RDSSERVER_FOLDER_ID);
        ldapAttrDefns.add(RDSSERVER_DESKTOP_ID);
        ldapAttrDefns.add(RDSServerInfoEntityDefinition.RDSSERVER_IN_SINGLE_USER_MODE);
        ldapAttrDefns.add(RDSSERVER_MS_ENHANCED_MODE_SUPPORTED);
        ldapAttrDefns.add(OBJECT_GUID);
        ldapAttrDefns.add(RDSSERVER_MSG_SEC_PUB_KEY);
    }
    static {
        // The machine id and the VC, VM and machine-type attributes in this set are taken
        // unchanged from the info entity.
        dtAttrDefns.add(RDSServerInfoEntityDefinition.RDSSERVER_MACHINE_ID);
        dtAttrDefns.add(RDSSERVER_AGENT_VERSION);
        dtAttrDefns.add(RDSSERVER_AGENT_BUILD);
        dtAttrDefns.add(RDSSERVER_REA_VERSION);
        dtAttrDefns.add(RDSSERVER_REA_BUILD);
        dtAttrDefns.add(RDSSERVER_DNSNAME);
        dtAttrDefns.add(RDSSERVER_STATUS);
        dtAttrDefns.add(RDSSERVER_LOAD_PREFERENCE);
        dtAttrDefns.add(RDSSERVER_SESSIONCOUNT);
        dtAttrDefns.add(RDSServerInfoEntityDefinition.RDSSERVER_MAXIMUM_SESSIONS_AGENT);
        dtAttrDefns.add(RDSSERVER_MS_MODE);
        dtAttrDefns.add(RDSServerInfoEntityDefinition.RDSSERVER_VIRTUAL_CENTER_DN);
        dtAttrDefns.add(RDSServerInfoEntityDefinition.RDSSERVER_VC_OBJECTID);
        dtAttrDefns.add(RDSServerInfoEntityDefinition.RDSSERVER_VM_MOID);
        dtAttrDefns.add(RDSServerInfoEntityDefinition.RDSSERVER_MACHINE_TYPE);
        dtAttrDefns.add(RDSSERVER_LOAD_INDEX);
        dtAttrDefns.add(RDSSERVER_SV_AGENT_UPGRADE_STATE);
        dtAttrDefns.add(RDSSERVER_SV_AGENT_UPGRADE_RESULT);
        dtAttrDefns.add(RDSSERVER_SV_AGENT_UPGRADE_ERROR_MESSAGE);
        dtAttrDefns.add(RDSServerInfoEntityDefinition.AUTO_ASSIGNED_NETWORK_LABELS);
    }

    /**
     * These are built after both static blocks above, which holds because static initializers run
     * in textual order; otherwise they would see empty sets.
     */
    public static final DALEntityDefinition LDAP_RDSSERVER_INFO_ENTITY =
            new DALEntityDefinition(LocalLDAPObjectStoreFactories.MACHINE, ldapAttrDefns);
    public static final DALEntityDefinition DT_RDSSERVER_INFO_ENTITY =
            new DALEntityDefinition(RDSServerInfoEntityDefinition.dtFactory, dtAttrDefns);
    /**
     * A blank final, assigned in the static block below.
     */
    public static final DALEntityDefinition RDSSERVER_SUMMARY_DATA_ENTITY;

    private RDSServerSummaryViewEntityDefinition() {
        // empty
    }

    static {
        // The combined entity starts from the LDAP definition, and the tracker definition is then
        // added to it.
        RDSSERVER_SUMMARY_DATA_ENTITY = new DALEntityDefinition(LDAP_RDSSERVER_INFO_ENTITY);
        RDSSERVER_SUMMARY_DATA_ENTITY.
            addEntityDefinition(DT_RDSSERVER_INFO_ENTITY);
    }
}
