/*
 * Declares the DAL attributes and the entity definition for AD domain health, backed by a tracker
 * object store named "DomainHealth". Each attribute links a field of the connection-server
 * connection data or the domain health info to a DomainMonitor tracker attribute, using a string
 * or long transform. The static block depends on its order. CS_DATA is set by its field
 * initializer before the block runs. INFO is assigned before its first use. NT4_STORED must exist
 * before ADH_NT4 wraps it.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.coreadmin.monitor.DomainMonitor;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrTransform;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStoreFactory;
import com.vmware.vdi.dal.tracker.TrackerAttrTransform;
import com.vmware.vdi.dal.tracker.TrackerObjectStoreFactory;
import com.vmware.vdi.dal.transform.BooleanToStringTransform;
import com.vmware.vdi.vlsi.cname.vdi.health.ADDomainHealthCName;

public class ADDomainHealthEntityDefinition {
   private static final ADDomainHealthCName.ConnectionServerConnectionDataCName CS_DATA = new ADDomainHealthCName.ConnectionServerConnectionDataCName();
   public static final AttrDefn<String> ADH_CS_STATUS;
   public static final AttrDefn<String> ADH_CS_TRUST_RELATIONSHIP;
   public static final AttrDefn<String> ADH_CS_CONTACTABLE;
   private static final ADDomainHealthCName.ADDomainHealthInfoCName INFO;
   public static final AttrDefn<String> ADH_NET_BIOS_NAME;
   public static final AttrDefn<String> ADH_DNS_NAME;
   /**
    * Holds the raw NT4 flag as a string and has no API field of its own. It is used only as the
    * source that ADH_NT4 converts.
    */
   private static final AttrDefn<String> NT4_STORED;
   public static final AttrDefn<Boolean> ADH_NT4;
   public static final AttrDefn<String> ADH_CS_OBJECT_GUID;
   /**
    * A long timestamp stored under the tracker key "HEALTH_LAST_UPDATE_TIME". It is private here
    * but is still listed in the entity definition, so it is read into the connection data.
    */
   private static final AttrDefn<Long> CS_HEALTH_LAST_UPDATE_TIME_STORED;
   private static final DALObjectStoreFactory FACTORY;
   public static final DALEntityDefinition ADH_ENTITY_DEFINITION;

   static {
      ADH_CS_STATUS = HealthUtil.createHealthAttrDefn(CS_DATA.status, DomainMonitor.TrackerAttributes.ATTR_DOMAIN_STATE, TrackerAttrTransform.STRING);
      ADH_CS_TRUST_RELATIONSHIP = HealthUtil.createHealthAttrDefn(CS_DATA.trustRelationship, DomainMonitor.TrackerAttributes.ATTR_DOMAIN_TRUSTTYPE, TrackerAttrTransform.STRING);
      ADH_CS_CONTACTABLE = HealthUtil.createHealthAttrDefn(CS_DATA.contactable, DomainMonitor.TrackerAttributes.ATTR_DOMAIN_CONTACTABLE, TrackerAttrTransform.STRING);
      INFO = new ADDomainHealthCName.ADDomainHealthInfoCName();
      ADH_NET_BIOS_NAME = HealthUtil.createHealthAttrDefn(INFO.netBiosName, DomainMonitor.TrackerAttributes.ATTR_DOMAIN_NAME, TrackerAttrTransform.STRING);
      ADH_DNS_NAME = HealthUtil.createHealthAttrDefn(INFO.dnsName, DomainMonitor.TrackerAttributes.ATTR_DOMAIN_DNS, TrackerAttrTransform.STRING);
      NT4_STORED = HealthUtil.createHealthAttrDefn(DomainMonitor.TrackerAttributes.ATTR_DOMAIN_ISNT4, TrackerAttrTransform.STRING);
      // BooleanToStringTransform over NT4_STORED lets the info's nt4Domain field be read as a
      // Boolean, while the store holds a string.
      ADH_NT4 = HealthUtil.createHealthAttrDefn(INFO.nt4Domain, (AttrTransform) new BooleanToStringTransform(NT4_STORED));
      ADH_CS_OBJECT_GUID = HealthUtil.createHealthAttrDefn(CS_DATA.refId, DomainMonitor.TrackerAttributes.ATTR_DOMAIN_CSGUID, TrackerAttrTransform.STRING);
      CS_HEALTH_LAST_UPDATE_TIME_STORED = HealthUtil.createHealthAttrDefn(CS_DATA.lastUpdatedTimestamp, "HEALTH_LAST_UPDATE_TIME", TrackerAttrTransform.LONG);
      FACTORY = new TrackerObjectStoreFactory("DomainHealth");
      // Eight attributes are registered. NT4_STORED is not among them and is reached only through
      // ADH_NT4.
      ADH_ENTITY_DEFINITION = new DALEntityDefinition(FACTORY, new AttrDefn[]{ADH_CS_STATUS, ADH_CS_TRUST_RELATIONSHIP, ADH_CS_CONTACTABLE, ADH_NET_BIOS_NAME, ADH_DNS_NAME, ADH_NT4, ADH_CS_OBJECT_GUID, CS_HEALTH_LAST_UPDATE_TIME_STORED});
   }
}
