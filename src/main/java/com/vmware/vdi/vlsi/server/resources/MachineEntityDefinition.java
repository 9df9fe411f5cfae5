/*
 * Declares the attribute and entity definitions through which machine data is exposed. Each
 * AttrDefn binds a view field name to one of three sources: a getter over the desktop tracker's
 * MachineInformation, an LDAP attribute of the machine object, or a transform that derives its
 * value from another AttrDefn. Most per-view fields (info, summary, names, state, details) reuse
 * one shared extractor under different field names, so a change to an extractor reaches every view
 * that binds it. DALEntityDefinition objects group these attributes by the store that supplies
 * them, either the tracker-backed FACTORY or the LDAP machine store, and nest common groups with
 * addEntityDefinition. Everything is static and built in textual order during class
 * initialization, so a definition must be declared above the first field or static block that
 * reads it. The nested transform classes at the end turn stored sets, maps and state strings into
 * the arrays, booleans and type strings the views expose.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.objects.SVIConstants;
import com.vmware.vdi.adamwrapper.objects.VM;
import com.vmware.vdi.commonobjects.AgentAddress;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrTransform;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStoreFactory;
import com.vmware.vdi.dal.desktoptracker.DTAttrDefn;
import com.vmware.vdi.dal.desktoptracker.DTObjectStoreFactory;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.AbstractReadOnlyMultiAttrTransform;
import com.vmware.vdi.dal.transform.AbstractReadOnlySingleAttrTransform;
import com.vmware.vdi.dal.transform.CollectionIsNotEmptyTransform;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.dal.transform.ObjectGuidSetTransform;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;
import com.vmware.vdi.dal.transform.ObjectIdCTSetTransform;
import com.vmware.vdi.dal.transform.ObjectIdSetTransform;
import com.vmware.vdi.dal.transform.ObjectIdTransform;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.MachineState;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.SessionInformation;
import com.vmware.vdi.desktoptracker.UnManagedMachineInformation;
import com.vmware.vdi.desktoptracker.VmInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PersistentDiskId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Machine;
import com.vmware.vdi.vlsi.cname.vdi.resources.MachineCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementTagIdX;
import com.vmware.vdi.vlsi.server.entity.PersistentDiskIdX;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.transform.CalendarTransform;
import com.vmware.vdi.vlsi.server.util.transform.MachineAliasTransform;
import com.vmware.vdi.vlsi.server.util.transform.MultiUserAssignmentIdTransform;
import com.vmware.vdi.vlsi.server.util.transform.UserAssignmentIdTransform;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MachineEntityDefinition {
   /**
    * Used only for the trace when a record has no state extractor and for the debug message when a
    * creation time cannot be parsed.
    */
   private static final Logger log = Logger.getLogger(MachineEntityDefinition.class);

   /**
    * These CName instances supply, through cname(), the field names of each view. The AttrDefns
    * below pair one shared extractor with the same field under several of them, for example
    * base.name under INFO_CNAME, SV_CNAME and NV_CNAME.
    */
   private static final MachineCName.MachineInfoCName INFO_CNAME = new MachineCName.MachineInfoCName();
   private static final MachineCName.MachineSummaryViewCName SV_CNAME = new MachineCName.MachineSummaryViewCName();
   private static final MachineCName.MachineNamesViewCName NV_CNAME = new MachineCName.MachineNamesViewCName();

   private static final MachineCName.MachineDetailsViewCName DV_CNAME = new MachineCName.MachineDetailsViewCName();
   private static final MachineCName.MachineStateViewCName STV_CNAME = new MachineCName.MachineStateViewCName();

   /**
    * Tracker key for machine records: FACTORY is built on this attribute, and it belongs to
    * MACHINE_COMMON_DT_ENTITY, so every entity that nests that group also lists the CN.
    */
   public static final AttrDefn<String> MACHINE_CN = new AttrDefn<String>("$machineCN",
      new DTAttrDefn<String, MachineInformation>() {
         public String getFromObject(MachineInformation minfo) {
            return minfo.getCn();
         }
      });

   /**
    * The refId fields of the three views all come from the stored object GUID through
    * ObjectGuidTransform. The static block places them only in the LDAP-backed sub-entities.
    */
   private static final AttrDefn<String> MACHINE_INFO_REFID = new AttrDefn<String>(INFO_CNAME.base.refId.cname(),
      new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));
   private static final AttrDefn<String> MACHINE_SV_REFID = new AttrDefn<String>(SV_CNAME.base.refId.cname(),
      new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));
   private static final AttrDefn<String> MACHINE_NV_REFID = new AttrDefn<String>(NV_CNAME.base.refId.cname(),
      new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));

   /**
    * Shared extractor, not an AttrDefn itself. MACHINE_INFO_NAME, MACHINE_SV_NAME, MACHINE_NV_NAME
    * and MACHINE_DV_NAME each wrap this one instance under a different view field.
    */
   public static final DTAttrDefn<String, MachineInformation> MACHINE_NAME = new DTAttrDefn<String, MachineInformation>() {
      public String getFromObject(MachineInformation minfo) {
         return minfo.getName();
      }
   };

   public static final AttrDefn<String> MACHINE_INFO_NAME = new AttrDefn<String>(INFO_CNAME.base.name.cname(),
      MACHINE_NAME);
   public static final AttrDefn<String> MACHINE_SV_NAME = new AttrDefn<String>(SV_CNAME.base.name.cname(), MACHINE_NAME);
   public static final AttrDefn<String> MACHINE_NV_NAME = new AttrDefn<String>(NV_CNAME.base.name.cname(), MACHINE_NAME);

   /**
    * For tracker-backed views, MachineEntityDefinitionUtil computes the type from the tracker
    * record. The LDAP update group uses MachineTypeTransform instead, which works from the LDAP
    * partial object plus a tracker lookup by CN.
    */
   public static final DTAttrDefn<String, MachineInformation> MACHINE_TYPE = new DTAttrDefn<String, MachineInformation>() {
      public String getFromObject(MachineInformation minfo) {
         return MachineEntityDefinitionUtil.getMachineType(minfo);
      }
   };
   /**
    * Single owner SID taken straight from the tracker. The details view turns it into a user id
    * through MACHINE_DV_USER_ID, while the info view builds its user id from LDAP pae-SIDString
    * instead.
    */
   public static final AttrDefn<String> MACHINE_USER_ID = new AttrDefn<String>("$userId",
      new DTAttrDefn<String, MachineInformation>() {
         public String getFromObject(MachineInformation minfo) {
            return minfo.getOwnerSid();
         }
      });

   /**
    * Falls back from the owner set to the single owner. With ownerSids {a, b} the result is {a,
    * b}. An empty or null set with ownerSid a gives a new set {a}. With neither, the result is
    * null. The name $userIds is shared with MACHINE_USER_OR_GROUP_IDS, which wraps this
    * definition.
    */
   public static final AttrDefn<Set<String>> MACHINE_USER_IDS = new AttrDefn<Set<String>>("$userIds",
      new DTAttrDefn<Set<String>, MachineInformation>() {

         public Set<String> getFromObject(MachineInformation minfo) {
            if (CollectionUtils.isNotEmpty(minfo.getOwnerSids())) {
               return minfo.getOwnerSids();
            } else if (minfo.getOwnerSid() != null) {
               Set<String> result = new HashSet<>();
               result.add(minfo.getOwnerSid());
               return result;
            }
            return null;
         }
      });

   /**
    * Raw SID-to-alias map from the tracker. DV_MACHINE_ALIASES pairs it with MACHINE_USER_IDS to
    * build the details-view aliases.
    */
   public static final AttrDefn<Map<String, String>> MACHINE_DV_ALIASES = new AttrDefn<Map<String, String>>(
      "$machineAliases", new DTAttrDefn<Map<String, String>, MachineInformation>() {

         @Override
         public Map<String, String> getFromObject(MachineInformation minfo) {
            return minfo.getSidMachineAlias();
         }
      });
   /**
    * Type is bound to the info, summary and names views here and to the details view at
    * MACHINE_DV_TYPE; the state view has no type field.
    */
   public static final AttrDefn<String> MACHINE_INFO_TYPE = new AttrDefn<String>(INFO_CNAME.base.type.cname(),
      MACHINE_TYPE);
   public static final AttrDefn<String> MACHINE_SV_TYPE = new AttrDefn<String>(SV_CNAME.base.type.cname(), MACHINE_TYPE);
   public static final AttrDefn<String> MACHINE_NV_TYPE = new AttrDefn<String>(NV_CNAME.base.type.cname(), MACHINE_TYPE);

   /**
    * Null when the machine has no pool. It is listed directly in the info, summary, names and
    * details entities alongside the typed desktop id.
    */
   public static final AttrDefn<String> MACHINE_DESKTOP_CN = new AttrDefn<String>("$desktopCN",
      new DTAttrDefn<String, MachineInformation>() {
         public String getFromObject(MachineInformation minfo) {
            PoolInformation poolInfo = minfo.getPoolInformation();
            if (poolInfo == null) {
               return null;
            } else {
               return poolInfo.getCn();
            }

         }
      });

   /**
    * Returns null for a missing pool and also for a pool whose CN is null, so a DesktopIdX is
    * never built from a null CN.
    */
   public static final DTAttrDefn<DesktopId, MachineInformation> MACHINE_DESKTOP_ID = new DTAttrDefn<DesktopId, MachineInformation>() {
      public DesktopId getFromObject(MachineInformation minfo) {
         PoolInformation poolInfo = minfo.getPoolInformation();
         if (poolInfo == null) {
            return null;
         } else {
            String desktopCN = poolInfo.getCn();
            return (desktopCN == null) ? null : new DesktopIdX(desktopCN);
         }
      }
   };
   /**
    * Desktop id and basic state are bound to all five views, the state and details views through
    * MACHINE_STV_DESKTOP_ID and MACHINE_DV_DESKTOP_ID.
    */
   public static final AttrDefn<DesktopId> MACHINE_INFO_DESKTOP_ID = new AttrDefn<DesktopId>(
      INFO_CNAME.base.desktop.cname(), MACHINE_DESKTOP_ID);
   public static final AttrDefn<DesktopId> MACHINE_SV_DESKTOP_ID = new AttrDefn<DesktopId>(
      SV_CNAME.base.desktop.cname(), MACHINE_DESKTOP_ID);
   public static final AttrDefn<DesktopId> MACHINE_NV_DESKTOP_ID = new AttrDefn<DesktopId>(
      NV_CNAME.base.desktop.cname(), MACHINE_DESKTOP_ID);
   public static final AttrDefn<DesktopId> MACHINE_STV_DESKTOP_ID = new AttrDefn<DesktopId>(STV_CNAME.desktop.cname(),
      MACHINE_DESKTOP_ID);

   /**
    * Boolean read from LDAP attribute pae-RecoveryFailed through LDAPAttrTransform.BOOLEAN, with
    * false passed as its default value.
    */
   public static final AttrDefn<Boolean> MACHINE_RECOVERY_FAILED = new AttrDefn<Boolean>("VMRecoveryFailed",
      "pae-RecoveryFailed", LDAPAttrTransform.BOOLEAN, false);
   /**
    * Admin folder DN of the machine's pool, or null without a pool. It is a member of
    * MACHINE_COMMON_DT_ENTITY and of the details entity.
    */
   public static final AttrDefn<String> MACHINE_FOLDERDN = new AttrDefn<>("FOLDER_DN",
      new DTAttrDefn<String, MachineInformation>() {
         public String getFromObject(MachineInformation minfo) {
            PoolInformation poolInfo = minfo.getPoolInformation();
            if (poolInfo == null) {
               return null;
            } else {
               return minfo.getPoolInformation().getAdminFolderDN();
            }

         }
      });

   /**
    * Wraps the pool's admin folder DN, the same value MACHINE_FOLDERDN reports, in an
    * AccessGroupIdX. Only the pool is checked for null here; without a pool the result is null.
    */
   public static final DTAttrDefn<AccessGroupId, MachineInformation> MACHINE_ACCESS_GROUP_ID = new DTAttrDefn<AccessGroupId, MachineInformation>() {
      public AccessGroupId getFromObject(MachineInformation minfo) {
         PoolInformation poolInfo = minfo.getPoolInformation();
         if (poolInfo == null) {
            return null;
         } else {
            return new AccessGroupIdX(poolInfo.getAdminFolderDN());
         }
      }
   };

   public static final AttrDefn<AccessGroupId> MACHINE_INFO_ACCESS_GROUP_ID = new AttrDefn<AccessGroupId>(
      INFO_CNAME.base.accessGroup.cname(), MACHINE_ACCESS_GROUP_ID);

   public static final AttrDefn<AccessGroupId> MACHINE_SV_ACCESS_GROUP_ID = new AttrDefn<AccessGroupId>(
      SV_CNAME.base.accessGroup.cname(), MACHINE_ACCESS_GROUP_ID);
   public static final AttrDefn<AccessGroupId> MACHINE_NV_ACCESS_GROUP_ID = new AttrDefn<AccessGroupId>(
      NV_CNAME.base.accessGroup.cname(), MACHINE_ACCESS_GROUP_ID);

   public static final DTAttrDefn<SessionId, MachineInformation> MACHINE_SESSION_ID = new DTAttrDefn<SessionId, MachineInformation>() {

      public SessionId getFromObject(MachineInformation minfo) {
         // With no current state the result is null, even when the record still has a last active
         // session.
         MachineState machineState = minfo.getCurrentState();
         if (machineState == null) {
            return null;
         }

         // Start with the last active session from the machine information.
         SessionInformation sessionInformation = minfo.getLastActiveSession();

         // If there is no last active session or it has no server pool DN, take the earliest connected or
         // disconnected session from the machine state.
         if (sessionInformation == null || sessionInformation.getServerPoolDn() == null) {
            // Example: sessions started at 10:05 (connected), 09:30 (disconnected) and 09:00 (some
            // other state) give the 09:30 one, because the filter runs before min. If no session
            // passes the filter, the result is null.
            sessionInformation = machineState
                  .getSessions()
                  .stream()
                  .filter(SessionInformation::isConnectedOrDisconnected)
                  .min(Comparator.comparing(SessionInformation::getStartTime))
                  .orElse(null);
         }

         if (sessionInformation != null) {
            // This writes the state's PROTOCOLS statistic onto the chosen session object itself,
            // before the id is built, so anyone else holding that session sees the change. An
            // absent key sets a null port; null statistics leave the port as it is.
            if (machineState.getStatistics() != null) {
               sessionInformation.setServerPort((List<Object>) machineState.getStatistics().get("PROTOCOLS"));
            }
            // The returned id carries only the SCA session id; the port written above stays on the
            // chosen session object.
            final String sessionId = sessionInformation.getScaSessionId();
            return new SessionIdX(null, sessionId);
         } else {
            return null;
         }

      }
   };

   /**
    * Bound under the info, summary and names views here. The details view binds the same extractor
    * under the internal name $sessionId at MACHINE_DV_SESSION_ID.
    */
   public static final AttrDefn<SessionId> MACHINE_INFO_SESSION_ID = new AttrDefn<SessionId>(
      INFO_CNAME.base.session.cname(), MACHINE_SESSION_ID);
   public static final AttrDefn<SessionId> MACHINE_SV_SESSION_ID = new AttrDefn<SessionId>(
      SV_CNAME.base.session.cname(), MACHINE_SESSION_ID);
   public static final AttrDefn<SessionId> MACHINE_NV_SESSION_ID = new AttrDefn<SessionId>(
      NV_CNAME.base.session.cname(), MACHINE_SESSION_ID);

   /**
    * Only unmanaged machines report an OS version here; VM records and other types give null.
    */
   public static final AttrDefn<String> PM_OS_VERSION = new AttrDefn<String>("$osVersion",
      new DTAttrDefn<String, MachineInformation>() {
         public String getFromObject(MachineInformation minfo) {
            if (minfo instanceof UnManagedMachineInformation) {
               UnManagedMachineInformation uminfo = (UnManagedMachineInformation) minfo;
               return uminfo.getOsVersion();
            }
            return null;
         }
      });

   /**
    * Null for anything that is not a VmInformation and for a VM without a pool. Otherwise it is
    * the pool's VM virtual center DN.
    */
   public static final AttrDefn<String> MACHINE_VIRTUAL_CENTER_DN = new AttrDefn<String>("virtualCenterDn",
      new DTAttrDefn<String, MachineInformation>() {
         public String getFromObject(MachineInformation minfo) {
            if (minfo instanceof VmInformation) {
               PoolInformation poolInfo = minfo.getPoolInformation();
               if (poolInfo == null) {
                  return null;
               } else {
                  return poolInfo.getVmVCDN();
               }
            }
            return null;
         }
      });

   /**
    * Second step of the virtual center chain: the DN from MACHINE_VIRTUAL_CENTER_DN is resolved
    * through ObjectIdTransform against the virtual center LDAP store factory. VIRTUAL_CENTER_ID in
    * the static block then wraps the result in a VirtualCenterId for the VC data fields.
    */
   public static final AttrDefn<String> VC_OBJECTID = new AttrDefn<String>("$vccn", new ObjectIdTransform(
      MACHINE_VIRTUAL_CENTER_DN, LocalLDAPObjectStoreFactories.VIRTUAL_CENTER));

   /**
    * VM managed-object id; non-VM records give null. Carried by MACHINE_COMMON_DT_ENTITY and by
    * the details entity.
    */
   public static final AttrDefn<String> MACHINE_VM_MOID = new AttrDefn<String>("$vmMoid",
      new DTAttrDefn<String, MachineInformation>() {
         public String getFromObject(MachineInformation minfo) {
            String moid = null;
            if (minfo instanceof VmInformation) {
               VmInformation vminfo = (VmInformation) minfo;
               moid = vminfo.getMoid();
            }
            return moid;
         }
      });

   /**
    * Same value as MACHINE_USER_ID under the name $userSID. This one, not MACHINE_USER_ID, is
    * listed in MACHINE_ENTITY.
    */
   public static final AttrDefn<String> MACHINE_USERID = new AttrDefn<String>("$userSID",
      new DTAttrDefn<String, MachineInformation>() {
         public String getFromObject(MachineInformation minfo) {
            return minfo.getOwnerSid();
         }
      });

   /**
    * The dnsName field of the info, summary, names and details views reads getIpHostNumber from
    * the tracker. The state view's dnsName instead reads the cached AgentAddress through
    * MACHINE_STV_DNS_NAME.
    */
   public static final DTAttrDefn<String, MachineInformation> MACHINE_DNS_NAME = new DTAttrDefn<String, MachineInformation>() {
      public String getFromObject(MachineInformation minfo) {
         return minfo.getIpHostNumber();
      }
   };
   /**
    * Same extractor instance for each view, so the info, summary and names DNS fields always agree
    * for one record.
    */
   public static final AttrDefn<String> MACHINE_INFO_DNS_NAME = new AttrDefn<String>(INFO_CNAME.base.dnsName.cname(),
      MACHINE_DNS_NAME);
   public static final AttrDefn<String> MACHINE_SV_DNS_NAME = new AttrDefn<String>(SV_CNAME.base.dnsName.cname(),
      MACHINE_DNS_NAME);
   public static final AttrDefn<String> MACHINE_NV_DNS_NAME = new AttrDefn<String>(NV_CNAME.base.dnsName.cname(),
      MACHINE_DNS_NAME);

   /**
    * Agent version and build, and the remote experience agent version and build below, each use
    * one extractor per tracker getter. Each is bound to the info, summary and names views; agent
    * version and build are also bound to the details view.
    */
   public static final DTAttrDefn<String, MachineInformation> MACHINE_AGENT_VERSION = new DTAttrDefn<String, MachineInformation>() {
      public String getFromObject(MachineInformation minfo) {
         return minfo.getAgentVersion();
      }
   };
   public static final AttrDefn<String> MACHINE_INFO_AGENT_VERSION = new AttrDefn<String>(
      INFO_CNAME.base.agentVersion.cname(), MACHINE_AGENT_VERSION);
   public static final AttrDefn<String> MACHINE_NV_AGENT_VERSION = new AttrDefn<String>(
      NV_CNAME.base.agentVersion.cname(), MACHINE_AGENT_VERSION);
   public static final AttrDefn<String> MACHINE_SV_AGENT_VERSION = new AttrDefn<String>(
      SV_CNAME.base.agentVersion.cname(), MACHINE_AGENT_VERSION);

   public static final DTAttrDefn<String, MachineInformation> MACHINE_AGENT_BUILD = new DTAttrDefn<String, MachineInformation>() {
      public String getFromObject(MachineInformation minfo) {
         return minfo.getAgentBuild();
      }
   };
   public static final AttrDefn<String> MACHINE_INFO_AGENT_BUILD = new AttrDefn<String>(
      INFO_CNAME.base.agentBuildNumber.cname(), MACHINE_AGENT_BUILD);
   public static final AttrDefn<String> MACHINE_SV_AGENT_BUILD = new AttrDefn<String>(
      SV_CNAME.base.agentBuildNumber.cname(), MACHINE_AGENT_BUILD);
   public static final AttrDefn<String> MACHINE_NV_AGENT_BUILD = new AttrDefn<String>(
      NV_CNAME.base.agentBuildNumber.cname(), MACHINE_AGENT_BUILD);

   public static final DTAttrDefn<String, MachineInformation> MACHINE_REA_VERSION = new DTAttrDefn<String, MachineInformation>() {
      public String getFromObject(MachineInformation minfo) {
         return minfo.getRemoteExperienceAgentVersion();
      }
   };
   public static final AttrDefn<String> MACHINE_INFO_REA_VERSION = new AttrDefn<String>(
      INFO_CNAME.base.remoteExperienceAgentVersion.cname(), MACHINE_REA_VERSION);
   public static final AttrDefn<String> MACHINE_SV_REA_VERSION = new AttrDefn<String>(
      SV_CNAME.base.remoteExperienceAgentVersion.cname(), MACHINE_REA_VERSION);
   public static final AttrDefn<String> MACHINE_NV_REA_VERSION = new AttrDefn<String>(
      NV_CNAME.base.remoteExperienceAgentVersion.cname(), MACHINE_REA_VERSION);

   public static final DTAttrDefn<String, MachineInformation> MACHINE_REA_BUILD = new DTAttrDefn<String, MachineInformation>() {
      public String getFromObject(MachineInformation minfo) {
         return minfo.getRemoteExperienceAgentBuild();
      }
   };
   public static final AttrDefn<String> MACHINE_INFO_REA_BUILD = new AttrDefn<String>(
      INFO_CNAME.base.remoteExperienceAgentBuildNumber.cname(), MACHINE_REA_BUILD);
   public static final AttrDefn<String> MACHINE_SV_REA_BUILD = new AttrDefn<String>(
      SV_CNAME.base.remoteExperienceAgentBuildNumber.cname(), MACHINE_REA_BUILD);
   public static final AttrDefn<String> MACHINE_NV_REA_BUILD = new AttrDefn<String>(
      NV_CNAME.base.remoteExperienceAgentBuildNumber.cname(), MACHINE_REA_BUILD);

   public static final DTAttrDefn<String, MachineInformation> MACHINE_BASIC_STATE = new DTAttrDefn<String, MachineInformation>() {
      public String getFromObject(MachineInformation minfo) {
         // Starts at UNKNOWN, so a record that is neither a VM nor an unmanaged machine still
         // yields a string rather than null. VM state also takes the pool and the last active
         // session into account.
         String state = "UNKNOWN";
         if (minfo instanceof VmInformation) {
            state = MachineEntityDefinitionUtil.getVMState((VmInformation) minfo, minfo.getPoolInformation(),
               minfo.getLastActiveSession());
         } else if (minfo instanceof UnManagedMachineInformation) {
            // Unmanaged machines are resolved by MachineUtil rather than
            // MachineEntityDefinitionUtil, with the last active session but no pool information.
            state = MachineUtil.getPMState((UnManagedMachineInformation) minfo, minfo.getLastActiveSession());
         } else {
            log.trace("Cannot get Machine State");
         }
         return state;
      }
   };

   /**
    * Pool source string from DesktopEntityDefinition.getPoolSource for the pool's type, or null
    * without a pool. It is exposed only under the details view's desktop data.
    */
   public static final DTAttrDefn<String, MachineInformation> MACHINE_DESKTOP_POOL_SOURCE = minfo -> {
      PoolInformation poolInformation = minfo.getPoolInformation();
      if (poolInformation == null) {
         return null;
      }
      return DesktopEntityDefinition.getPoolSource(poolInformation.getPoolType());
   };

   public static final AttrDefn<String> MACHINE_INFO_BASIC_STATE = new AttrDefn<String>(
      INFO_CNAME.base.basicState.cname(), MACHINE_BASIC_STATE);
   public static final AttrDefn<String> MACHINE_SV_BASIC_STATE = new AttrDefn<String>(
      SV_CNAME.base.basicState.cname(), MACHINE_BASIC_STATE);
   public static final AttrDefn<String> MACHINE_NV_BASIC_STATE = new AttrDefn<String>(
      NV_CNAME.base.basicState.cname(), MACHINE_BASIC_STATE);
   public static final AttrDefn<String> MACHINE_STV_BASIC_STATE = new AttrDefn<String>(STV_CNAME.basicState.cname(),
      MACHINE_BASIC_STATE);

   /**
    * The tracker's raw mode value is converted by MachineUtil.convertMSMode before any of the
    * three views sees it.
    */
   private static final DTAttrDefn<String, MachineInformation> MS_MODE = new DTAttrDefn<String, MachineInformation>() {
      public String getFromObject(MachineInformation minfo) {
         return MachineUtil.convertMSMode(minfo.getMsMode());
      }
   };
   public static final AttrDefn<String> MACHINE_INFO_MS_MODE = new AttrDefn<String>(
      INFO_CNAME.messageSecurityData.messageSecurityMode.cname(), MS_MODE);
   public static final AttrDefn<String> MACHINE_SV_MS_MODE = new AttrDefn<String>(
      SV_CNAME.messageSecurityData.messageSecurityMode.cname(), MS_MODE);
   public static final AttrDefn<String> MACHINE_NV_MS_MODE = new AttrDefn<String>(
      NV_CNAME.messageSecurityData.messageSecurityMode.cname(), MS_MODE);

   /**
    * Read-only LDAP set taken from pae-SwiftmqSSLThumbprints. It is not exposed directly; the
    * enhanced-mode flags below are computed from it.
    */
   private static final AttrDefn<Set<String>> MS_THUMBPRINTS = new AttrDefn<Set<String>>("$msThumbprints",
      "pae-SwiftmqSSLThumbprints", LDAPAttrTransform.SET, null, LDAPAttrDefn.LDAPAttrProperty.READONLY);
   /**
    * One transform instance, deriving its boolean from MS_THUMBPRINTS through
    * CollectionIsNotEmptyTransform, is shared by the three view-specific flags below.
    */
   private static final AttrTransform<Boolean> MS_ENHANCED_MODE_SUPPORTED = new CollectionIsNotEmptyTransform(
      MS_THUMBPRINTS);
   public static final AttrDefn<Boolean> MACHINE_INFO_MS_ENHANCED_MODE_SUPPORTED = new AttrDefn<Boolean>(
      INFO_CNAME.messageSecurityData.messageSecurityEnhancedModeSupported.cname(), MS_ENHANCED_MODE_SUPPORTED);
   public static final AttrDefn<Boolean> MACHINE_SV_MS_ENHANCED_MODE_SUPPORTED = new AttrDefn<Boolean>(
      SV_CNAME.messageSecurityData.messageSecurityEnhancedModeSupported.cname(), MS_ENHANCED_MODE_SUPPORTED);
   public static final AttrDefn<Boolean> MACHINE_NV_MS_ENHANCED_MODE_SUPPORTED = new AttrDefn<Boolean>(
      NV_CNAME.messageSecurityData.messageSecurityEnhancedModeSupported.cname(), MS_ENHANCED_MODE_SUPPORTED);

   /**
    * Field names for the VC data group. The definitions from here through
    * MACHINE_NETWORK_LABEL_MAP, plus VIRTUAL_CENTER_ID, make up MACHINE_MANAGED_ENTITY.
    */
   private static final MachineCName.VirtualCenterDataCName VC_DATA = new MachineCName.VirtualCenterDataCName();
   /**
    * Uses the name of the VM's CBRC status enum. The result is null when the status is unset or
    * the record is not a VM.
    */
   public static final AttrDefn<String> MACHINE_VIEW_STORAGE_ACCELERATOR_STATE = new AttrDefn<String>(
      VC_DATA.viewStorageAcceleratorState.cname(), new DTAttrDefn<String, MachineInformation>() {

         @Override
         public String getFromObject(MachineInformation minfo) {
            if (minfo instanceof VmInformation) {
               VmInformation vminfo = (VmInformation) minfo;
               if (vminfo.getCbrcStatus() != null) {
                  return vminfo.getCbrcStatus().name();
               }
            }
            return null;
         }
      });
   /**
    * Non-VM records report false rather than null; only a VmInformation can report true.
    */
   public static final AttrDefn<Boolean> MACHINE_MISSING_IN_VCENTER_STATE = new AttrDefn<Boolean>(
      VC_DATA.missingInVCenter.cname(), new DTAttrDefn<Boolean, MachineInformation>() {
      @Override
      public Boolean getFromObject(MachineInformation minfo) {
         boolean state = false;
         if (minfo instanceof VmInformation) {
            VmInformation vminfo = (VmInformation) minfo;
            state = vminfo.isMissing();
         }
         return state;
      }
   });
   /**
    * True only when the VM is both customizing and held in customization; either flag alone gives
    * false.
    */
   public static final AttrDefn<Boolean> MACHINE_HOLD_CUSTOMIZATION_STATE = new AttrDefn<Boolean>(
      VC_DATA.inHoldCustomization.cname(), new DTAttrDefn<Boolean, MachineInformation>() {
      @Override
      public Boolean getFromObject(MachineInformation minfo) {
         boolean state = false;
         if (minfo instanceof VmInformation) {
            VmInformation vminfo = (VmInformation) minfo;
            state = (vminfo.isCustomizing() && vminfo.isHoldCustomization());
         }
         return state;
      }
   });
   /**
    * An empty VM path is returned as null, so views see null rather than an empty string.
    */
   public static final AttrDefn<String> MACHINE_VM_PATH = new AttrDefn<String>(VC_DATA.path.cname(),
      new DTAttrDefn<String, MachineInformation>() {
         @Override
         public String getFromObject(MachineInformation minfo) {
            if (minfo instanceof VmInformation) {
               VmInformation vminfo = (VmInformation) minfo;
               String vmPath = vminfo.getVmPath();
               return StringUtils.isEmpty(vmPath) ? null : vmPath;
            }
            return null;
         }
      });
   /**
    * NIC-to-network-label map taken straight from the VM record; null for non-VM machines.
    */
   public static final AttrDefn<Map<String, String>> MACHINE_NETWORK_LABEL_MAP = new AttrDefn<Map<String, String>>(
      "$machineNetworkLabelMap", new DTAttrDefn<Map<String, String>, MachineInformation>() {
         @Override
         public Map<String, String> getFromObject(MachineInformation minfo) {
            if (minfo instanceof VmInformation) {
               VmInformation vminfo = (VmInformation) minfo;
               return vminfo.getNetworkLabelsByNic();
            }
            return null;
         }
      });

   /**
    * Parses the tracker's creation time text. A non-VM record, empty text or unparseable text each
    * yield null, and a parse failure is also logged at debug.
    */
   public static final AttrDefn<Calendar> MACHINE_CREATED_TIME = new AttrDefn<Calendar>(
      "$createdTime", new DTAttrDefn<Calendar, MachineInformation>() {
         @Override
         public Calendar getFromObject(MachineInformation minfo) {
            if (minfo instanceof VmInformation) {
               VmInformation vminfo = (VmInformation) minfo;
               String timeStr = vminfo.getVmCreated();
               if (StringUtils.isNotEmpty(timeStr)) {
                  try {
                     // A new DateFormat on every call keeps the formatter, which is not
                     // thread-safe, out of shared state. It uses the JVM default locale with a
                     // short date style and a full time style, so the text it accepts depends on
                     // that locale.
                     DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL);
                     Date date = df.parse(timeStr);
                     return Util.toCalendar(date);
                  } catch (ParseException e) {
                     log.debug("Failed to parse date.", e);
                     return null;
                  }
               }
            }
            return null;
         }
      });

   /**
    * The clone error text is returned only while the VM is in CLONINGERROR or ERROR; in any other
    * state the result is null, even if the record still carries a message.
    */
   public static final AttrDefn<String> MACHINE_CLONE_ERROR = new AttrDefn<String>(
      INFO_CNAME.managedMachineData.cloneErrorMessage.cname(), new DTAttrDefn<String, MachineInformation>() {
         @Override
         public String getFromObject(MachineInformation minfo) {
            if (minfo instanceof VmInformation) {
               VmInformation vminfo = (VmInformation) minfo;
               if (isMachineInErrorState(vminfo)) {
                  return vminfo.getVmCloneError();
               }
            }
            return null;
         }
      });

   public static final AttrDefn<Calendar> MACHINE_CLONE_ERROR_TIME = new AttrDefn<Calendar>(
      INFO_CNAME.managedMachineData.cloneErrorTime.cname(), new DTAttrDefn<Calendar, MachineInformation>() {
         @Override
         public Calendar getFromObject(MachineInformation minfo) {
            if (minfo instanceof VmInformation) {
               VmInformation vminfo = (VmInformation) minfo;
               if (isMachineInErrorState(vminfo)) {
                  // The stored value is treated as seconds. Multiplying by 1000L runs in long
                  // arithmetic, so 1700000000 seconds becomes 1700000000000 ms before
                  // Util.toCalendar.
                  return Util.toCalendar(vminfo.getVmCloneErrorTime() * 1000L);
               }
            }
            return null;
         }
      });

   /**
    * Shared guard for the clone error text and time fields; both CLONINGERROR and ERROR count as
    * error states.
    */
   private static boolean isMachineInErrorState(VmInformation vminfo) {
      if (vminfo.getState() == VmInformation.VmState.CLONINGERROR || vminfo.getState() == VmInformation.VmState.ERROR) {
         return true;
      }
      return false;
   }

   /**
    * Checks powered-on before suspended, and a VM that is neither gives POWERED_OFF. Non-VM
    * records give null rather than a power state.
    */
   public static final AttrDefn<String> MACHINE_STV_MACHINE_POWER_STATE = new AttrDefn<String>(STV_CNAME.machinePowerState.cname(),
      new DTAttrDefn<String, MachineInformation>() {
         @Override
         public String getFromObject(MachineInformation minfo) {
            if (minfo instanceof VmInformation) {
               VmInformation vminfo = (VmInformation) minfo;
               if (vminfo.isPoweredOn()) {
                  return "POWERED_ON";
               } else if (vminfo.isSuspended()) {
                  return "SUSPENDED";
               } else {
                  return "POWERED_OFF";
               }
            }
            return null;
         }
      });

   /**
    * The IPv4, IPv6 and DNS fields of the state view all read the cached AgentAddress; when none
    * is cached, all three are null.
    */
   public static final AttrDefn<String> MACHINE_STV_IP_V4 = new AttrDefn<String>(STV_CNAME.ipV4.cname(),
      new DTAttrDefn<String, MachineInformation>() {
         @Override
         public String getFromObject(MachineInformation minfo) {
            AgentAddress agentAddress = minfo.getIpHostNumberCached();
            if (agentAddress == null) {
               return null;
            }
            return agentAddress.getIpv4Address();
         }
      });

   public static final AttrDefn<String> MACHINE_STV_IP_V6 = new AttrDefn<String>(STV_CNAME.ipV6.cname(),
      new DTAttrDefn<String, MachineInformation>() {
         @Override
         public String getFromObject(MachineInformation minfo) {
            AgentAddress agentAddress = minfo.getIpHostNumberCached();
            if (agentAddress == null) {
               return null;
            }
            return agentAddress.getIpv6Address();
         }
      });

   public static final AttrDefn<String> MACHINE_STV_DNS_NAME = new AttrDefn<String>(STV_CNAME.dnsName.cname(),
      new DTAttrDefn<String, MachineInformation>() {
         @Override
         public String getFromObject(MachineInformation minfo) {
            AgentAddress agentAddress = minfo.getIpHostNumberCached();
            if (agentAddress == null) {
               return null;
            }
            return agentAddress.getDnsName();
         }
      });

   /**
    * The state view's agent id is the tracker identity of the machine.
    */
   public static final AttrDefn<String> MACHINE_STV_AGENT_ID = new AttrDefn<String>(STV_CNAME.agentId.cname(),
      new DTAttrDefn<String, MachineInformation>() {
         @Override
         public String getFromObject(MachineInformation minfo) {
            return minfo.getIdentity();
         }
      });

   /**
    * Single-valued view of LDAP pae-SIDString. ATTR_SIDSTRINGS reads the same attribute as a
    * change-tracking set; the single and multi user ids are built from these two.
    */
   public static final AttrDefn<String> ATTR_SIDSTRING = new AttrDefn<String>("$SIDString", "pae-SIDString",
      LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);

   // Machine Info
   public static final AttrDefn<UserOrGroupId> MACHINE_INFO_USER_ID = new AttrDefn<UserOrGroupId>(
      INFO_CNAME.base.user.cname(), new UserOrGroupIdX.UserOrGroupIdTransform(ATTR_SIDSTRING));
   /**
    * Each view gets its own UserOrGroupIdTransform instance over the same ATTR_SIDSTRING source.
    */
   public static final AttrDefn<UserOrGroupId> MACHINE_SV_USER_ID = new AttrDefn<UserOrGroupId>(
      SV_CNAME.base.user.cname(), new UserOrGroupIdX.UserOrGroupIdTransform(ATTR_SIDSTRING));
   public static final AttrDefn<UserOrGroupId> MACHINE_NV_USER_ID = new AttrDefn<UserOrGroupId>(
      NV_CNAME.base.user.cname(), new UserOrGroupIdX.UserOrGroupIdTransform(ATTR_SIDSTRING));

   /**
    * Same field name as MACHINE_INFO_USER_ID but built with UserAssignmentIdTransform. Here it is
    * listed only in MACHINE_LDAP_UPDATE_ENTITY, not in any of the view entities.
    */
   public static final AttrDefn<UserOrGroupId> LDAP_USER_ID = new AttrDefn<UserOrGroupId>(
      INFO_CNAME.base.user.cname(), new UserAssignmentIdTransform(ATTR_SIDSTRING));

   /**
    * Change-tracking set over pae-SIDString. It feeds LDAP_USER_IDS and MACHINE_ALIASES and is
    * itself listed in MACHINE_USERS_UPDATE_ENTITY.
    */
   public static final AttrDefn<ChangeTrackingSet<String>> ATTR_SIDSTRINGS = new AttrDefn<ChangeTrackingSet<String>>(
      "$SIDStrings", new AttrDefn.StoreAttrDefn<?>[] { new LDAPAttrDefn<ChangeTrackingSet<String>>("pae-SIDString",
         LDAPAttrTransform.CHANGE_TRACKING_SET, null, new LDAPAttrDefn.LDAPAttrProperty[0]) });

   /**
    * Multi-user ids built from ATTR_SIDSTRINGS. The three view-specific USER_IDS below turn this
    * set into arrays through UserOrGroupIdCTSetTOArrayTransform.
    */
   public static final AttrDefn<ChangeTrackingSet<UserOrGroupId>> LDAP_USER_IDS = new AttrDefn<ChangeTrackingSet<UserOrGroupId>>(
      "$users", new MultiUserAssignmentIdTransform(ATTR_SIDSTRINGS));

   public static final AttrDefn<UserOrGroupId[]> MACHINE_INFO_USER_IDS = new AttrDefn<UserOrGroupId[]>(
      INFO_CNAME.base.users.cname(), new UserOrGroupIdCTSetTOArrayTransform(LDAP_USER_IDS));
   public static final AttrDefn<UserOrGroupId[]> MACHINE_SV_USER_IDS = new AttrDefn<UserOrGroupId[]>(
      SV_CNAME.base.users.cname(), new UserOrGroupIdCTSetTOArrayTransform(LDAP_USER_IDS));
   public static final AttrDefn<UserOrGroupId[]> MACHINE_NV_USER_IDS = new AttrDefn<UserOrGroupId[]>(
      NV_CNAME.base.users.cname(), new UserOrGroupIdCTSetTOArrayTransform(LDAP_USER_IDS));

   /**
    * Tracker-side user set built by wrapping MACHINE_USER_IDS, so it keeps that
    * owner-set-or-single-owner fallback. It is listed in the summary and names entities next to
    * their LDAP-based user arrays, and MACHINE_DV_USER_IDS is built on it.
    */
   public static final AttrDefn<Set<UserOrGroupId>> MACHINE_USER_OR_GROUP_IDS = new AttrDefn<Set<UserOrGroupId>>(
      "$userIds", new UserOrGroupIdX.UserOrGroupIdSetTransform(MACHINE_USER_IDS));

   /**
    * Raw LDAP pae-MachineAlias map. MACHINE_ALIASES combines it with ATTR_SIDSTRINGS into aliases
    * keyed by user id.
    */
   public static final AttrDefn<Map<String, String>> ATTR_MACHINEALIAS = new AttrDefn<Map<String, String>>(
      "$MachineAliasMap", new AttrDefn.StoreAttrDefn<?>[] { new LDAPAttrDefn<Map<String, String>>("pae-MachineAlias",
         LDAPAttrTransform.MAP, null, new LDAPAttrDefn.LDAPAttrProperty[0]), });

   public static final AttrDefn<Map<UserOrGroupIdX, String>> MACHINE_ALIASES = new AttrDefn<Map<UserOrGroupIdX, String>>(
      "$MachineAliases", new MachineAliasTransform(ATTR_MACHINEALIAS, ATTR_SIDSTRINGS));

   // Machine Info
   public static final AttrDefn<Machine.MachineAlias[]> MACHINE_INFO_MACHINE_ALIASES = new AttrDefn<Machine.MachineAlias[]>(
      INFO_CNAME.base.aliases.cname(), new MachineAliasMapTOArrayTransform(MACHINE_ALIASES));
   public static final AttrDefn<Machine.MachineAlias[]> MACHINE_SV_MACHINE_ALIASES = new AttrDefn<Machine.MachineAlias[]>(
      SV_CNAME.base.aliases.cname(), new MachineAliasMapTOArrayTransform(MACHINE_ALIASES));
   public static final AttrDefn<Machine.MachineAlias[]> MACHINE_NV_MACHINE_ALIASES = new AttrDefn<Machine.MachineAlias[]>(
      NV_CNAME.base.aliases.cname(), new MachineAliasMapTOArrayTransform(MACHINE_ALIASES));

   /**
    * Read-only DN from pae-MemberDNOf. Together with DISPLAY_NAME it forms
    * MACHINE_COMMON_LDAP_ENTITY, and both also appear in the LDAP update groups.
    */
   public static final AttrDefn<String> DESKTOP_DN = new AttrDefn<String>("$desktopDn", "pae-MemberDNOf",
      LDAPAttrTransform.DN, null, LDAPAttrDefn.LDAPAttrProperty.READONLY);
   public static final AttrDefn<String> DISPLAY_NAME = new AttrDefn<String>("$machineDisplayName", "pae-DisplayName",
      LDAPAttrTransform.STRING, null, (LDAPAttrDefn.LDAPAttrProperty[]) new LDAPAttrDefn.LDAPAttrProperty[0]);

   /**
    * Tracker-backed store factory shared by every DT entity definition in this class. It is built
    * on MACHINE_CN and reads records through MachineAccessor.
    */
   public static final DALObjectStoreFactory FACTORY = new DTObjectStoreFactory(MACHINE_CN,
      new MachineEntityDefinitionUtil.MachineAccessor());
   /**
    * Nested into the info, summary and names entities. Each of them then also carries CN, folder
    * DN, VM moid, VC object id and OS version from the tracker, plus desktop DN and display name
    * from LDAP.
    */
   public static final DALEntityDefinition MACHINE_COMMON_DT_ENTITY = new DALEntityDefinition(FACTORY, new AttrDefn[] {
      MACHINE_CN, MACHINE_FOLDERDN, MACHINE_VM_MOID, VC_OBJECTID, PM_OS_VERSION });
   public static final DALEntityDefinition MACHINE_COMMON_LDAP_ENTITY = new DALEntityDefinition(
      LocalLDAPObjectStoreFactories.MACHINE, new AttrDefn[] { DESKTOP_DN, DISPLAY_NAME });

   /**
    * Raw pae-VmState string. Both maintenance flags derive from it, and it is also listed in
    * MACHINE_LDAP_UPDATE_ENTITY.
    */
   public static final AttrDefn<String> VM_STATE = new AttrDefn<String>("$vmState", "pae-VmState",
      LDAPAttrTransform.STRING, null, (LDAPAttrDefn.LDAPAttrProperty[]) new LDAPAttrDefn.LDAPAttrProperty[0]);

   /**
    * Assigned in the static block below, after every attribute they list has been initialized.
    */
   public static final DALEntityDefinition MACHINE_ENTITY;
   public static final AttrDefn<VirtualCenterId> VIRTUAL_CENTER_ID;
   public static final DALEntityDefinition MACHINE_MANAGED_ENTITY;
   public static final DALEntityDefinition MACHINE_SV_ENTITY;
   public static final DALEntityDefinition MACHINE_NV_ENTITY;
   public static final DALEntityDefinition MACHINE_STV_ENTITY;
   /**
    * LDAP CN attribute. MachineTypeTransform reads it from the partial object to look the machine
    * up in the tracker.
    */
   public static final AttrDefn<String> CN = new AttrDefn<String>("$cn", new AttrDefn.StoreAttrDefn[] { LDAPAttrDefn.CN_ATTR_DEFN });

   /**
    * True only when pae-VmState is exactly MAINTENANCE_ADMIN. MAINTENANCE further down shares this
    * field name but also accepts plain MAINTENANCE.
    */
   public static final AttrDefn<Boolean> MAINTENANCE_ADMIN = new AttrDefn<Boolean>(
      INFO_CNAME.managedMachineData.inMaintenanceMode.cname(), new MaintenanceAdminModeTransform(VM_STATE));
   /**
    * Reads the STATE entry of the upgrade status map and casts it to String, so an absent entry
    * gives null. RESULT and ERRORDESC below follow the same pattern, and each is bound to the
    * info, summary and details views.
    */
   private static final DTAttrDefn<String, MachineInformation> AGENT_UPGRADE_STATE = minfo -> (String) minfo
      .getAgentUpgradeStatusMap().get("STATE");
   public static final AttrDefn<String> MACHINE_INFO_AGENT_UPGRADE_STATE = new AttrDefn<String>(
      INFO_CNAME.base.agentUpgradeInfo.agentUpgradeState.cname(), AGENT_UPGRADE_STATE);
   public static final AttrDefn<String> MACHINE_SV_AGENT_UPGRADE_STATE = new AttrDefn<String>(
      SV_CNAME.base.agentUpgradeInfo.agentUpgradeState.cname(), AGENT_UPGRADE_STATE);
   public static final AttrDefn<String> MACHINE_DV_AGENT_UPGRADE_STATE = new AttrDefn<String>(
      DV_CNAME.data.agentUpgradeInfo.agentUpgradeState.cname(), AGENT_UPGRADE_STATE);

   private static final DTAttrDefn<String, MachineInformation> AGENT_UPGRADE_RESULT = minfo -> (String) minfo
      .getAgentUpgradeStatusMap().get("RESULT");
   public static final AttrDefn<String> MACHINE_INFO_AGENT_UPGRADE_RESULT = new AttrDefn<String>(
      INFO_CNAME.base.agentUpgradeInfo.agentUpgradeResult.cname(), AGENT_UPGRADE_RESULT);
   public static final AttrDefn<String> MACHINE_SV_AGENT_UPGRADE_RESULT = new AttrDefn<String>(
      SV_CNAME.base.agentUpgradeInfo.agentUpgradeResult.cname(), AGENT_UPGRADE_RESULT);
   public static final AttrDefn<String> MACHINE_DV_AGENT_UPGRADE_RESULT = new AttrDefn<String>(
      DV_CNAME.data.agentUpgradeInfo.agentUpgradeResult.cname(), AGENT_UPGRADE_RESULT);

   private static final DTAttrDefn<String, MachineInformation> AGENT_UPGRADE_ERROR_MESSAGE = minfo -> (String) minfo
      .getAgentUpgradeStatusMap().get("ERRORDESC");
   public static final AttrDefn<String> MACHINE_INFO_AGENT_UPGRADE_ERROR_MESSAGE = new AttrDefn<String>(
      INFO_CNAME.base.agentUpgradeInfo.agentUpgradeErrorMessage.cname(), AGENT_UPGRADE_ERROR_MESSAGE);
   public static final AttrDefn<String> MACHINE_SV_AGENT_UPGRADE_ERROR_MESSAGE = new AttrDefn<String>(
      SV_CNAME.base.agentUpgradeInfo.agentUpgradeErrorMessage.cname(), AGENT_UPGRADE_ERROR_MESSAGE);
   public static final AttrDefn<String> MACHINE_DV_AGENT_UPGRADE_ERROR_MESSAGE = new AttrDefn<String>(
      DV_CNAME.data.agentUpgradeInfo.agentUpgradeErrorMessage.cname(), AGENT_UPGRADE_ERROR_MESSAGE);
   public static final AttrDefn<String> MACHINE_DV_DESKTOP_POOL_SOURCE = new AttrDefn<String>(
      DV_CNAME.desktopData.source.cname(), MACHINE_DESKTOP_POOL_SOURCE);

   static {
      // Info entity: tracker fields first, then the common tracker and LDAP groups, then an LDAP
      // group with the enhanced-mode flag, user ids, aliases, refId and the admin maintenance
      // flag.
      MACHINE_ENTITY = new DALEntityDefinition(FACTORY, new AttrDefn[] { MACHINE_INFO_NAME, MACHINE_USERID,
         MACHINE_INFO_TYPE, MACHINE_DESKTOP_CN, MACHINE_INFO_DESKTOP_ID, MACHINE_INFO_ACCESS_GROUP_ID,
         MACHINE_INFO_SESSION_ID, MACHINE_INFO_DNS_NAME, MACHINE_INFO_AGENT_VERSION, MACHINE_INFO_AGENT_BUILD,
         MACHINE_INFO_REA_VERSION, MACHINE_INFO_REA_BUILD, MACHINE_INFO_BASIC_STATE, MACHINE_INFO_MS_MODE,
         MACHINE_CREATED_TIME, MACHINE_CLONE_ERROR, MACHINE_CLONE_ERROR_TIME, MACHINE_INFO_AGENT_UPGRADE_STATE,
         MACHINE_INFO_AGENT_UPGRADE_RESULT, MACHINE_INFO_AGENT_UPGRADE_ERROR_MESSAGE, });

      MACHINE_ENTITY.addEntityDefinition(MACHINE_COMMON_DT_ENTITY);
      MACHINE_ENTITY.addEntityDefinition(MACHINE_COMMON_LDAP_ENTITY);
      MACHINE_ENTITY.addEntityDefinition(new DALEntityDefinition(LocalLDAPObjectStoreFactories.MACHINE, new AttrDefn[] {
         MACHINE_INFO_MS_ENHANCED_MODE_SUPPORTED, MACHINE_INFO_USER_ID, MACHINE_INFO_USER_IDS,
         MACHINE_INFO_MACHINE_ALIASES, MACHINE_INFO_REFID, MAINTENANCE_ADMIN }));

      // Machine Info End

      VIRTUAL_CENTER_ID = new AttrDefn<VirtualCenterId>(VC_DATA.virtualCenter.cname(), new VirtualCenterIdX.VirtualCenterIdTransform(
         VC_OBJECTID));
      // The managed entity has no nested groups of its own; MACHINE_DV_ENTITY nests it to add the
      // VC data fields to the details view.
      MACHINE_MANAGED_ENTITY = new DALEntityDefinition(FACTORY, new AttrDefn[] { VIRTUAL_CENTER_ID,
         MACHINE_VIEW_STORAGE_ACCELERATOR_STATE, MACHINE_MISSING_IN_VCENTER_STATE, MACHINE_HOLD_CUSTOMIZATION_STATE,
         MACHINE_VM_PATH, MACHINE_NETWORK_LABEL_MAP
      });

      // Mirrors the info entity with summary field names, but leaves out MACHINE_USERID, creation
      // time, both clone error fields and the admin maintenance flag. It adds the tracker-side
      // MACHINE_USER_OR_GROUP_IDS.
      MACHINE_SV_ENTITY = new DALEntityDefinition(FACTORY, new AttrDefn[] { MACHINE_SV_NAME, MACHINE_DESKTOP_CN,
         MACHINE_SV_TYPE, MACHINE_SV_DESKTOP_ID, MACHINE_SV_ACCESS_GROUP_ID, MACHINE_SV_SESSION_ID,
         MACHINE_SV_DNS_NAME, MACHINE_SV_AGENT_VERSION, MACHINE_SV_AGENT_BUILD, MACHINE_SV_REA_VERSION,
         MACHINE_USER_OR_GROUP_IDS, MACHINE_SV_REA_BUILD, MACHINE_SV_BASIC_STATE, MACHINE_SV_MS_MODE,
         MACHINE_SV_AGENT_UPGRADE_STATE, MACHINE_SV_AGENT_UPGRADE_RESULT, MACHINE_SV_AGENT_UPGRADE_ERROR_MESSAGE, });

      MACHINE_SV_ENTITY.addEntityDefinition(MACHINE_COMMON_DT_ENTITY);
      MACHINE_SV_ENTITY.addEntityDefinition(MACHINE_COMMON_LDAP_ENTITY);
      MACHINE_SV_ENTITY.addEntityDefinition(new DALEntityDefinition(LocalLDAPObjectStoreFactories.MACHINE,
         new AttrDefn[] { MACHINE_SV_MS_ENHANCED_MODE_SUPPORTED, MACHINE_SV_USER_ID, MACHINE_SV_USER_IDS,
            MACHINE_SV_MACHINE_ALIASES, MACHINE_SV_REFID }));

      // The names entity uses the summary entity's field set without the three agent upgrade
      // fields.
      MACHINE_NV_ENTITY = new DALEntityDefinition(FACTORY, new AttrDefn[] { MACHINE_NV_NAME, MACHINE_DESKTOP_CN,
         MACHINE_NV_TYPE, MACHINE_NV_DESKTOP_ID, MACHINE_NV_ACCESS_GROUP_ID, MACHINE_NV_SESSION_ID,
         MACHINE_NV_DNS_NAME, MACHINE_NV_AGENT_VERSION, MACHINE_NV_AGENT_BUILD, MACHINE_NV_REA_VERSION,
         MACHINE_USER_OR_GROUP_IDS, MACHINE_NV_REA_BUILD, MACHINE_NV_BASIC_STATE, MACHINE_NV_MS_MODE,

      });

      MACHINE_NV_ENTITY.addEntityDefinition(MACHINE_COMMON_DT_ENTITY);
      MACHINE_NV_ENTITY.addEntityDefinition(MACHINE_COMMON_LDAP_ENTITY);
      MACHINE_NV_ENTITY.addEntityDefinition(new DALEntityDefinition(LocalLDAPObjectStoreFactories.MACHINE,
         new AttrDefn[] { MACHINE_NV_MS_ENHANCED_MODE_SUPPORTED, MACHINE_NV_USER_ID, MACHINE_NV_USER_IDS,
            MACHINE_NV_MACHINE_ALIASES, MACHINE_NV_REFID }));

      // Takes only tracker fields and, unlike the other views, nests no common groups, so it lists
      // neither MACHINE_CN nor any LDAP attribute.
      MACHINE_STV_ENTITY = new DALEntityDefinition(FACTORY, new AttrDefn[] { MACHINE_STV_DESKTOP_ID,
         MACHINE_STV_BASIC_STATE, MACHINE_STV_MACHINE_POWER_STATE, MACHINE_STV_IP_V4, MACHINE_STV_IP_V6,
         MACHINE_STV_DNS_NAME, MACHINE_STV_AGENT_ID, });
   }

   /**
    * Maintenance flag for the LDAP update group, true for MAINTENANCE or MAINTENANCE_ADMIN. A
    * stored MAINTENANCE_ADMIN makes both this and MAINTENANCE_ADMIN true, a stored MAINTENANCE
    * makes only this true, and a null value makes both false.
    */
   public static final AttrDefn<Boolean> MAINTENANCE = new AttrDefn<Boolean>(INFO_CNAME.managedMachineData.inMaintenanceMode.cname(), new MaintenanceModeTransform(VM_STATE));

   /**
    * LDAP-side type field computed from the partial object alone; MachineTypeTransform holds the
    * rules.
    */
   private static AttrDefn<String> MACHINE_TYPE_TRANSFORM = new AttrDefn<String>(INFO_CNAME.base.type.cname(), new MachineTypeTransform());

   /**
    * Data disk DNs as stored on the LDAP machine object. VM_DATA_DISK_CNS resolves them through
    * the data disk store for the two update groups that list it.
    */
   private static final AttrDefn<ChangeTrackingSet<String>> VM_DATA_DISK_DNS = new AttrDefn<ChangeTrackingSet<String>>("$vmDataDiskDN", "pae-DataDiskDN", LDAPAttrTransform.DN_CHANGE_TRACKING_SET, null, (LDAPAttrDefn.LDAPAttrProperty[]) new LDAPAttrDefn.LDAPAttrProperty[0]);
   public static final AttrDefn<ChangeTrackingSet<String>> VM_DATA_DISK_CNS = new AttrDefn<ChangeTrackingSet<String>>("$vmDataDiskCn", new ObjectIdCTSetTransform((AttrDefn)VM_DATA_DISK_DNS, LocalLDAPObjectStoreFactories.DATA_DISK));
   /**
    * Tracker-side data disk DNs. The VM's list is copied into a HashSet, so duplicates collapse:
    * [d1, d1, d2] gives {d1, d2}. An empty list or a non-VM record gives null.
    */
   public static final AttrDefn<Set<String>> DV_VM_DATA_DISK_DNS = new AttrDefn<Set<String>>("$dataDisksDNs", new DTAttrDefn<Set<String>, MachineInformation>()
   {
      @Override public Set<String> getFromObject(MachineInformation minfo)
      {
         if (minfo instanceof VmInformation)
         {
            VmInformation vminfo = (VmInformation) minfo;
            List<String> disksDNs = vminfo.localDataDiskDn();
            if (CollectionUtils.isNotEmpty(disksDNs))
            {
               Set<String> dataDisksDNs = new HashSet<String>(disksDNs);
               return dataDisksDNs;
            }
         }
         return null;
      }
   });
   /**
    * Same internal name as VM_DATA_DISK_CNS, but resolved from the tracker DNs with a plain set
    * transform. VM_DATA_DISK_IDS builds on it.
    */
   public static final AttrDefn<Set<String>> DV_VM_DATA_DISK_CNS = new AttrDefn<Set<String>>("$vmDataDiskCn", new ObjectIdSetTransform((AttrDefn)DV_VM_DATA_DISK_DNS, LocalLDAPObjectStoreFactories.DATA_DISK));
   /**
    * LDAP-only groups: this one holds the core machine fields, including the derived type and
    * maintenance flag, the next holds users and aliases, and the last holds aliases with CN and
    * display name.
    */
   public static final DALEntityDefinition MACHINE_LDAP_UPDATE_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.MACHINE, new AttrDefn[] { LDAP_USER_ID, CN, DESKTOP_DN, DISPLAY_NAME, MACHINE_TYPE_TRANSFORM, MAINTENANCE, VM_STATE, VM_DATA_DISK_CNS });
   public static final DALEntityDefinition MACHINE_USERS_UPDATE_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.MACHINE, new AttrDefn[] { DESKTOP_DN, DISPLAY_NAME, LDAP_USER_IDS, ATTR_SIDSTRINGS, MACHINE_ALIASES, VM_DATA_DISK_CNS });
   public static final DALEntityDefinition MACHINE_ALIASES_UPDATE_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.MACHINE, new AttrDefn[] { DISPLAY_NAME, CN, MACHINE_ALIASES });


   /**
    * Field names for the instant clone data group, which MACHINE_VIEW_COMPOSER_ENTITY assembles
    * from the definitions below.
    */
   private static final MachineCName.ViewComposerDataCName VIEW_INSTANT_CLONE_DATA = new MachineCName.ViewComposerDataCName();

   /**
    * Each of the four path extractors below returns the VM's local SVI value as is, including
    * null, and returns null for non-VM records.
    */
   public static final DTAttrDefn<String, MachineInformation> SVI_BASE_IMAGE_PATH_NAME = new DTAttrDefn<String, MachineInformation>()
   {
      @Override public String getFromObject(MachineInformation minfo)
      {
         String baseImage = null;
         if (minfo instanceof VmInformation)
         {
            VmInformation vminfo = (VmInformation) minfo;
            baseImage = vminfo.localSviParentVm();
         }
         return baseImage;
      }
   };

   public static final AttrDefn<String> SVI_BASE_IMAGE_PATH = new AttrDefn<String>(VIEW_INSTANT_CLONE_DATA.baseImagePath.cname(), SVI_BASE_IMAGE_PATH_NAME);

   public static final DTAttrDefn<String, MachineInformation> SVI_BASE_SNAPSHOT_PATH_NAME = new DTAttrDefn<String, MachineInformation>()
   {
      @Override public String getFromObject(MachineInformation minfo)
      {
         String baseSnapshot = null;
         if (minfo instanceof VmInformation)
         {
            VmInformation vminfo = (VmInformation) minfo;
            baseSnapshot = vminfo.localSviSnapshot();
         }
         return baseSnapshot;
      }
   };

   public static final AttrDefn<String> SVI_BASE_SNAPSHOT_PATH = new AttrDefn<String>(VIEW_INSTANT_CLONE_DATA.baseImageSnapshotPath.cname(), SVI_BASE_SNAPSHOT_PATH_NAME);

   public static final DTAttrDefn<String, MachineInformation> SVI_PENDING_BASE_IMAGE_PATH_NAME = new DTAttrDefn<String, MachineInformation>()
   {
      @Override public String getFromObject(MachineInformation minfo)
      {
         String pendingBaseImage = null;
         if (minfo instanceof VmInformation)
         {
            VmInformation vminfo = (VmInformation) minfo;
            pendingBaseImage = vminfo.localSviPendingParentVm();
         }
         return pendingBaseImage;
      }
   };

   public static final AttrDefn<String> SVI_PENDING_BASE_IMAGE_PATH = new AttrDefn<String>(VIEW_INSTANT_CLONE_DATA.pendingBaseImagePath.cname(), SVI_PENDING_BASE_IMAGE_PATH_NAME);

   public static final DTAttrDefn<String, MachineInformation> SVI_PENDING_BASE_SNAPSHOT_PATH_NAME = new DTAttrDefn<String, MachineInformation>()
   {
      @Override public String getFromObject(MachineInformation minfo)
      {
         String pendingBaseSnapshot = null;
         if (minfo instanceof VmInformation)
         {
            VmInformation vminfo = (VmInformation) minfo;
            pendingBaseSnapshot = vminfo.localSviPendingSnapshot();
         }
         return pendingBaseSnapshot;
      }
   };

   public static final AttrDefn<String> SVI_PENDING_BASE_SNAPSHOT_PATH = new AttrDefn<String>(VIEW_INSTANT_CLONE_DATA.pendingBaseImageSnapshotPath.cname(), SVI_PENDING_BASE_SNAPSHOT_PATH_NAME);

   /**
    * Converts the VM's last refresh Date to epoch milliseconds. SVI_LAST_REFRESH_CALENDAR_TIME
    * turns this Long into a Calendar for the view.
    */
   public static final AttrDefn<Long> SVI_LAST_REFRESH_TIME = new AttrDefn<Long>("$sviRefreshTime", new DTAttrDefn<Long, MachineInformation>()
   {
      @Override public Long getFromObject(MachineInformation minfo)
      {
         Date refreshTime = null;
         if (minfo instanceof VmInformation)
         {
            VmInformation vminfo = (VmInformation) minfo;
            refreshTime = vminfo.localSviLastRefreshTime();
         }
         if (refreshTime != null)
         {
            return refreshTime.getTime();
         }
         return null;
      }
   });

   /**
    * Keeps the enum's toString text; SVI_PENDING_OPERATION_TRANSFORM is built on this text to
    * produce the view value.
    */
   public static final AttrDefn<String> SVI_PENDING_OPERATION_STORED = new AttrDefn<String>("$sviPendingOperationStored", new DTAttrDefn<String, MachineInformation>()
   {
      @Override public String getFromObject(MachineInformation minfo)
      {
         SVIConstants.SviOperation pendingOperation = null;
         if (minfo instanceof VmInformation)
         {
            VmInformation vminfo = (VmInformation) minfo;
            pendingOperation = vminfo.localSviPendingOperation();
         }
         if (pendingOperation != null)
         {
            return pendingOperation.toString();
         }
         return null;
      }
   });

   /**
    * Policy and status below follow the same pattern: enum text for a VM that has a value,
    * otherwise null, feeding a MapTransform further down.
    */
   public static final AttrDefn<String> SVI_PENDING_AUTO_REFRESH_POLICY_STORED = new AttrDefn<String>("$sviPendingAutoRefreshPolicyStored", new DTAttrDefn<String, MachineInformation>()
   {
      @Override public String getFromObject(MachineInformation minfo)
      {
         SVIConstants.SviOperationPolicy pendingAutoResfreshPolicy = null;
         if (minfo instanceof VmInformation)
         {
            VmInformation vminfo = (VmInformation) minfo;
            pendingAutoResfreshPolicy = vminfo.localSviPendingAutoRefreshPolicy();
         }
         return pendingAutoResfreshPolicy != null ? pendingAutoResfreshPolicy.toString() : null;
      }
   });

   public static final AttrDefn<String> SVI_OPERATION_STATUS_STORED = new AttrDefn<String>("$sviOperationStatusStored", new DTAttrDefn<String, MachineInformation>()
   {
      @Override public String getFromObject(MachineInformation minfo)
      {
         SVIConstants.SviOperationStatus operationStatus = null;
         if (minfo instanceof VmInformation)
         {
            VmInformation vminfo = (VmInformation) minfo;
            operationStatus = vminfo.localSviOperationStatus();
         }
         return operationStatus != null ? operationStatus.toString() : null;
      }
   });

   /**
    * Current image stream and tag DNs come from the tracker. The OBJECT_ID definitions below
    * resolve them to object ids, and the typed ID definitions wrap those ids.
    */
   public static final AttrDefn<String> IMAGE_MANAGEMENT_STREAM_DN = new AttrDefn<String>("$sviImageManagementStreamDn", new DTAttrDefn<String, MachineInformation>()
   {
      @Override public String getFromObject(MachineInformation minfo)
      {
         String imageManagementStreamDn = null;
         if (minfo instanceof VmInformation)
         {
            VmInformation vminfo = (VmInformation) minfo;
            imageManagementStreamDn = vminfo.localSviCurrentIMStreamDN();
         }
         return imageManagementStreamDn;
      }
   });

   public static final AttrDefn<String> IMAGE_MANAGEMENT_TAG_DN = new AttrDefn<String>("$sviImageManagementTagDn", new DTAttrDefn<String, MachineInformation>()
   {
      @Override public String getFromObject(MachineInformation minfo)
      {
         String imageManagementTagDn = null;
         if (minfo instanceof VmInformation)
         {
            VmInformation vminfo = (VmInformation) minfo;
            imageManagementTagDn = vminfo.localSviCurrentIMTagDN();
         }
         return imageManagementTagDn;
      }
   });

   /**
    * The pending stream and tag DNs from the tracker feed the DV_PENDING ids in the instant clone
    * group. The PENDING variants without the DV prefix read LDAP pae-PendingImageStreamDN and
    * pae-PendingImageTagDN instead.
    */
   public static final AttrDefn<String> DV_PENDING_IMAGE_MANAGEMENT_STREAM_DN = new AttrDefn<String>("$sviPendingImageManagementStreamDn", new DTAttrDefn<String, MachineInformation>()
   {
      @Override public String getFromObject(MachineInformation minfo)
      {
         String pendingImageManagementStreamDn = null;
         if (minfo instanceof VmInformation)
         {
            VmInformation vminfo = (VmInformation) minfo;
            pendingImageManagementStreamDn = vminfo.localSviPendingIMStreamDN();
         }
         return pendingImageManagementStreamDn;
      }
   });

   public static final AttrDefn<String> DV_PENDING_IMAGE_MANAGEMENT_TAG_DN = new AttrDefn<String>("$sviPendingImageManagementTagDn", new DTAttrDefn<String, MachineInformation>()
   {
      @Override public String getFromObject(MachineInformation minfo)
      {
         String pendingImageManagementTagDn = null;
         if (minfo instanceof VmInformation)
         {
            VmInformation vminfo = (VmInformation) minfo;
            pendingImageManagementTagDn = vminfo.localSviPendingIMTagDN();
         }
         return pendingImageManagementTagDn;
      }
   });

   /**
    * LDAP counterparts of the pending DNs, resolved by the PENDING definitions that lack the DV
    * prefix.
    */
   private static final AttrDefn<String> PENDING_IMAGE_MANAGEMENT_STREAM_DN = new AttrDefn<String>("$pendingImageManagementStreamId", "pae-PendingImageStreamDN", LDAPAttrTransform.DN, null, (LDAPAttrDefn.LDAPAttrProperty[]) new LDAPAttrDefn.LDAPAttrProperty[0]);
   private static final AttrDefn<String> PENDING_IMAGE_MANAGEMENT_TAG_DN = new AttrDefn<String>("$pendingImageManagementTagId", "pae-PendingImageTagDN", LDAPAttrTransform.DN, null, (LDAPAttrDefn.LDAPAttrProperty[]) new LDAPAttrDefn.LDAPAttrProperty[0]);

   /**
    * Resolution chain for the current stream: IMAGE_MANAGEMENT_STREAM_DN gives a DN,
    * ObjectIdTransform maps it through the image stream store, and
    * ImageManagementStreamIdTransform wraps the result.
    */
   private static final AttrDefn<String> IMAGE_MANAGEMENT_STREAM_OBJECT_ID = new AttrDefn<String>("$imageManagementStreamId", new ObjectIdTransform((AttrDefn)IMAGE_MANAGEMENT_STREAM_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM));

   public static final AttrDefn<ImageManagementStreamId> IMAGE_MANAGEMENT_STREAM_ID = new AttrDefn<ImageManagementStreamId>("$currentImageManagementStreamId", new ImageManagementStreamIdX.ImageManagementStreamIdTransform(IMAGE_MANAGEMENT_STREAM_OBJECT_ID));
   private static final AttrDefn<String> IMAGE_MANAGEMENT_TAG_OBJECT_ID = new AttrDefn<String>("$imageManagementTagId", new ObjectIdTransform((AttrDefn)IMAGE_MANAGEMENT_TAG_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG));

   public static final AttrDefn<ImageManagementTagId> IMAGE_MANAGEMENT_TAG_ID = new AttrDefn<ImageManagementTagId>("$currentimageManagementTagId", new ImageManagementTagIdX.ImageManagementTagIdTransform(IMAGE_MANAGEMENT_TAG_OBJECT_ID));

   /**
    * Several definitions here share one internal name, $pendingImageManagementTagId or its
    * StreamId counterpart, including the object-id step and the typed id built on it. They differ
    * by source: the tracker for DV_PENDING, LDAP for the others.
    */
   private static final AttrDefn<String> DV_PENDING_IMAGE_MANAGEMENT_TAG_OBJECT_ID = new AttrDefn<String>("$pendingImageManagementTagId", new ObjectIdTransform((AttrDefn)DV_PENDING_IMAGE_MANAGEMENT_TAG_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG));
   public static final AttrDefn<ImageManagementTagId> DV_PENDING_IMAGE_MANAGEMENT_TAG_ID = new AttrDefn<ImageManagementTagId>("$pendingImageManagementTagId", new ImageManagementTagIdX.ImageManagementTagIdTransform(DV_PENDING_IMAGE_MANAGEMENT_TAG_OBJECT_ID));
   private static final AttrDefn<String> PENDING_IMAGE_MANAGEMENT_TAG_OBJECT_ID = new AttrDefn<String>("$pendingImageManagementTagId", new ObjectIdTransform((AttrDefn)PENDING_IMAGE_MANAGEMENT_TAG_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG));
   public static final AttrDefn<ImageManagementTagId> PENDING_IMAGE_MANAGEMENT_TAG_ID = new AttrDefn<ImageManagementTagId>("$pendingImageManagementTagId", new ImageManagementTagIdX.ImageManagementTagIdTransform(PENDING_IMAGE_MANAGEMENT_TAG_OBJECT_ID));

   private static final AttrDefn<String> DV_PENDING_IMAGE_MANAGEMENT_STREAM_OBJECT_ID = new AttrDefn<String>("$pendingImageManagementStreamId", new ObjectIdTransform((AttrDefn)DV_PENDING_IMAGE_MANAGEMENT_STREAM_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM));
   public static final AttrDefn<ImageManagementStreamId> DV_PENDING_IMAGE_MANAGEMENT_STREAM_ID = new AttrDefn<ImageManagementStreamId>("$pendingImageManagementStreamId", new ImageManagementStreamIdX.ImageManagementStreamIdTransform(DV_PENDING_IMAGE_MANAGEMENT_STREAM_OBJECT_ID));
   private static final AttrDefn<String> PENDING_IMAGE_MANAGEMENT_STREAM_OBJECT_ID = new AttrDefn<String>("$pendingImageManagementStreamId", new ObjectIdTransform((AttrDefn)PENDING_IMAGE_MANAGEMENT_STREAM_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM));
   public static final AttrDefn<ImageManagementStreamId> PENDING_IMAGE_MANAGEMENT_STREAM_ID = new AttrDefn<ImageManagementStreamId>("$pendingImageManagementStreamId", new ImageManagementStreamIdX.ImageManagementStreamIdTransform(PENDING_IMAGE_MANAGEMENT_STREAM_OBJECT_ID));

   /**
    * MachineEntityDefinitionUtil builds the three MapTransforms from the stored enum text. The
    * public fields expose them under the instant clone operation, auto refresh and operation state
    * names.
    */
   private static final MapTransform<String, String> SVI_PENDING_OPERATION_TRANSFORM = MachineEntityDefinitionUtil.populatePendingOperationTransform(SVI_PENDING_OPERATION_STORED);
   private static final MapTransform<String, String> SVI_PENDING_AUTO_REFRESH_POLICY_TRANSFORM = MachineEntityDefinitionUtil.populateSVIPendingAutoRefreshTransform(SVI_PENDING_AUTO_REFRESH_POLICY_STORED);
   public static final AttrDefn<String> SVI_PENDING_OPERATION = new AttrDefn<String>(VIEW_INSTANT_CLONE_DATA.operation.cname(), (AttrTransform)SVI_PENDING_OPERATION_TRANSFORM);
   public static final AttrDefn<String> SVI_PENDING_AUTO_REFRESH_POLICY = new AttrDefn<String>(VIEW_INSTANT_CLONE_DATA.autoRefreshLogOffSetting.cname(), (AttrTransform)SVI_PENDING_AUTO_REFRESH_POLICY_TRANSFORM);
   private static final MapTransform<String, String> SVI_OPERATION_STATUS_TRANSFORM = MachineEntityDefinitionUtil.populateSVIOperationStatusTransform(SVI_OPERATION_STATUS_STORED);
   public static final AttrDefn<String> SVI_OPERATION_STATUS = new AttrDefn<String>(VIEW_INSTANT_CLONE_DATA.operationState.cname(), (AttrTransform)SVI_OPERATION_STATUS_TRANSFORM);

   /**
    * Persistent disk ids come from the tracker DNs resolved through DV_VM_DATA_DISK_CNS.
    * VM_DATA_DISKS takes the same DNs to object GUIDs, and VM_DATA_DISK_GUIDS turns those into a
    * String array.
    */
   public static final AttrDefn<Set<PersistentDiskId>> VM_DATA_DISK_IDS = new AttrDefn<Set<PersistentDiskId>>(VIEW_INSTANT_CLONE_DATA.persistentDisks.cname(), new PersistentDiskIdX.PersistentDiskIdSetTransform((AttrDefn)DV_VM_DATA_DISK_CNS));
   public static final AttrDefn<Set<String>> VM_DATA_DISKS = new AttrDefn<Set<String>>("$dataDisks", new ObjectGuidSetTransform((AttrDefn)DV_VM_DATA_DISK_DNS, LocalLDAPObjectStoreFactories.DATA_DISK));
   public static final AttrDefn<String[]> VM_DATA_DISK_GUIDS = new AttrDefn<String[]>(VIEW_INSTANT_CLONE_DATA.persistentDiskRefIds.cname(), new ObjectGuidSetTOArrayTransform(VM_DATA_DISKS));
   public static final AttrDefn<Calendar> SVI_LAST_REFRESH_CALENDAR_TIME = new AttrDefn<Calendar>(VIEW_INSTANT_CLONE_DATA.lastMaintenanceTime.cname(), new CalendarTransform(SVI_LAST_REFRESH_TIME));

   /**
    * Instant clone group holding paths, refresh time, pending operation, policy, status, disk
    * GUIDs and the current and tracker-side pending image ids. It is nested into
    * MACHINE_DV_ENTITY.
    */
   public static final DALEntityDefinition MACHINE_VIEW_COMPOSER_ENTITY = new DALEntityDefinition(FACTORY, new AttrDefn[] { SVI_BASE_IMAGE_PATH, SVI_BASE_SNAPSHOT_PATH, SVI_PENDING_BASE_IMAGE_PATH, SVI_PENDING_BASE_SNAPSHOT_PATH, SVI_LAST_REFRESH_CALENDAR_TIME, SVI_PENDING_OPERATION, SVI_PENDING_AUTO_REFRESH_POLICY, SVI_OPERATION_STATUS, VM_DATA_DISK_GUIDS, IMAGE_MANAGEMENT_STREAM_ID, IMAGE_MANAGEMENT_TAG_ID, DV_PENDING_IMAGE_MANAGEMENT_STREAM_ID, DV_PENDING_IMAGE_MANAGEMENT_TAG_ID });

   /**
    * Details-view fields reuse the shared tracker extractors under DV_CNAME names. Here user ids
    * and aliases come from the tracker, not from LDAP as in the info view.
    */
   public static final AttrDefn<String> MACHINE_DV_NAME = new AttrDefn<String>(DV_CNAME.data.name.cname(), MACHINE_NAME);
   public static final AttrDefn<UserOrGroupId> MACHINE_DV_USER_ID = new AttrDefn<UserOrGroupId>(DV_CNAME.data.assignedUser.cname(), new UserOrGroupIdX.UserOrGroupIdTransform(MACHINE_USER_ID));
   public static final AttrDefn<UserOrGroupId[]> MACHINE_DV_USER_IDS = new AttrDefn<UserOrGroupId[]>(DV_CNAME.data.assignedUsers.cname(), new UserOrGroupIdSetTOArrayTransform(MACHINE_USER_OR_GROUP_IDS));
   /**
    * Tracker aliases keyed by user id, built from the tracker alias map and the owner SID set.
    * MACHINE_DV_MACHINE_ALIASES then turns them into a MachineAlias array.
    */
   public static final AttrDefn<Map<UserOrGroupIdX, String>> DV_MACHINE_ALIASES = new AttrDefn<Map<UserOrGroupIdX, String>>("$MachineAliases", new MachineAliasTransform((AttrDefn)MACHINE_DV_ALIASES, (AttrDefn)MACHINE_USER_IDS));
   public static final AttrDefn<Machine.MachineAlias[]> MACHINE_DV_MACHINE_ALIASES = new AttrDefn<Machine.MachineAlias[]>(DV_CNAME.data.aliases.cname(), new MachineAliasMapTOArrayTransform(DV_MACHINE_ALIASES));
   public static final AttrDefn<DesktopId> MACHINE_DV_DESKTOP_ID = new AttrDefn<DesktopId>(DV_CNAME.desktopData.id.cname(), MACHINE_DESKTOP_ID);
   public static final AttrDefn<String> MACHINE_DV_DNS_NAME = new AttrDefn<String>(DV_CNAME.data.dnsName.cname(), MACHINE_DNS_NAME);
   public static final AttrDefn<String> MACHINE_DV_AGENT_VERSION = new AttrDefn<String>(DV_CNAME.data.agentVersion.cname(), MACHINE_AGENT_VERSION);
   public static final AttrDefn<String> MACHINE_DV_AGENT_BUILD = new AttrDefn<String>(DV_CNAME.data.agentBuildNumber.cname(), MACHINE_AGENT_BUILD);
   public static final AttrDefn<AccessGroupId> MACHINE_DV_ACCESS_GROUP_ID = new AttrDefn<AccessGroupId>(DV_CNAME.data.accessGroup.cname(), MACHINE_ACCESS_GROUP_ID);
   public static final AttrDefn<String> MACHINE_DV_BASIC_STATE = new AttrDefn<String>(DV_CNAME.data.basicState.cname(), MACHINE_BASIC_STATE);
   public static final AttrDefn<String> MACHINE_DV_TYPE = new AttrDefn<String>(DV_CNAME.data.type.cname(), MACHINE_TYPE);
   public static final AttrDefn<SessionId> MACHINE_DV_SESSION_ID = new AttrDefn<SessionId>("$sessionId", MACHINE_SESSION_ID);
   /**
    * Registers DV_CNAME.groupId in the details entity through DALAttrFilterWalker.FakeAttribute
    * instead of a tracker or LDAP source.
    */
   public static final AttrDefn<UserOrGroupId> DUMMY_GROUP_ID = new DALAttrFilterWalker.FakeAttribute<UserOrGroupId>(DV_CNAME.groupId);

   /**
    * Machine object GUID from the tracker, exposed as the details view's refId.
    */
   public static final DTAttrDefn<String, MachineInformation> DT_OBJECT_GUID = minfo -> minfo.getMachineObjectGUID();
   public static final AttrDefn<String> MACHINE_DV_OBJECT_GUID = new AttrDefn<String>(DV_CNAME.refId.cname(), DT_OBJECT_GUID);

   /**
    * On every read, asks the DesktopTracker singleton by CN whether the VM is held. Non-VM records
    * give false without a lookup.
    */
   public static final AttrDefn<Boolean> HELD = new AttrDefn<Boolean>(DV_CNAME.data.held.cname(),
      (DTAttrDefn<Boolean, MachineInformation>) minfo -> {
      boolean heldMachine = false;
      if (minfo instanceof VmInformation) {
         heldMachine = DesktopTracker.getInstance().isMachineHeld(((VmInformation) minfo).getCn());
      }
      return heldMachine;
   });
   /**
    * Kept as a separate group with the held flag only, and nested into MACHINE_DV_ENTITY.
    */
   public static final DALEntityDefinition HELD_ENTITY = new DALEntityDefinition(FACTORY, new AttrDefn[] { HELD });

   public static final DALEntityDefinition MACHINE_DV_ENTITY;
   static {
      // The details entity lists most tracker fields directly and nests the managed, instant clone
      // and held groups. This block must follow their declarations because it reads them.
      MACHINE_DV_ENTITY = new DALEntityDefinition(FACTORY, new AttrDefn[] { DUMMY_GROUP_ID, MACHINE_DV_NAME,
         MACHINE_DV_DESKTOP_ID, MACHINE_DV_DNS_NAME, MACHINE_DV_AGENT_VERSION, MACHINE_DV_ACCESS_GROUP_ID,
         MACHINE_DV_BASIC_STATE, MACHINE_DESKTOP_CN, MACHINE_FOLDERDN, MACHINE_DV_TYPE, MACHINE_VM_MOID, VC_OBJECTID,
         MACHINE_DV_SESSION_ID, MACHINE_CREATED_TIME, MACHINE_CLONE_ERROR, MACHINE_CLONE_ERROR_TIME,
         MACHINE_DV_AGENT_BUILD, MACHINE_DV_USER_ID, MACHINE_DV_USER_IDS, MACHINE_DV_MACHINE_ALIASES,
         MACHINE_DV_OBJECT_GUID, MACHINE_DV_AGENT_UPGRADE_STATE, MACHINE_DV_AGENT_UPGRADE_RESULT,
         MACHINE_DV_AGENT_UPGRADE_ERROR_MESSAGE, MACHINE_DV_DESKTOP_POOL_SOURCE,
      });
      MACHINE_DV_ENTITY.addEntityDefinition(MACHINE_MANAGED_ENTITY);
      MACHINE_DV_ENTITY.addEntityDefinition(MACHINE_VIEW_COMPOSER_ENTITY);
      MACHINE_DV_ENTITY.addEntityDefinition(HELD_ENTITY);
   }

   /**
    * Private constructor, so the class is never instantiated and serves only as a holder of static
    * definitions.
    */
   private MachineEntityDefinition() {
   }

   /**
    * Turns the LDAP multi-user change-tracking set into the array the views expose. A null set
    * gives null, and an empty set gives an empty array.
    */
   private static class UserOrGroupIdCTSetTOArrayTransform extends AbstractReadOnlySingleAttrTransform<UserOrGroupId[], ChangeTrackingSet<UserOrGroupId>> {

      public UserOrGroupIdCTSetTOArrayTransform(AttrDefn<ChangeTrackingSet<UserOrGroupId>> storedAttr) {
         super(storedAttr);
      }

      @Override
      protected UserOrGroupId[] get(ChangeTrackingSet<UserOrGroupId> set) {
         if (set == null) {
            return null;
         }
         return set.toArray(new UserOrGroupId[set.size()]);
      }

   }

   /**
    * Same conversion for a plain Set, used by MACHINE_DV_USER_IDS over the tracker user ids.
    */
   private static class UserOrGroupIdSetTOArrayTransform extends AbstractReadOnlySingleAttrTransform<UserOrGroupId[], Set<UserOrGroupId>> {

      public UserOrGroupIdSetTOArrayTransform(AttrDefn<Set<UserOrGroupId>> storedAttr) {
         super(storedAttr);
      }

      @Override
      protected UserOrGroupId[] get(Set<UserOrGroupId> set) {
         return (set == null) ? null : set.toArray(new UserOrGroupId[set.size()]);
      }

   }

   /**
    * Public String counterpart, used by VM_DATA_DISK_GUIDS; a null set gives null.
    */
   public static class ObjectGuidSetTOArrayTransform extends AbstractReadOnlySingleAttrTransform<String[], Set<String>>
   {
      public ObjectGuidSetTOArrayTransform(AttrDefn<Set<String>> storedAttr)
      {
         super(storedAttr);
      }

      @Override protected String[] get(Set<String> set)
      {
         return set == null ? null : set.toArray(new String[set.size()]);
      }
   }

   /**
    * Turns an alias map keyed by user id into a MachineAlias array; a null map gives null.
    */
   private static class MachineAliasMapTOArrayTransform extends
         AbstractReadOnlySingleAttrTransform<Machine.MachineAlias[], Map<UserOrGroupIdX, String>> {

      public MachineAliasMapTOArrayTransform(AttrDefn<Map<UserOrGroupIdX, String>> storedAttr) {
         super(storedAttr);
      }

      @Override
      protected Machine.MachineAlias[] get(Map<UserOrGroupIdX, String> aliases) {

         if (aliases == null) {
            return null;
         }

         // Entries pass through a Set before the array is made, so the array order is unspecified
         // rather than the map's: {u1=a, u2=b} may come out as [u2/b, u1/a].
         return aliases.entrySet().stream().map(e -> new Machine.MachineAlias(e.getKey(), e.getValue()))
               .collect(Collectors.toSet()).toArray(new Machine.MachineAlias[aliases.size()]);

      }
   }

   private static class MaintenanceAdminModeTransform
      extends AbstractReadOnlySingleAttrTransform<Boolean, String>
   {
      public MaintenanceAdminModeTransform(AttrDefn<String> storedAttr)
      {
         super(storedAttr);
      }

      @Override
      protected Boolean get(String storedValue)
      {
         // StringUtils.equals is null-safe, so a missing pae-VmState gives false rather than an
         // exception.
         return StringUtils.equals(VM.VmState.MAINTENANCE_ADMIN.name(), storedValue);
      }
   }

   private static class MaintenanceModeTransform
      extends AbstractReadOnlySingleAttrTransform<Boolean, String>
   {
      public MaintenanceModeTransform(AttrDefn<String> storedAttr)
      {
         super(storedAttr);
      }

      @Override
      protected Boolean get(String storedValue)
      {
         // Compares against the enum name(), so the stored text must match the constant name
         // exactly, including case.
         return StringUtils.equals(VM.VmState.MAINTENANCE.name(), storedValue)
            || StringUtils.equals(VM.VmState.MAINTENANCE_ADMIN.name(), storedValue);
      }
   }

   /**
    * Computes the machine type from an LDAP partial object rather than a tracker record, which
    * lets it sit in the LDAP-only update group.
    */
   private static class MachineTypeTransform
      extends AbstractReadOnlyMultiAttrTransform<String>
   {
      private MachineTypeTransform()
      {
         super();
      }

      @Override
      public String get(DALObjectStore.DALPartialObject po)
      {
         // Only objects of the VM LDAP class count as managed. Anything else is UNMANAGED_MACHINE
         // without any tracker lookup.
         if (LocalLDAPObjectStoreFactories.VM.isInstance(po)) {
            // Reads CN from the partial object; MACHINE_LDAP_UPDATE_ENTITY, which uses this
            // transform, also lists CN. A CN unknown to the tracker, or a record without a pool,
            // falls through to MANAGED_VIRTUAL_MACHINE.
            MachineInformation machineInformation =
                  DesktopTracker.getInstance().getMachineInfoByCn(po.get(MachineEntityDefinition.CN));
            PoolInformation poolInformation = (machineInformation == null) ? null :
                  machineInformation.getPoolInformation();
            // A VM whose pool is AWS-provisioned gives AWS_CORE_MACHINE; the same VM in any other
            // pool gives MANAGED_VIRTUAL_MACHINE.
            if (poolInformation != null && poolInformation.isAwsProvisioned()) {
               return "AWS_CORE_MACHINE";
            }
            return "MANAGED_VIRTUAL_MACHINE";
         }
         return "UNMANAGED_MACHINE";
      }
   }
}
