/*
 * Lists the LDAP attributes of a VM object, each as an AttrDefn giving a "$" logical name, the
 * LDAP attribute name, a transform and a trailing value. The VM state is read through a
 * MapTransform over the raw "pae-VmState" string, so the static block that fills it must run
 * before STATE is built. vmAttrDefns gathers most of these definitions into one collection for
 * callers.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.objects.VM;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.dal.util.ChangeTrackingSet;

import java.util.Collection;

/**
 * Entity definition for VM stored in LDAP.
 */
public class VirtualMachineEntityDefinition {
	/**
	 * Private constructor, since the class holds only static definitions and is never
	 * instantiated.
	 */
	private VirtualMachineEntityDefinition() {
	}

	public static final AttrDefn<String> DISPLAY_NAME           = new AttrDefn<String>("$displayName", "pae-DisplayName", LDAPAttrTransform.STRING, null);
	public static final AttrDefn<String> DESCRIPTION            = new AttrDefn<String>("$description", "Description", LDAPAttrTransform.STRING, null);
	public static final AttrDefn<Boolean> DISABLED              = new AttrDefn<Boolean>("$disabled", "pae-Disabled", LDAPAttrTransform.BOOLEAN, null);
	public static final AttrDefn<String> IPHOSTNUMBER           = new AttrDefn<String>("$ipHostNum", "ipHostNumber", LDAPAttrTransform.STRING, null);
	public static final AttrDefn<String> VMPATH                 = new AttrDefn<String>("$VMPath", "pae-VMPath", LDAPAttrTransform.STRING, null);
	public static final AttrDefn<String> MOID                   = new AttrDefn<String>("$MOID", "pae-MOID", LDAPAttrTransform.STRING, null);
	/**
	 * The raw state string uses the logical name "$$VmState", which keeps it apart from the
	 * derived "$VmState" in STATE.
	 */
	private static final AttrDefn<String> STATE_STORED          = new AttrDefn<String>("$$VmState", "pae-VmState", LDAPAttrTransform.STRING, null);
	private static final MapTransform<VM.VmState, String> STATE_TRANSFORM = new MapTransform<VM.VmState, String>(STATE_STORED);

	static {
		// Only CUSTOMIZING and DELETING have pairs, and they are added before STATE wraps the
		// transform at the next field.
		STATE_TRANSFORM.add(VM.VmState.CUSTOMIZING, "CUSTOMIZING");
		STATE_TRANSFORM.add(VM.VmState.DELETING, "DELETING");
	}

	public static final AttrDefn<VM.VmState> STATE              = new AttrDefn<VM.VmState>("$VmState", STATE_TRANSFORM);
	public static final AttrDefn<String> VM_FOLDER_DN           = new AttrDefn<String>("$folderDn", "pae-AdminFolderDN", LDAPAttrTransform.STRING, null);
	/**
	 * Reads every value of "pae-SIDString" as a ChangeTrackingSet, while SID_STRING maps the same
	 * LDAP attribute to a single String.
	 */
	public static final AttrDefn<ChangeTrackingSet<String>> ATTR_SIDSTRINGS  = new AttrDefn<ChangeTrackingSet<String>>("$SIDStrings",
			new LDAPAttrDefn("pae-SIDString", LDAPAttrTransform.CHANGE_TRACKING_SET, null));
	public static final AttrDefn<String> SID_STRING             = new AttrDefn<String>("$SIDString", "pae-SIDString", LDAPAttrTransform.STRING, null);
	public static final AttrDefn<String> SVI_OPERATION_FLAGS = new AttrDefn<String>("$SVIVmOperationFlags", "pae-SVIVmOperationFlags", LDAPAttrTransform.STRING, null);
	/**
	 * The trailing arguments from here on are string constants such as "NULL", "0" and "1", while
	 * the Boolean attributes pass true.
	 */
	public static final AttrDefn<String> WINDOMAIN = new AttrDefn<String>("$WinDomain", "pae-WinDomain", LDAPAttrTransform.STRING, "NULL");
	public static final AttrDefn<String> OPT_IGNORE_PROCESS_LIST = new AttrDefn<String>("$OptIgnoreProcessList", "pae-OptIgnoreProcessList", LDAPAttrTransform.STRING, "0");
	public static final AttrDefn<String> OPT_MAXIMUM_SESSIONS = new AttrDefn<String>("$OptMaximumSessions", "pae-OptMaximumSessions", LDAPAttrTransform.STRING, "0");
	public static final AttrDefn<String> OPT_DISCONNECT_LIMIT_TIMEOUT = new AttrDefn<String>("$OptDisconnectLimitTimeout", "pae-OptDisconnectLimitTimeout", LDAPAttrTransform.STRING, "0");
	public static final AttrDefn<String> TUNNELED_CONNECTION = new AttrDefn<String>("$TunneledConnection", "pae-TunneledConnection", LDAPAttrTransform.STRING, "1");
	public static final AttrDefn<String> OPT_SUSPEND_TIMEOUT = new AttrDefn<String>("$OptSuspendTimeout", "pae-OptSuspendTimeout", LDAPAttrTransform.STRING, "0");
	public static final AttrDefn<String> THIN_PROTO = new AttrDefn<String>("$ThinProto", "pae-ThinProto", LDAPAttrTransform.STRING, "XP_RDP");
	public static final AttrDefn<Boolean> SSO_ENABLED = new AttrDefn<Boolean>("$SSOEnabled", "pae-SSOEnabled", LDAPAttrTransform.BOOLEAN, true);
	public static final AttrDefn<String> PWD_ENCRYPTION = new AttrDefn<String>("$PwdEncryption", "pae-PwdEncryption", LDAPAttrTransform.STRING, "KERB5");
	/**
	 * The services list is kept as one STRING value with "|," separators, not as a multi-valued
	 * attribute.
	 */
	public static final AttrDefn<String> SERVICES = new AttrDefn<String>("$Services", "pae-Services", LDAPAttrTransform.STRING, "SESSION |, HEARTBEAT |, EVENTS |, USED |");
	public static final AttrDefn<String> CLIENT_PROT_VERSION = new AttrDefn<String>("$ClientProtVersion", "pae-ClientProtVersion", LDAPAttrTransform.STRING, "1");
	public static final AttrDefn<Boolean> SERVER_MANAGED = new AttrDefn<Boolean>("$ServerManaged", "pae-ServerManaged", LDAPAttrTransform.BOOLEAN, true);

	/**
	 * Holds the derived STATE rather than STATE_STORED, and ATTR_SIDSTRINGS rather than
	 * SID_STRING.
	 */
	public static final Collection<AttrDefn<?>> vmAttrDefns = AttrDefn.asList(
		DISPLAY_NAME,
		DESCRIPTION,
		DISABLED,
		IPHOSTNUMBER,
		VMPATH,
		MOID,
		STATE,
		VM_FOLDER_DN,
		ATTR_SIDSTRINGS,
		SVI_OPERATION_FLAGS,
		WINDOMAIN,
		OPT_IGNORE_PROCESS_LIST,
		OPT_MAXIMUM_SESSIONS,
		OPT_DISCONNECT_LIMIT_TIMEOUT,
		TUNNELED_CONNECTION,
		OPT_SUSPEND_TIMEOUT,
		THIN_PROTO,
		SSO_ENABLED,
		PWD_ENCRYPTION,
		SERVICES,
		CLIENT_PROT_VERSION,
		SERVER_MANAGED);
}
