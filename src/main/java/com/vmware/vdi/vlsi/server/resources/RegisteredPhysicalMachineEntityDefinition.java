/*
 * Defines the registered physical machine entity as a merge of two stores. The desktop tracker
 * supplies attributes computed from UnManagedMachineInformation objects, which a private accessor
 * returns after skipping every other machine type. The local LDAP PM store supplies OS version,
 * single-user mode, farm DN, enhanced message security support and object GUID. The static block
 * fills one attribute set per store, builds one entity definition for each, and combines them into
 * REGISTERED_PM_ENTITY with the LDAP definition as base. Static fields initialize top to bottom,
 * so the attribute constants must be declared above the static block that collects them.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStoreFactory;
import com.vmware.vdi.dal.desktoptracker.DTAttrDefn;
import com.vmware.vdi.dal.desktoptracker.DTObjectStore;
import com.vmware.vdi.dal.desktoptracker.DTObjectStoreFactory;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.CollectionIsNotEmptyTransform;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.UnManagedMachineInformation;
import com.vmware.vdi.vlsi.cname.vdi.resources.RegisteredPhysicalMachineCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *  Attribute definitions for registered physical machines, combining data
 *  from the LDAP directory and the desktop tracker.
 */
public class RegisteredPhysicalMachineEntityDefinition {

   /**
    * Supplies the cname strings used as attribute names; it is declared first so it is initialized
    * before the attribute fields below call cname() on it.
    */
   private static final RegisteredPhysicalMachineCName.RegisteredPhysicalMachineInfoCName INFO =
         new RegisteredPhysicalMachineCName.RegisteredPhysicalMachineInfoCName();

   /**
    * Private so the class is used only through its static definitions.
    */
   private RegisteredPhysicalMachineEntityDefinition() {
   }

   /**
    * Adapts the desktop tracker to the DT object store, exposing only unmanaged machines for both
    * single lookup and listing.
    */
   private static class RegisteredPhysicalMachineDTAccessor
         implements DTObjectStore.DTAccessor<UnManagedMachineInformation> {

      @Override
      public UnManagedMachineInformation get(String objectId) {
         // TODO: add proper method to DT
         MachineInformation minfo = DesktopTracker.getInstance().getMachineInfoByCn(objectId);
         // A managed machine found under this cn, or no machine at all, yields null, so the store
         // sees managed machines as absent.
         if (minfo instanceof UnManagedMachineInformation) {
            return (UnManagedMachineInformation) minfo;
         } else {
            return null;
         }
      }

      public Collection<UnManagedMachineInformation> list() {
         Collection<MachineInformation> minfos = DesktopTracker.getInstance().getAllMachines();
         List<UnManagedMachineInformation> result = new ArrayList<UnManagedMachineInformation>();
         // A null machine collection from the tracker is treated as empty and returns the empty
         // list.
         if (minfos == null) {
            return result;
         }
         for (MachineInformation minfo : minfos) {
            if (minfo instanceof UnManagedMachineInformation) {
               result.add((UnManagedMachineInformation) minfo);
            }
         }
         return result;
      }
   }

   /**
    * Its name is a fixed string, not an INFO cname; the DT store factory below uses this attribute
    * as the object id.
    */
   public static final AttrDefn<String> MACHINE_ID =
         new AttrDefn<String>("$machineId",
               new DTAttrDefn<String, UnManagedMachineInformation>() {
                  @Override
                  public String getFromObject(UnManagedMachineInformation minfo) {
                     return minfo.getCn();
                  }
               });

   public static final AttrDefn<String> MACHINE_STATUS =
         new AttrDefn<String>(INFO.status.cname(),
               new DTAttrDefn<String, UnManagedMachineInformation>() {
                  @Override
                  public String getFromObject(UnManagedMachineInformation minfo) {
                     return MachineUtil.getPMState(minfo, null);
                  }
               });

   public static final AttrDefn<String> MACHINE_NAME =
         new AttrDefn<String>(INFO.machineBase.name.cname(),
               new DTAttrDefn<String, UnManagedMachineInformation>() {
                  @Override
                  public String getFromObject(UnManagedMachineInformation minfo) {
                     return minfo.getName();
                  }
               });

   public static final AttrDefn<String> MACHINE_DNS_NAME =
         new AttrDefn<String>(INFO.machineBase.dnsName.cname(),
               new DTAttrDefn<String, UnManagedMachineInformation>() {
                  @Override
                  public String getFromObject(UnManagedMachineInformation minfo) {
                     // The DNS name attribute is filled from the machine's IP host number field.
                     return minfo.getIpHostNumber();
                  }
               });

   public static final AttrDefn<String> MACHINE_OS =
         new AttrDefn<String>(INFO.machineBase.operatingSystem.cname(),
               new DTAttrDefn<String, UnManagedMachineInformation>() {
                  @Override
                  public String getFromObject(UnManagedMachineInformation minfo) {
                     return MachineUtil.getOSString(minfo.getOsVersion());
                  }
               });

   public static final AttrDefn<String> MS_MODE =
         new AttrDefn<String>(INFO.messageSecurityData.messageSecurityMode.cname(),
               new DTAttrDefn<String, UnManagedMachineInformation>() {
                  @Override
                  public String getFromObject(UnManagedMachineInformation minfo) {
                     return MachineUtil.convertMSMode(minfo.getMsMode());
                  }
               });

   public static final AttrDefn<String> DESCRIPTION =
         new AttrDefn<String>(INFO.machineBase.description.cname(),
               new DTAttrDefn<String, UnManagedMachineInformation>() {
                  @Override
                  public String getFromObject(UnManagedMachineInformation minfo) {
                     return minfo.getDescription();
                  }
               });

   /**
    * Read-only LDAP set that is not added to either attribute set; it is used only as the input of
    * MS_ENHANCED_MODE_SUPPORTED.
    */
   private static final AttrDefn<Set<String>> MS_THUMBPRINTS =
         new AttrDefn<Set<String>>(
               "$msThumbprints",
               "pae-SwiftmqSSLThumbprints",
               LDAPAttrTransform.SET,
               null,
               LDAPAttrDefn.LDAPAttrProperty.READONLY);

   /**
    * Not stored directly; computed from the thumbprint set by CollectionIsNotEmptyTransform.
    */
   public static final AttrDefn<Boolean> MS_ENHANCED_MODE_SUPPORTED =
         new AttrDefn<Boolean>(INFO.messageSecurityData.messageSecurityEnhancedModeSupported.cname(),
               new CollectionIsNotEmptyTransform(MS_THUMBPRINTS));

   /**
    * refId is derived from the stored object GUID through ObjectGuidTransform.
    */
   private static final AttrDefn<String> OBJECT_GUID =
         new AttrDefn<String>(INFO.refId.cname(),
               new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));


   /**
    * Hash sets, so adding the same definition twice leaves a single entry; this set holds the
    * LDAP-side attributes.
    */
   private static final Collection<AttrDefn<?>> ldapAttrDefns =
         new HashSet<AttrDefn<?>>();

   /**
    * Holds the desktop-tracker-side attributes, each read from an UnManagedMachineInformation.
    */
   private static final Collection<AttrDefn<?>> attrDefns =
         new HashSet<AttrDefn<?>>();

   public static final DALEntityDefinition LDAP_REGISTERED_PM_ENTITY;

   private static final DALObjectStoreFactory factory;

   private static final DALEntityDefinition DT_REGISTERED_PM_ENTITY;

   public static final DALEntityDefinition REGISTERED_PM_ENTITY;

   static {
      // These three RDS server attributes are the ones the registered physical machine query
      // filters on: OS version, single-user mode and farm DN.
      ldapAttrDefns.add(RDSServerInfoEntityDefinition.RDSSERVER_OS_VERSION_NUMBER);
      ldapAttrDefns.add(RDSServerInfoEntityDefinition.RDSSERVER_IN_SINGLE_USER_MODE);
      ldapAttrDefns.add(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN);
      ldapAttrDefns.add(MS_ENHANCED_MODE_SUPPORTED);
      ldapAttrDefns.add(OBJECT_GUID);

      attrDefns.add(MACHINE_ID);
      attrDefns.add(MACHINE_STATUS);
      attrDefns.add(MACHINE_NAME);
      attrDefns.add(MACHINE_DNS_NAME);
      attrDefns.add(MACHINE_OS);
      attrDefns.add(MS_MODE);
      attrDefns.add(DESCRIPTION);

      LDAP_REGISTERED_PM_ENTITY =
            new DALEntityDefinition(LocalLDAPObjectStoreFactories.PM, ldapAttrDefns);

      // Keys the DT store on MACHINE_ID and uses the accessor above for per-id lookup and listing.
      factory = new DTObjectStoreFactory(
            RegisteredPhysicalMachineEntityDefinition.MACHINE_ID,
            new RegisteredPhysicalMachineDTAccessor());

      DT_REGISTERED_PM_ENTITY =
            new DALEntityDefinition(factory, attrDefns);

      // The LDAP definition is the base and the DT definition is added to it, so one query can
      // draw attributes from both stores.
      REGISTERED_PM_ENTITY = new DALEntityDefinition(LDAP_REGISTERED_PM_ENTITY);
      REGISTERED_PM_ENTITY.addEntityDefinition(DT_REGISTERED_PM_ENTITY);
   }
}
