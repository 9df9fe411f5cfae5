/*
 * Declares how image management version fields map to attributes of the local LDAP image
 * management version store, and combines them into one DALEntityDefinition that the version
 * manager uses to read, write and filter entries. Status is stored as an integer and shown as a
 * name through a MapTransform. The stream reference is stored as a DN, turned into an object id
 * and then into a stream id. The static block must fill the status table before
 * IMAGE_VERSION_STATUS_TYPE and the entity are built, which source order ensures.
 */
package com.solbevo.vdi.vlsi.server.utils.imagemanagement;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.MapTransform;
import com.solbevo.vdi.dal.transform.ObjectIdTransform;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.cname.vdi.utils.imagemanagement.ImageManagementVersionCName;
import com.solbevo.vdi.vlsi.server.AbstractEntityDefinition;
import com.solbevo.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.solbevo.vdi.vlsi.server.util.transform.TransformFactory;

import java.util.List;

public class ImageManagementVersionEntityDefinition {

   private ImageManagementVersionEntityDefinition() {
      // prevent instantiation
   }

   /**
    * Supplies the API-side property names, through cname(), that each LDAP attribute below is
    * paired with.
    */
   private static final ImageManagementVersionCName.ImageManagementVersionInfoCName INFO = new ImageManagementVersionCName.ImageManagementVersionInfoCName();

   /**
    * Exposes the LDAP cn; the version manager compares it with an object's internal id so a
    * version is not counted as its own name clash.
    */
   public static final AttrDefn<String> ATTR_LDAP_CN = new AttrDefn<>("$cn", "cn", LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> INFO_NAME = new AttrDefn<>(INFO.base.name.cname(), "pae-DisplayName", LDAPAttrTransform.STRING, null);

   private static final AttrDefn<String> INFO_DESCRIPTION = new AttrDefn<>(INFO.base.description.cname(), "description", LDAPAttrTransform.STRING, null);

   /**
    * Unlike the other attributes, this one passes 5 instead of null as its last argument; 5 is the
    * code paired with DISABLED in the table below.
    */
   private static final AttrDefn<Integer> IMAGE_VERSION_STATUS_TYPE_STORED = new AttrDefn<>("$imageManagementVersionStatus", "pae-ImageVersionStatus",
           LDAPAttrTransform.INT, 5);

   /**
    * Translates between status names and the stored integer codes; for example "PUBLISHING" is
    * written as 8, and a stored 8 reads back as "PUBLISHING".
    */
   private static final MapTransform<String, Integer> IMAGE_VERSION_STATUS_TYPE_TRANSFORM = new MapTransform<>(IMAGE_VERSION_STATUS_TYPE_STORED);

   static {
      // Each code must stay unique so a stored value maps back to one name; changing a pairing
      // would change the meaning of entries already stored.
      IMAGE_VERSION_STATUS_TYPE_TRANSFORM.add("AVAILABLE", 1);
      IMAGE_VERSION_STATUS_TYPE_TRANSFORM.add("DEPLOYING_VM", 2);
      IMAGE_VERSION_STATUS_TYPE_TRANSFORM.add("DEPLOYMENT_DONE", 3);
      IMAGE_VERSION_STATUS_TYPE_TRANSFORM.add("DELETED", 4);
      IMAGE_VERSION_STATUS_TYPE_TRANSFORM.add("DISABLED", 5);
      IMAGE_VERSION_STATUS_TYPE_TRANSFORM.add("FAILED", 6);
      IMAGE_VERSION_STATUS_TYPE_TRANSFORM.add("PARTIALLY_AVAILABLE", 7);
      IMAGE_VERSION_STATUS_TYPE_TRANSFORM.add("PUBLISHING", 8);
      IMAGE_VERSION_STATUS_TYPE_TRANSFORM.add("REPLICATING", 9);
   }

   /**
    * The status attribute that the entity uses; it has no LDAP name of its own and reaches storage
    * only through the transform.
    */
   public static final AttrDefn<String> IMAGE_VERSION_STATUS_TYPE = new AttrDefn<>(INFO.base.status.cname(), IMAGE_VERSION_STATUS_TYPE_TRANSFORM);

   /**
    * Additional details are kept as name-value pairs in pae-NameValuePair and converted to a list
    * of MapEntry.
    */
   private static final AttrDefn<List<MapEntry>> IMAGE_MANAGEMENT_VERSION_ADDL_DETAILS = new AttrDefn<>(INFO.base.additionalDetails.cname(), "pae-NameValuePair",
           TransformFactory.createMapEntryListTransform(), null);

   /**
    * First link of the stream chain: the stream reference is stored as a DN in pae-ImageStreamDN.
    */
   private static final AttrDefn<String> IMAGE_MANAGEMENT_STREAM_DN = new AttrDefn<>("$imageManagementStreamId", "pae-ImageStreamDN", LDAPAttrTransform.DN, null);

   /**
    * Resolves that DN to an object id in the image management stream store.
    */
   private static final AttrDefn<String> IMAGE_MANAGEMENT_STREAM_OBJECT_ID = new AttrDefn<>("$imageManagementStreamId",
           new ObjectIdTransform(IMAGE_MANAGEMENT_STREAM_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM));

   /**
    * Wraps the object id as an ImageManagementStreamId; public so the manager can filter versions
    * by stream.
    */
   public static final AttrDefn<ImageManagementStreamId> INFO_IMAGE_MANAGEMENT_STREAM_ID = new AttrDefn<>(INFO.base.imageManagementStream.cname(),
           new ImageManagementStreamIdX.ImageManagementStreamIdTransform(IMAGE_MANAGEMENT_STREAM_OBJECT_ID));

   /**
    * The stored status and the stream helpers are not listed themselves; they are reached through
    * IMAGE_VERSION_STATUS_TYPE and INFO_IMAGE_MANAGEMENT_STREAM_ID.
    */
   public static final DALEntityDefinition IMAGE_MANAGEMENT_VERSION_INFO_ENTITY = new DALEntityDefinition(
           // @formatter:off
           // Object Store
           LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_VERSION,
           // Attributes
           INFO_NAME,
           IMAGE_VERSION_STATUS_TYPE,  
           INFO_IMAGE_MANAGEMENT_STREAM_ID,
           IMAGE_MANAGEMENT_VERSION_ADDL_DETAILS,
           INFO_DESCRIPTION,
           AbstractEntityDefinition.OBJECT_GUID);
   // @formatter:on

}
