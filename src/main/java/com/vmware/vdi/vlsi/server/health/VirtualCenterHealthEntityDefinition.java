/*
 * Maps vCenter health data kept in tracker stores onto the CMS names exposed for vCenter info,
 * hosts, datastores, datacenters, and per-Connection-Server connection and certificate state. Each
 * static attribute definition pairs a CMS name with a stored tracker attribute and a type
 * transform. Others wrap a stored attribute in a chain of transforms, such as name-value-pair
 * extraction, value maps, byte-to-MB, string-to-boolean and date-string-to-Calendar. Definitions
 * over fixed stores are built when the class loads, while host, datastore and datacenter
 * definitions are built per call from the vCenter GUID that names their stores. Static blocks run
 * in textual order, so each map transform is filled and the certificate definition is attached
 * before any later field initializer runs.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.coreadmin.monitor.VCMonitor;
import com.vmware.vdi.coreadmin.vccache.CachedHostSystem;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStoreFactory;
import com.vmware.vdi.dal.tracker.TrackerAttrTransform;
import com.vmware.vdi.dal.tracker.TrackerObjectStoreFactory;
import com.vmware.vdi.dal.transform.AbstractReadOnlySingleAttrTransform;
import com.vmware.vdi.dal.transform.BooleanToIntegerTransform;
import com.vmware.vdi.dal.transform.BooleanToStringTransform;
import com.vmware.vdi.dal.transform.ByteUnitTransform;
import com.vmware.vdi.dal.transform.LongToStringTransform;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.dal.transform.NVPNameTransform;
import com.vmware.vdi.dal.transform.NVPValueTransform;
import com.vmware.vdi.tracker.TrackerObject;
import com.vmware.vdi.vlsi.cname.vdi.health.VirtualCenterHealthCName;
import com.vmware.vdi.vlsi.server.util.transform.CalendarTransform;

import java.util.Calendar;
import java.util.Set;

/**
 * This file describes the object storage representation of VirtualCenter health info
 *
 * @see VirtualCenterHealthCName
 */
public class VirtualCenterHealthEntityDefinition {

   /** CMS names for vCenter info */
   private static final VirtualCenterHealthCName.VirtualCenterHealthInfoCName INFO = new VirtualCenterHealthCName.VirtualCenterHealthInfoCName();
   /**
    * The CMS name field is filled from the tracker's "url" attribute, not from a tracker attribute
    * called name.
    */
   public static final AttrDefn<String> VCH_URL = HealthUtil.createHealthAttrDefn(INFO.data.name, "url", TrackerAttrTransform.STRING);
   public static final AttrDefn<String> VCH_VERSION = HealthUtil.createHealthAttrDefn(INFO.data.version, "version", TrackerAttrTransform.STRING);
   public static final AttrDefn<String> VCH_BUILDNUM = HealthUtil.createHealthAttrDefn(INFO.data.build, "build", TrackerAttrTransform.STRING);
   public static final AttrDefn<String> VCH_APIVERSION = HealthUtil.createHealthAttrDefn(INFO.data.apiVersion, "apiVersion", TrackerAttrTransform.STRING);
   public static final AttrDefn<String> VCH_INSTANCEUUID = HealthUtil.createHealthAttrDefn(INFO.data.instanceUuid, "instanceUuid", TrackerAttrTransform.STRING);
   /**
    * The CMS refId comes from the tracker's objectGUID, giving each vCenter info record its
    * identifier.
    */
   public static final AttrDefn<String> VCH_OBJECT_GUID = HealthUtil.createHealthAttrDefn(INFO.refId, "objectGUID", TrackerAttrTransform.STRING);

   /** Entity definition for vCenter info */
   private static final DALObjectStoreFactory INFO_FACTORY = new TrackerObjectStoreFactory("VcCacheTrackedVCs");
   /**
    * Unlike the host, datastore and datacenter definitions, this one reads one fixed store whose
    * name does not include a vCenter GUID, so it is built once at class load.
    */
   public static final DALEntityDefinition VCH_INFO_ED = new DALEntityDefinition(INFO_FACTORY,
            VCH_URL,
            VCH_VERSION,
            VCH_BUILDNUM,
            VCH_APIVERSION,
            VCH_INSTANCEUUID,
            VCH_OBJECT_GUID);

   /** CMS names for host data */
   private static final VirtualCenterHealthCName.HostDataCName HOST_DATA = new VirtualCenterHealthCName.HostDataCName();
   /**
    * Reads the host's "name" attribute; the cluster name below uses the same tracker attribute
    * name but is resolved in the compute-resource store joined in getHostDefn.
    */
   public static final AttrDefn<String> VCH_HOST_NAME = HealthUtil.createHealthAttrDefn(HOST_DATA.name, "name", TrackerAttrTransform.STRING);
   public static final AttrDefn<String> VCH_HOST_VERSION = HealthUtil.createHealthAttrDefn(HOST_DATA.version, "configProductVersion", TrackerAttrTransform.STRING);
   public static final AttrDefn<String> VCH_HOST_APIVERSION = HealthUtil.createHealthAttrDefn(HOST_DATA.apiVersion, "configProductApiVersion", TrackerAttrTransform.STRING);
   /**
    * Uses the STRING_SET transform, so the CMS field holds a set of GPU type strings rather than a
    * single string.
    */
   public static final AttrDefn<Set<String>> VCH_HOST_VGPUTYPES = HealthUtil.createHealthAttrDefn(HOST_DATA.vGPUTypes, "configSharedPassthruGpuTypes", TrackerAttrTransform.STRING_SET);

   /** DAL attribute definitions for host data */
   public static final AttrDefn<TrackerObject.NVP> HOST_STATUS_STORED = HealthUtil.createHealthAttrDefn("runtimeConnectionState", TrackerAttrTransform.NVP);
   /**
    * Derives a string from the stored runtimeConnectionState name-value pair through
    * NVPNameTransform. It is not listed in any entity definition and is reached only through the
    * map transform below.
    */
   private static final AttrDefn<String> VCH_HOST_STATUS_STORED = new AttrDefn<String>("$hostStatus", new NVPNameTransform(HOST_STATUS_STORED));
   /**
    * Translates the derived connection-state string into the value exposed to CMS. Its entries are
    * added by the static block that follows, before VCH_HOST_STATUS is initialized.
    */
   public static MapTransform<String, String> VCH_HOST_STATUS_TRANSFORM = new MapTransform<>(VCH_HOST_STATUS_STORED);
   static {
      // Keys are the literal stored strings and values are the ConnectionState constants' toString
      // results, so a stored "CONNECTED" is exposed as ConnectionState.CONNECTED.toString().
      VCH_HOST_STATUS_TRANSFORM.add("CONNECTED", CachedHostSystem.ConnectionState.CONNECTED.toString());
      VCH_HOST_STATUS_TRANSFORM.add("DISCONNECTED", CachedHostSystem.ConnectionState.DISCONNECTED.toString());
      VCH_HOST_STATUS_TRANSFORM.add("NOT_RESPONDING", CachedHostSystem.ConnectionState.NOT_RESPONDING.toString());
   }
   /**
    * Exposes the mapped connection state under the CMS status name. The stored pair is read
    * through the chain HOST_STATUS_STORED, then $hostStatus, then the map.
    */
   public static final AttrDefn<String> VCH_HOST_STATUS = HealthUtil.createHealthAttrDefn(HOST_DATA.status, VCH_HOST_STATUS_TRANSFORM);
   /**
    * The stored parentTypeMoid pair identifies the host's parent; only its value part is used,
    * through HOST_PARENT_MOID.
    */
   private static final AttrDefn<TrackerObject.NVP> HOST_PARENT = HealthUtil.createHealthAttrDefn("parentTypeMoid", TrackerAttrTransform.NVP);
   /**
    * Serves twice in getHostDefn: as a listed host attribute and as the foreign key that links a
    * host to its compute resource.
    */
   private static final AttrDefn<String> HOST_PARENT_MOID = new AttrDefn<String>("$hostParentMoid", new NVPValueTransform(HOST_PARENT));
   public static final AttrDefn<String> VCH_HOST_CLUSTERNAME = HealthUtil.createHealthAttrDefn(HOST_DATA.clusterName, "name", TrackerAttrTransform.STRING);
   public static final AttrDefn<Integer> VCH_HOST_NUMCPUCORES = HealthUtil.createHealthAttrDefn(HOST_DATA.numCpuCores, "hardwareNumCpuCores", TrackerAttrTransform.INT);
   public static final AttrDefn<Integer> VCH_HOST_CPUMHZ = HealthUtil.createHealthAttrDefn(HOST_DATA.cpuMhz, "hardwareCpuMhz", TrackerAttrTransform.INT);
   /**
    * Memory size is read as a long, unlike the int CPU attributes, and backs the memorySizeBytes
    * CMS field.
    */
   public static final AttrDefn<Long> VCH_HOST_MEMORYSIZE = HealthUtil.createHealthAttrDefn(HOST_DATA.memorySizeBytes, "hardwareMemorySize", TrackerAttrTransform.LONG);
   public static final AttrDefn<Integer> VCH_HOST_OVERALLCPUUSAGE = HealthUtil.createHealthAttrDefn(HOST_DATA.overallCpuUsage, "quickStatsOverallCpuUsage", TrackerAttrTransform.INT);
   /**
    * No unit transform is applied, so the stored quick-stats memory usage reaches the MB-named CMS
    * field as is.
    */
   public static final AttrDefn<Integer> VCH_HOST_OVERALLMEMORYUSAGE = HealthUtil.createHealthAttrDefn(HOST_DATA.overallMemoryUsageMB, "quickStatsOverallMemoryUsage", TrackerAttrTransform.INT);

   /** CMS names for datastore data */
   private static final VirtualCenterHealthCName.DatastoreDataCName DATASTORE_DATA = new VirtualCenterHealthCName.DatastoreDataCName();
   public static final AttrDefn<String> VCH_DATASTORE_NAME = HealthUtil.createHealthAttrDefn(DATASTORE_DATA.name, "summaryName", TrackerAttrTransform.STRING);
   /**
    * The accessible flag is stored as an integer; this private definition exists only to feed the
    * boolean transform below.
    */
   private static final AttrDefn<Integer> VCH_DATASTORE_ACCESSIBLE_STORED = HealthUtil.createHealthAttrDefn("summaryAccessible", TrackerAttrTransform.INT);
   /**
    * BooleanToIntegerTransform turns the stored integer into the Boolean exposed to CMS.
    */
   public static final AttrDefn<Boolean> VCH_DATASTORE_ACCESSIBLE = HealthUtil.createHealthAttrDefn(DATASTORE_DATA.accessible,
                                                                                                    new BooleanToIntegerTransform(VCH_DATASTORE_ACCESSIBLE_STORED));
   public static final AttrDefn<String> VCH_DATASTORE_DATASTORETYPE = HealthUtil.createHealthAttrDefn(DATASTORE_DATA.datastoreType, "summaryType", TrackerAttrTransform.STRING);
   /**
    * Raw capacity in bytes as stored; it is exposed only through the MB conversion below.
    */
   private static final AttrDefn<Long> DATASTORE_CAPACITY_BYTES_STORED = HealthUtil.createHealthAttrDefn("summaryCapacity", TrackerAttrTransform.LONG);
   /**
    * ByteUnitTransform with ByteUnit.MB rescales the stored byte count so the CMS field is in
    * megabytes; free space below uses the same conversion.
    */
   public static final AttrDefn<Long> VCH_DATASTORE_CAPACITYMB = HealthUtil.createHealthAttrDefn(DATASTORE_DATA.capacityMB,
                                                                                                    new ByteUnitTransform(DATASTORE_CAPACITY_BYTES_STORED, ByteUnitTransform.ByteUnit.MB));
   private static final AttrDefn<Long> DATASTORE_FREESPACE_BYTES_STORED = HealthUtil.createHealthAttrDefn("summaryFreeSpace", TrackerAttrTransform.LONG);
   public static final AttrDefn<Long> VCH_DATASTORE_FREESPACEMB = HealthUtil.createHealthAttrDefn(DATASTORE_DATA.freeSpaceMB,
                                                                                                    new ByteUnitTransform(DATASTORE_FREESPACE_BYTES_STORED, ByteUnitTransform.ByteUnit.MB));
   public static final AttrDefn<String> VCH_DATASTORE_URL = HealthUtil.createHealthAttrDefn(DATASTORE_DATA.url, "summaryUrl", TrackerAttrTransform.STRING);

   /** DAL attribute definitions for datacenter data */
   public static final AttrDefn<Set<String>> VCH_DATACENTER_DATASTORES = HealthUtil.createHealthAttrDefn("datastoreMoids", TrackerAttrTransform.STRING_SET);

   /**
    * Get entity definition for a host
    */
   public static DALEntityDefinition getHostDefn(String vcGuid) {
      // The store name is built from the vCenter GUID. For example, vcGuid "abc" reads from
      // "VcCacheHostSystems-abc", and a null vcGuid would give "VcCacheHostSystems-null" through
      // string concatenation.
      DALObjectStoreFactory hostFactory = new TrackerObjectStoreFactory("VcCacheHostSystems-" + vcGuid);
      // Lists every host attribute, including the parent MOID that the join below needs.
      DALEntityDefinition hostDefn = new DALEntityDefinition(hostFactory,
               VCH_HOST_NAME,
               VCH_HOST_VERSION,
               VCH_HOST_APIVERSION,
               VCH_HOST_VGPUTYPES,
               VCH_HOST_STATUS,
               HOST_PARENT_MOID,
               VCH_HOST_NUMCPUCORES,
               VCH_HOST_CPUMHZ,
               VCH_HOST_OVERALLCPUUSAGE,
               VCH_HOST_MEMORYSIZE,
               VCH_HOST_OVERALLMEMORYUSAGE);

      // Compute resources live in a separate per-vCenter store, which supplies the cluster name
      // for each host.
      DALObjectStoreFactory clusterFactory = new TrackerObjectStoreFactory("VcCacheComputeResources-" + vcGuid);
      DALEntityDefinition clusterDefn = new DALEntityDefinition(clusterFactory,
                                                                VCH_HOST_CLUSTERNAME);

      // Wraps the host definition in a new definition so the cluster definition can be joined onto
      // it.
      DALEntityDefinition defn = new DALEntityDefinition(hostDefn);
      // Joins the cluster definition through the host's parent MOID with an OPTIONAL foreign key,
      // rather than requiring a matching compute resource.
      defn.addEntityDefinition(HOST_PARENT_MOID, DALEntityDefinition.ForeignKeyType.OPTIONAL, clusterDefn);

      // A new definition graph is built on every call; nothing is cached between calls for the
      // same GUID.
      return defn;
   }

   /**
    * Get entity definition for a datastore
    */
   public static DALEntityDefinition getDatastoreDefn(String vcGuid) {
      // Datastores come from a per-vCenter store named like the host store, with
      // "VcCacheDatastores-" as the prefix.
      DALObjectStoreFactory factory = new TrackerObjectStoreFactory("VcCacheDatastores-" + vcGuid);
      return new DALEntityDefinition(factory,
                                         VCH_DATASTORE_NAME,
                                         VCH_DATASTORE_DATASTORETYPE,
                                         VCH_DATASTORE_CAPACITYMB,
                                         VCH_DATASTORE_FREESPACEMB,
                                         VCH_DATASTORE_ACCESSIBLE,
                                         VCH_DATASTORE_URL);
   }

   /**
    * Get entity definition for a datacenter
    */
   public static DALEntityDefinition getDatacenterDefn(String vcGuid) {
      // Reuses the datastore name, type, capacity and free-space attributes against the datacenter
      // store, so they resolve on datacenter tracker objects. It adds the datastoreMoids set and
      // leaves out accessible and url.
      DALObjectStoreFactory factory = new TrackerObjectStoreFactory("VcCacheDatacenters-" + vcGuid);
      return new DALEntityDefinition(factory,
                                     VCH_DATASTORE_NAME,
                                     VCH_DATASTORE_DATASTORETYPE,
                                     VCH_DATACENTER_DATASTORES,
                                     VCH_DATASTORE_CAPACITYMB,
                                     VCH_DATASTORE_FREESPACEMB);
   }

   /** CMS names for ConnectionServerConnectionData NVP */
   private static final VirtualCenterHealthCName.ConnectionServerConnectionDataCName CS_DATA = new VirtualCenterHealthCName.ConnectionServerConnectionDataCName();
   /**
    * The stored attribute name is taken from the VCMonitor tracker attribute constant, so it
    * follows that constant's toString result.
    */
   public static final AttrDefn<String> VCH_CS_STATUS_STORED = HealthUtil.createHealthAttrDefn(VCMonitor.TrackerAttributes.ATTR_VC_STATUS.toString(), TrackerAttrTransform.STRING);
   /**
    * Translates the stored vCenter status string into the CMS connection status; the static block
    * below fills it.
    */
   public static MapTransform<String, String> VCH_CS_CONNECTION_STATE_TRANSFORM = new MapTransform<>(VCH_CS_STATUS_STORED);
   static {
      // Each key is the literal status string as stored, mapped to the matching VCMonitor.Status
      // constant's toString result.
      VCH_CS_CONNECTION_STATE_TRANSFORM.add("STATUS_UP", VCMonitor.Status.STATUS_UP.toString());
      VCH_CS_CONNECTION_STATE_TRANSFORM.add("STATUS_DOWN", VCMonitor.Status.STATUS_DOWN.toString());
      VCH_CS_CONNECTION_STATE_TRANSFORM.add("STATUS_RECONNECTING", VCMonitor.Status.STATUS_RECONNECTING.toString());
      VCH_CS_CONNECTION_STATE_TRANSFORM.add("STATUS_UNKNOWN", VCMonitor.Status.STATUS_UNKNOWN.toString());
      VCH_CS_CONNECTION_STATE_TRANSFORM.add("STATUS_NOT_YET_CONNECTED", VCMonitor.Status.STATUS_NOT_YET_CONNECTED.toString());
      VCH_CS_CONNECTION_STATE_TRANSFORM.add("STATUS_INVALIDCREDENTIALS", VCMonitor.Status.STATUS_INVALIDCREDENTIALS.toString());
      VCH_CS_CONNECTION_STATE_TRANSFORM.add("STATUS_CANNOTLOGIN", VCMonitor.Status.STATUS_CANNOTLOGIN.toString());
   }
   /**
    * Exposes the mapped vCenter status under the Connection Server data's status name.
    */
   public static final AttrDefn<String> VCH_CS_STATUS = HealthUtil.createHealthAttrDefn(CS_DATA.status, VCH_CS_CONNECTION_STATE_TRANSFORM);
   private static final AttrDefn<String> THUMBPRINTACCEPTED_STORED = HealthUtil.createHealthAttrDefn(VCMonitor.TrackerAttributes.ATTR_VC_CERTTHUMBPRINTMATCHED, TrackerAttrTransform.STRING);
   /**
    * BooleanToStringTransform turns the stored thumbprint-matched string into the Boolean exposed
    * as thumbprintAccepted.
    */
   public static final AttrDefn<Boolean> VCH_CS_THUMBPRINTACCEPTED = HealthUtil.createHealthAttrDefn(CS_DATA.thumbprintAccepted, new BooleanToStringTransform(THUMBPRINTACCEPTED_STORED));

   /** CMS names for CertificateHealth NVP */
   private static final AttrDefn<String> CERT_VALID_STORED = HealthUtil.createHealthAttrDefn(VCMonitor.TrackerAttributes.ATTR_VC_CERTVALID , TrackerAttrTransform.STRING);
   /**
    * Certificate validity is stored as a string and exposed as a Boolean, in the same way as
    * thumbprintAccepted.
    */
   public static final AttrDefn<Boolean> VCH_CS_CERT_VALID = HealthUtil.createHealthAttrDefn(CS_DATA.certificateHealth.valid, new BooleanToStringTransform(CERT_VALID_STORED)); 
   private static final AttrDefn<String> CERT_STARTS_STORED = HealthUtil.createHealthAttrDefn(VCMonitor.TrackerAttributes.ATTR_VC_CERTSTARTS, TrackerAttrTransform.STRING);

   /**
    * First step of the start-date chain: a missing or "ERROR" stored value becomes null here,
    * before any conversion to a number.
    */
   private static final CertDateStringTransform CERT_STARTS_TRANSFORM = new CertDateStringTransform(CERT_STARTS_STORED); 
   private static final AttrDefn<String> CERT_START_DATE_TRANSFORMER = new AttrDefn<String>("$certStartDate", CERT_STARTS_TRANSFORM);
   /**
    * LongToStringTransform presents the filtered date string as a Long for the Calendar step.
    */
   private static final AttrDefn<Long> CERT_STARTS_STORED_LONG = new AttrDefn<Long>(
            "$certStarts", new LongToStringTransform(CERT_START_DATE_TRANSFORMER));
   
   
   /**
    * Full chain: stored string, then CertDateStringTransform, then Long, then CalendarTransform.
    * For example, a stored "ERROR" is turned into null at the first step instead of being
    * converted.
    */
   public static final AttrDefn<Calendar> VCH_CS_CERT_STARTS = HealthUtil.createHealthAttrDefn(CS_DATA.certificateHealth.startTime, new CalendarTransform(CERT_STARTS_STORED_LONG));

   private static final AttrDefn<String> CERT_EXPIRES_STORED = HealthUtil.createHealthAttrDefn(VCMonitor.TrackerAttributes.ATTR_VC_CERTEXPIRES, TrackerAttrTransform.STRING);

   /**
    * Same filtering as the start date, applied to the stored expiry string.
    */
   private static final CertDateStringTransform CERT_EXPIRES_TRANSFORM = new CertDateStringTransform(CERT_EXPIRES_STORED); 
   private static final AttrDefn<String> CERT_EXPIRES_TRANSFORMER = new AttrDefn<String>("$certExpiryDate", CERT_EXPIRES_TRANSFORM);
   private static final AttrDefn<Long> CERT_EXPIRES_STORED_LONG = new AttrDefn<Long>(
            "$certExpires", new LongToStringTransform(CERT_EXPIRES_TRANSFORMER));
   
   /**
    * Expiry goes through the same string, Long, Calendar chain as the start time, from its own
    * stored attribute.
    */
   public static final AttrDefn<Calendar> VCH_CS_CERT_EXPIRES = HealthUtil.createHealthAttrDefn(CS_DATA.certificateHealth.expirationTime, new CalendarTransform(CERT_EXPIRES_STORED_LONG));

   /**
    * The invalid-reason text is passed through as a string with no filtering.
    */
   public static final AttrDefn<String> VCH_CS_CERT_INVALIDREASON = HealthUtil.createHealthAttrDefn(CS_DATA.certificateHealth.invalidReason, VCMonitor.TrackerAttributes.ATTR_VC_CERTINVALID_REASON, TrackerAttrTransform.STRING);

   /**
    * The Connection Server GUID becomes the CMS refId for each connection record.
    */
   public static final AttrDefn<String> VCH_CS_OBJECT_GUID = HealthUtil.createHealthAttrDefn(CS_DATA.refId, VCMonitor.TrackerAttributes.ATTR_VC_CSGUID, TrackerAttrTransform.STRING);
   
   /**
    * Private, with no public constant, yet it is part of the common entity definition, so the
    * last-update timestamp is read with the other connection fields.
    */
   private static final AttrDefn<Long> VCH_CS_HEALTH_LAST_UPDATE_TIME_STORED = HealthUtil.createHealthAttrDefn(
      CS_DATA.lastUpdatedTimestamp, "HEALTH_LAST_UPDATE_TIME", TrackerAttrTransform.LONG);
   
   
   /** Entity definition for vCenter connection server data */
   private static final DALObjectStoreFactory CSDATA_FACTORY = new TrackerObjectStoreFactory("VcHealth");
   
   /**
    * Connection status, thumbprint, GUID and last-update time all come from the fixed "VcHealth"
    * store.
    */
   public static final DALEntityDefinition VCH_CS_COMMON_ENTITY_DEFINITION = new DALEntityDefinition (CSDATA_FACTORY,
            VCH_CS_STATUS,
            VCH_CS_THUMBPRINTACCEPTED,
            VCH_CS_OBJECT_GUID,
            VCH_CS_HEALTH_LAST_UPDATE_TIME_STORED);
   
   /**
    * Uses the same CSDATA_FACTORY store as the common definition, so certificate fields are read
    * from the same records.
    */
   public static final DALEntityDefinition VCH_CS_CERT_ENTITY_DEFINTION = new DALEntityDefinition (CSDATA_FACTORY,
            VCH_CS_CERT_VALID,
            VCH_CS_CERT_STARTS,
            VCH_CS_CERT_EXPIRES,
            VCH_CS_CERT_INVALIDREASON);
   static {
      // Attaches the certificate definition with no foreign key, since both read the same store.
      // It must run after both fields are initialized, which holds because this block comes after
      // them.
      VCH_CS_COMMON_ENTITY_DEFINITION.addEntityDefinition(VCH_CS_CERT_ENTITY_DEFINTION);
   }
   
    
   /**
    * Passes the stored certificate date string through, mapping a missing value or the
    * "ERROR" marker to null.
    */
   private static class CertDateStringTransform extends AbstractReadOnlySingleAttrTransform<String, String> {

      public CertDateStringTransform(AttrDefn<String> storedAttr) {
         super(storedAttr);
      }

      @Override
      protected String get(String storedValue) {
         // Only null and the exact string "ERROR" become null; any other value, including an empty
         // string, is returned unchanged.
         return (storedValue != null && !"ERROR".equals(storedValue)) ? storedValue : null;
      }
   }
}
