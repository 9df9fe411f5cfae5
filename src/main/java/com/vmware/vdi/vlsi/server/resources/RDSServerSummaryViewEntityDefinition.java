/*
 * Defines the RDS server summary view as one entity fed by two sources: attributes read from the
 * machine LDAP object and attributes read from desktop-tracker MachineInformation. Most
 * definitions here only bind a summary-view model name to a transform or definition held by
 * RDSServerInfoEntityDefinition. The three agent-upgrade attributes read keyed entries from the
 * machine's upgrade status map. Static blocks put every attribute into an LDAP set or a
 * desktop-tracker set, each set becomes a DALEntityDefinition, and the last static block attaches
 * the desktop-tracker definition to the combined one seeded with the LDAP definition.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrTransform;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.desktoptracker.DTAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.cname.vdi.resources.RDSServerCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;

import java.util.Collection;
import java.util.HashSet;

public class RDSServerSummaryViewEntityDefinition {

   /**
    * Private, so the class is used only through its static fields.
    */
   private RDSServerSummaryViewEntityDefinition() {
   }

   private static final RDSServerCName.RDSServerSummaryViewCName SUMMARY_CNAME = new RDSServerCName.RDSServerSummaryViewCName();
   /*
    * LDAP Attributes
    */
   public static final AttrDefn<String> RDSSERVER_NAME =
      new AttrDefn<>(SUMMARY_CNAME.base.name.cname(), "pae-DisplayName", LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);

   public static final AttrDefn<String> RDSSERVER_DESCRIPTION =
      new AttrDefn<>(SUMMARY_CNAME.base.description.cname(), "description", LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);

   /**
    * This and the definitions below share their transforms or definitions with
    * RDSServerInfoEntityDefinition by reference, so changing one there changes this view as well.
    */
   public static final AttrDefn<String> RDSSERVER_OS_VERSION =
      new AttrDefn<>(SUMMARY_CNAME.agentData.operatingSystem.cname(), RDSServerInfoEntityDefinition.RDSSERVER_OS_VERSION_TRANSFORM);

   public static final AttrDefn<Boolean> RDSSERVER_ENABLED =
      new AttrDefn<>(SUMMARY_CNAME.settings.enabled.cname(), RDSServerInfoEntityDefinition.RDSSERVER_NEGATE_DISABLED);

   public static final AttrDefn<FarmId> RDSSERVER_FARM_ID =
      new AttrDefn(SUMMARY_CNAME.base.farm.cname(), (AttrTransform) new FarmIdX.FarmIdTransform(
         RDSServerInfoEntityDefinition.FARM_OBJECT_ID));

   // this attribute is used only by the walker to create an internal query
   public static final AttrDefn<DesktopId> RDSSERVER_DESKTOP_ID =
      new DALAttrFilterWalker.FakeAttribute<>(SUMMARY_CNAME.base.desktop);

   /**
    * The access group id is built by AccessGroupIdTransform from the info definition's admin
    * folder DN attribute.
    */
   public static final AttrDefn<AccessGroupId> RDSSERVER_FOLDER_ID =
      new AttrDefn (SUMMARY_CNAME.base.accessGroup.cname(),
                      (AttrTransform) new AccessGroupIdX.AccessGroupIdTransform(RDSServerInfoEntityDefinition.RDSSERVER_ADMIN_FOLDER_DN));

   public static final AttrDefn<String> RDSSERVER_AGENT_VERSION =
      new AttrDefn<>(SUMMARY_CNAME.agentData.agentVersion.cname(), RDSServerInfoEntityDefinition.RDSSERVER_AGENT_VERSION_DEFN);

   public static final AttrDefn<String> RDSSERVER_AGENT_BUILD =
      new AttrDefn<>(SUMMARY_CNAME.agentData.agentBuildNumber.cname(), RDSServerInfoEntityDefinition.RDSSERVER_AGENT_BUILD_DEFN);

   public static final AttrDefn<String> RDSSERVER_REA_VERSION =
      new AttrDefn<>(SUMMARY_CNAME.agentData.remoteExperienceAgentVersion.cname(), RDSServerInfoEntityDefinition.RDSSERVER_REA_VERSION_DEFN);

   public static final AttrDefn<String> RDSSERVER_REA_BUILD =
      new AttrDefn<>(SUMMARY_CNAME.agentData.remoteExperienceAgentBuildNumber.cname(), RDSServerInfoEntityDefinition.RDSSERVER_REA_BUILD_DEFN);

   public static final AttrDefn<String> RDSSERVER_DNSNAME =
      new AttrDefn<>(SUMMARY_CNAME.agentData.dnsName.cname(), RDSServerInfoEntityDefinition.RDSSERVER_DNSNAME_DEFN);

   public static final AttrDefn<String> RDSSERVER_STATUS =
      new AttrDefn<>(SUMMARY_CNAME.runtimeData.status.cname(), RDSServerInfoEntityDefinition.RDSSERVER_STATUS_DEFN);

   public static final AttrDefn<String> RDSSERVER_LOAD_PREFERENCE =
      new AttrDefn<>(SUMMARY_CNAME.runtimeData.loadPreference.cname(), RDSServerInfoEntityDefinition.RDSSERVER_LOAD_PREFERENCE_DEFN);

   public static final AttrDefn<Long> RDSSERVER_SESSIONCOUNT =
      new AttrDefn<>(SUMMARY_CNAME.runtimeData.sessionCount.cname(), RDSServerInfoEntityDefinition.RDSSERVER_SESSIONCOUNT_DEFN);

   public static final AttrDefn<String> RDSSERVER_MS_MODE =
      new AttrDefn<>(SUMMARY_CNAME.messageSecurityData.messageSecurityMode.cname(), RDSServerInfoEntityDefinition.MS_MODE);

   public static final AttrDefn<Boolean> RDSSERVER_MS_ENHANCED_MODE_SUPPORTED =
      new AttrDefn<>(SUMMARY_CNAME.messageSecurityData.messageSecurityEnhancedModeSupported.cname(),
                     RDSServerInfoEntityDefinition.MS_ENHANCED_MODE_SUPPORTED);

   public static final AttrDefn<Integer> RDSSERVER_LOAD_INDEX =
      new AttrDefn<>(SUMMARY_CNAME.runtimeData.loadIndex.cname(), RDSServerInfoEntityDefinition.RDSSERVER_LOAD_INDEX_DEFN);

   /**
    * Private and used only in the LDAP set below; ObjectGuidTransform wraps the stored object GUID
    * attribute to fill refId.
    */
   private static final AttrDefn<String> OBJECT_GUID =
      new AttrDefn(SUMMARY_CNAME.refId.cname(), (AttrTransform) new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));

   /**
    * Reads the STATE entry of the upgrade status map. The cast throws ClassCastException if the
    * stored value is not a String, and under the usual Map contract a missing key gives null.
    */
   private static final DTAttrDefn<String, MachineInformation> AGENT_UPGRADE_STATE = new DTAttrDefn<String, MachineInformation>() {
      @Override
      public String getFromObject(MachineInformation minfo) {
         return (String) minfo.getAgentUpgradeStatusMap().get("STATE");
      }
   };
   public static final AttrDefn<String> RDSSERVER_SV_AGENT_UPGRADE_STATE =
      new AttrDefn<>(SUMMARY_CNAME.agentData.agentUpgradeInfo.agentUpgradeState.cname(), AGENT_UPGRADE_STATE);

   /**
    * Same lookup as the state reader, under the RESULT key.
    */
   private static final DTAttrDefn<String, MachineInformation> AGENT_UPGRADE_RESULT = new DTAttrDefn<String, MachineInformation>() {
      @Override
      public String getFromObject(MachineInformation minfo) {
         return (String) minfo.getAgentUpgradeStatusMap().get("RESULT");
      }
   };
   public static final AttrDefn<String> RDSSERVER_SV_AGENT_UPGRADE_RESULT =
      new AttrDefn<>(SUMMARY_CNAME.agentData.agentUpgradeInfo.agentUpgradeResult.cname(), AGENT_UPGRADE_RESULT);

   /**
    * Same lookup again, under the ERRORDESC key.
    */
   private static final DTAttrDefn<String, MachineInformation> AGENT_UPGRADE_ERROR_MESSAGE = new DTAttrDefn<String, MachineInformation>() {
      @Override
      public String getFromObject(MachineInformation minfo) {
         return (String) minfo.getAgentUpgradeStatusMap().get("ERRORDESC");
      }
   };

   public static final AttrDefn<String> RDSSERVER_SV_AGENT_UPGRADE_ERROR_MESSAGE =
      new AttrDefn<>(SUMMARY_CNAME.agentData.agentUpgradeInfo.agentUpgradeErrorMessage.cname(), AGENT_UPGRADE_ERROR_MESSAGE);

   /*
    * Set of ldap attributes.
    */
   private static final Collection<AttrDefn<?>> ldapAttrDefns =
      new HashSet<AttrDefn<?>>();

   static {
      // Static blocks run in textual order before the entity definitions further down are built,
      // so those constructors receive filled sets. A HashSet stores a repeated add of the same
      // instance once, and its iteration order is not the order of these calls.
      ldapAttrDefns.add(RDSSERVER_DESCRIPTION);
      ldapAttrDefns.add(RDSSERVER_OS_VERSION);
      ldapAttrDefns.add(RDSSERVER_ENABLED);
      ldapAttrDefns.add(RDSSERVER_FARM_ID);
      // Maximum sessions appears twice: this _LDAP definition here and the _AGENT definition in
      // the desktop-tracker set.
      ldapAttrDefns.add(RDSServerInfoEntityDefinition.RDSSERVER_MAXIMUM_SESSIONS_LDAP);
      ldapAttrDefns.add(RDSSERVER_NAME);
      ldapAttrDefns.add(RDSServerSummaryViewEntityDefinition.RDSSERVER_FOLDER_ID);
      // The fake desktop id attribute goes into the LDAP set, as it does in the state view's LDAP
      // definition.
      ldapAttrDefns.add(RDSServerSummaryViewEntityDefinition.RDSSERVER_DESKTOP_ID);
      ldapAttrDefns.add(RDSServerInfoEntityDefinition.RDSSERVER_IN_SINGLE_USER_MODE);
      ldapAttrDefns.add(RDSServerSummaryViewEntityDefinition.RDSSERVER_MS_ENHANCED_MODE_SUPPORTED);
      ldapAttrDefns.add(OBJECT_GUID);
   }

   /*
    * Set of Desktop tracker based attributes.
    */
   private static final Collection<AttrDefn<?>> dtAttrDefns =
      new HashSet<AttrDefn<?>>();

   static {
      // Several members here are taken straight from RDSServerInfoEntityDefinition instead of
      // being redefined under a summary-view name.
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
      dtAttrDefns.add(RDSServerSummaryViewEntityDefinition.RDSSERVER_LOAD_INDEX);
      // Each of the three upgrade attributes does its own lookup in the status map.
      dtAttrDefns.add(RDSSERVER_SV_AGENT_UPGRADE_STATE);
      dtAttrDefns.add(RDSSERVER_SV_AGENT_UPGRADE_RESULT);
      dtAttrDefns.add(RDSSERVER_SV_AGENT_UPGRADE_ERROR_MESSAGE);
      dtAttrDefns.add(RDSServerInfoEntityDefinition.AUTO_ASSIGNED_NETWORK_LABELS);
   }

   /*
    * The final definition of the RDS server summary entity for accessing this
    * in the DAL.
    */
   public static final DALEntityDefinition LDAP_RDSSERVER_INFO_ENTITY = new DALEntityDefinition(
                                                                                                LocalLDAPObjectStoreFactories.MACHINE,
                                                                                                ldapAttrDefns);
   /**
    * Public, unlike the state view's desktop-tracker definition, and built on the same dtFactory
    * from RDSServerInfoEntityDefinition.
    */
   public static final DALEntityDefinition DT_RDSSERVER_INFO_ENTITY = new DALEntityDefinition(
                                                                                              RDSServerInfoEntityDefinition.dtFactory,
                                                                                              dtAttrDefns);
   /**
    * Seeded with the LDAP definition. The desktop-tracker definition is added only in the static
    * block below, which must stay after both fields are assigned.
    */
   public static final DALEntityDefinition RDSSERVER_SUMMARY_DATA_ENTITY = new DALEntityDefinition(
                                                                                                    LDAP_RDSSERVER_INFO_ENTITY);

   static {
      RDSSERVER_SUMMARY_DATA_ENTITY.addEntityDefinition(DT_RDSSERVER_INFO_ENTITY);
   }

}
