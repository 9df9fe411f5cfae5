/*
 * Maps the fields of the image management stream info type onto attributes of the stream's LDAP
 * object store. Plain text fields map one-to-one to LDAP attributes. Status and source are kept in
 * LDAP as integers and are translated to and from API strings by MapTransform tables filled in
 * static blocks. INFO_ENTITY ties the attribute definitions to the stream object store.
 */
package com.vmware.vdi.vlsi.server.utils.imagemanagement;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.vdi.utils.imagemanagement.ImageManagementStreamCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.util.transform.TransformFactory;

import java.util.List;

public class ImageManagementStreamEntityDefinition {

   public static final ImageManagementStreamCName.ImageManagementStreamInfoCName INFO_CNAME = new ImageManagementStreamCName.ImageManagementStreamInfoCName();

   /**
    * The private constructor prevents instances, since the class holds only static definitions.
    */
   private ImageManagementStreamEntityDefinition() {
   }

   /**
    * Public, but not listed in INFO_ENTITY.
    */
   public static final AttrDefn<String> ATTR_LDAP_CN = new AttrDefn<>("$cn", "cn", LDAPAttrTransform.STRING, null);
   public static final AttrDefn<String> INFO_NAME = new AttrDefn<>(INFO_CNAME.base.name.cname(), "pae-DisplayName", LDAPAttrTransform.STRING, null);
   private static final AttrDefn<String> INFO_DESCRIPTION = new AttrDefn<>(INFO_CNAME.base.description.cname(), "description", LDAPAttrTransform.STRING, null);
   private static final AttrDefn<String> INFO_OS = new AttrDefn<>(INFO_CNAME.base.operatingSystem.cname(), "pae-ImageStreamOS", LDAPAttrTransform.STRING, null);

   /**
    * This is the integer attribute as it is stored in LDAP, and INFO_STATUS exposes it as a string
    * through the transform below.
    */
   private static final AttrDefn<Integer> LDAP_STATUS = new AttrDefn<>("$imsStatus", "pae-ImageStreamStatus", LDAPAttrTransform.INT, 2);
   private static final MapTransform<String, Integer> LDAP_STATUS_TRANSFORM = new MapTransform<>(LDAP_STATUS);
   static {
      // Pairs each API status string with the integer stored for it, for example DISABLED with 3.
      // The block runs during class initialization before INFO_STATUS is created, so the table is
      // complete by then.
      LDAP_STATUS_TRANSFORM.add("AVAILABLE", 1);
      LDAP_STATUS_TRANSFORM.add("DELETED", 2);
      LDAP_STATUS_TRANSFORM.add("DISABLED", 3);
      LDAP_STATUS_TRANSFORM.add("FAILED", 4);
      LDAP_STATUS_TRANSFORM.add("IN_PROGRESS", 5);
      LDAP_STATUS_TRANSFORM.add("PARTIALLY_AVAILABLE", 6);
      LDAP_STATUS_TRANSFORM.add("PENDING", 7);
   }
   public static final AttrDefn<String> INFO_STATUS = new AttrDefn<>(INFO_CNAME.base.status.cname(), LDAP_STATUS_TRANSFORM);
   private static final AttrDefn<String> INFO_PUBLISHER = new AttrDefn<>(INFO_CNAME.base.publisher.cname(), "pae-ImageStreamPublisher", LDAPAttrTransform.STRING, null);

   /**
    * Unlike the status attribute, this raw integer definition reuses the API source cname instead
    * of a $-prefixed name.
    */
   private static final AttrDefn<Integer> LDAP_SOURCE = new AttrDefn<>(INFO_CNAME.base.source.cname(), "pae-ImageStreamSourceType", LDAPAttrTransform.INT, 2);
   private static final MapTransform<String, Integer> LDAP_SOURCE_TRANSFORM = new MapTransform<>(LDAP_SOURCE);
   static {
      LDAP_SOURCE_TRANSFORM.add("MARKET_PLACE", 1);
      LDAP_SOURCE_TRANSFORM.add("UPLOADED", 2);
      LDAP_SOURCE_TRANSFORM.add("COPIED_FROM_STREAM", 3);
      LDAP_SOURCE_TRANSFORM.add("COPIED_FROM_VERSION", 4);
   }

   private static final AttrDefn<String> INFO_SOURCE = new AttrDefn<>(INFO_CNAME.base.source.cname(), LDAP_SOURCE_TRANSFORM);

   /**
    * Additional details are stored under pae-NameValuePair and converted to a list of MapEntry by
    * the factory transform.
    */
   private static final AttrDefn<List<MapEntry>> INFO_ADDL_DETAILS = new AttrDefn<>(INFO_CNAME.base.additionalDetails.cname(), "pae-NameValuePair", TransformFactory.createMapEntryListTransform(), null);

   /**
    * Declared after every attribute it lists, so all of them are initialized when it is built. It
    * includes the shared object GUID but not ATTR_LDAP_CN.
    */
   public static final DALEntityDefinition INFO_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM, INFO_NAME, INFO_DESCRIPTION, INFO_OS,
         INFO_STATUS, INFO_PUBLISHER, INFO_SOURCE, INFO_ADDL_DETAILS, AbstractEntityDefinition.OBJECT_GUID);

}
