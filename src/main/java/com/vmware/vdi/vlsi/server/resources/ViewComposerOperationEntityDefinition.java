/*
 * Describes a pending View Composer operation as a set of attributes on a VM object in the local
 * LDAP store. Each AttrDefn either maps a "$"-prefixed logical name straight to an LDAP attribute
 * through a transform, or derives a value by wrapping another AttrDefn. The derived chains are the
 * pending-operation policy mapped from stored strings, the flags string exposed as a map, single
 * flag entries read from that map, and booleans built on those entries. Java runs the static
 * fields and blocks top to bottom, so each MapTransform is filled before the AttrDefn that wraps
 * it is built. The final DALEntityDefinition gathers the attributes read and written together for
 * the VM store, including some from MachineEntityDefinition and PersistentDiskEntityDefinition.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.objects.VM;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.BooleanToStringTransform;
import com.vmware.vdi.dal.transform.MapEntryTransform;
import com.vmware.vdi.dal.transform.MapToStringTransform;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.vlsi.server.util.Util;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class ViewComposerOperationEntityDefinition {

   // Type
   public static final String REFRESH = "refresh";
   /**
    * The stored value for this type is "resync", not "recompose", so callers must compare against
    * the constant rather than the field name.
    */
   public static final String RECOMPOSE = "resync";
   public static final String REBALANCE = "rebalance";
   public static final String ATTACH = "attachUdd";
   public static final String DETACH = "detachUdd";
   public static final String REPLACE = "replaceUdd";
   public static final String PUSH_IMAGE = "pushImage";
   public static final String ARCHIVE = "archive";

   // Status
   public static final String UNDEFINED = "undefined";
   public static final String SCHEDULED = "scheduled";
   public static final String PROGRESSING = "progressing";
   public static final String COMPLETED = "completed";
   public static final String FAULT = "fault";
   public static final String CANCELLING = "cancelling";
   public static final String HOLDING = "holding";

   // Operation Flags
   public static final String CREATE = "create";
   public static final String STANDBY = "standby";
   /**
    * IMMEDIATE and NEXT_LOGOFF are also the logical values PENDING_OPERATION_POLICY yields for the
    * stored strings "FORCE_LOGOFF" and "WAIT_FOR_LOGOFF".
    */
   public static final String IMMEDIATE = "immediate";
   public static final String NEXT_LOGOFF = "nextLogoff";

   // Valid Operation States
   protected static final Set<String> VALID_OPERATION_STATES;

   static
   {
      // The set is built case-insensitively, so a VM state read as "ready" or "Ready" still
      // matches "READY".
      VALID_OPERATION_STATES = Util.asCaseInsensitiveSet("READY", "CUSTOMIZING", "ERROR");
   }


   /**
    * Plain attribute taking a logical name, the LDAP attribute, a value transform and a trailing
    * argument; that argument is null here, while PENDING_VM_IMAGE supplies a value in the same
    * place.
    */
   public static final AttrDefn<String> OPERATION_ID = new AttrDefn<String>("$operationId",
                                                                            "pae-SVIVmOperationId",
                                                                            LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> PENDING_OPERATION = new AttrDefn<String>("$pendingOp",
                                                                                 "pae-SVIVmPendingOperation",
                                                                                 LDAPAttrTransform.STRING, null);

   /**
    * Holds the raw policy string as stored in LDAP; callers wanting the logical values use
    * PENDING_OPERATION_POLICY, which is layered on top of this field.
    */
   public static final AttrDefn<String> PENDING_OPERATION_POLICY_STORED = new AttrDefn<String>("$pendingOpPolicyStored",
                                                                                               "pae-SVIVmPendingOperationPolicy",
                                                                                               LDAPAttrTransform.STRING, null);
   /**
    * Translates between the raw policy string and a logical value, using the pairs added in the
    * static block that follows.
    */
   private static final MapTransform<String, String> PENDING_OPERATION_POLICY_TRANSFORM = new MapTransform<String, String>(
      PENDING_OPERATION_POLICY_STORED);


   static
   {
      // Filled here, after the transform exists and before PENDING_OPERATION_POLICY wraps it; for
      // example a stored "FORCE_LOGOFF" reads back as "immediate".
      PENDING_OPERATION_POLICY_TRANSFORM.add("FORCE_LOGOFF", IMMEDIATE);
      PENDING_OPERATION_POLICY_TRANSFORM.add("WAIT_FOR_LOGOFF", NEXT_LOGOFF);
   }

   /**
    * Derived attribute with no LDAP name of its own; its value comes only through the transform
    * over the stored policy attribute.
    */
   public static final AttrDefn<String> PENDING_OPERATION_POLICY = new AttrDefn<String>("$pendingOpPolicy",
                                                                                       PENDING_OPERATION_POLICY_TRANSFORM);

   public static final AttrDefn<Date> SCHEDULED_TIME = new AttrDefn<Date>("$schedule",
                                                                          "pae-SVIVmOperationSchedule",
                                                                          LDAPAttrTransform.DATE, null);

   public static final AttrDefn<String> OPERATION_STATUS = new AttrDefn<String>("$status",
                                                                                "pae-SVIVmOperationStatus",
                                                                                LDAPAttrTransform.STRING, null);

   /**
    * Raw flags string; OPERATION_FLAGS below shares the logical name "$flags" and exposes the same
    * stored value as a map.
    */
   public static final AttrDefn<String> OPERATION_FLAGS_STORED = new AttrDefn<String>("$flags",
                                                                                      "pae-SVIVmOperationFlags",
                                                                                      LDAPAttrTransform.STRING, null);

   /**
    * MapToStringTransform turns the stored flags string into a Map<String, String>, which the
    * MapEntryTransform attributes below read single keys from.
    */
   public static final AttrDefn<Map<String, String>> OPERATION_FLAGS = new AttrDefn<Map<String, String>>("$flags",
                                                                                                        new MapToStringTransform(
                                                                                                           OPERATION_FLAGS_STORED));

   /**
    * One map factory shared by every MapEntryTransform in this class that reads or writes a key of
    * OPERATION_FLAGS.
    */
   public static final MapEntryTransform.Factory<Map<String, String>> FACTORY = MapEntryTransform.getMapFactory();

   /**
    * Reads the "onError" key of the flags map; STOP_ON_ERROR gives it a Boolean view.
    */
   private static final AttrDefn<String> ON_ERROR = new AttrDefn<String>("$onError",
                                                                         new MapEntryTransform<Map<String, String>, String>(
                                                                            OPERATION_FLAGS,
                                                                            "onError",
                                                                            FACTORY));

   /**
    * Maps Boolean values to and from the "onError" strings; it stays empty until the static block
    * below adds its pairs.
    */
   private static final MapTransform<Boolean, String> STOP_ON_ERROR_TRANSFORM = new MapTransform<Boolean, String>(
      ON_ERROR);


   /**
    * Declared blank and assigned in the block below, so it is built only after both pairs are in
    * the transform.
    */
   public static final AttrDefn<Boolean> STOP_ON_ERROR;
   static
   {
      // true is stored as "StopOnError" and false as "ContinueOnError".
      STOP_ON_ERROR_TRANSFORM.add(true, "StopOnError");
      STOP_ON_ERROR_TRANSFORM.add(false, "ContinueOnError");
      STOP_ON_ERROR = new AttrDefn<Boolean>("$stopOnError", STOP_ON_ERROR_TRANSFORM);
   }

   public static final AttrDefn<String> DEPLOYMENT_GROUP = new AttrDefn<String>("$deploymentGroup",
                                                                                "pae-SVIVmPendingDeploymentGroup",
                                                                                LDAPAttrTransform.STRING, null);

   /**
    * The parent VM path, snapshot path and snapshot MOID of a pending operation are kept in three
    * separate LDAP attributes.
    */
   public static final AttrDefn<String> PARENT_VM_PATH = new AttrDefn<String>("$parentVmPath",
                                                                              "pae-SVIVmPendingParentVM",
                                                                              LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> PARENT_SNAPSHOT_PATH = new AttrDefn<String>("$parentSnapshotPath",
                                                                                    "pae-SVIVmPendingSnapshot",
                                                                                    LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> PARENT_SNAPSHOT_MOID = new AttrDefn<String>("$parentSnapshotMOID",
                                                                                    "pae-SVIVmPendingSnapshotMOID",
                                                                                    LDAPAttrTransform.STRING, null);

   /**
    * Integer image type, passing VM.ImageType.UNSET_IMAGE's type code in the trailing argument.
    */
   public static final AttrDefn<Integer> PENDING_VM_IMAGE = new AttrDefn<Integer>(
                                                                                  "$pendingVmImage",
                                                                                  "pae-SVIVmPendingImage",
                                                                                  LDAPAttrTransform.INT,
                                                                                  VM.ImageType.UNSET_IMAGE
                                                                                     .getType());

   /**
    * String value of the "addVirtualTPM" key in the flags map.
    */
   private static final AttrDefn<String> ICE_VIRTUALTPM = new AttrDefn<String>("$addVirtualTPM",
                                                                               new MapEntryTransform<Map<String, String>, String>(
                                                                                  OPERATION_FLAGS,
                                                                                  "addVirtualTPM",
                                                                                  FACTORY));

   /**
    * Boolean view of the "addVirtualTPM" flag, passing false as the BooleanToStringTransform's
    * second argument.
    */
   public static final AttrDefn<Boolean> ICE_PUSH_VIRTUALTPM = new AttrDefn<Boolean>("$virtualTPM1",
                                                                                     new BooleanToStringTransform(
                                                                                        ICE_VIRTUALTPM,
                                                                                        false));

   // OperationFlag : dataDiskId
   public static final AttrDefn<String> DATA_DISK_ID = new AttrDefn<String>("$dataDiskIdOpFlag",
                                                                            new MapEntryTransform<Map<String, String>, String>(
                                                                               OPERATION_FLAGS,
                                                                               "dataDiskId",
                                                                               FACTORY));

   /**
    * Uses the flag key "archiveDatastore", which is a different key from "archiveDatastorePath"
    * used by ARCHIVE_DATASTORE_PATH in the same flags map.
    */
   private static final AttrDefn<String> ARCHIVE_DATADISK_STORED = new AttrDefn<String>("$archiveDataDiskStored",
                                                                                       new MapEntryTransform<Map<String, String>, String>(
                                                                                          OPERATION_FLAGS,
                                                                                          "archiveDatastore",
                                                                                          FACTORY));

   /**
    * Boolean view over the "archiveDatastore" flag entry, built the same way as
    * ICE_PUSH_VIRTUALTPM.
    */
   public static final AttrDefn<Boolean> ARCHIVE_DATADISK = new AttrDefn<Boolean>("$archiveDataDisk",
                                                                                  new BooleanToStringTransform(
                                                                                     ARCHIVE_DATADISK_STORED,
                                                                                     false));

   /**
    * Archive path string, read from and written to the flags map under its own key.
    */
   public static final AttrDefn<String> ARCHIVE_DATASTORE_PATH = new AttrDefn<String>("$archiveDatastorePath",
                                                                                      new MapEntryTransform<Map<String, String>, String>(
                                                                                         OPERATION_FLAGS,
                                                                                         "archiveDatastorePath",
                                                                                         FACTORY));

   // Synthetic attribute - server group containing the VM.
   public static final AttrDefn<String> SERVER_GROUP_DN = new AttrDefn<String>("$serverGroupDN",
                                                                               "pae-MemberDNOf",
                                                                               LDAPAttrTransform.STRING, null);

   // VMstate
   public static final AttrDefn<String> VM_STATE = new AttrDefn<String>("$machineStatus",
                                                                        "pae-VmState",
                                                                        LDAPAttrTransform.STRING, null);

   // VM DisplayName
   public static final AttrDefn<String> DISPLAY_NAME = new AttrDefn<String>("$machineDisplayName",
                                                                            "pae-DisplayName",
                                                                            LDAPAttrTransform.STRING, null);


   /**
    * Declared last so every field it lists is already initialized; it binds the listed attributes
    * to the VM object store factory, and those include the stored policy and flags strings plus
    * the DATA_DISK_ID flag entry.
    */
   public static final DALEntityDefinition VIEW_COMPOSER_OPERATION_ENTITY = new DALEntityDefinition(
      LocalLDAPObjectStoreFactories.VM, new AttrDefn<?>[] {

         OPERATION_ID, PENDING_OPERATION, PENDING_OPERATION_POLICY_STORED, SCHEDULED_TIME, OPERATION_STATUS,
            OPERATION_FLAGS_STORED, DEPLOYMENT_GROUP, PARENT_VM_PATH, PARENT_SNAPSHOT_PATH, PARENT_SNAPSHOT_MOID,
            SERVER_GROUP_DN, VM_STATE, DISPLAY_NAME, DATA_DISK_ID, PersistentDiskEntityDefinition.VM_DATA_DISK_CNS,
            MachineEntityDefinition.PENDING_IMAGE_MANAGEMENT_STREAM_ID,
            MachineEntityDefinition.PENDING_IMAGE_MANAGEMENT_TAG_ID
   });
}
