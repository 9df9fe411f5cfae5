/*
 * Declares the RDS server state view attributes and joins two sources: the farm and desktop
 * attributes belong to a definition built on LocalLDAPObjectStoreFactories.MACHINE, while status,
 * power state, addresses and agent identity are read from MachineInformation objects through
 * RDSServerInfoEntityDefinition.dtFactory. Each desktop-tracker attribute is an anonymous
 * DTAttrDefn whose getFromObject maps one MachineInformation to one string. Where the data is
 * missing, the power-state and address readers return null. Java sets these static fields from top
 * to bottom, so every attribute exists before the entity arrays list it, and the static block at
 * the end attaches the desktop-tracker definition to the combined entity.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.commonobjects.AgentAddress;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrTransform;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.desktoptracker.DTAttrDefn;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.VmInformation;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.cname.vdi.resources.RDSServerCName;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;

public final class RDSServerStateViewEntityDefinition {

   /**
    * Private, so the class is used only through its static fields.
    */
   private RDSServerStateViewEntityDefinition() {
   }

   // namespace- names specified by the model
   private static final RDSServerCName.RDSServerStateViewCName RDSSERVER_STATE_VIEW_CNAME = new RDSServerCName.RDSServerStateViewCName();

   /**
    * FarmIdTransform wraps the farm object id attribute of RDSServerInfoEntityDefinition, the same
    * wrapping the summary view uses for its farm id.
    */
   public static final AttrDefn<FarmId> RDSSERVER_STATE_VIEW_FARM_ID =
      new AttrDefn(RDSSERVER_STATE_VIEW_CNAME.farm.cname(), (AttrTransform) new FarmIdX.FarmIdTransform(
         RDSServerInfoEntityDefinition.FARM_OBJECT_ID));

   // this attribute is used only by the walker to create an internal query
   public static final AttrDefn<DesktopId> RDSSERVER_STATE_VIEW_DESKTOP_ID =
      new DALAttrFilterWalker.FakeAttribute<>(RDSSERVER_STATE_VIEW_CNAME.desktop);

   /**
    * Reuses the status definition of RDSServerInfoEntityDefinition, so this view and the info
    * entity read status identically.
    */
   public static final AttrDefn<String> RDSSERVER_STATUS =
      new AttrDefn<>(RDSSERVER_STATE_VIEW_CNAME.status.cname(), RDSServerInfoEntityDefinition.RDSSERVER_STATUS_DEFN);

   public static final AttrDefn<String> RDSSERVER_STATE_VIEW_MACHINE_POWER_STATE =
      new AttrDefn<String>(RDSSERVER_STATE_VIEW_CNAME.machinePowerState.cname(), new DTAttrDefn<String, MachineInformation>() {
         @Override
         public String getFromObject(MachineInformation minfo) {
            // A machine that is not a VmInformation has no power state here, so the attribute
            // comes back null.
            if (minfo instanceof VmInformation) {
               VmInformation vminfo = (VmInformation)minfo;
               // Powered-on is tested first, so a VM whose flags report both on and suspended
               // yields POWERED_ON; POWERED_OFF is returned only when neither flag is set.
               if (vminfo.isPoweredOn()) {
                  return "POWERED_ON";
               } else if (vminfo.isSuspended()) {
                  return "SUSPENDED";
               } else {
                  return "POWERED_OFF";
               }
            } else {
               return null;
            }
         }
      });

   public static final AttrDefn<String> RDSSERVER_STATE_VIEW_IP_V4 =
      new AttrDefn<String>(RDSSERVER_STATE_VIEW_CNAME.ipV4.cname(), new DTAttrDefn<String, MachineInformation>() {
         @Override
         public String getFromObject(MachineInformation minfo) {
            // The cached address may be absent, and then the IPv4 attribute is null rather than a
            // NullPointerException; the IPv6 and DNS readers below use the same guard.
            AgentAddress agentAddress = minfo.getIpHostNumberCached();
            if (agentAddress == null) {
               return null;
            }
            return agentAddress.getIpv4Address();
         }
      });

   public static final AttrDefn<String> RDSSERVER_STATE_VIEW_IP_V6 =
      new AttrDefn<String>(RDSSERVER_STATE_VIEW_CNAME.ipV6.cname(), new DTAttrDefn<String, MachineInformation>() {
         @Override
         public String getFromObject(MachineInformation minfo) {
            AgentAddress agentAddress = minfo.getIpHostNumberCached();
            if (agentAddress == null) {
               return null;
            }
            return agentAddress.getIpv6Address();
         }
      });

   public static final AttrDefn<String> RDSSERVER_STATE_VIEW_DNS_ADDRESS =
      new AttrDefn<String>(RDSSERVER_STATE_VIEW_CNAME.dnsName.cname(), new DTAttrDefn<String, MachineInformation>() {
         @Override
         public String getFromObject(MachineInformation minfo) {
            AgentAddress agentAddress = minfo.getIpHostNumberCached();
            if (agentAddress == null) {
               return null;
            }
            return agentAddress.getDnsName();
         }
      });

   public static final AttrDefn<String> RDSSERVER_STATE_VIEW_AGENT_ID =
      new AttrDefn<String>(RDSSERVER_STATE_VIEW_CNAME.agentId.cname(), new DTAttrDefn<String, MachineInformation>() {
         @Override
         public String getFromObject(MachineInformation minfo) {
            // The identity is passed through unchanged, with no null guard, unlike the address
            // readers.
            return minfo.getIdentity();
         }
      });

   //
   // The final definition of the RDSServerStateViewInfo
   // entity for accessing this in the DAL.
   //
   public static final DALEntityDefinition LDAP_RDSSERVER_STATE_VIEW_ENTITY = new DALEntityDefinition(
      LocalLDAPObjectStoreFactories.MACHINE, new AttrDefn[]{RDSSERVER_STATE_VIEW_FARM_ID, RDSSERVER_STATE_VIEW_DESKTOP_ID});

   /**
    * Private, so its six attributes are reachable only through the combined entity below.
    */
   private static final DALEntityDefinition DT_RDSSERVER_STATE_VIEW_ENTITY = new DALEntityDefinition(RDSServerInfoEntityDefinition.dtFactory,
                                                                                                     new AttrDefn[]{RDSSERVER_STATUS,
                                                                                                     RDSSERVER_STATE_VIEW_MACHINE_POWER_STATE,
                                                                                                     RDSSERVER_STATE_VIEW_IP_V4,
                                                                                                     RDSSERVER_STATE_VIEW_IP_V6,
                                                                                                     RDSSERVER_STATE_VIEW_DNS_ADDRESS,
                                                                                                     RDSSERVER_STATE_VIEW_AGENT_ID});

   /**
    * Seeded with the LDAP definition; the desktop-tracker definition joins only in the static
    * block, which has to come after both fields so neither is null when it runs.
    */
   public static final DALEntityDefinition RDSSERVER_STATE_VIEW_ENTITY = new DALEntityDefinition(LDAP_RDSSERVER_STATE_VIEW_ENTITY);

   static {
      RDSSERVER_STATE_VIEW_ENTITY.addEntityDefinition(DT_RDSSERVER_STATE_VIEW_ENTITY);
   }
}
