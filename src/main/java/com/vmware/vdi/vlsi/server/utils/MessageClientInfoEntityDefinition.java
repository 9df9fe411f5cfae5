/*
 * Describes how message client records are mapped to the local LDAP MESSAGE_CLIENTS store: two
 * multi-valued attributes, one for PEM certificates and one for their SHA-256 thumbprints, both
 * converted with the LIST transform. The entity definition built from them is what managers use to
 * obtain an object store and read or write these fields.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.vlsi.cname.vdi.utils.MessageClientCName;

import java.util.List;

public final class MessageClientInfoEntityDefinition {
   /**
    * A private constructor keeps this holder of static definitions from being instantiated.
    */
   private MessageClientInfoEntityDefinition() {}

   private static final MessageClientCName.MessageClientInfoCName MESSAGE_CLIENT_INFO_CNAME = new MessageClientCName.MessageClientInfoCName();

   /**
    * The field name is taken from the message client info cname, so reading a record fills the
    * pemCertificates field of the info object.
    */
   static final AttrDefn<List<String>> CERTIFICATES = new AttrDefn<List<String>>(
      /* fieldName */ MESSAGE_CLIENT_INFO_CNAME.pemCertificates.cname(),
      /* attribute */ "pae-SwiftmqSSLCertificates",
      /* transformer */ LDAPAttrTransform.LIST,
      null,
      new LDAPAttrDefn.LDAPAttrProperty[0]
   );
   /**
    * The thumbprint list is stored parallel to CERTIFICATES, so index i in one list refers to the
    * same certificate as index i in the other.
    */
   static final AttrDefn<List<String>> SHA256_THUMBPRINTS = new AttrDefn<List<String>>(
      /* fieldName */ "sha256Thumbprints",
      /* attribute */ "pae-SwiftmqSSLThumbprints",
      /* transformer */ LDAPAttrTransform.LIST,
      null,
      new LDAPAttrDefn.LDAPAttrProperty[0]
   );

   /**
    * Only these two attributes are mapped; the client type and uuid are not stored here and are
    * instead recovered from the record's cn.
    */
   public static final DALEntityDefinition MESSAGE_CLIENT_INFO_ENTITY = new DALEntityDefinition(
         LocalLDAPObjectStoreFactories.MESSAGE_CLIENTS,
         new AttrDefn[]{CERTIFICATES,
         SHA256_THUMBPRINTS});
}
