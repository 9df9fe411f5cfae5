/*
 * Declares how CEIP settings map between API field names and attributes of the common
 * configuration LDAP object, and groups them into CEIP_ENTITY, which CEIPManager uses to read and
 * write that object. Company size is exposed as a size-band string but kept as an integer, and
 * COMPANY_SIZE_TRANSFORM converts between the two.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.MapTransform;
import com.solbevo.vdi.vlsi.cname.vdi.infrastructure.CEIPCName;

public class CEIPEntityDefinition {

   /** <p>Utility class, no instances.</p> */
   private CEIPEntityDefinition() {}

   private static final CEIPCName.CEIPInfoCName INFO_NAME = new CEIPCName.CEIPInfoCName();

   /** <p>Whether or not to participate in CEIP. Set to {@code true} to participate, {@code false} otherwise.</p> */
   public static final AttrDefn<Boolean> CEIP_ENABLED = new AttrDefn<>(
         INFO_NAME.enabled.cname(),
         "pae-ceipEnabled",
         LDAPAttrTransform.BOOLEAN,
         true);
   /**
    * Holds the raw integer behind CEIP_COMPANY_SIZE; it is not listed in CEIP_ENTITY and is
    * reached through the transform.
    */
   public static final AttrDefn<Integer> CEIP_STORED_COMPANY_SIZE = new AttrDefn<>(
      "$companySize",
      "pae-ceipCompanySize",
      LDAPAttrTransform.INT,
      null);
   public static final MapTransform<String, Integer> COMPANY_SIZE_TRANSFORM = new MapTransform<>(CEIP_STORED_COMPANY_SIZE);
   static {
      COMPANY_SIZE_TRANSFORM.add("SIZE_1_100", 1);
      COMPANY_SIZE_TRANSFORM.add("SIZE_101_500", 100);
      COMPANY_SIZE_TRANSFORM.add("SIZE_501_1000", 500);
      COMPANY_SIZE_TRANSFORM.add("SIZE_1001_5000", 1000);
      COMPANY_SIZE_TRANSFORM.add("SIZE_5001_10000", 5000);
      COMPANY_SIZE_TRANSFORM.add("SIZE_10001", 10000);
   }
   /** <p>A {@code CompanySize} constant.</p> */
   public static final AttrDefn<String> CEIP_COMPANY_SIZE = new AttrDefn<>(
      INFO_NAME.companySize.cname(),
      COMPANY_SIZE_TRANSFORM
   );
   /** <p>The datacenter's location.</p> */
   public static final AttrDefn<String> CEIP_GEOLOCATION = new AttrDefn<>(
         INFO_NAME.geolocation.cname(),
         "pae-ceipGeography",
         LDAPAttrTransform.STRING,
         null);
   /** <p>The vertical space to which the customer's company belongs.</p> */
   public static final AttrDefn<String> CEIP_VERTICAL = new AttrDefn<>(
         INFO_NAME.vertical.cname(),
         "pae-ceipVertical",
         LDAPAttrTransform.STRING,
         null);

   /**
    * The entity lists only the exposed attributes; the stored company size comes in through the
    * transform of CEIP_COMPANY_SIZE.
    */
   public static final DALEntityDefinition CEIP_ENTITY = new DALEntityDefinition(
         LocalLDAPObjectStoreFactories.COMMON_CONFIG,
         CEIP_ENABLED,
         CEIP_COMPANY_SIZE,
         CEIP_GEOLOCATION,
         CEIP_VERTICAL);
}
