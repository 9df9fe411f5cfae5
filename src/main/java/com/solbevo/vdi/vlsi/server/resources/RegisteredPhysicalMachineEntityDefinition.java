/*
 * Builds the attribute set for registered physical machines from two sources joined into one
 * entity. Some attributes are read from LDAP through the local PM object store. Others are
 * computed from the desktop tracker's machine list, keeping only UnManagedMachineInformation
 * entries. The nested accessor lets the tracker store fetch a machine by cn or list all of them,
 * and MACHINE_ID supplies the cn used as that store's key. REGISTERED_PM_ENTITY starts from the
 * LDAP definition and gets the tracker definition added in the last static block. Java's textual
 * initialisation order fills both attribute sets before the definitions that take them are built.
 */
package com.solbevo.vdi.vlsi.server.resources;

import static com.solbevo.vdi.vlsi.server.AbstractEntityDefinition.STORED_OBJECT_GUID;
import static com.solbevo.vdi.vlsi.server.resources.RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN;
import static com.solbevo.vdi.vlsi.server.resources.RDSServerInfoEntityDefinition.RDSSERVER_IN_SINGLE_USER_MODE;
import static com.solbevo.vdi.vlsi.server.resources.RDSServerInfoEntityDefinition.RDSSERVER_OS_VERSION_NUMBER;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.DALObjectStoreFactory;
import com.solbevo.vdi.dal.desktoptracker.DTAttrDefn;
import com.solbevo.vdi.dal.desktoptracker.DTObjectStore.DTAccessor;
import com.solbevo.vdi.dal.desktoptracker.DTObjectStoreFactory;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn.LDAPAttrProperty;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.CollectionIsNotEmptyTransform;
import com.solbevo.vdi.dal.transform.ObjectGuidTransform;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.UnManagedMachineInformation;
import com.solbevo.vdi.vlsi.cname.vdi.resources.RegisteredPhysicalMachineCName.RegisteredPhysicalMachineInfoCName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RegisteredPhysicalMachineEntityDefinition {
	private RegisteredPhysicalMachineEntityDefinition() {
	}
	
	/**
	 * Gives the cnames used as public attribute names below.
	 */
	private static final RegisteredPhysicalMachineInfoCName INFO = new RegisteredPhysicalMachineInfoCName();
	
	/**
	 * Adapts the desktop tracker to the DTAccessor lookups that the tracker object store uses.
	 */
	private static class RegisteredPhysicalMachineDTAccessor implements DTAccessor<UnManagedMachineInformation> {
		@Override
		public UnManagedMachineInformation get(String key) {
			// get returns null both when no machine has this cn and when the machine found is not
			// unmanaged, since instanceof is false for null.
			MachineInformation minfo = DesktopTracker.getInstance().getMachineInfoByCn(key);
			if (minfo instanceof UnManagedMachineInformation) {
				return (UnManagedMachineInformation)minfo;
			} else {
				return null;
			}
		}
		
		public Collection<UnManagedMachineInformation> list() {
			Collection<MachineInformation> minfos = DesktopTracker.getInstance().getAllMachines();
			List<UnManagedMachineInformation> result = new ArrayList<UnManagedMachineInformation>();
			
			// A null list from the tracker gives an empty result, not null.
			if (minfos == null) {
				return result;
			}
			
			for (MachineInformation minfo : minfos) {
				// Managed machines are skipped. For example, if the tracker holds two unmanaged
				// and three other machines, two are returned.
				if (minfo instanceof UnManagedMachineInformation) {
					result.add((UnManagedMachineInformation)minfo);
				}
			}
			return result;
		}
	}
		
	/**
	 * The cn read here becomes the key of the tracker store built below, matching the key the
	 * accessor's get receives.
	 */
	public static final AttrDefn<String> MACHINE_ID =  new AttrDefn<String>(
			"$machineId",
			new DTAttrDefn<String, UnManagedMachineInformation>() {
				@Override
				public String getFromObject(UnManagedMachineInformation minfo) {
					return minfo.getCn();
				}
			});
	
	public static final AttrDefn<String> MACHINE_STATUS = new AttrDefn<String>(
			INFO.status.cname(),
			new DTAttrDefn<String, UnManagedMachineInformation>() {
				@Override
				public String getFromObject(UnManagedMachineInformation minfo) {
					// The status is worked out by MachineUtil from the tracker record, with null
					// as the second argument.
					return MachineUtil.getPMState(minfo, null);
				}
			});
    
	public static final AttrDefn<String> MACHINE_NAME = new AttrDefn<String>(
			INFO.machineBase.name.cname(),
			new DTAttrDefn<String, UnManagedMachineInformation>() {
				@Override
				public String getFromObject(UnManagedMachineInformation minfo) {
					return minfo.getName();
				}
			});

	public static final AttrDefn<String> MACHINE_DNS_NAME = new AttrDefn<String>(
			INFO.machineBase.dnsName.cname(),
			new DTAttrDefn<String, UnManagedMachineInformation>() {
				@Override
				public String getFromObject(UnManagedMachineInformation minfo) {
					// The DNS name attribute is filled from the tracker's IP host number field.
					return minfo.getIpHostNumber();
				}
			});
	
	public static final AttrDefn<String> MACHINE_OS = new AttrDefn<String>(
			INFO.machineBase.operatingSystem.cname(),
			new DTAttrDefn<String, UnManagedMachineInformation>() {
				@Override
				public String getFromObject(UnManagedMachineInformation minfo) {
					// The tracker's raw OS version is turned into a display string by MachineUtil.
					return MachineUtil.getOSString(minfo.getOsVersion());
				}
			});
	
	public static final AttrDefn<String> MS_MODE = new AttrDefn<String>(
			INFO.messageSecurityData.messageSecurityMode.cname(),
			new DTAttrDefn<String, UnManagedMachineInformation>() {
				@Override
				public String getFromObject(UnManagedMachineInformation minfo) {
					// The raw message-security mode is turned into its string form by MachineUtil.
					return MachineUtil.convertMSMode(minfo.getMsMode());
				}
			});
	
	public static final AttrDefn<String> DESCRIPTION = new AttrDefn<String>(
			INFO.machineBase.description.cname(),
			new DTAttrDefn<String, UnManagedMachineInformation>() {
				@Override
				public String getFromObject(UnManagedMachineInformation minfo) {
					return minfo.getMachineDescription();
				}
			});
	
	/**
	 * This read-only LDAP set is private and in neither attribute set. It exists only as the
	 * source for MS_ENHANCED_MODE_SUPPORTED.
	 */
	private static final AttrDefn<Set<String>> MS_THUMBPRINTS = new AttrDefn<Set<String>>(
			"$msThumbprints",
			"pae-SwiftmqSSLThumbprints", 
			LDAPAttrTransform.SET,
			null, 
			new LDAPAttrProperty[] {LDAPAttrProperty.READONLY});
	
    /**
     * True when the thumbprint set is not empty. For example, one stored thumbprint gives true and
     * an empty set gives false.
     */
    public static final AttrDefn<Boolean> MS_ENHANCED_MODE_SUPPORTED = new AttrDefn<Boolean>(
    		INFO.messageSecurityData.messageSecurityEnhancedModeSupported.cname(),
    		new CollectionIsNotEmptyTransform<String>(MS_THUMBPRINTS)); 

	/**
	 * The reference id is derived from the stored object GUID, not from the tracker cn.
	 */
	private static final AttrDefn<String> OBJECT_GUID = new AttrDefn<String>(
			INFO.refId.cname(), 
			new ObjectGuidTransform(STORED_OBJECT_GUID));	
          
    /**
     * This is public because the query handler filters on it being non-null.
     */
    public static final AttrDefn<String> MACHINE_MSG_SEC_PUB_KEY = new AttrDefn<String>(
            "$msgsecpubkey",
            "pae-MsgSecPublicKey", 
            LDAPAttrTransform.STRING,
            null, 
            new LDAPAttrProperty[]{});

	/**
	 * The LDAP-backed and tracker-backed attributes are kept in separate sets, because each set
	 * goes to a different object store. Being sets, they ignore an attribute added twice.
	 */
	private static final Collection<AttrDefn<?>> ldapAttrDefns = new HashSet<AttrDefn<?>>();
	private static final Collection<AttrDefn<?>> attrDefns = new HashSet<AttrDefn<?>>();
	
    static {
        // These RDS server attributes are reused so the registered-machine query can filter on OS
        // version, single-user mode and farm DN.
        ldapAttrDefns.add(RDSSERVER_OS_VERSION_NUMBER);
        ldapAttrDefns.add(RDSSERVER_IN_SINGLE_USER_MODE);
        ldapAttrDefns.add(RDSSERVER_FARM_DN);
        ldapAttrDefns.add(MS_ENHANCED_MODE_SUPPORTED);
        ldapAttrDefns.add(OBJECT_GUID);
        ldapAttrDefns.add(MACHINE_MSG_SEC_PUB_KEY);
        
        attrDefns.add(MACHINE_ID);
        attrDefns.add(MACHINE_STATUS);
        attrDefns.add(MACHINE_NAME);
        attrDefns.add(MACHINE_DNS_NAME);
        attrDefns.add(MACHINE_OS);
        attrDefns.add(MS_MODE);
        attrDefns.add(DESCRIPTION);
    }
    
    public static final DALEntityDefinition LDAP_REGISTERED_PM_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.PM, ldapAttrDefns);
    
    /**
     * The tracker store is keyed by MACHINE_ID and reads through the accessor above.
     */
    private static final DALObjectStoreFactory factory = new DTObjectStoreFactory(MACHINE_ID, new RegisteredPhysicalMachineDTAccessor());
    
    private static final DALEntityDefinition DT_REGISTERED_PM_ENTITY = new DALEntityDefinition(factory, attrDefns);
    
    public static final DALEntityDefinition REGISTERED_PM_ENTITY = new DALEntityDefinition(LDAP_REGISTERED_PM_ENTITY);
    
    static {
    	// After this, a query on REGISTERED_PM_ENTITY covers both the LDAP and the tracker
    	// attributes.
    	REGISTERED_PM_ENTITY.addEntityDefinition(DT_REGISTERED_PM_ENTITY);    	
    }
    
}
