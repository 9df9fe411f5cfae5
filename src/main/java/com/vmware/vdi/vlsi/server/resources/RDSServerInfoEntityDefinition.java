/*
 * Defines how an RDS server's info entity is read from two sources: the LDAP machine record and
 * the desktop tracker's in-memory MachineInformation. Static fields build attribute definitions,
 * often chained so that one transform reads another definition (stored DN to object id to typed
 * id, stored flag to negated flag). A static block sorts the exposed attributes into an LDAP read
 * set, a narrower LDAP update set and a tracker set. Entity definitions are then built from those
 * sets, and a final static block merges the tracker entity into the combined one. Because Java
 * runs static initializers in textual order, each field must stay below every field it reads.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrTransform;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStoreFactory;
import com.vmware.vdi.dal.desktoptracker.DTAttrDefn;
import com.vmware.vdi.dal.desktoptracker.DTObjectStore;
import com.vmware.vdi.dal.desktoptracker.DTObjectStoreFactory;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.AbstractReadOnlySingleAttrTransform;
import com.vmware.vdi.dal.transform.CollectionIsNotEmptyTransform;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;
import com.vmware.vdi.dal.transform.ObjectIdTransform;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.MachineState;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.UnManagedMachineInformation;
import com.vmware.vdi.desktoptracker.VmInformation;
import com.vmware.vdi.sessionclientapi.SDMessage;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.cname.vdi.resources.RDSServerCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementTagIdX;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.vmware.vdi.vlsi.server.util.transform.NegateBooleanTransform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* Attribute and entity definitions for RDS server info, backed by LDAP and the desktop tracker */
public class RDSServerInfoEntityDefinition extends AbstractEntityDefinition {

	/**
	 * Shared name object; attributes named through its cname() calls carry the entity's exposed
	 * names, while the others here use literal names, most starting with "$".
	 */
	private static final RDSServerCName.RDSServerInfoCName INFO_CNAME = new RDSServerCName.RDSServerInfoCName();

	/**
	 * STORED_OBJECT_GUID is not declared in this class, so it comes from AbstractEntityDefinition
	 * or its ancestors; the GUID is derived from that stored value.
	 */
	public static final AttrDefn<String> RDSSERVER_OBJECT_GUID = new AttrDefn<String> (
		INFO_CNAME.refId.cname(),
        new ObjectGuidTransform(STORED_OBJECT_GUID));

	public static final AttrDefn<String> RDSSERVER_NAME = new AttrDefn<String>(
			INFO_CNAME.base.name.cname(),
			"pae-DisplayName",
			LDAPAttrTransform.STRING,
			null);

	public static final AttrDefn<String> RDSSERVER_DESCRIPTION = new AttrDefn<String>(
			INFO_CNAME.base.description.cname(),
			"description",
			LDAPAttrTransform.STRING,
			null);

    /**
     * Raw stored OS version string; it is not in any set below itself and reaches callers only
     * through RDSSERVER_OS_VERSION_TRANSFORM and RDSSERVER_OS_VERSION.
     */
    public static final AttrDefn<String> RDSSERVER_OS_VERSION_NUMBER = new AttrDefn<String>(
			"$osVersionNumber",
            "pae-OSVersion",
			LDAPAttrTransform.STRING,
			null);

    /**
     * Read-only single-attribute transform: it reads the stored OS version and converts it with
     * MachineUtil.getOSString, so the exposed OS value is computed rather than stored.
     */
    public static final AttrTransform<String> RDSSERVER_OS_VERSION_TRANSFORM = new AbstractReadOnlySingleAttrTransform<String, String>(RDSSERVER_OS_VERSION_NUMBER) {
        @Override
        protected String get(String storedValue) {
            return MachineUtil.getOSString(storedValue);
        }
    };

    /**
     * Tracker attribute for per-NIC network labels: a machine with a non-null managing driver is
     * cast to VmInformation and its labels returned, any other machine yields null.
     */
    public static final AttrDefn<Map<String, String>> AUTO_ASSIGNED_NETWORK_LABELS = new AttrDefn<Map<String, String>>(
            "$assignedNetworkLabels",
            new DTAttrDefn<Map<String, String>, MachineInformation>() {
                @Override
                public Map<String, String> getFromObject(MachineInformation minfo) {
                    if(minfo.getManagingDriver() != null) {
                        VmInformation vminfo = (VmInformation)minfo;
                        return vminfo.getNetworkLabelsByNic();
                    }
                    return null;
                }
            });

	/**
	 * Exposed OS name; it must stay below RDSSERVER_OS_VERSION_TRANSFORM, or the static
	 * initializer would pass null here.
	 */
	public static final AttrDefn<String> RDSSERVER_OS_VERSION = new AttrDefn<String>(
            INFO_CNAME.agentData.operatingSystem.cname(),
            RDSSERVER_OS_VERSION_TRANSFORM);

	/**
	 * Stored disable flag, which is never exposed directly; callers see its negation through
	 * RDSSERVER_ENABLED.
	 */
	public static final AttrDefn<Boolean> RDSSERVER_DISABLED = new AttrDefn<Boolean>(
            "$disabled",
            "pae-Disabled",
			LDAPAttrTransform.BOOLEAN,
			false);

    /**
     * Inverts the stored flag, so a stored pae-Disabled of true is exposed as enabled false.
     */
    static final NegateBooleanTransform RDSSERVER_NEGATE_DISABLED = new NegateBooleanTransform(RDSSERVER_DISABLED);

    /**
     * Registered in both the LDAP read set and the LDAP update set, so the enabled flag is read
     * and updated through the negation of pae-Disabled.
     */
    public static final AttrDefn<Boolean> RDSSERVER_ENABLED = new AttrDefn<Boolean>(
            INFO_CNAME.settings.enabled.cname(),
            RDSSERVER_NEGATE_DISABLED);

	/**
	 * Session limit as stored in LDAP; the agent-reported limit is the separate tracker attribute
	 * RDSSERVER_MAXIMUM_SESSIONS_AGENT, and this one is the other member of the update set.
	 */
	public static final AttrDefn<Integer> RDSSERVER_MAXIMUM_SESSIONS_LDAP = new AttrDefn<Integer>(
			"$maxSessionsLdap",
			"pae-OptMaximumSessions",
			LDAPAttrTransform.INT,
			null);

	/**
	 * First step of the farm chain: the read-only member DN is resolved to an object id in the
	 * farm store by FARM_OBJECT_ID, then wrapped as a FarmId by RDSSERVER_FARM_ID.
	 */
	public static final AttrDefn<String> RDSSERVER_FARM_DN = new AttrDefn<String>(
            "$farmDN",
            new LDAPAttrDefn("pae-MemberDNOf",
            		LDAPAttrTransform.DN,
            		null,
            		LDAPAttrDefn.LDAPAttrProperty.READONLY));

	public static final AttrDefn<String> FARM_OBJECT_ID = new AttrDefn<String> (
                "$farmObjectId",
                    new ObjectIdTransform(RDSSERVER_FARM_DN, LocalLDAPObjectStoreFactories.FARM));

    public static final AttrDefn<FarmId> RDSSERVER_FARM_ID = new AttrDefn<FarmId> (
			INFO_CNAME.base.farm.cname(),
			new FarmIdX.FarmIdTransform(FARM_OBJECT_ID));

	/**
	 * Built with DALAttrFilterWalker.FakeAttribute from the desktop name rather than from a stored
	 * LDAP attribute or transform, yet it is still added to the LDAP read set.
	 */
	public static final AttrDefn<DesktopId> RDSSERVER_DESKTOP_ID
            = new DALAttrFilterWalker.FakeAttribute<>(INFO_CNAME.base.desktop);

	public static final AttrDefn<String> RDSSERVER_PROTO = new AttrDefn<String> (
			"$thinProto",
			"pae-thinProto",
			LDAPAttrTransform.STRING,
			"XP_RDP");

	/**
	 * Admin folder DN, turned into the exposed AccessGroupId by RDSSERVER_FOLDER_ID below.
	 */
	public static final AttrDefn<String> RDSSERVER_ADMIN_FOLDER_DN = new AttrDefn<String>(
			"$folderDN",
			new LDAPAttrDefn(
					"pae-AdminFolderDN",
					LDAPAttrTransform.DN,
					null));

	public static final AttrDefn<AccessGroupId> RDSSERVER_FOLDER_ID = new AttrDefn<AccessGroupId> (
			INFO_CNAME.base.accessGroup.cname(),
					new AccessGroupIdX.AccessGroupIdTransform(RDSSERVER_ADMIN_FOLDER_DN));

	public static final AttrDefn<Boolean> RDSSERVER_IN_SINGLE_USER_MODE = new AttrDefn<Boolean>(
			"$rdsServerInSingleUserMode",
			"pae-ServerInDesktopMode",
			LDAPAttrTransform.BOOLEAN,
			false);

    /**
     * Only a VmInformation with pool information yields a DN (the pool's VM VC DN); unmanaged
     * machines and pool-less VMs yield null.
     */
    public static final AttrDefn<String> RDSSERVER_VIRTUAL_CENTER_DN = new AttrDefn<String>(
            "virtualCenterDn",
            new DTAttrDefn<String, MachineInformation>() {
                @Override
                public String getFromObject(MachineInformation minfo) {
                    if(minfo instanceof VmInformation) {
                        PoolInformation poolInfo = minfo.getPoolInformation();
                        if (poolInfo == null) {
                            return null;
                        }
                        return poolInfo.getVmVCDN();
                    } else {
                        return null;
                    }
                }
            });

    /**
     * Resolves the DN above to an object id in the virtual center store, so it is null whenever
     * that DN is null.
     */
    public static final AttrDefn<String> RDSSERVER_VC_OBJECTID = new AttrDefn<String> (
            "$vccn",
                new ObjectIdTransform(RDSSERVER_VIRTUAL_CENTER_DN, LocalLDAPObjectStoreFactories.VIRTUAL_CENTER));

    /**
     * Managed object id only for VmInformation; any other machine type leaves moid null.
     */
    public static final AttrDefn<String> RDSSERVER_VM_MOID = new AttrDefn<String>(
            "$vmMoid",
            new DTAttrDefn<String, MachineInformation>() {
                @Override
                public String getFromObject(MachineInformation minfo) {
                    String moid = null;
                    if(minfo instanceof VmInformation) {
                        VmInformation vminfo = (VmInformation)minfo;
                        moid = vminfo.getMoid();
                    }
                    return moid;
                }
            });

    /**
     * Classifies by runtime type alone: a VmInformation gives "MANAGED_VIRTUAL_MACHINE", every
     * other MachineInformation, including UnManagedMachineInformation, gives "UNMANAGED_MACHINE".
     */
    public static final AttrDefn<String> RDSSERVER_MACHINE_TYPE = new AttrDefn<String>(
            "$vmMachineType",
            new DTAttrDefn<String, MachineInformation>() {
                @Override
                public String getFromObject(MachineInformation minfo) {
                    if(minfo instanceof VmInformation) {
                        return "MANAGED_VIRTUAL_MACHINE";
                    } else {
                        return "UNMANAGED_MACHINE";
                    }
                }
            });

	/**
	 * The machine's cn; dtFactory uses this attribute as the key, and RDSServerInfoAccessor.get
	 * looks machines up by cn, so ids passed to get must be values of this attribute.
	 */
	public static final AttrDefn<String> RDSSERVER_MACHINE_ID = new AttrDefn<String> (
			"$machineId",
            new DTAttrDefn<String, MachineInformation>() {
                @Override
                public String getFromObject(MachineInformation minfo) {
                    return minfo.getCn();
                }
            });

	/**
	 * Extractor and exposed attribute are declared as a pair; the attribute below wraps this
	 * extractor under the public agent version name.
	 */
	public static final DTAttrDefn<String, MachineInformation> RDSSERVER_AGENT_VERSION_DEFN =
            new DTAttrDefn<String, MachineInformation>() {
                @Override
                public String getFromObject(MachineInformation minfo) {
					return minfo.getAgentVersion();
                }
            };

	public static final AttrDefn<String> RDSSERVER_AGENT_VERSION = new AttrDefn<String> (
            RDSServerInfoEntityDefinition.INFO_CNAME.agentData.agentVersion.cname(),
			RDSSERVER_AGENT_VERSION_DEFN);

	/**
	 * Same pairing as the agent version: extractor here, exposed build number attribute below.
	 */
	public static final DTAttrDefn<String, MachineInformation> RDSSERVER_AGENT_BUILD_DEFN =
			new DTAttrDefn<String, MachineInformation>() {
                @Override
                public String getFromObject(MachineInformation minfo) {
					return minfo.getAgentBuild();
                }
            };

	public static final AttrDefn<String> RDSSERVER_AGENT_BUILD = new AttrDefn<String> (
            RDSServerInfoEntityDefinition.INFO_CNAME.agentData.agentBuildNumber.cname(),
			RDSSERVER_AGENT_BUILD_DEFN);

	/**
	 * Extractor for the remote experience agent version, wrapped by RDSSERVER_REA_VERSION.
	 */
	public static final DTAttrDefn<String, MachineInformation> RDSSERVER_REA_VERSION_DEFN =
			new DTAttrDefn<String, MachineInformation>() {
                @Override
                public String getFromObject(MachineInformation minfo) {
					return minfo.getRemoteExperienceAgentVersion();
                }
            };

	public static final AttrDefn<String> RDSSERVER_REA_VERSION = new AttrDefn<String> (
            RDSServerInfoEntityDefinition.INFO_CNAME.agentData.remoteExperienceAgentVersion.cname(),
			RDSSERVER_REA_VERSION_DEFN);

	/**
	 * Extractor for the remote experience agent build, wrapped by RDSSERVER_REA_BUILD.
	 */
	public static final DTAttrDefn<String, MachineInformation> RDSSERVER_REA_BUILD_DEFN =
			new DTAttrDefn<String, MachineInformation>() {
                @Override
                public String getFromObject(MachineInformation minfo) {
					return minfo.getRemoteExperienceAgentBuild();
                }
            };

	public static final AttrDefn<String> RDSSERVER_REA_BUILD = new AttrDefn<String> (
            RDSServerInfoEntityDefinition.INFO_CNAME.agentData.remoteExperienceAgentBuildNumber.cname(),
			RDSSERVER_REA_BUILD_DEFN);

	/**
	 * The exposed DNS name is taken from the machine's IP host number field.
	 */
	public static final DTAttrDefn<String, MachineInformation> RDSSERVER_DNSNAME_DEFN =
			new DTAttrDefn<String, MachineInformation>() {
                @Override
                public String getFromObject(MachineInformation minfo) {
					return minfo.getIpHostNumber();
                }
            };

	public static final AttrDefn<String> RDSSERVER_DNSNAME = new AttrDefn<String> (
            RDSServerInfoEntityDefinition.INFO_CNAME.agentData.dnsName.cname(),
			RDSSERVER_DNSNAME_DEFN);

	/**
	 * Status depends on runtime type: unmanaged machines go through MachineUtil.getPMState with a
	 * null second argument, VmInformation through the automated RDS state helper, and any other
	 * type returns "UNKNOWN"; the first two may still return null.
	 */
	public static final DTAttrDefn<String, MachineInformation> RDSSERVER_STATUS_DEFN =
			new DTAttrDefn<String, MachineInformation>() {
                @Override
                public String getFromObject(MachineInformation minfo) {
                    String state = null;
					if (minfo instanceof UnManagedMachineInformation) {
						state = MachineUtil.getPMState((UnManagedMachineInformation)minfo, null);
					} else if (minfo instanceof VmInformation) {
                        state = MachineEntityDefinitionUtil.getAutomatedRDSServerState((VmInformation)minfo);
					} else {
						return "UNKNOWN";
					}
					return state;
                }
            };

	/**
	 * Maps the agent's LBPREFERENCE statistic to the exposed load preference; a missing current
	 * state, statistics map or key gives "UNKNOWN".
	 */
	public static final DTAttrDefn<String, MachineInformation> RDSSERVER_LOAD_PREFERENCE_DEFN =
			new DTAttrDefn<String, MachineInformation>() {
                @Override
                public String getFromObject(MachineInformation minfo) {
                    String lbPref = null;
                    MachineState curState = minfo.getCurrentState();
                    if (curState != null) {
                        Map stats = curState.getStatistics();
                        if (stats != null) {
                            lbPref = (String)stats.get("LBPREFERENCE");
                        }
                    }
                    if (lbPref == null) {
                        return "UNKNOWN";
                    }

                    // Comparison is on the upper-cased value, so "low" becomes "LOW" and is
                    // returned as "HEAVY"; "MED" gives "NORMAL", "HIGH" gives "LIGHT", "BLOCK"
                    // passes through, and anything else gives "UNKNOWN".
                    switch (lbPref.toUpperCase()) {
                        case "BLOCK":
                            return "BLOCK";
                        case "LOW":
                            return "HEAVY";
                        case "MED":
                            return "NORMAL";
                        case "HIGH":
                            return "LIGHT";
                        default:
                            return "UNKNOWN";
                    }
                }
            };

	public static final AttrDefn<String> RDSSERVER_STATUS = new AttrDefn<String> (
            RDSServerInfoEntityDefinition.INFO_CNAME.runtimeData.status.cname(),
			RDSSERVER_STATUS_DEFN);

	public static final AttrDefn<String> RDSSERVER_LOAD_PREFERENCE = new AttrDefn<String> (
            RDSServerInfoEntityDefinition.INFO_CNAME.runtimeData.loadPreference.cname(),
			RDSSERVER_LOAD_PREFERENCE_DEFN);

	/**
	 * Brokered session count boxed as a Long, so the exposed session count has type Long while the
	 * session limits use Integer.
	 */
	public static final DTAttrDefn<Long, MachineInformation> RDSSERVER_SESSIONCOUNT_DEFN =
			new DTAttrDefn<Long, MachineInformation>() {
                @Override
                public Long getFromObject(MachineInformation minfo) {
					return Long.valueOf(minfo.getBrokeredSessions());
                }
            };

	public static final AttrDefn<Long> RDSSERVER_SESSIONCOUNT = new AttrDefn<Long> (
            RDSServerInfoEntityDefinition.INFO_CNAME.runtimeData.sessionCount.cname(),
			RDSSERVER_SESSIONCOUNT_DEFN);

	/**
	 * Agent-reported session limit, exposed only under the internal name "$maxSessionsAgent".
	 */
	public static final DTAttrDefn<Integer, MachineInformation> RDSSERVER_MAXIMUM_SESSIONS_AGENT_DEFN =
			new DTAttrDefn<Integer, MachineInformation>() {
                @Override
                public Integer getFromObject(MachineInformation minfo)
				{
                    return minfo.getMaxSessions();
                }
            };

	public static final AttrDefn<Integer> RDSSERVER_MAXIMUM_SESSIONS_AGENT = new AttrDefn<Integer> (
			"$maxSessionsAgent",
			RDSSERVER_MAXIMUM_SESSIONS_AGENT_DEFN);

    // Load index defaults to DISABLED when the agent has not reported one.
	public static final DTAttrDefn<Integer, MachineInformation> RDSSERVER_LOAD_INDEX_DEFN =
			new DTAttrDefn<Integer, MachineInformation>() {
                @Override
                public Integer getFromObject(MachineInformation minfo) {
                    // Starts from the disable index value and replaces it only when the statistics
                    // map holds a LOADINDEX entry, which is cast to Integer; for example a
                    // statistic of 42 yields 42, while a null state yields the disable value.
                    int loadIndex = SDMessage.RDSH_LB_SETTINGS.DISABLE_INDEX.getValue();
                    MachineState curState = minfo.getCurrentState();
                    if (curState != null) {
                        Map stats = curState.getStatistics();
                        if (stats != null) {
                            Integer i = (Integer)stats.get("LOADINDEX");
                            if (i != null) {
                                loadIndex = i.intValue();
                            }
                        }
                    }
					return loadIndex;
                }
            };

	public static final AttrDefn<Integer> RDSSERVER_LOAD_INDEX = new AttrDefn<Integer> (
            RDSServerInfoEntityDefinition.INFO_CNAME.runtimeData.loadIndex.cname(),
			RDSSERVER_LOAD_INDEX_DEFN);

    /**
     * Converts the machine's message security mode with MachineUtil.convertMSMode before exposing
     * it.
     */
    public static final DTAttrDefn<String, MachineInformation> MS_MODE =
            new DTAttrDefn<String, MachineInformation>() {
                @Override
                public String getFromObject(MachineInformation minfo) {
                    return MachineUtil.convertMSMode(minfo.getMsMode());
                }
            };

	public static final AttrDefn<String> RDSSERVER_MS_MODE = new AttrDefn<String> (
			RDSServerInfoEntityDefinition.INFO_CNAME.messageSecurityData.messageSecurityMode.cname(),
            MS_MODE);

	/**
	 * Read-only set of message security thumbprints; it is not registered itself and feeds only
	 * MS_ENHANCED_MODE_SUPPORTED.
	 */
	private static final AttrDefn<Set<String>> MS_THUMBPRINTS = new AttrDefn<Set<String>> (
            "$msThumbprints",
			"pae-SwiftmqSSLThumbprints",
			LDAPAttrTransform.SET,
			null,
			new LDAPAttrDefn.LDAPAttrProperty[] { LDAPAttrDefn.LDAPAttrProperty.READONLY } );

	/**
	 * Enhanced mode is reported as supported exactly when the thumbprint collection is not empty,
	 * for example one stored thumbprint gives true and an empty set gives false.
	 */
	public static final AttrTransform<Boolean> MS_ENHANCED_MODE_SUPPORTED  = new CollectionIsNotEmptyTransform(MS_THUMBPRINTS);

	public static final AttrDefn<Boolean> RDSSERVER_MS_ENHANCED_MODE_SUPPORTED = new AttrDefn<Boolean> (
            RDSServerInfoEntityDefinition.INFO_CNAME.messageSecurityData.messageSecurityEnhancedModeSupported.cname(),
			MS_ENHANCED_MODE_SUPPORTED);

	/**
	 * Filled in the static block below; as HashSets, adding the same definition twice keeps one
	 * entry.
	 */
	private static final Collection<AttrDefn<?>> ldapAttrDefns = new HashSet<AttrDefn<?>>();
	/**
	 * Holds the only attributes the update entity covers.
	 */
	private static final Collection<AttrDefn<?>> ldapUpdateAttrDefns = new HashSet<AttrDefn<?>>();
	/**
	 * Attributes answered from the desktop tracker rather than LDAP.
	 */
	private static final Collection<AttrDefn<?>> dtAttrDefns = new HashSet<AttrDefn<?>>();

	/**
	 * Stored code for the pending operation; the exposed value is mapped through
	 * RDSSERVER_PENDING_OPERATION_TRANSFORM.
	 */
	private static final AttrDefn<String> RDSSERVER_PENDING_OPERATION_STORED = new AttrDefn<String> (
		"$sviPendingOperation",
		"pae-SVIVmPendingOperation",
		LDAPAttrTransform.STRING,
		null);

	/**
	 * Mapping built by MachineEntityDefinitionUtil over the stored pending operation, exposed
	 * through RDSSERVER_PENDING_OPERATION.
	 */
	private static final MapTransform<String, String> RDSSERVER_PENDING_OPERATION_TRANSFORM = MachineEntityDefinitionUtil.populatePendingOperationTransform(RDSSERVER_PENDING_OPERATION_STORED);

	private static final AttrDefn<String> RDSSERVER_OPERATION_STATUS_STORED = new AttrDefn<String> (
		"$sviOperationStatus",
		"pae-SVIVmOperationStatus",
		LDAPAttrTransform.STRING,
		null);

	/**
	 * Same approach for the operation status, exposed through RDSSERVER_OPERATION_STATUS.
	 */
	private static final MapTransform<String, String> RDSSERVER_OPERATION_STATUS_TRANSFORM = MachineEntityDefinitionUtil.populateSVIOperationStatusTransform(RDSSERVER_OPERATION_STATUS_STORED);

	/**
	 * Base image and snapshot paths are stored strings exposed directly under maintenance data
	 * names, with no transform.
	 */
	private static final AttrDefn<String> RDSSERVER_BASE_IMAGE_PATH = new AttrDefn<String> (
		INFO_CNAME.rdsServerMaintenanceData.baseImagePath.cname(),
		"pae-SVIVmParentVM",
		LDAPAttrTransform.STRING,
		null);

	private static final AttrDefn<String> RDSSERVER_BASE_SNAPSHOT_PATH = new AttrDefn<String> (
		INFO_CNAME.rdsServerMaintenanceData.baseImageSnapshotPath.cname(),
		"pae-SVIVmSnapshot",
		LDAPAttrTransform.STRING,
		null);

	public static final AttrDefn<String> RDSSERVER_PENDING_BASE_IMAGE_PATH = new AttrDefn<String> (
		INFO_CNAME.rdsServerMaintenanceData.pendingBaseImagePath.cname(),
		"pae-SVIVmPendingParentVM",
		LDAPAttrTransform.STRING,
		null);

	public static final AttrDefn<String> RDSSERVER_PENDING_BASE_SNAPSHOT_PATH = new AttrDefn<String> (
		INFO_CNAME.rdsServerMaintenanceData.pendingBaseImageSnapshotPath.cname(),
		"pae-SVIVmPendingSnapshot",
		LDAPAttrTransform.STRING,
		null);

    /**
     * First step of the image stream chain: DN, then object id in the stream store, then a typed
     * ImageManagementStreamId.
     */
    private static final AttrDefn<String> IMAGE_MANAGEMENT_STREAM_DN = new AttrDefn<String>(
            "$imageManagementStreamId",
            "pae-CurrentImageStreamDN",
            LDAPAttrTransform.DN,
            null);

    private static final AttrDefn<String> IMAGE_MANAGEMENT_STREAM_OBJECT_ID = new AttrDefn<String>(
            "$imageManagementStreamId",
            new ObjectIdTransform(IMAGE_MANAGEMENT_STREAM_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM));

    /**
     * Exposed under a literal "$" name rather than an INFO_CNAME name.
     */
    public static final AttrDefn<ImageManagementStreamId> IMAGE_MANAGEMENT_STREAM_ID = new AttrDefn<ImageManagementStreamId>(
            "$currentImageManagementStreamId",
            new ImageManagementStreamIdX.ImageManagementStreamIdTransform(IMAGE_MANAGEMENT_STREAM_OBJECT_ID));

    /**
     * Tag chain follows the stream chain: DN, then object id in the tag store, then
     * ImageManagementTagId.
     */
    private static final AttrDefn<String> IMAGE_MANAGEMENT_TAG_DN = new AttrDefn<String>(
            "$imageManagementTagId",
            "pae-CurrentImageTagDN",
            LDAPAttrTransform.DN,
            null);

    private static final AttrDefn<String> IMAGE_MANAGEMENT_TAG_OBJECT_ID = new AttrDefn<String>(
            "$imageManagementTagId",
            new ObjectIdTransform(IMAGE_MANAGEMENT_TAG_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG));

    public static final AttrDefn<ImageManagementTagId> IMAGE_MANAGEMENT_TAG_ID = new AttrDefn<ImageManagementTagId>(
            "$currentimageManagementTagId",
            new ImageManagementTagIdX.ImageManagementTagIdTransform(IMAGE_MANAGEMENT_TAG_OBJECT_ID));

    /**
     * Pending tag chain, built the same way from pae-PendingImageTagDN.
     */
    private static final AttrDefn<String> PENDING_IMAGE_MANAGEMENT_TAG_DN = new AttrDefn<String>(
            "$pendingImageManagementTagId",
            "pae-PendingImageTagDN",
            LDAPAttrTransform.DN,
            null);
    private static final AttrDefn<String> PENDING_IMAGE_MANAGEMENT_TAG_OBJECT_ID = new AttrDefn<String>(
            "$pendingImageManagementTagId",
            new ObjectIdTransform(PENDING_IMAGE_MANAGEMENT_TAG_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG));

    public static final AttrDefn<ImageManagementTagId> PENDING_IMAGE_MANAGEMENT_TAG_ID = new AttrDefn<ImageManagementTagId>(
        "$pendingImageManagementTagId",
        new ImageManagementTagIdX.ImageManagementTagIdTransform(PENDING_IMAGE_MANAGEMENT_TAG_OBJECT_ID));

    /**
     * Pending stream chain, built the same way from pae-PendingImageStreamDN.
     */
    private static final AttrDefn<String> PENDING_IMAGE_MANAGEMENT_STREAM_DN = new AttrDefn<String>(
            "$pendingImageManagementStreamId",
            "pae-PendingImageStreamDN",
            LDAPAttrTransform.DN,
            null);
    private static final AttrDefn<String> PENDING_IMAGE_MANAGEMENT_STREAM_OBJECT_ID = new AttrDefn<String>(
        "$pendingImageManagementStreamId",
            new ObjectIdTransform(PENDING_IMAGE_MANAGEMENT_STREAM_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM));
    public static final AttrDefn<ImageManagementStreamId> PENDING_IMAGE_MANAGEMENT_STREAM_ID = new AttrDefn<ImageManagementStreamId>(
        "$pendingImageManagementStreamId",
        new ImageManagementStreamIdX.ImageManagementStreamIdTransform(PENDING_IMAGE_MANAGEMENT_STREAM_OBJECT_ID));

	/**
	 * Exposed maintenance operation, computed from the stored pending operation code.
	 */
	private static final AttrDefn<String> RDSSERVER_PENDING_OPERATION = new AttrDefn<String> (
		INFO_CNAME.rdsServerMaintenanceData.operation.cname(),
		RDSSERVER_PENDING_OPERATION_TRANSFORM);

	private static final AttrDefn<String> RDSSERVER_OPERATION_STATUS = new AttrDefn<String> (
		INFO_CNAME.rdsServerMaintenanceData.operationState.cname(),
		RDSSERVER_OPERATION_STATUS_TRANSFORM);


	/**
	 * Reuses the transform of ViewComposerOperationEntityDefinition.PENDING_OPERATION_POLICY to
	 * expose the logoff setting.
	 */
	private static final AttrDefn<String> RDSSERVER_PENDING_AUTO_REFRESH_POLICY = new AttrDefn<String> (
		INFO_CNAME.rdsServerMaintenanceData.logOffSetting.cname(),
		ViewComposerOperationEntityDefinition.PENDING_OPERATION_POLICY.getTransform());


	/**
	 * The three upgrade extractors read the same agent upgrade status map with different keys
	 * (STATE, RESULT, ERRORDESC) and cast each value to String.
	 */
	private static final DTAttrDefn<String, MachineInformation> AGENT_UPGRADE_STATE = new DTAttrDefn<String, MachineInformation>()
	{
		@Override
		public String getFromObject(MachineInformation minfo) {
			return (String) minfo.getAgentUpgradeStatusMap().get("STATE");
		}
	};

	public static final AttrDefn<String> RDSSERVER_INFO_AGENT_UPGRADE_STATE = new AttrDefn<String>(
			RDSServerInfoEntityDefinition.INFO_CNAME.agentData.agentUpgradeInfo.agentUpgradeState.cname(),
			AGENT_UPGRADE_STATE);

	private static final DTAttrDefn<String, MachineInformation> AGENT_UPGRADE_RESULT = new DTAttrDefn<String, MachineInformation>()
	{
		@Override
		public String getFromObject(MachineInformation minfo) {
			return (String) minfo.getAgentUpgradeStatusMap().get("RESULT");
		}
	};

	public static final AttrDefn<String> RDSSERVER_INFO_AGENT_UPGRADE_RESULT = new AttrDefn<String>(
		RDSServerInfoEntityDefinition.INFO_CNAME.agentData.agentUpgradeInfo.agentUpgradeResult.cname(),
		AGENT_UPGRADE_RESULT);

	private static final DTAttrDefn<String, MachineInformation> AGENT_UPGRADE_ERROR_MESSAGE = new DTAttrDefn<String, MachineInformation>()
	{
		@Override
		public String getFromObject(MachineInformation minfo) {
			return (String) minfo.getAgentUpgradeStatusMap().get("ERRORDESC");
		}
	};

	public static final AttrDefn<String> RDSSERVER_INFO_AGENT_UPGRADE_ERROR_MESSAGE = new AttrDefn<String>(
		RDSServerInfoEntityDefinition.INFO_CNAME.agentData.agentUpgradeInfo.agentUpgradeErrorMessage.cname(),
		AGENT_UPGRADE_ERROR_MESSAGE);

	static {
		// Runs after every field above has been initialized, so none of the added definitions is
		// null.
		ldapAttrDefns.add(RDSSERVER_DESCRIPTION);
		ldapAttrDefns.add(RDSSERVER_OS_VERSION);
		ldapAttrDefns.add(RDSSERVER_ENABLED);
		ldapAttrDefns.add(RDSSERVER_FARM_ID);
		ldapAttrDefns.add(RDSSERVER_DESKTOP_ID);
		ldapAttrDefns.add(RDSSERVER_MAXIMUM_SESSIONS_LDAP);
		ldapAttrDefns.add(RDSSERVER_NAME);
		ldapAttrDefns.add(RDSSERVER_FOLDER_ID);
		ldapAttrDefns.add(RDSSERVER_IN_SINGLE_USER_MODE);
		ldapAttrDefns.add(RDSSERVER_MS_ENHANCED_MODE_SUPPORTED);
		ldapAttrDefns.add(RDSSERVER_BASE_IMAGE_PATH);
		ldapAttrDefns.add(RDSSERVER_BASE_SNAPSHOT_PATH);
		ldapAttrDefns.add(RDSSERVER_PENDING_BASE_IMAGE_PATH);
		ldapAttrDefns.add(RDSSERVER_PENDING_BASE_SNAPSHOT_PATH);
		ldapAttrDefns.add(RDSSERVER_PENDING_OPERATION);
		ldapAttrDefns.add(RDSSERVER_OPERATION_STATUS);
		ldapAttrDefns.add(RDSSERVER_PENDING_AUTO_REFRESH_POLICY);

		ldapAttrDefns.add(IMAGE_MANAGEMENT_STREAM_ID);
		ldapAttrDefns.add(IMAGE_MANAGEMENT_TAG_ID);
		ldapAttrDefns.add(PENDING_IMAGE_MANAGEMENT_STREAM_ID);
		ldapAttrDefns.add(PENDING_IMAGE_MANAGEMENT_TAG_ID);

		ldapAttrDefns.add(RDSSERVER_OBJECT_GUID);

		// Only the enabled flag and the LDAP session limit go into the update entity.
		ldapUpdateAttrDefns.add(RDSSERVER_ENABLED);
		ldapUpdateAttrDefns.add(RDSSERVER_MAXIMUM_SESSIONS_LDAP);

		// Tracker-backed attributes, answered from MachineInformation objects supplied by
		// RDSServerInfoAccessor.
		dtAttrDefns.add(RDSSERVER_MACHINE_ID);
		dtAttrDefns.add(RDSSERVER_AGENT_VERSION);
		dtAttrDefns.add(RDSSERVER_AGENT_BUILD);
		dtAttrDefns.add(RDSSERVER_REA_VERSION);
		dtAttrDefns.add(RDSSERVER_REA_BUILD);
		dtAttrDefns.add(RDSSERVER_DNSNAME);
		dtAttrDefns.add(RDSSERVER_STATUS);
		dtAttrDefns.add(RDSSERVER_LOAD_PREFERENCE);
		dtAttrDefns.add(RDSSERVER_LOAD_INDEX);
		dtAttrDefns.add(RDSSERVER_SESSIONCOUNT);
		dtAttrDefns.add(RDSSERVER_MAXIMUM_SESSIONS_AGENT);
		dtAttrDefns.add(RDSSERVER_MS_MODE);
		dtAttrDefns.add(RDSSERVER_VIRTUAL_CENTER_DN);
		dtAttrDefns.add(RDSSERVER_VC_OBJECTID);
		dtAttrDefns.add(RDSSERVER_VM_MOID);
		dtAttrDefns.add(RDSSERVER_MACHINE_TYPE);

		dtAttrDefns.add(RDSSERVER_INFO_AGENT_UPGRADE_STATE);
		dtAttrDefns.add(RDSSERVER_INFO_AGENT_UPGRADE_RESULT);
		dtAttrDefns.add(RDSSERVER_INFO_AGENT_UPGRADE_ERROR_MESSAGE);
		dtAttrDefns.add(AUTO_ASSIGNED_NETWORK_LABELS);
	}

	/**
	 * LDAP read entity over the machine store; it is constructed after the static block, so the
	 * set is already filled when passed.
	 */
	public static final DALEntityDefinition LDAP_RDSSERVER_INFO_ENTITY = new DALEntityDefinition(
        	LocalLDAPObjectStoreFactories.MACHINE,
        	ldapAttrDefns);

	/**
	 * Same machine store as the read entity, but covering only the two updatable attributes.
	 */
	public static final DALEntityDefinition LDAP_RDSSERVER_UPDATE_ENTITY = new DALEntityDefinition(
			LocalLDAPObjectStoreFactories.MACHINE,
			ldapUpdateAttrDefns);

	/**
	 * Supplies MachineInformation objects to the tracker store, exposing only machines that pass
	 * isPossibleRDSServer.
	 */
	public static final class RDSServerInfoAccessor implements DTObjectStore.DTAccessor<MachineInformation> {
		/**
		 * A null machine is rejected; an unmanaged machine with no pool is judged by its OS
		 * version, the single-user setting and its own desktop-mode flag; every other machine,
		 * including an unmanaged one with a pool, needs a pool with a normalized item DN whose
		 * pool type supports multiple sessions.
		 */
		private boolean isPossibleRDSServer(MachineInformation mInfo, boolean enableServerInSingleUserMode) {
			if (mInfo == null) {
				return false;
			}
			PoolInformation poolInfo = mInfo.getPoolInformation();
			if (poolInfo == null &&
					mInfo instanceof UnManagedMachineInformation) {
				UnManagedMachineInformation ummi = (UnManagedMachineInformation)mInfo;
				return RDSServerManagerUtil.isMultiUserOsVersion(ummi.getOsVersion(), enableServerInSingleUserMode, ummi.isServerInDesktopMode());
			} else {
				return  (poolInfo != null &&
						poolInfo.getNormalizedItemDn() != null &&
						poolInfo.getPoolType().areMultipleSessionsSupported());
			}
		}

		@Override
		public MachineInformation get(String objectId) {
			// Looks the machine up by cn, matching the key attribute RDSSERVER_MACHINE_ID, and
			// returns null both when it is unknown and when it fails the RDS server check.
			MachineInformation minfo = DesktopTracker.getInstance().getMachineInfoByCn(objectId);
			// The single-user setting is read on each call, so a change takes effect on the next
			// lookup.
			boolean enableServerInSingleUserMode = RDSServerManagerUtil.getEnableServerInSingleUserMode();
			return (isPossibleRDSServer(minfo, enableServerInSingleUserMode) ? minfo : null);
		}

		public Collection<MachineInformation> list() {
			// A null result from the tracker gives an empty list rather than null.
			Collection<MachineInformation> minfos = DesktopTracker.getInstance().getAllMachines();
			List<MachineInformation> result = new ArrayList<MachineInformation>();
			if (minfos == null) {
				return result;
			}
			// Read once per call, so every machine in one listing is judged against the same
			// setting.
			boolean enableServerInSingleUserMode = RDSServerManagerUtil.getEnableServerInSingleUserMode();
			for (MachineInformation minfo : minfos) {
				if (isPossibleRDSServer(minfo, enableServerInSingleUserMode)) {
					result.add(minfo);
				}
			}
			return result;
		}
	}

    /**
     * Tracker store keyed by the machine id attribute and backed by the filtering accessor.
     */
    static final DALObjectStoreFactory dtFactory = new DTObjectStoreFactory<MachineInformation>(
            RDSSERVER_MACHINE_ID, new RDSServerInfoAccessor());

	/**
	 * Tracker entity; it must be built after the static block that fills dtAttrDefns.
	 */
	public static final  DALEntityDefinition DT_RDSSERVER_INFO_ENTITY = new DALEntityDefinition(
            dtFactory,
        	dtAttrDefns);

	/**
	 * Combined entity starts from the LDAP read entity; the tracker attributes are added in the
	 * block below.
	 */
	public static final DALEntityDefinition RDSSERVER_INFO_ENTITY = new DALEntityDefinition(LDAP_RDSSERVER_INFO_ENTITY);

	// Finally, add the union of the DT and LDAP attributes
	static {
		// Must run after DT_RDSSERVER_INFO_ENTITY is constructed, which textual order guarantees
		// here.
		RDSSERVER_INFO_ENTITY.addEntityDefinition(DT_RDSSERVER_INFO_ENTITY);
	}

	/**
	 * Private constructor: the class holds only static definitions and is never instantiated.
	 */
	private RDSServerInfoEntityDefinition() {}
}
