/*
 * Defines how an image-management tag is read from and written to LDAP, as static attribute
 * definitions gathered into one DAL entity definition. Stream and version references each go
 * through a chain: a DN attribute, then an ObjectIdTransform against the matching object store to
 * get a CN, then a transform to a typed id. Each definition refers only to fields declared above
 * it.
 */
package com.vmware.vdi.vlsi.server.utils.imagemanagement;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.ObjectIdTransform;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.vdi.utils.imagemanagement.ImageManagementTagCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementVersionIdX;
import com.vmware.vdi.vlsi.server.util.transform.TransformFactory;

import java.util.List;

public class ImageManagementTagEntityDefinition {

	public static final ImageManagementTagCName.ImageManagementTagInfoCName INFO_CNAME = new ImageManagementTagCName.ImageManagementTagInfoCName();

	public static final ImageManagementTagCName.ImageManagementTagBaseCName BASE_CNAME = new ImageManagementTagCName.ImageManagementTagBaseCName();

	/**
	 * Only static definitions live here, so no instances are created.
	 */
	private ImageManagementTagEntityDefinition() {

	}

	/**
	 * Names starting with $ are internal keys, unlike INFO_NAME below, whose name comes from the
	 * tag CName.
	 */
	public static final AttrDefn<String> ATTR_LDAP_CN = new AttrDefn<String>(
			"$cn", "cn", LDAPAttrTransform.STRING, null);

	public static final AttrDefn<String> INFO_NAME = new AttrDefn<String>(
			INFO_CNAME.base.name.cname(), "pae-DisplayName", LDAPAttrTransform.STRING, null);

	private final static LDAPAttrDefn<String> LDAP_STREAM_DN = new LDAPAttrDefn<String>(
			"pae-ImageStreamDN", LDAPAttrTransform.DN, null);

	/**
	 * Public first link of the stream chain, wrapping the LDAP DN attribute rather than naming an
	 * LDAP attribute directly.
	 */
	public static final AttrDefn<String> STREAM_DN = new AttrDefn<String>(
			"$imageStreamDn", LDAP_STREAM_DN);

	/**
	 * Turns the stream DN into a CN using the image-management stream store, so STREAM_CN can feed
	 * the id transform.
	 */
	private static final ObjectIdTransform STREAM_CN_TRANSFORM = new ObjectIdTransform(
			STREAM_DN,
			LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM);

	private static final AttrDefn<String> STREAM_CN = new AttrDefn<String>(
			"$imageStreamCn", STREAM_CN_TRANSFORM);

	private final static ImageManagementStreamIdX.ImageManagementStreamIdTransform STREAM_ID_TRANSFORM = new ImageManagementStreamIdX.ImageManagementStreamIdTransform(
			STREAM_CN);

	/**
	 * The last link of the stream chain, exposed under the stream CName.
	 */
	public static final AttrDefn<ImageManagementStreamId> INFO_STREAM_ID = new AttrDefn<ImageManagementStreamId>(
			INFO_CNAME.base.imageManagementStream.cname(), STREAM_ID_TRANSFORM);

	/**
	 * The version chain mirrors the stream chain step for step, but against the version store and
	 * with every link private except the final id.
	 */
	private final static LDAPAttrDefn<String> LDAP_VERSION_DN = new LDAPAttrDefn<String>(
			"pae-ImageVersionDN", LDAPAttrTransform.DN, null);

	private static final AttrDefn<String> VERSION_DN = new AttrDefn<String>(
			"$imageVersionDn", LDAP_VERSION_DN);

	private static final ObjectIdTransform VERSION_CN_TRANSFORM = new ObjectIdTransform(
			VERSION_DN,
			LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_VERSION);

	private static final AttrDefn<String> VERSION_CN = new AttrDefn<String>(
			"$imageVersionCn", VERSION_CN_TRANSFORM);

	private static final ImageManagementVersionIdX.ImageManagementVersionIdTransform VERSION_ID_TRANSFORM = new ImageManagementVersionIdX.ImageManagementVersionIdTransform(
			VERSION_CN);
	public static final AttrDefn<ImageManagementVersionId> INFO_VERSION_ID = new AttrDefn<ImageManagementVersionId>(
			INFO_CNAME.base.imageManagementVersion.cname(), VERSION_ID_TRANSFORM);

	/**
	 * Stored LDAP name-value pairs become a list of MapEntry objects through the shared transform
	 * factory.
	 */
	private final static AttrDefn<List<MapEntry>> INFO_ADDL_DETAILS = new AttrDefn<List<MapEntry>>(
			INFO_CNAME.base.additionalDetails.cname(), "pae-NameValuePair",
			TransformFactory.createMapEntryListTransform(), null);

	/**
	 * The entity groups the tag attributes for the tag store, plus the shared object GUID
	 * attribute.
	 */
	public static final DALEntityDefinition INFO_ENTITY = new DALEntityDefinition(
			LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG, INFO_NAME,
			INFO_STREAM_ID, INFO_VERSION_ID, INFO_ADDL_DETAILS, AbstractEntityDefinition.OBJECT_GUID);
}
