/*
 * Declares, as static constants, how an image management tag's API attributes map onto LDAP
 * attributes of the tag object store, and bundles them into one entity definition. Stream and
 * version references are stored as LDAP DNs; each goes through a chain of DN attribute, then a
 * common name resolved in the matching object store, then a typed ID transform, so callers see
 * ImageManagementStreamId and ImageManagementVersionId values. Declaration order matters: static
 * fields initialize top to bottom and each link of a chain is built from fields declared above it.
 */
package com.solbevo.vdi.vlsi.server.utils.imagemanagement;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.ObjectIdTransform;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.cname.vdi.utils.imagemanagement.ImageManagementTagCName;
import com.solbevo.vdi.vlsi.server.AbstractEntityDefinition;
import com.solbevo.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.solbevo.vdi.vlsi.server.entity.ImageManagementVersionIdX;
import com.solbevo.vdi.vlsi.server.util.transform.TransformFactory;

import java.util.List;

public class ImageManagementTagEntityDefinition {

    /**
     * The private constructor stops instantiation; the class only holds constants.
     */
    private ImageManagementTagEntityDefinition() {
    }

    /**
     * INFO_CNAME supplies the public attribute names, via cname(), that key the entity attributes
     * below.
     */
    public static final ImageManagementTagCName.ImageManagementTagInfoCName INFO_CNAME = new ImageManagementTagCName.ImageManagementTagInfoCName();
    public static final ImageManagementTagCName.ImageManagementTagBaseCName BASE_CNAME = new ImageManagementTagCName.ImageManagementTagBaseCName();

    /**
     * Maps the internal name "$cn" to the LDAP cn attribute as a plain string; it is not listed in
     * INFO_ENTITY.
     */
    public static final AttrDefn<String> ATTR_LDAP_CN = new AttrDefn<String>(
            "$cn",
            "cn",
            LDAPAttrTransform.STRING,
            null,
            new LDAPAttrDefn.LDAPAttrProperty[0]);

    public static final AttrDefn<String> INFO_NAME = new AttrDefn<String>(
            INFO_CNAME.base.name.cname(),
            "pae-DisplayName",
            LDAPAttrTransform.STRING,
            null,
            new LDAPAttrDefn.LDAPAttrProperty[0]);

    /**
     * The tag stores its stream as a DN in pae-ImageStreamDN, read and written through the DN
     * transform.
     */
    private static final LDAPAttrDefn<String> LDAP_STREAM_DN = new LDAPAttrDefn<String>(
            "pae-ImageStreamDN",
            LDAPAttrTransform.DN,
            null,
            new LDAPAttrDefn.LDAPAttrProperty[0]);

    public static final AttrDefn<String> STREAM_DN = new AttrDefn<String>(
            "$imageStreamDn",
            new AttrDefn.StoreAttrDefn[]{LDAP_STREAM_DN});

    /**
     * Resolves STREAM_DN against the image management stream store to yield the stream's common
     * name, the middle step of the stream chain.
     */
    private static final ObjectIdTransform STREAM_CN_TRANSFORM = new ObjectIdTransform(
            STREAM_DN,
            LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM);

    private static final AttrDefn<String> STREAM_CN = new AttrDefn<String>(
            "$imageStreamCn",
            STREAM_CN_TRANSFORM);

    /**
     * The final step of the chain turns that common name into the typed stream ID exposed to API
     * callers as INFO_STREAM_ID.
     */
    private static final ImageManagementStreamIdX.ImageManagementStreamIdTransform STREAM_ID_TRANSFORM = new ImageManagementStreamIdX.ImageManagementStreamIdTransform(
            STREAM_CN);

    public static final AttrDefn<ImageManagementStreamId> INFO_STREAM_ID = new AttrDefn<>(
            INFO_CNAME.base.imageManagementStream.cname(),
            STREAM_ID_TRANSFORM);

    /**
     * The version reference mirrors the stream chain, using pae-ImageVersionDN and the image
     * management version store.
     */
    private static final LDAPAttrDefn<String> LDAP_VERSION_DN = new LDAPAttrDefn<String>(
            "pae-ImageVersionDN",
            LDAPAttrTransform.DN,
            null,
            new LDAPAttrDefn.LDAPAttrProperty[0]);

    private static final AttrDefn<String> VERSION_DN = new AttrDefn<String>(
            "$imageVersionDn",
            new AttrDefn.StoreAttrDefn[]{LDAP_VERSION_DN});

    private static final ObjectIdTransform VERSION_CN_TRANSFORM = new ObjectIdTransform(
            VERSION_DN,
            LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_VERSION);

    private static final AttrDefn<String> VERSION_CN = new AttrDefn<String>(
            "$imageVersionCn",
            VERSION_CN_TRANSFORM);

    private static final ImageManagementVersionIdX.ImageManagementVersionIdTransform VERSION_ID_TRANSFORM = new ImageManagementVersionIdX.ImageManagementVersionIdTransform(
            VERSION_CN);

    public static final AttrDefn<ImageManagementVersionId> INFO_VERSION_ID = new AttrDefn<>(
            INFO_CNAME.base.imageManagementVersion.cname(),
            VERSION_ID_TRANSFORM);

    /**
     * Additional details are kept in pae-NameValuePair and converted to and from a List<MapEntry>
     * by the map-entry list transform.
     */
    private static final AttrDefn<List<MapEntry>> INFO_ADDL_DETAILS = new AttrDefn<>(
            INFO_CNAME.base.additionalDetails.cname(),
            "pae-NameValuePair",
            TransformFactory.createMapEntryListTransform(),
            null,
            new LDAPAttrDefn.LDAPAttrProperty[0]);

    /**
     * Binds five attributes to the tag store; the DN and common-name definitions are not listed
     * directly but are reached through the ID transforms of INFO_STREAM_ID and INFO_VERSION_ID.
     */
    public static final DALEntityDefinition INFO_ENTITY = new DALEntityDefinition(
            LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG,
            new AttrDefn[]{
                    INFO_NAME,
                    INFO_STREAM_ID,
                    INFO_VERSION_ID,
                    INFO_ADDL_DETAILS,
                    AbstractEntityDefinition.OBJECT_GUID});
}
