/*
 * Maps the CEIP settings onto attributes of an entity in the common config LDAP store. The enabled
 * flag, geolocation and vertical map one-to-one onto stored attributes. Company size is stored as
 * an integer and exposed as a label through a map transform. CEIP_ENTITY groups the exposed
 * attributes for reading and writing.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.CEIPCName;

public class CEIPEntityDefinition {

   private CEIPEntityDefinition() {}

   private static final CEIPCName.CEIPInfoCName INFO_NAME =
         new CEIPCName.CEIPInfoCName();
   
   public static final AttrDefn<Boolean> CEIP_ENABLED =
         new AttrDefn<Boolean>(
               INFO_NAME.enabled.cname(),
               "pae-ceipEnabled",
               LDAPAttrTransform.BOOLEAN,
               Boolean.TRUE);
   
   /**
    * This internal attribute has no API name of its own. It is not listed in CEIP_ENTITY and is
    * reached only through COMPANY_SIZE_TRANSFORM.
    */
   public static final AttrDefn<Integer> CEIP_STORED_COMPANY_SIZE =
         new AttrDefn<Integer>(
               "$companySize",
               "pae-ceipCompanySize",
               LDAPAttrTransform.INT,
               null);
   
   public static final MapTransform<String, Integer> COMPANY_SIZE_TRANSFORM =
         new MapTransform<String, Integer>(CEIP_STORED_COMPANY_SIZE);
   static {
      // By textual static order, this block runs after COMPANY_SIZE_TRANSFORM is built and before
      // CEIP_COMPANY_SIZE is. Each label is paired with one stored integer, for example
      // SIZE_501_1000 with 500.
      COMPANY_SIZE_TRANSFORM.add("SIZE_1_100", 1);
      COMPANY_SIZE_TRANSFORM.add("SIZE_101_500", 100);
      COMPANY_SIZE_TRANSFORM.add("SIZE_501_1000", 500);
      COMPANY_SIZE_TRANSFORM.add("SIZE_1001_5000", 1000);
      COMPANY_SIZE_TRANSFORM.add("SIZE_5001_10000", 5000);
      COMPANY_SIZE_TRANSFORM.add("SIZE_10001", 10000);
   }
   
   /**
    * Takes no LDAP attribute name of its own; its value comes from CEIP_STORED_COMPANY_SIZE
    * through the label pairs added above.
    */
   public static final AttrDefn<String> CEIP_COMPANY_SIZE =
         new AttrDefn<String>(
               INFO_NAME.companySize.cname(),
               COMPANY_SIZE_TRANSFORM);
   
   public static final AttrDefn<String> CEIP_GEOLOCATION =
         new AttrDefn<String>(
               INFO_NAME.geolocation.cname(),
               "pae-ceipGeography",
               LDAPAttrTransform.STRING,
               null);
   
   public static final AttrDefn<String> CEIP_VERTICAL =
         new AttrDefn<String>(
               INFO_NAME.vertical.cname(),
               "pae-ceipVertical",
               LDAPAttrTransform.STRING,
               null);   
   
   public static final DALEntityDefinition CEIP_ENTITY =
         new DALEntityDefinition(
               LocalLDAPObjectStoreFactories.COMMON_CONFIG,
               CEIP_ENABLED,
               CEIP_COMPANY_SIZE,
               CEIP_GEOLOCATION,
               CEIP_VERTICAL);
}
