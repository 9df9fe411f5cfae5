/*
 * Defines the attributes and entity definitions that map LDAP data-disk and VM records onto
 * persistent disk info fields. Stored attributes read raw LDAP values, and derived attributes wrap
 * them in transforms: DNs become object ids, object ids become typed ids, one datastore path
 * yields both a disk name and a datastore, and several operation and state attributes combine into
 * one status string. DATA_DISK_ENTITY gathers the disk-side fields, and
 * PERSISTENT_DISK_INFO_ENTITY wraps it and joins the VM entity through the machine CN in the
 * static block. Static fields initialize in textual order, so each derived definition must stay
 * below the attributes it reads.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.AbstractReadOnlyMultiAttrTransform;
import com.vmware.vdi.dal.transform.AbstractReadOnlySingleAttrTransform;
import com.vmware.vdi.dal.transform.ObjectIdCTSetTransform;
import com.vmware.vdi.dal.transform.ObjectIdTransform;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.cname.vdi.resources.PersistentDiskCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.transform.CalendarTransform;
import com.vmware.vdi.vlsi.server.util.transform.UserAssignmentIdTransform;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Entity definitions for persistent disk (user data disk).
 *
 */
public class PersistentDiskEntityDefinition {

   /**
    * Supplies the cname strings that name the attributes mapped onto the info's general and
    * storage fields.
    */
   private static final PersistentDiskCName.PersistentDiskInfoCName INFO_NAME = new PersistentDiskCName.PersistentDiskInfoCName();

   public static final AttrDefn<String> VM_MOID = new AttrDefn<>("$moid", "pae-MOID", LDAPAttrTransform.STRING, null);

   // DN of the server group the VM belongs to.
   public static final AttrDefn<String> VM_SERVER_GROUP_DN =
      new AttrDefn<>("$serverGroupDn", "pae-MemberDNOf", LDAPAttrTransform.DN, null);
   // farm CN.
   public static final AttrDefn<String> VM_SERVER_GROUP_CN =
      new AttrDefn<>("$serverGroupCn", new ObjectIdTransform(VM_SERVER_GROUP_DN, LocalLDAPObjectStoreFactories.FARM));

   /**
    * Data-disk DNs stored on the VM record; VM_DATA_DISK_CNS turns each DN into an object id in
    * the DATA_DISK store.
    */
   public static final AttrDefn<ChangeTrackingSet<String>> VM_DATA_DISK_DNS =
         new AttrDefn<>("$dataDiskDns", "pae-DataDiskDN", LDAPAttrTransform.DN_CHANGE_TRACKING_SET, null);
   public static final AttrDefn<ChangeTrackingSet<String>> VM_DATA_DISK_CNS =
         new AttrDefn<>("$dataDiskCns", new ObjectIdCTSetTransform(VM_DATA_DISK_DNS, LocalLDAPObjectStoreFactories.DATA_DISK));

   // LDAP attribute "pae-Disabled"
   public static final AttrDefn<Boolean> VM_DISABLED =
         new AttrDefn<>("$vmDisabled", "pae-Disabled", LDAPAttrTransform.BOOLEAN, null);

   public static final AttrDefn<String> VM_PATH =
         new AttrDefn<>("$vmPath", "pae-VmPath", LDAPAttrTransform.STRING, null);

   public static final AttrDefn<List<String>> VM_CBRC_CACHED_DISK_TYPES =
         new AttrDefn<>("$vmCBRCDiskTypes", "pae-CBRCCachedDiskTypes", LDAPAttrTransform.LIST, null);

   /**
    * VM-side entity joined into PERSISTENT_DISK_INFO_ENTITY; its last four attributes are the
    * VM-side inputs PersistentDiskStatusTransform reads.
    */
   public static final DALEntityDefinition PERSISTENT_DISK_INFO_VM_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.VM,
         VM_MOID,
         ViewComposerOperationEntityDefinition.PENDING_OPERATION,
         ViewComposerOperationEntityDefinition.DATA_DISK_ID,
         ViewComposerOperationEntityDefinition.VM_STATE,
         ViewComposerOperationEntityDefinition.ARCHIVE_DATADISK);

   public static final DALEntityDefinition VM_OPERATION_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.VM,
         ViewComposerOperationEntityDefinition.DISPLAY_NAME,
         ViewComposerOperationEntityDefinition.OPERATION_STATUS,
         VM_SERVER_GROUP_CN,
         VM_DATA_DISK_CNS);

   /**
    * One stored datastore path feeds two derived attributes: for "[ds1] vm/disk.vmdk",
    * DATA_DISK_NAME gives "disk.vmdk" and VC_DATASTORE gives "ds1".
    */
   public static final AttrDefn<String> VC_DATASTORE_PATH =
         new AttrDefn<>("$datastorePath", "pae-DataDiskDatastorePath", LDAPAttrTransform.STRING, null);
   public static final AttrDefn<String> DATA_DISK_NAME =
         new AttrDefn<>(INFO_NAME.general.name.cname(), new PersistentDiskNameTransform(VC_DATASTORE_PATH));

   /**
    * Read-only DN of the machine holding the disk; MACHINE_CN, built from it, is the foreign key
    * of the join in the static block.
    */
   public static final AttrDefn<String> MACHINE_DN =
         new AttrDefn<>("$machineDN", "pae-DataDiskDNOf", LDAPAttrTransform.DN, null,
               LDAPAttrDefn.LDAPAttrProperty.READONLY);
   public static final AttrDefn<String> MACHINE_CN =
         new AttrDefn<>("$machineCN", new ObjectIdTransform(MACHINE_DN, LocalLDAPObjectStoreFactories.VM));
   public static final AttrDefn<MachineId> MACHINE_ID =
         new AttrDefn<>(INFO_NAME.general.machine.cname(), new MachineIdX.AssignedMachineIdTransform(MACHINE_CN));

   /**
    * The last pool DN is resolved in the FARM store, and the resulting object id becomes a
    * DesktopId.
    */
   public static final AttrDefn<String> DESKTOP_DN =
         new AttrDefn<>("$desktopDn", "pae-DataDiskLastPoolDN", LDAPAttrTransform.DN, null);
   public static final AttrDefn<String> DESKTOP_OBJECTID =
         new AttrDefn<>("$desktopCn", new ObjectIdTransform(DESKTOP_DN, LocalLDAPObjectStoreFactories.FARM));
   public static final AttrDefn<DesktopId> DESKTOP_ID =
         new AttrDefn<>(INFO_NAME.general.desktop.cname(), new DesktopIdX.DesktopIdTransform(DESKTOP_OBJECTID));

   public static final AttrDefn<String> USER_SID =
         new AttrDefn<>("$userSid", "pae-DataDiskUserSIDString", LDAPAttrTransform.STRING, null);
   public static final AttrDefn<UserOrGroupId> USER_ID =
         new AttrDefn<>(INFO_NAME.general.user.cname(), new UserAssignmentIdTransform(USER_SID));

   public static final AttrDefn<String> ACCESS_GROUP_DN =
         new AttrDefn<>("$folderDN", "pae-AdminFolderDN", LDAPAttrTransform.DN, null);
   public static final AttrDefn<AccessGroupId> ACCESS_GROUP_ID =
         new AttrDefn<>(INFO_NAME.general.accessGroup.cname(), new AccessGroupIdX.AccessGroupIdTransform(ACCESS_GROUP_DN));

   /**
    * Raw disk type string, exposed as usage and also read by the status transform, which compares
    * it with "DELETING", "UNATTACHED" and "PRIMARY".
    */
   public static final AttrDefn<String> USAGE =
         new AttrDefn<>(INFO_NAME.general.usage.cname(), "pae-DataDiskType", LDAPAttrTransform.STRING, null);
   public static final AttrDefn<String> STATUS =
         new AttrDefn<>(INFO_NAME.general.status.cname(), new PersistentDiskStatusTransform());

   /**
    * The stored time lives in pae-DataDiskLastArchiveTime; LAST_ATTACHED converts it to a Calendar
    * for the lastAttachedTime field.
    */
   public static final AttrDefn<Long> LAST_ATTACHED_TIME =
         new AttrDefn<>("$lastAttached", "pae-DataDiskLastArchiveTime", LDAPAttrTransform.TIME, null);
   public static final AttrDefn<Calendar> LAST_ATTACHED =
         new AttrDefn<>(INFO_NAME.general.lastAttachedTime.cname(), new CalendarTransform(LAST_ATTACHED_TIME));

   public static final AttrDefn<String> VC_DATACENTER =
         new AttrDefn<>("$datacenter", "pae-DataDiskDataCenter", LDAPAttrTransform.STRING, null);
   /**
    * The VC DN becomes an object id in the VIRTUAL_CENTER store and then a VirtualCenterId in
    * VC_ID.
    */
   public static final AttrDefn<String> VC_DN =
         new AttrDefn<>("$vcdn", "pae-VCDN", LDAPAttrTransform.DN, null);
   public static final AttrDefn<String> VC_OBJECTID =
         new AttrDefn<>("$vccn", new ObjectIdTransform(VC_DN, LocalLDAPObjectStoreFactories.VIRTUAL_CENTER));
   public static final AttrDefn<String> VC_DATASTORE =
         new AttrDefn<>(INFO_NAME.storage.datastoreName.cname(), new PersistentDiskDatastoreTransform(VC_DATASTORE_PATH));
   public static final AttrDefn<VirtualCenterId> VC_ID =
         new AttrDefn<>(INFO_NAME.storage.virtualCenter.cname(), new VirtualCenterIdX.VirtualCenterIdTransform(VC_OBJECTID));

   /**
    * Derives the disk file name from a datastore path; null passes through as null.
    */
   private static class PersistentDiskNameTransform extends AbstractReadOnlySingleAttrTransform<String, String> {
      public PersistentDiskNameTransform(AttrDefn<String> storedAttr) {
         super(storedAttr);
      }

      @Override
      protected String get(String storedValue) {
         if(storedValue == null) {
            return null;
         }
         // With a slash, the text after the last one is kept: "[ds1] vm/disk.vmdk" gives
         // "disk.vmdk"; without one, the text after "]" is kept, so "[ds1] disk.vmdk" also gives
         // "disk.vmdk". If "]" is missing too, indexOf returns -1 and the whole trimmed string is
         // returned.
         int lastSlash = storedValue.lastIndexOf("/");
         if(lastSlash >= 0) {
            return storedValue.substring(lastSlash + 1).trim();
         } else {
            return storedValue.substring(storedValue.indexOf("]") + 1).trim();
         }
      }
   }

   private static class PersistentDiskDatastoreTransform extends AbstractReadOnlySingleAttrTransform<String, String> {
      public PersistentDiskDatastoreTransform(AttrDefn<String> storedAttr) {
         super(storedAttr);
      }

      @Override
      protected String get(String storedValue) {
         if(storedValue == null) {
            return null;
         }
         // Expects "[" before "]": "[ds1] vm/disk.vmdk" gives "ds1". If "]" is absent, its index
         // is -1 and substring throws.
         return storedValue.substring(storedValue.indexOf("[") + 1, storedValue.indexOf("]"));
      }
   }

   /**
    * Computes one status string from the pending operation, the disk id being operated on, usage,
    * VM state and the archive flag, checked in a fixed order of precedence.
    */
   private static class PersistentDiskStatusTransform extends AbstractReadOnlyMultiAttrTransform<String> {
      private PersistentDiskStatusTransform() {
         // Lists the five attributes that get reads from the partial object, so all of them must
         // be available when status is requested.
         super(ViewComposerOperationEntityDefinition.PENDING_OPERATION, ViewComposerOperationEntityDefinition.DATA_DISK_ID,
               USAGE, ViewComposerOperationEntityDefinition.VM_STATE, ViewComposerOperationEntityDefinition.ARCHIVE_DATADISK);
      }

      @Override
      public String get(DALObjectStore.DALPartialObject partialObject) {
         String sviOperation = (String) partialObject.get(ViewComposerOperationEntityDefinition.PENDING_OPERATION);
         if(sviOperation != null) {
            String status = null;
            // Maps the three known pending operation names to statuses; any other name leaves
            // status null.
            switch(sviOperation) {
            case "attachUdd":
               status = "ATTACHING";
               break;
            case "detachUdd":
               status = "DETACHING";
               break;
            case "replaceUdd":
               status = "REPLACING";
               break;
            default:
               break;
            }
            // If the udd being operated on and the machine's udd are the same, use the ongoing operation status,
            // otherwise fall through and use the machine's status for this udd instead.
            if(StringUtils.equalsIgnoreCase(partialObject.getObjectId(), (CharSequence) partialObject
                  .get(ViewComposerOperationEntityDefinition.DATA_DISK_ID))) {
               // Returns null when an unrecognised operation targets this disk.
               return status;
            }
         }
         String usage = (String) partialObject.get(USAGE);
         // Usage matches "DELETING" case-sensitively, while VM state matches it ignoring case; a
         // null archive flag counts as false, so this branch gives "DELETING".
         if("DELETING".equals(usage)
               || "DELETING".equalsIgnoreCase((String) partialObject.get(ViewComposerOperationEntityDefinition.VM_STATE))) {
            boolean archive = Boolean.TRUE.equals(partialObject.get(ViewComposerOperationEntityDefinition.ARCHIVE_DATADISK));
            return archive ? "ARCHIVING" : "DELETING";
         }
         if("UNATTACHED".equals(usage)) {
            return "UNATTACHED";
         }
         // Reached when a replaceUdd targets another disk: a PRIMARY disk is still reported as
         // REPLACING, for example when DATA_DISK_ID names a different disk id and usage is
         // "PRIMARY".
         if("replaceUdd".equals(sviOperation)
               && "PRIMARY".equals(usage)) {
            return "REPLACING";
         }
         // Every other case, including null usage and no pending operation, reports IN_USE.
         return "IN_USE";
      }

   }

   /**
    * Disk-side entity over the DATA_DISK store; it also carries the object GUID.
    */
   public static final DALEntityDefinition DATA_DISK_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.DATA_DISK,
         DATA_DISK_NAME,
         MACHINE_ID,
         DESKTOP_ID,
         USER_ID,
         ACCESS_GROUP_ID,
         USAGE,
         STATUS,
         LAST_ATTACHED,
         VC_DATACENTER,
         VC_ID,
         VC_DATASTORE,

         AbstractEntityDefinition.OBJECT_GUID);

   // Persistent disk info entity, joined with the VM entity of its machine
   public static final DALEntityDefinition PERSISTENT_DISK_INFO_ENTITY = new DALEntityDefinition(DATA_DISK_ENTITY);


   static {
      // Joins the VM entity as an OPTIONAL foreign key on MACHINE_CN, which gives STATUS its
      // VM-side inputs; it runs here because both entity definitions must already be built.
      PersistentDiskEntityDefinition.PERSISTENT_DISK_INFO_ENTITY.addEntityDefinition(MACHINE_CN, DALEntityDefinition.ForeignKeyType.OPTIONAL, PERSISTENT_DISK_INFO_VM_ENTITY);
   }
}
