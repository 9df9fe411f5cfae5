/*
 * Declares how image-management asset info maps between API attribute names and LDAP attributes.
 * The status, clone-type and image-type enum strings are stored as integers and translated through
 * lookup tables filled in static blocks. The vCenter, stream and version references are stored as
 * DNs. Each is turned into an object cn and then into a typed id through a chain of transforms.
 * INFO_ENTITY gathers the exposed attributes against the asset object store. The static fields
 * refer to ones declared above them, so their textual order is also their initialization order.
 */
package com.solbevo.vdi.vlsi.server.utils.imagemanagement;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.MapTransform;
import com.solbevo.vdi.dal.transform.ObjectIdTransform;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.cname.vdi.utils.imagemanagement.ImageManagementAssetCName;
import com.solbevo.vdi.vlsi.server.AbstractEntityDefinition;
import com.solbevo.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.solbevo.vdi.vlsi.server.entity.ImageManagementVersionIdX;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.util.transform.TransformFactory;

import java.util.List;

public class ImageManagementAssetEntityDefinition {

   /**
    * Only static definitions live here, so instantiation is blocked.
    */
   private ImageManagementAssetEntityDefinition() {
   }

   public static final ImageManagementAssetCName.ImageManagementAssetInfoCName INFO_CNAME = new ImageManagementAssetCName.ImageManagementAssetInfoCName();
   public static final ImageManagementAssetCName.ImageManagementAssetSpecCName SPEC_CNAME = new ImageManagementAssetCName.ImageManagementAssetSpecCName();

   /**
    * Maps the raw cn, but it is not one of the attributes listed in INFO_ENTITY.
    */
   public static final AttrDefn<String> ATTR_LDAP_CN =  new AttrDefn<>("$cn", "cn",
      LDAPAttrTransform.STRING, null);

   /**
    * The MOID attributes use CName-derived API names, while the matching path attributes use
    * "$"-prefixed names.
    */
   private static final AttrDefn<String> INFO_TEMPLATE_MOID =  new AttrDefn<>(INFO_CNAME.base.vmTemplateMoid.cname(),
      "pae-VmTemplateMoid", LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> INFO_TEMPLATE_PATH =  new AttrDefn<>("$imaTemplatePath",
      "pae-VmTemplateName", LDAPAttrTransform.STRING, null);

   private static final AttrDefn<String> INFO_VM_MOID =  new AttrDefn<>(INFO_CNAME.base.vmMoid.cname(),
      "pae-ParentVmMoid", LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> INFO_VM_PATH =  new AttrDefn<>("$imaVmPath",
      "pae-ParentVmPath", LDAPAttrTransform.STRING, null);

   private static final AttrDefn<String> INFO_SNAPSHOT_MOID =  new AttrDefn<>(INFO_CNAME.base.vmSnapshotMoid.cname(),
      "pae-SnapshotMoid", LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> INFO_SNAPSHOT_PATH =  new AttrDefn<>("$imaSnapshotPath",
      "pae-SnapshotPath", LDAPAttrTransform.STRING, null);

   /**
    * The last argument is 2 here, which the status table below pairs with DELETED.
    */
   private static final AttrDefn<Integer> LDAP_STATUS = new AttrDefn<>("$imaStatus",
      "pae-ImageAssetState", LDAPAttrTransform.INT, 2);
   // map enum to int and vice versa
   private static final MapTransform<String, Integer> LDAP_STATUS_TRANSFORM = new MapTransform<>(LDAP_STATUS);

   static {
      // This block runs before INFO_STATUS is built because static initializers run in textual
      // order. For example, a stored 3 is read as "DEPLOYING_VM", and "FAILED" is written as 6.
      LDAP_STATUS_TRANSFORM.add("AVAILABLE", 1);
      LDAP_STATUS_TRANSFORM.add("DELETED", 2);
      LDAP_STATUS_TRANSFORM.add("DEPLOYING_VM", 3);
      LDAP_STATUS_TRANSFORM.add("DEPLOYMENT_DONE", 4);
      LDAP_STATUS_TRANSFORM.add("DISABLED", 5);
      LDAP_STATUS_TRANSFORM.add("FAILED", 6);
      LDAP_STATUS_TRANSFORM.add("REPLICATING", 7);
      LDAP_STATUS_TRANSFORM.add("RETRY_PENDING", 8);
      LDAP_STATUS_TRANSFORM.add("SPECIALIZING_VM", 9);
   }

   /**
    * Built on the transform instead of the LDAP attribute, so callers see the enum string rather
    * than the stored integer.
    */
   public static final AttrDefn<String> INFO_STATUS =  new AttrDefn<>(INFO_CNAME.base.status.cname(),
      LDAP_STATUS_TRANSFORM);

   /**
    * The last argument 1 pairs with FULL_CLONE in the table below.
    */
   private static final AttrDefn<Integer> LDAP_CLONE_TYPE = new AttrDefn<>("$imaCloneType",
      "pae-ImageCloneType", LDAPAttrTransform.INT, 1);
   private static final MapTransform<String, Integer> LDAP_CLONE_TYPE_TRANSFORM = new MapTransform<>(LDAP_CLONE_TYPE);

   static {
      LDAP_CLONE_TYPE_TRANSFORM.add("FULL_CLONE", 1);
      LDAP_CLONE_TYPE_TRANSFORM.add("INSTANT_CLONE", 2);
   }

   public static final AttrDefn<String> INFO_CLONE_TYPE =  new AttrDefn<>(INFO_CNAME.base.cloneType.cname(),
      LDAP_CLONE_TYPE_TRANSFORM);

   /**
    * The last argument 1 pairs with RDSH_APP in the table below.
    */
   private static final AttrDefn<Integer> LDAP_IMAGE_TYPE = new AttrDefn<>("$imaResourceType",
      "pae-ImageResourceType", LDAPAttrTransform.INT, 1);
   private static final MapTransform<String, Integer> LDAP_IMAGE_TYPE_TRANSFORM = new MapTransform<>(LDAP_IMAGE_TYPE);



   static {
      LDAP_IMAGE_TYPE_TRANSFORM.add("RDSH_APP", 1);
      LDAP_IMAGE_TYPE_TRANSFORM.add("RDSH_DESKTOP", 2);
      LDAP_IMAGE_TYPE_TRANSFORM.add("VDI_DESKTOP", 3);
   }

   public static final AttrDefn<String> INFO_IMAGE_TYPE =  new AttrDefn<>(INFO_CNAME.base.imageType.cname(),
      LDAP_IMAGE_TYPE_TRANSFORM);


   /**
    * The vCenter reference chain has three steps. First the stored DN, then the cn resolved
    * against the virtual-center store, then a VirtualCenterId. Each field wraps the one above it.
    */
   private static final LDAPAttrDefn<String> LDAP_VC_DN = new LDAPAttrDefn<>("pae-VCDN", LDAPAttrTransform.DN, null);
   public static final AttrDefn<String> VC_DN =  new AttrDefn<>("$vcDn", LDAP_VC_DN);

   private static final ObjectIdTransform VC_CN_TRANSFORM = new ObjectIdTransform(VC_DN, LocalLDAPObjectStoreFactories.VIRTUAL_CENTER);
   private static final AttrDefn<String> VC_CN = new AttrDefn<>("$vcCn", VC_CN_TRANSFORM);
   private static final VirtualCenterIdX.VirtualCenterIdTransform VC_ID_TRANSFORM = new VirtualCenterIdX.VirtualCenterIdTransform(VC_CN);

   public static final AttrDefn<VirtualCenterId> INFO_VC_ID = new AttrDefn<>(INFO_CNAME.base.virtualCenter.cname(), VC_ID_TRANSFORM);

   /**
    * The same DN, cn and id chain as for the vCenter, resolved against the image-management stream
    * store.
    */
   private static final LDAPAttrDefn<String> LDAP_STREAM_DN = new LDAPAttrDefn<>("pae-ImageStreamDN", LDAPAttrTransform.DN, null);
   public static final AttrDefn<String> STREAM_DN =  new AttrDefn<>("$imageStreamDn", LDAP_STREAM_DN);

   private static final ObjectIdTransform STREAM_CN_TRANSFORM = new ObjectIdTransform(STREAM_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM);
   private static final AttrDefn<String> STREAM_CN = new AttrDefn<>("$imageStreamCn", STREAM_CN_TRANSFORM);
   private static final ImageManagementStreamIdX.ImageManagementStreamIdTransform STREAM_ID_TRANSFORM = new ImageManagementStreamIdX.ImageManagementStreamIdTransform(STREAM_CN);

   public static final AttrDefn<ImageManagementStreamId> INFO_STREAM_ID = new AttrDefn<>(INFO_CNAME.base.imageManagementStream.cname(), STREAM_ID_TRANSFORM);

   /**
    * The same chain again for the version, except that the DN attribute here is private, unlike
    * VC_DN and STREAM_DN.
    */
   private static final LDAPAttrDefn<String> LDAP_VERSION_DN = new LDAPAttrDefn<>("pae-ImageVersionDN", LDAPAttrTransform.DN, null);
   private static final AttrDefn<String> VERSION_DN =  new AttrDefn<>("$imageVersionDn", LDAP_VERSION_DN);

   private static final ObjectIdTransform VERSION_CN_TRANSFORM = new ObjectIdTransform(VERSION_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_VERSION);
   private static final AttrDefn<String> VERSION_CN = new AttrDefn<>("$imageVersionCn", VERSION_CN_TRANSFORM);
   private static final ImageManagementVersionIdX.ImageManagementVersionIdTransform VERSION_ID_TRANSFORM = new ImageManagementVersionIdX.ImageManagementVersionIdTransform(VERSION_CN);

   public static final AttrDefn<ImageManagementVersionId> INFO_VERSION_ID = new AttrDefn<>(INFO_CNAME.base.imageManagementVersion.cname(), VERSION_ID_TRANSFORM);


   /**
    * Reads the stored name-value pairs into a list of MapEntry through the shared transform.
    */
   private static final AttrDefn<List<MapEntry>> INFO_ADDL_DETAILS =  new AttrDefn<>(INFO_CNAME.base.additionalDetails.cname(),
         "pae-NameValuePair", TransformFactory.createMapEntryListTransform(), null);

   /**
    * Lists 14 attributes. The intermediate integer, DN and cn definitions are not listed directly
    * and are reached only through the status, type and id transforms that wrap them.
    */
   public static final DALEntityDefinition INFO_ENTITY = new DALEntityDefinition(
      LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_ASSET,
      new AttrDefn<?>[] { INFO_TEMPLATE_MOID, INFO_VM_MOID, INFO_VM_PATH, INFO_SNAPSHOT_MOID, INFO_SNAPSHOT_PATH,
         INFO_TEMPLATE_PATH, INFO_STATUS, INFO_CLONE_TYPE, INFO_IMAGE_TYPE, INFO_VC_ID, INFO_STREAM_ID, INFO_VERSION_ID, INFO_ADDL_DETAILS, AbstractEntityDefinition.OBJECT_GUID }) ;

}
