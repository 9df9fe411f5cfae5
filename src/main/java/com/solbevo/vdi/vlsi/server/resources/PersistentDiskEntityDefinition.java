/*
 * Defines how a persistent-disk info record is assembled from stored directory attributes of a
 * data-disk record and of the VM it belongs to. Raw stored values (DNs, strings, a time) are
 * declared first, and derived attributes are chained onto them through transforms: DN to object id
 * to typed id, datastore path to disk name or datastore name, and several values combined into a
 * status string. DATA_DISK_ENTITY groups the exposed fields. PERSISTENT_DISK_INFO_ENTITY wraps it,
 * and the static block joins the VM attributes to it through MACHINE_CN. Field order matters: each
 * derived definition reads static fields declared above it, and the static block runs after all of
 * them are set.
 */
package com.solbevo.vdi.vlsi.server.resources;

import static com.solbevo.vdi.dal.DALEntityDefinition.ForeignKeyType.OPTIONAL;
import static com.solbevo.vdi.dal.ldap.LDAPAttrDefn.LDAPAttrProperty.READONLY;
import static com.solbevo.vdi.dal.ldap.LDAPAttrTransform.BOOLEAN;
import static com.solbevo.vdi.dal.ldap.LDAPAttrTransform.DN;
import static com.solbevo.vdi.dal.ldap.LDAPAttrTransform.DN_CHANGE_TRACKING_SET;
import static com.solbevo.vdi.dal.ldap.LDAPAttrTransform.LIST;
import static com.solbevo.vdi.dal.ldap.LDAPAttrTransform.STRING;
import static com.solbevo.vdi.dal.ldap.LDAPAttrTransform.TIME;
import static com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories.DATA_DISK;
import static com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories.FARM;
import static com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories.VIRTUAL_CENTER;
import static com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories.VM;
import static com.solbevo.vdi.vlsi.server.AbstractEntityDefinition.OBJECT_GUID;
import static com.solbevo.vdi.vlsi.server.resources.ViewComposerOperationEntityDefinition.ARCHIVE_DATADISK;
import static com.solbevo.vdi.vlsi.server.resources.ViewComposerOperationEntityDefinition.DATA_DISK_ID;
import static com.solbevo.vdi.vlsi.server.resources.ViewComposerOperationEntityDefinition.DISPLAY_NAME;
import static com.solbevo.vdi.vlsi.server.resources.ViewComposerOperationEntityDefinition.OPERATION_STATUS;
import static com.solbevo.vdi.vlsi.server.resources.ViewComposerOperationEntityDefinition.PENDING_OPERATION;
import static com.solbevo.vdi.vlsi.server.resources.ViewComposerOperationEntityDefinition.VM_STATE;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.dal.transform.AbstractReadOnlyMultiAttrTransform;
import com.solbevo.vdi.dal.transform.AbstractReadOnlySingleAttrTransform;
import com.solbevo.vdi.dal.transform.ObjectIdCTSetTransform;
import com.solbevo.vdi.dal.transform.ObjectIdTransform;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.MachineId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.cname.vdi.resources.PersistentDiskCName.PersistentDiskInfoCName;
import com.solbevo.vdi.vlsi.server.entity.AccessGroupIdX.AccessGroupIdTransform;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX.DesktopIdTransform;
import com.solbevo.vdi.vlsi.server.entity.MachineIdX.AssignedMachineIdTransform;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX.VirtualCenterIdTransform;
import com.solbevo.vdi.vlsi.server.util.transform.CalendarTransform;
import com.solbevo.vdi.vlsi.server.util.transform.UserAssignmentIdTransform;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PersistentDiskEntityDefinition {

   /**
    * Supplies the result field names used as keys for the exposed attributes, while attributes
    * that only feed transforms get "$"-prefixed keys.
    */
   private static final PersistentDiskInfoCName INFO_NAME = new PersistentDiskInfoCName();

   /*
    * The MOId property on pae-VM
    */
   public static final AttrDefn<String> VM_MOID =
         new AttrDefn<>("$moid", "pae-MOID", STRING, null);

   /*
    * The serverGroupDN property on pae-VM
    */
   public static final AttrDefn<String> VM_SERVER_GROUP_DN =
         new AttrDefn<>("$serverGroupDn", "pae-MemberDNOf", DN, null);

   /**
    * Has no stored attribute of its own: ObjectIdTransform resolves VM_SERVER_GROUP_DN through the
    * FARM factory, so VM_SERVER_GROUP_DN must stay declared above this line or it would still be
    * null when this initializer runs.
    */
   public static final AttrDefn<String> VM_SERVER_GROUP_CN =
         new AttrDefn<>("$serverGroupCn", new ObjectIdTransform(
               VM_SERVER_GROUP_DN, FARM));

   /*
    * The dataDiskDNs property on pae-VM
    */
   public static final AttrDefn<ChangeTrackingSet<String>> VM_DATA_DISK_DNS =
         new AttrDefn<>("$dataDiskDns", "pae-DataDiskDN", DN_CHANGE_TRACKING_SET, null);

   /**
    * Same DN-to-id pattern applied to a set: each data-disk DN in VM_DATA_DISK_DNS is resolved
    * through the DATA_DISK factory into a change-tracking set of object ids.
    */
   public static final AttrDefn<ChangeTrackingSet<String>> VM_DATA_DISK_CNS =
         new AttrDefn<>("$dataDiskCns", new ObjectIdCTSetTransform(
               VM_DATA_DISK_DNS, DATA_DISK));

   /*
    * The disabled property on pae-VM
    */
   public static final AttrDefn<Boolean> VM_DISABLED =
         new AttrDefn<>("$vmDisabled", "pae-Disabled", BOOLEAN, null);

   /*
    * The vmPath property on pae-VM
    */
   public static final AttrDefn<String> VM_PATH =
         new AttrDefn<>("$vmPath", "pae-VmPath", STRING, null);

   /*
    * The CBRCCachedDiskTypes property on pae-VM
    */
   public static final AttrDefn<List<String>> VM_CBRC_CACHED_DISK_TYPES =
         new AttrDefn<List<String>>(
               "$vmCBRCDiskTypes",
               "pae-CBRCCachedDiskTypes",
               LIST,
               null);

   /**
    * Entity used to retrieve the information about the virtual machine
    * associated with the data disk.
    */
   public static final DALEntityDefinition PERSISTENT_DISK_INFO_VM_ENTITY =
         new DALEntityDefinition(VM, new AttrDefn<?>[] {
            VM_MOID,
            PENDING_OPERATION,
            DATA_DISK_ID,
            VM_STATE,
            ARCHIVE_DATADISK
         });

   /**
    * A second VM view that exposes display name, operation status and the derived server-group and
    * data-disk ids rather than the raw DNs; this file does not attach it to the info entity.
    */
   public static final DALEntityDefinition VM_OPERATION_ENTITY =
         new DALEntityDefinition(VM, new AttrDefn<?>[] {
            DISPLAY_NAME,
            OPERATION_STATUS,
            VM_SERVER_GROUP_CN,
            VM_DATA_DISK_CNS
         });

   // A data disk cn in the VC is stored as datastore path string, which is of the form
   // "[datastore] diskdirectory/diskname.vmdk", so datastore name is included in this attribute
   public static final AttrDefn<String> VC_DATASTORE_PATH =
         new AttrDefn<>("$datastorePath", "pae-DataDiskDatastorePath", STRING, null);

   /*
    * The disk name taken from the datastore path on pae-DataDisk
    */
   public static final AttrDefn<String> DATA_DISK_NAME =
         new AttrDefn<>(
               INFO_NAME.general.name.cname(),
               new PersistentDiskNameTransform(VC_DATASTORE_PATH));

   /*
    * The machineDN property on pae-DataDisk
    */
   public static final AttrDefn<String> MACHINE_DN =
         new AttrDefn<>("$machineDN", "pae-DataDiskDNOf", DN, null, READONLY);

   /**
    * Object id of the owning VM, derived from the read-only MACHINE_DN; it feeds MACHINE_ID and is
    * also the foreign key the static block uses to join the VM attributes.
    */
   public static final AttrDefn<String> MACHINE_CN =
         new AttrDefn<>("$machineCN", new ObjectIdTransform(MACHINE_DN, VM));

   /**
    * Full chain is pae-DataDiskDNOf DN, then VM object id, then MachineId built by
    * AssignedMachineIdTransform.
    */
   public static final AttrDefn<MachineId> MACHINE_ID =
         new AttrDefn<>(
               INFO_NAME.general.machine.cname(),
               new AssignedMachineIdTransform(MACHINE_CN));
   /*
    * The desktopDn property on pae-DataDisk
    */
   public static final AttrDefn<String> DESKTOP_DN =
         new AttrDefn<>("$desktopDn", "pae-DataDiskLastPoolDN", DN, null);

   /**
    * Resolves the last pool DN through the FARM factory, giving the plain id that DESKTOP_ID
    * wraps.
    */
   public static final AttrDefn<String> DESKTOP_OBJECTID =
         new AttrDefn<>("$desktopCn",
               new ObjectIdTransform(DESKTOP_DN, FARM));

   /**
    * Exposed desktop field, built from DESKTOP_OBJECTID, so it depends on pae-DataDiskLastPoolDN
    * being set.
    */
   public static final AttrDefn<DesktopId> DESKTOP_ID =
         new AttrDefn<>(
               INFO_NAME.general.desktop.cname(),
               new DesktopIdTransform(DESKTOP_OBJECTID));

   /*
    * The userSid property on pae-DataDisk
    */
   public static final AttrDefn<String> USER_SID =
         new AttrDefn<>("$userSid", "pae-DataDiskUserSIDString", STRING, null);

   /**
    * The stored SID string is turned into a UserOrGroupId by UserAssignmentIdTransform; there is
    * no DN lookup on this path.
    */
   public static final AttrDefn<UserOrGroupId> USER_ID =
         new AttrDefn<>(
               INFO_NAME.general.user.cname(),
               new UserAssignmentIdTransform(USER_SID));

   /*
    * The AccessGroupId property on pae-DataDisk
    */
   public static final AttrDefn<String> ACCESS_GROUP_DN =
         new AttrDefn<>("$folderDN", "pae-AdminFolderDN", DN, null);

   /**
    * Exposed access group, taken from the admin folder DN read as ACCESS_GROUP_DN.
    */
   public static final AttrDefn<AccessGroupId> ACCESS_GROUP_ID =
         new AttrDefn<>(
               INFO_NAME.general.accessGroup.cname(),
               new AccessGroupIdTransform(ACCESS_GROUP_DN));

   /*
    * The usage property on pae-DataDisk
    */
   public static final AttrDefn<String> USAGE =
         new AttrDefn<>(
               INFO_NAME.general.usage.cname(),
               "pae-DataDiskType",
               STRING,
               null);

   /*
    * The status of a persistent disk, calculated from the data disk and its VM
    */
   public static final AttrDefn<String> STATUS =
         new AttrDefn<>(
               INFO_NAME.general.status.cname(),
               new PersistentDiskStatusTransform());

   /**
    * Raw value read from pae-DataDiskLastArchiveTime with the TIME transform as a Long; its only
    * use here is as the input that LAST_ATTACHED turns into a Calendar.
    */
   public static final AttrDefn<Long> LAST_ATTACHED_TIME =
         new AttrDefn<>("$lastAttached", "pae-DataDiskLastArchiveTime", TIME, null);

   /*
    * The last attached property on pae-DataDisk
    */
   public static final AttrDefn<Calendar> LAST_ATTACHED =
         new AttrDefn<>(
               INFO_NAME.general.lastAttachedTime.cname(),
               new CalendarTransform(LAST_ATTACHED_TIME));

   /*
    * The dataCenter property on pae-DataDisk
    */
   public static final AttrDefn<String> VC_DATACENTER =
         new AttrDefn<>(
               "$datacenter",
               "pae-DataDiskDataCenter",
               STRING,
               null);

   /**
    * VC DN stored on the data disk; it is the start of the chain that ends in VC_ID.
    */
   public static final AttrDefn<String> VC_DN =
         new AttrDefn<>("$vcdn", "pae-VCDN", DN, null);

   /**
    * Resolves VC_DN through the VIRTUAL_CENTER factory into the plain id that
    * VirtualCenterIdTransform wraps.
    */
   public static final AttrDefn<String> VC_OBJECTID =
         new AttrDefn<>("$vccn",
               new ObjectIdTransform(VC_DN, VIRTUAL_CENTER));

   /**
    * Parsed from the same VC_DATASTORE_PATH value as DATA_DISK_NAME, so one stored attribute feeds
    * two exposed fields.
    */
   public static final AttrDefn<String> VC_DATASTORE =
         new AttrDefn<>(
               INFO_NAME.storage.datastoreName.cname(),
               new PersistentDiskDatastoreTransform(VC_DATASTORE_PATH));

   /**
    * Exposed virtual center field, built from VC_OBJECTID.
    */
   public static final AttrDefn<VirtualCenterId> VC_ID =
         new AttrDefn<>(
               INFO_NAME.storage.virtualCenter.cname(),
               new VirtualCenterIdTransform(VC_OBJECTID));

   /**
    * STATUS also reads PENDING_OPERATION, DATA_DISK_ID, VM_STATE and ARCHIVE_DATADISK. Those
    * attributes are listed in PERSISTENT_DISK_INFO_VM_ENTITY, not here.
    */
   public static final DALEntityDefinition DATA_DISK_ENTITY =
         new DALEntityDefinition(DATA_DISK, new AttrDefn<?>[] {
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
            OBJECT_GUID
         });

   /**
    * Built from DATA_DISK_ENTITY; the VM join in the static block is added through this
    * definition.
    */
   public static final DALEntityDefinition PERSISTENT_DISK_INFO_ENTITY =
         new DALEntityDefinition(DATA_DISK_ENTITY);

   static {
      // Joins on MACHINE_CN, the object id of the disk's VM, and is declared OPTIONAL rather than
      // required.
      PERSISTENT_DISK_INFO_ENTITY.addEntityDefinition(
            MACHINE_CN, OPTIONAL, PERSISTENT_DISK_INFO_VM_ENTITY);
   }

   /*
    * Transform to return the last component of the datastore path in a datadisk.
    * For example, if the datastore path is:
    * [datastore1] DataDisks/vm003/user2-0.vmdk
    * the transformation result would be: user2-0.vmdk
    */
   static private class PersistentDiskNameTransform
         extends AbstractReadOnlySingleAttrTransform<String, String> {

      /**
       * The stored attribute handed to the base class is the one whose value get receives.
       */
      public PersistentDiskNameTransform(AttrDefn<String> storedAttr) {
         super(storedAttr);
      }

      @Override
      protected String get(String storedValue) {
         // A missing datastore path gives a null disk name.
         if (storedValue == null) {
            return null;
         } else {
            // For "[datastore1] DataDisks/vm003/user2-0.vmdk", the last "/" is followed by
            // "user2-0.vmdk", which is returned trimmed.
            int slashIdx = storedValue.lastIndexOf("/");
            // On the fallback path, a value without "]" makes indexOf return -1, so substring
            // starts at 0 and the whole trimmed value is returned.
            if (slashIdx >= 0) {
               return storedValue.substring(slashIdx + 1).trim();
            }
            // No directory component: take everything after the datastore name
            return storedValue.substring(storedValue.indexOf("]") + 1).trim();
         }
      }
   }

   /*
    * Transform to return the datastore name which is enclosed in []
    * For example, if the datastore path is:
    * [datastore1] DataDisks/vm003/user2-0.vmdk
    * the transformation result would be:
    * datastore1
    */
   static private class PersistentDiskDatastoreTransform
         extends AbstractReadOnlySingleAttrTransform<String, String> {

      public PersistentDiskDatastoreTransform(AttrDefn<String> storedAttr) {
         super(storedAttr);
      }

      @Override
      protected String get(String storedValue) {
         // A missing datastore path gives a null datastore name.
         if (storedValue == null) {
            return null;
         } else {
            // Uses the first "[" and the first "]": for "[datastore1]
            // DataDisks/vm003/user2-0.vmdk" these are at 0 and 11, giving "datastore1".
            return storedValue.substring(storedValue.indexOf("[") + 1, storedValue.indexOf("]"));
         }
      }
   }

   /*
    * Transform to calculate the status of a persistent disk.
    */
   static private class PersistentDiskStatusTransform
         extends AbstractReadOnlyMultiAttrTransform<String> {

      /**
       * These five attributes are the inputs the base class makes available to get through the
       * partial object.
       */
      private PersistentDiskStatusTransform() {
         super(new AttrDefn<?>[] {
            PENDING_OPERATION, DATA_DISK_ID, USAGE, VM_STATE, ARCHIVE_DATADISK });
      }

      @Override
      public String get(DALPartialObject partialObject) {
         // A pending operation is mapped to a status; any other operation name leaves status null.
         String sviOperation = (String)partialObject.get(PENDING_OPERATION);
         if (sviOperation != null) {
            String status = null;
            switch (sviOperation) {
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
            }
            // The operation status is reported only when the VM's pending operation targets this
            // very disk, with ids compared case-insensitively. If it targets this disk but is not
            // one of the three known operations, the result is null. For example, attachUdd aimed
            // at another disk on the same VM falls through to the usage checks.
            if (StringUtils.equalsIgnoreCase(partialObject.getObjectId(),
                                             (String)partialObject.get(DATA_DISK_ID))) {
               return status;
            }
         }

         // The usage checks run in a fixed order, so a deleting disk reports ARCHIVING or DELETING
         // even when its usage would otherwise be UNATTACHED.
         String usage = (String)partialObject.get(USAGE);
         if ("DELETING".equals(usage) ||
             "DELETING".equalsIgnoreCase((String)partialObject.get(VM_STATE))) {
            // Boolean.TRUE.equals treats a missing archive flag as false, giving DELETING.
            boolean archive = Boolean.TRUE.equals(partialObject.get(ARCHIVE_DATADISK));
            return archive ? "ARCHIVING" :
                             "DELETING";
         }

         // Matched case-sensitively, unlike the VM_STATE check above.
         if ("UNATTACHED".equals(usage)) {
            return "UNATTACHED";
         }

         // Reached when replaceUdd targets a different disk of the same VM: a PRIMARY disk still
         // reports REPLACING, while any other usage drops to IN_USE.
         if ("replaceUdd".equals(sviOperation) &&
             "PRIMARY".equals(usage)) {
            // Primary disks are only considered REPLACING during replaceUdd
            return "REPLACING";
         }

         // Any other usage is treated as IN_USE.
         return "IN_USE";
      }
   }
}
