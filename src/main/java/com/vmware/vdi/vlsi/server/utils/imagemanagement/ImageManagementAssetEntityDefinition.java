package com.vmware.vdi.vlsi.server.utils.imagemanagement;

import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.DN;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.INT;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.STRING;
import static com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_ASSET;
import static com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM;
import static com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_VERSION;
import static com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories.VIRTUAL_CENTER;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.dal.transform.ObjectIdTransform;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.vdi.utils.imagemanagement.ImageManagementAssetCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementVersionIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.transform.TransformFactory;

import java.util.List;

public class ImageManagementAssetEntityDefinition {

   public static final ImageManagementAssetCName.ImageManagementAssetInfoCName INFO_CNAME = new ImageManagementAssetCName.ImageManagementAssetInfoCName();
   public static final ImageManagementAssetCName.ImageManagementAssetSpecCName SPEC_CNAME = new ImageManagementAssetCName.ImageManagementAssetSpecCName();

   /**
    * Holds only static definitions, so no instances are made.
    */
   private ImageManagementAssetEntityDefinition() {

   }

   /**
    * Maps the LDAP cn attribute; it is public but is not one of the attributes listed in
    * INFO_ENTITY.
    */
   public static final AttrDefn<String> ATTR_LDAP_CN = new AttrDefn<String>("$cn", "cn", STRING,
         null);

   /**
    * The MOID attributes take their API names from INFO_CNAME, while the path attributes use
    * "$"-prefixed names; each reads one LDAP string attribute with a null fourth argument.
    */
   private static final AttrDefn<String> INFO_TEMPLATE_MOID = new AttrDefn<String>(
         INFO_CNAME.base.vmTemplateMoid.cname(), "pae-VmTemplateMoid", STRING, null);
   public static final AttrDefn<String> INFO_TEMPLATE_PATH = new AttrDefn<String>(
         "$imaTemplatePath", "pae-VmTemplateName", STRING, null);
   private static final AttrDefn<String> INFO_VM_MOID = new AttrDefn<String>(
         INFO_CNAME.base.vmMoid.cname(), "pae-ParentVmMoid", STRING, null);
   public static final AttrDefn<String> INFO_VM_PATH = new AttrDefn<String>("$imaVmPath",
         "pae-ParentVmPath", STRING, null);
   private static final AttrDefn<String> INFO_SNAPSHOT_MOID = new AttrDefn<String>(
         INFO_CNAME.base.vmSnapshotMoid.cname(), "pae-SnapshotMoid", STRING, null);
   public static final AttrDefn<String> INFO_SNAPSHOT_PATH = new AttrDefn<String>(
         "$imaSnapshotPath", "pae-SnapshotPath", STRING, null);

   /**
    * Status is stored as an integer in pae-ImageAssetState; the fourth argument, 2, is the value
    * paired with "DELETED" in the table below.
    */
   private static final AttrDefn<Integer> LDAP_STATUS = new AttrDefn<Integer>("$imaStatus", "pae-ImageAssetState", INT, 2);

   private static final MapTransform<String, Integer> LDAP_STATUS_TRANSFORM =
         new MapTransform<String, Integer>(
               LDAP_STATUS);
   static {

      // Static initializers run in textual order, so these pairs are added before INFO_STATUS is
      // built on this transform.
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
    * Exposes the stored integer under its name from the table; for example, a stored 7 reads as
    * "REPLICATING".
    */
   public static final AttrDefn<String> INFO_STATUS = new AttrDefn<String>(
         INFO_CNAME.base.status.cname(), LDAP_STATUS_TRANSFORM);

   /**
    * The fourth argument, 1, is paired with "FULL_CLONE" below.
    */
   private static final AttrDefn<Integer> LDAP_CLONE_TYPE = new AttrDefn<Integer>("$imaCloneType",
         "pae-ImageCloneType", INT, 1);

   private static final MapTransform<String, Integer> LDAP_CLONE_TYPE_TRANSFORM =
         new MapTransform<String, Integer>(LDAP_CLONE_TYPE);
   static {
      LDAP_CLONE_TYPE_TRANSFORM.add("FULL_CLONE", 1);
      LDAP_CLONE_TYPE_TRANSFORM.add("INSTANT_CLONE", 2);
   }

   public static final AttrDefn<String> INFO_CLONE_TYPE = new AttrDefn<String>(
         INFO_CNAME.base.cloneType.cname(), LDAP_CLONE_TYPE_TRANSFORM);

   /**
    * The fourth argument, 1, is paired with "RDSH_APP" below; the three image types are stored as
    * 1 to 3.
    */
   private static final AttrDefn<Integer> LDAP_IMAGE_TYPE = new AttrDefn<Integer>("$imaResourceType",
         "pae-ImageResourceType", INT, 1);

   private static final MapTransform<String, Integer> LDAP_IMAGE_TYPE_TRANSFORM = new MapTransform<String, Integer>(
         LDAP_IMAGE_TYPE);
   static {
      LDAP_IMAGE_TYPE_TRANSFORM.add("RDSH_APP", 1);
      LDAP_IMAGE_TYPE_TRANSFORM.add("RDSH_DESKTOP", 2);
      LDAP_IMAGE_TYPE_TRANSFORM.add("VDI_DESKTOP", 3);
   }

   public static final AttrDefn<String> INFO_IMAGE_TYPE = new AttrDefn<String>(
         INFO_CNAME.base.imageType.cname(), LDAP_IMAGE_TYPE_TRANSFORM);

   /**
    * Start of the virtual center reference chain: the pae-VCDN attribute is read as a DN, with no
    * default.
    */
   private static final LDAPAttrDefn<String> LDAP_VC_DN = new LDAPAttrDefn<String>("pae-VCDN", DN, null);

   public static final AttrDefn<String> VC_DN = new AttrDefn<String>("$vcDn", LDAP_VC_DN);

   /**
    * Derives the "$vcCn" value from VC_DN using the VIRTUAL_CENTER store factory; VC_ID_TRANSFORM
    * then wraps that value as a VirtualCenterId.
    */
   private static final ObjectIdTransform VC_CN_TRANSFORM = new ObjectIdTransform(VC_DN,
         VIRTUAL_CENTER);

   private static final AttrDefn<String> VC_CN = new AttrDefn<String>("$vcCn", VC_CN_TRANSFORM);

   private static final VirtualCenterIdX.VirtualCenterIdTransform VC_ID_TRANSFORM = new VirtualCenterIdX.VirtualCenterIdTransform(
         VC_CN);

   public static final AttrDefn<VirtualCenterId> INFO_VC_ID = new AttrDefn<VirtualCenterId>(
         INFO_CNAME.base.virtualCenter.cname(), VC_ID_TRANSFORM);

   /**
    * The stream reference uses the same three-step chain as the virtual center: a DN attribute, an
    * ObjectIdTransform over the IMAGE_MANAGEMENT_STREAM factory, and then the typed stream id
    * transform.
    */
   private static final LDAPAttrDefn<String> LDAP_STREAM_DN = new LDAPAttrDefn<String>(
         "pae-ImageStreamDN", DN, null);

   public static final AttrDefn<String> STREAM_DN = new AttrDefn<String>("$imageStreamDn",
         LDAP_STREAM_DN);

   private static final ObjectIdTransform STREAM_CN_TRANSFORM = new ObjectIdTransform(STREAM_DN,
         IMAGE_MANAGEMENT_STREAM);

   private static final AttrDefn<String> STREAM_CN = new AttrDefn<String>("$imageStreamCn",
         STREAM_CN_TRANSFORM);

   private static final ImageManagementStreamIdX.ImageManagementStreamIdTransform STREAM_ID_TRANSFORM = new ImageManagementStreamIdX.ImageManagementStreamIdTransform(
         STREAM_CN);

   public static final AttrDefn<ImageManagementStreamId> INFO_STREAM_ID =
         new AttrDefn<ImageManagementStreamId>(INFO_CNAME.base.imageManagementStream.cname(),
               STREAM_ID_TRANSFORM);

   /**
    * The version reference follows the same chain over IMAGE_MANAGEMENT_VERSION; unlike VC_DN and
    * STREAM_DN, its DN definition is private.
    */
   private static final LDAPAttrDefn<String> LDAP_VERSION_DN = new LDAPAttrDefn<String>(
         "pae-ImageVersionDN", DN, null);

   private static final AttrDefn<String> VERSION_DN = new AttrDefn<String>("$imageVersionDn",
         LDAP_VERSION_DN);

   private static final ObjectIdTransform VERSION_CN_TRANSFORM = new ObjectIdTransform(VERSION_DN,
         IMAGE_MANAGEMENT_VERSION);

   private static final AttrDefn<String> VERSION_CN = new AttrDefn<String>("$imageVersionCn",
         VERSION_CN_TRANSFORM);

   private static final ImageManagementVersionIdX.ImageManagementVersionIdTransform VERSION_ID_TRANSFORM =
         new ImageManagementVersionIdX.ImageManagementVersionIdTransform(VERSION_CN);

   public static final AttrDefn<ImageManagementVersionId> INFO_VERSION_ID =
         new AttrDefn<ImageManagementVersionId>(INFO_CNAME.base.imageManagementVersion.cname(),
               VERSION_ID_TRANSFORM);

   /**
    * Reads the multi-valued pae-NameValuePair attribute and converts it to a list of MapEntry
    * through the shared map entry list transform.
    */
   private static final AttrDefn<List<MapEntry>> INFO_ADDL_DETAILS =
         new AttrDefn<List<MapEntry>>(INFO_CNAME.base.additionalDetails.cname(), "pae-NameValuePair",
               TransformFactory.createMapEntryListTransform(), null);

   /**
    * Lists fourteen attributes, the thirteen info definitions above plus the shared object GUID.
    * The DN and "$...Cn" definitions are not listed and are reached only through the id transforms
    * that build on them.
    */
   public static final DALEntityDefinition INFO_ENTITY =
         new DALEntityDefinition(
               IMAGE_MANAGEMENT_ASSET,
               new AttrDefn[] { INFO_TEMPLATE_MOID, INFO_VM_MOID, INFO_VM_PATH, INFO_SNAPSHOT_MOID,
                     INFO_SNAPSHOT_PATH, INFO_TEMPLATE_PATH, INFO_STATUS, INFO_CLONE_TYPE,
                     INFO_IMAGE_TYPE, INFO_VC_ID, INFO_STREAM_ID, INFO_VERSION_ID,
                     INFO_ADDL_DETAILS, AbstractEntityDefinition.OBJECT_GUID });
}
