/*
 * Declares how an image management version maps to LDAP attributes for the data access layer. Each
 * AttrDefn pairs a field name from the version info type, or an internal "$" name, with an LDAP
 * attribute and a transform, and some definitions build on others: the stream id is stored as a
 * DN, turned into an object id, then into an ImageManagementStreamId.
 * IMAGE_MANAGEMENT_VERSION_INFO_ENTITY gathers the attributes read and written for a version, and
 * the public attributes are also used in filters.
 */
package com.vmware.vdi.vlsi.server.utils.imagemanagement;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.dal.transform.ObjectIdTransform;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.vdi.utils.imagemanagement.ImageManagementVersionCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.vmware.vdi.vlsi.server.util.transform.TransformFactory;

import java.util.List;

public class ImageManagementVersionEntityDefinition {
  // Disallow instantiation.
  private ImageManagementVersionEntityDefinition() { };

  /**
   * Source of field names; each cname() call yields the key under which the matching info field is
   * mapped.
   */
  private static final ImageManagementVersionCName.ImageManagementVersionInfoCName INFO =
      new ImageManagementVersionCName.ImageManagementVersionInfoCName();

  /**
   * Not in the entity list; exposes the LDAP cn so a filter can match a version by its internal
   * id, as the duplicate-name check does with NotEquals.
   */
  public static final AttrDefn< String> ATTR_LDAP_CN =
      new AttrDefn<>("$cn", "cn", LDAPAttrTransform.STRING, null);

  public static final AttrDefn< String> INFO_NAME =
          new AttrDefn<>(INFO.base.name.cname(),
                  "pae-DisplayName", LDAPAttrTransform.STRING, null);

  private static final AttrDefn<String> INFO_DESCRIPTION =
          new AttrDefn<>(INFO.base.description.cname(),
                  "description", LDAPAttrTransform.STRING, null);

  /**
   * Raw integer form of the status in pae-ImageVersionStatus; its last argument is 5, which the
   * map below pairs with DISABLED.
   */
  private static final AttrDefn<Integer> IMAGE_VERSION_STATUS_TYPE_STORED =
      new AttrDefn<Integer>("$imageManagementVersionStatus", "pae-ImageVersionStatus", LDAPAttrTransform.INT, 5);

  private static final MapTransform<String, Integer> IMAGE_VERSION_STATUS_TYPE_TRANSFORM =
      new MapTransform<>(IMAGE_VERSION_STATUS_TYPE_STORED);

  static {
    // Static initialisers run in textual order, so every status name is registered with its stored
    // code before IMAGE_VERSION_STATUS_TYPE below wraps this map; for example "PUBLISHING" is kept
    // as 8.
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
   * Status as it appears on the info type: a string name, converted through the map to and from
   * the stored integer.
   */
  public static final AttrDefn<String> IMAGE_VERSION_STATUS_TYPE =
      new AttrDefn<String>(INFO.base.status.cname(), IMAGE_VERSION_STATUS_TYPE_TRANSFORM);

  private static final AttrDefn<List<MapEntry>>  IMAGE_MANAGEMENT_VERSION_ADDL_DETAILS =
          new AttrDefn<>(INFO.base.additionalDetails.cname(), "pae-NameValuePair", TransformFactory.createMapEntryListTransform(), null);

  /**
   * This and the next definition share the internal name "$imageManagementStreamId"; this one
   * holds the raw DN from pae-ImageStreamDN.
   */
  private static final AttrDefn<String> IMAGE_MANAGEMENT_STREAM_DN =
          new AttrDefn<String>("$imageManagementStreamId", "pae-ImageStreamDN", LDAPAttrTransform.DN, null);

  /**
   * Resolves that stored DN to an object id within the image management stream store.
   */
  private static final AttrDefn<String> IMAGE_MANAGEMENT_STREAM_OBJECT_ID =
          new AttrDefn<String>("$imageManagementStreamId", new ObjectIdTransform(IMAGE_MANAGEMENT_STREAM_DN,
                                                                                 LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM));

  /**
   * Last stage of the chain, turning the object id into the ImageManagementStreamId on the info;
   * stream listing and the name check filter on it.
   */
  public static final AttrDefn< ImageManagementStreamId> INFO_IMAGE_MANAGEMENT_STREAM_ID =
          new AttrDefn<>(INFO.base.imageManagementStream.cname(),
                         new ImageManagementStreamIdX.ImageManagementStreamIdTransform(IMAGE_MANAGEMENT_STREAM_OBJECT_ID));

  /**
   * Attributes mapped for a version in the version store; OBJECT_GUID comes from
   * AbstractEntityDefinition.
   */
  public static final DALEntityDefinition IMAGE_MANAGEMENT_VERSION_INFO_ENTITY =
              new DALEntityDefinition(LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_VERSION,
                                      INFO_NAME,
                                      IMAGE_VERSION_STATUS_TYPE,
                                      INFO_IMAGE_MANAGEMENT_STREAM_ID,
                                      IMAGE_MANAGEMENT_VERSION_ADDL_DETAILS,
                                      INFO_DESCRIPTION,
                                      AbstractEntityDefinition.OBJECT_GUID);
}
