/*
 * Declares, as static constants, how image management stream fields map onto LDAP attributes, and
 * bundles them into INFO_ENTITY, from which callers obtain the stream object store. Plain strings
 * map one-to-one, while status and source are stored as integers and translated through
 * MapTransform tables filled in static blocks. Field initializers and static blocks run in text
 * order, so each table is filled before the AttrDefn that wraps it is built.
 */
package com.solbevo.vdi.vlsi.server.utils.imagemanagement;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.MapTransform;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.cname.vdi.utils.imagemanagement.ImageManagementStreamCName;
import com.solbevo.vdi.vlsi.server.AbstractEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.transform.TransformFactory;

import java.util.List;

/**
 * LDAP Entity representation of ImageManagementStreamBase.
 */
public class ImageManagementStreamEntityDefinition {

   public static final ImageManagementStreamCName.ImageManagementStreamInfoCName INFO_CNAME = 
         new ImageManagementStreamCName.ImageManagementStreamInfoCName();

   /**
    * Maps the logical key "$cn" onto the LDAP cn. It is not part of INFO_ENTITY, but it lets
    * queries filter on an object's own id.
    */
   public static final AttrDefn<String> ATTR_LDAP_CN = new AttrDefn<>("$cn", "cn",
         LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> INFO_NAME = new AttrDefn<>(INFO_CNAME.base.name.cname(), "pae-DisplayName",
         LDAPAttrTransform.STRING, null);
   private static final AttrDefn<String> INFO_DESCRIPTION = new AttrDefn<>(INFO_CNAME.base.description.cname(),
         "description", LDAPAttrTransform.STRING, null);
   private static final AttrDefn<String> INFO_OS = new AttrDefn<>(INFO_CNAME.base.operatingSystem.cname(),
         "pae-ImageStreamOS", LDAPAttrTransform.STRING, null);

   /**
    * Unlike the string attributes, which pass null as the last argument, this passes 2, the value
    * the table below pairs with DELETED.
    */
   private static final AttrDefn<Integer> LDAP_STATUS = new AttrDefn<>("$imsStatus", "pae-ImageStreamStatus",
         LDAPAttrTransform.INT, Integer.valueOf(2));
   /**
    * Pairs each status string with the integer held in LDAP_STATUS, e.g. "IN_PROGRESS" with 5.
    */
   private static final MapTransform<String, Integer> LDAP_STATUS_TRANSFORM = new MapTransform<>(LDAP_STATUS);
   static {
      LDAP_STATUS_TRANSFORM.add("AVAILABLE", 1);
      LDAP_STATUS_TRANSFORM.add("DELETED", 2);
      LDAP_STATUS_TRANSFORM.add("DISABLED", 3);
      LDAP_STATUS_TRANSFORM.add("FAILED", 4);
      LDAP_STATUS_TRANSFORM.add("IN_PROGRESS", 5);
      LDAP_STATUS_TRANSFORM.add("PARTIALLY_AVAILABLE", 6);
      LDAP_STATUS_TRANSFORM.add("PENDING", 7);
   }
   /**
    * Exposes status as a string under its logical name; the manager filters on this definition
    * when listing streams by status.
    */
   public static final AttrDefn<String> INFO_STATUS = new AttrDefn<>(INFO_CNAME.base.status.cname(),
         LDAP_STATUS_TRANSFORM);

   private static final AttrDefn<String> INFO_PUBLISHER = new AttrDefn<>(INFO_CNAME.base.publisher.cname(),
         "pae-ImageStreamPublisher", LDAPAttrTransform.STRING, null);
   /**
    * Shares its logical name with INFO_SOURCE below. Where string attributes pass null, it passes
    * 2, which the table pairs with UPLOADED.
    */
   private static final AttrDefn<Integer> LDAP_SOURCE = new AttrDefn<>(INFO_CNAME.base.source.cname(),
         "pae-ImageStreamSourceType", LDAPAttrTransform.INT, Integer.valueOf(2));
   private static final MapTransform<String, Integer> LDAP_SOURCE_TRANSFORM = new MapTransform<>(LDAP_SOURCE);
   static {
      LDAP_SOURCE_TRANSFORM.add("MARKET_PLACE", 1);
      LDAP_SOURCE_TRANSFORM.add("UPLOADED", 2);
      LDAP_SOURCE_TRANSFORM.add("COPIED_FROM_STREAM", 3);
      LDAP_SOURCE_TRANSFORM.add("COPIED_FROM_VERSION", 4);
   }
   /**
    * INFO_SOURCE and INFO_STATUS are the forms listed in INFO_ENTITY; the raw integer definitions
    * are reached only through their transforms.
    */
   private static final AttrDefn<String> INFO_SOURCE = new AttrDefn<>(INFO_CNAME.base.source.cname(),
         LDAP_SOURCE_TRANSFORM);

   private static final AttrDefn<List<MapEntry>> INFO_ADDL_DETAILS = new AttrDefn<>(INFO_CNAME.base.additionalDetails.cname(),
         "pae-NameValuePair", TransformFactory.createMapEntryListTransform(), null);

   /**
    * Defines the logical attributes of image management streams (names, syntax, LDAP mapping)
    */
   public static final DALEntityDefinition INFO_ENTITY = new DALEntityDefinition(
         LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM,
         new AttrDefn[] { INFO_NAME, INFO_DESCRIPTION, INFO_OS, INFO_STATUS, INFO_PUBLISHER, INFO_SOURCE,
               INFO_ADDL_DETAILS, AbstractEntityDefinition.OBJECT_GUID });
   /**
    * Private constructor. EntityDefinition class that should be never instantiated.
    *
    */
   private ImageManagementStreamEntityDefinition() {
   }
}
