/*
 * Declares the DAL attribute and entity definitions that map RCX client and RCX server data to
 * LDAP attributes; each nested class fills its final fields in a static initializer. Plain string
 * and integer fields map straight to one LDAP attribute. Certificate thumbprint lists go through a
 * private transform instead: a hidden "$thumbprintsStored" attribute holds the LDAP list of
 * strings, and the public thumbprint attribute converts between that list and
 * CertificateThumbprint objects. The entity definitions then bind chosen attributes to an LDAP
 * object store factory.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrDefn.StoreAttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn.LDAPAttrProperty;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate.CertificateThumbprint;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.RCXCName.RCXClientSpecCName;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.RCXCName.RCXServerInfoCName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RCXEntityDefinition {
   /**
    * Used by the thumbprint transform to report, at debug level, stored strings it cannot parse.
    */
   private static final Logger log = Logger.getLogger(RCXEntityDefinition.class);
   public static final AttrDefn<List<String>> RCX_CLIENT_CERTIFICATE_THUMBPRINTS_STORED = null;

   private RCXEntityDefinition() {
   }

   /**
    * RCX client attributes, keyed by the client spec's cnames and bound to the RCX client store
    * factory.
    */
   public static class RCXClient {
      private static final RCXClientSpecCName INFO = new RCXClientSpecCName();
      public static final AttrDefn<String> RCX_CLIENT_NAME;
      public static final AttrDefn<String> RCX_CLIENT_IP;
      public static final AttrDefn<List<String>> RCX_CLIENT_CERTIFICATE_THUMBPRINTS_STORED;
      public static final AttrDefn<List<CertificateThumbprint>> RCX_CLIENT_CERTIFICATE_THUMBPRINTS;
      public static final DALEntityDefinition RCX_CLIENT_ENTITY;

      static {
         RCX_CLIENT_NAME = new AttrDefn(INFO.name.cname(), "cn", LDAPAttrTransform.STRING, (Object)null, new LDAPAttrProperty[0]);
         RCX_CLIENT_IP = new AttrDefn(INFO.address.cname(), "pae-RCXClientIP", LDAPAttrTransform.STRING, (Object)null, new LDAPAttrProperty[0]);
         // The raw strings live in the pae-SSLTrustAnchor LDAP list attribute under the name
         // "$thumbprintsStored", which is read and written through the thumbprint attribute's
         // transform.
         RCX_CLIENT_CERTIFICATE_THUMBPRINTS_STORED = new AttrDefn("$thumbprintsStored", new StoreAttrDefn[]{new LDAPAttrDefn("pae-SSLTrustAnchor", LDAPAttrTransform.LIST, (Object)null, new LDAPAttrProperty[0])});
         // Declared with only the transform and no LDAP name of its own, so its value is derived
         // from the stored list above.
         RCX_CLIENT_CERTIFICATE_THUMBPRINTS = new AttrDefn(INFO.thumbprints.cname(), new RCXEntityDefinition.CertificateThumbprintTransform(RCX_CLIENT_CERTIFICATE_THUMBPRINTS_STORED));
         // The client entity binds the address and thumbprint attributes to the RCX client
         // factory.
         RCX_CLIENT_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.RCX_CLIENT, new AttrDefn[]{RCX_CLIENT_IP, RCX_CLIENT_CERTIFICATE_THUMBPRINTS});
      }
   }

   public static class RCXServer {
      private static final RCXServerInfoCName INFO = new RCXServerInfoCName();
      public static final AttrDefn<String> RCX_SERVER_HOST;
      public static final AttrDefn<Integer> RCX_SERVER_PORT;
      public static final AttrDefn<String> RCX_SERVER_STATUS;
      public static final AttrDefn<String> RCX_SERVER_VERSION;
      public static final AttrDefn<List<String>> RCX_SERVER_CERTIFICATE_THUMBPRINTS_STORED;
      public static final AttrDefn<List<CertificateThumbprint>> RCX_SERVER_CERTIFICATE_THUMBPRINTS;
      public static final DALEntityDefinition RCX_SERVER_ENTITY;

      static {
         RCX_SERVER_HOST = new AttrDefn(INFO.host.cname(), "pae-RCXServerHost", LDAPAttrTransform.STRING, (Object)null, new LDAPAttrProperty[0]);
         RCX_SERVER_PORT = new AttrDefn(INFO.port.cname(), "pae-RCXServerPort", LDAPAttrTransform.INT, (Object)null, new LDAPAttrProperty[0]);
         // Status passes "UNKNOWN" as the fourth argument, where the other attributes pass null.
         RCX_SERVER_STATUS = new AttrDefn(INFO.status.cname(), "pae-RCXServerStatus", LDAPAttrTransform.STRING, "UNKNOWN", new LDAPAttrProperty[0]);
         RCX_SERVER_VERSION = new AttrDefn(INFO.version.cname(), "pae-RCXServerVersion", LDAPAttrTransform.STRING, (Object)null, new LDAPAttrProperty[0]);
         RCX_SERVER_CERTIFICATE_THUMBPRINTS_STORED = new AttrDefn("$thumbprintsStored", new StoreAttrDefn[]{new LDAPAttrDefn("pae-RCXServerCertificateThumbprints", LDAPAttrTransform.LIST, (Object)null, new LDAPAttrProperty[0])});
         RCX_SERVER_CERTIFICATE_THUMBPRINTS = new AttrDefn(INFO.thumbprints.cname(), new CertificateThumbprintTransform(RCX_SERVER_CERTIFICATE_THUMBPRINTS_STORED));
         // The server entity uses the server-properties factory and binds host, port, thumbprints,
         // status and version.
         RCX_SERVER_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.SERVER_PROPERTIES, new AttrDefn[]{RCX_SERVER_HOST, RCX_SERVER_PORT, RCX_SERVER_CERTIFICATE_THUMBPRINTS, RCX_SERVER_STATUS, RCX_SERVER_VERSION});
      }
   }

   /**
    * Converts between CertificateThumbprint objects and the stored list of "thumbprint#algorithm"
    * strings, one string per thumbprint.
    */
   private static class CertificateThumbprintTransform extends AbstractSingleAttrTransform<List<CertificateThumbprint>, List<String>> {
      /**
       * Separator between the thumbprint and the algorithm in each stored string.
       */
      public static final String DELIMITER = "#";

      public CertificateThumbprintTransform(AttrDefn<List<String>> delegate) {
         super(delegate);
      }

      @Override
      protected List<String> update(List<CertificateThumbprint> newValue, List<String> storedValue) {
         if (newValue == null) {
            return null;
         } else {
            List<String> retVal = new ArrayList();
            Iterator it = newValue.iterator();

            while(it.hasNext()) {
               CertificateThumbprint value = (CertificateThumbprint)it.next();
               if (value != null) {
                  String sslCertThumbprint = value.sslCertThumbprint;
                  String sslCertThumbprintAlgorithm = value.sslCertThumbprintAlgorithm;
                  // String concatenation writes a null field as the text "null".
                  String result = sslCertThumbprint + "#" + sslCertThumbprintAlgorithm;
                  retVal.add(result);
               }
            }

            return retVal;
         }
      }

      @Override
      protected List<CertificateThumbprint> get(List<String> storedValue) {
         if (storedValue == null) {
            return null;
         } else {
            List<CertificateThumbprint> retVal = new ArrayList(storedValue.size());
            Iterator it = storedValue.iterator();

            while(it.hasNext()) {
               String value = (String)it.next();
               String[] split = value.split("#");
               // Only exactly two parts are accepted: "AB:CD#SHA-256" parses. A string with no
               // "#", with a second "#", or ending in "#" (split drops the trailing empty part) is
               // logged and skipped, so the result can be shorter than the stored list.
               if (split.length == 2) {
                  CertificateThumbprint certThumbprint = new CertificateThumbprint();
                  String sslCertThumbprint = split[0];
                  String sslCertThumbprintAlgorithm = split[1];
                  certThumbprint.sslCertThumbprint = sslCertThumbprint;
                  certThumbprint.sslCertThumbprintAlgorithm = sslCertThumbprintAlgorithm;
                  retVal.add(certThumbprint);
               } else {
                  RCXEntityDefinition.log.debug("Invalid values for certificate thumbprint and algorithm in LDAP: {}", new Object[]{value});
               }
            }

            return retVal;
         }
      }
   }
}
