/*
 * Declares how certificate SSO connector fields map onto stored LDAP attributes, and groups those
 * mappings into a read definition and a write definition over the same object store. Several
 * exposed attributes are derived rather than stored directly. ENABLED is built from a stored
 * disabled flag, and the enrollment server and domain ids are built from stored DNS strings
 * through transforms. The write definition leaves out the object GUID.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.ObjectGuidTransform;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId;
import com.solbevo.vdi.vlsi.cname.vdi.infrastructure.CertificateSSOConnectorCName;
import com.solbevo.vdi.vlsi.server.AbstractEntityDefinition;
import com.solbevo.vdi.vlsi.server.entity.CertificateSSOEnrollmentServerIdX;
import com.solbevo.vdi.vlsi.server.util.transform.NegateBooleanTransform;

import java.util.Set;

/**
 * This class provides various attribute definitions for certificate SSO connector.
 */
public class CertificateSSOConnectorEntityDefinition extends AbstractEntityDefinition {
   
   /**
    * CNAME supplies the API-facing names passed as the first argument of the mapped attributes,
    * while names beginning with "$" serve as internal keys.
    */
   private static final CertificateSSOConnectorCName.CertificateSSOConnectorInfoCName CNAME = new CertificateSSOConnectorCName.CertificateSSOConnectorInfoCName();
   /**
    * The GUID is built from STORED_OBJECT_GUID, which is inherited from AbstractEntityDefinition,
    * and it appears only in the read definition.
    */
   public static final AttrDefn<String> CERT_SSO_CONNECTOR_OBJECT_GUID = new AttrDefn<String>("$objectguid", new ObjectGuidTransform(STORED_OBJECT_GUID));
   public static final AttrDefn<String> DESCRIPTION = new AttrDefn<String>(CNAME.data.description.cname(), "description", LDAPAttrTransform.STRING, null);
   public static final AttrDefn<String> DISPLAY_NAME = new AttrDefn<String>(CNAME.data.displayName.cname(), "pae-DisplayName", LDAPAttrTransform.STRING, null);

   /**
    * This attribute is private, so callers see only ENABLED, which wraps it in
    * NegateBooleanTransform; a stored pae-Disabled of true therefore surfaces as enabled false.
    */
   private static final AttrDefn<Boolean> DISABLED_STORED = new AttrDefn<Boolean>("$disabled", "pae-Disabled", LDAPAttrTransform.BOOLEAN, true);
   public static final AttrDefn<Boolean> ENABLED = new AttrDefn<Boolean>(CNAME.data.enabled.cname(), new NegateBooleanTransform(DISABLED_STORED));

   /**
    * The primary server is stored as a DNS string in pae-CertSsoEnrollmentServer1, and
    * PRIMARY_ENROLLMENT_SERVER_ID exposes it as an id through the transform, so changes to either
    * must stay in step.
    */
   private static final AttrDefn<String> PRIMARY_ENROLLMENT_SERVER_DNS = new AttrDefn<String>("$primaryEnrollmentServerDNS", "pae-CertSsoEnrollmentServer1", LDAPAttrTransform.STRING, null);
   public static final AttrDefn<CertificateSSOEnrollmentServerId> PRIMARY_ENROLLMENT_SERVER_ID = new AttrDefn<CertificateSSOEnrollmentServerId>(CNAME.data.primaryEnrollmentServer.cname(), new CertificateSSOEnrollmentServerIdX.CertificateSSOEnrollmentServerIdTransform(PRIMARY_ENROLLMENT_SERVER_DNS));

   /**
    * The secondary server is stored as a DNS string in pae-CertSsoEnrollmentServer2 and mirrors
    * the primary pair.
    */
   private static final AttrDefn<String> SECONDARY_ENROLLMENT_SERVER_DNS = new AttrDefn<String>("$secondaryEnrollmentServerDNS", "pae-CertSsoEnrollmentServer2", LDAPAttrTransform.STRING, null);
   public static final AttrDefn<CertificateSSOEnrollmentServerId> SECONDARY_ENROLLMENT_SERVER_ID = new AttrDefn<CertificateSSOEnrollmentServerId>(CNAME.data.secondaryEnrollmentServer.cname(), new CertificateSSOEnrollmentServerIdX.CertificateSSOEnrollmentServerIdTransform(SECONDARY_ENROLLMENT_SERVER_DNS));

   /**
    * Unlike the server DNS attributes this one is public, yet it appears in neither definition
    * array; DOMAIN_ID reaches it only through ADDomainIdToDomainDNSNameTransform.
    */
   public static final AttrDefn<String> DOMAIN_DNS_NAME = new AttrDefn<String>("$domainDNSName", "pae-CertSsoDomainOrForest", LDAPAttrTransform.STRING, null);
   public static final AttrDefn<ADDomainId> DOMAIN_ID = new AttrDefn<ADDomainId>(CNAME.data.domain.cname(), new ADDomainIdToDomainDNSNameTransform(DOMAIN_DNS_NAME));

   public static final AttrDefn<String> TEMPLATE_NAME = new AttrDefn<String>(CNAME.data.templateName.cname(), "pae-CertSsoTemplate", LDAPAttrTransform.STRING, null);
   
   /**
    * This attribute is multi-valued, so it is stored through the SET transform rather than as a
    * single string.
    */
   public static final AttrDefn<Set<String>> CERTIFICATE_SERVER_NAMES = new AttrDefn<Set<String>>(CNAME.data.certificateServerNames.cname(), "pae-CertSsoCertificateServer", LDAPAttrTransform.SET, null);

   /**
    * The read definition holds the GUID plus every exposed attribute; the private "$" attributes
    * enter only through the transforms that wrap them.
    */
   public static final DALEntityDefinition CERTIFICATE_SSO_CONNECTOR_DEFN = new DALEntityDefinition(LocalLDAPObjectStoreFactories.CERTIFICATE_SSO_CONNECTOR, new AttrDefn[] {
      CERT_SSO_CONNECTOR_OBJECT_GUID,
      DESCRIPTION,
      ENABLED,
      DISPLAY_NAME,
      PRIMARY_ENROLLMENT_SERVER_ID,
      SECONDARY_ENROLLMENT_SERVER_ID,
      TEMPLATE_NAME,
      DOMAIN_ID,
      CERTIFICATE_SERVER_NAMES,
   });

   /**
    * The write definition is the same list minus the GUID, so an attribute added to only one of
    * the two arrays is either read or written, but not both.
    */
   public static final DALEntityDefinition CERTIFICATE_SSO_CONNECTOR_WRITE_DEFN = new DALEntityDefinition(LocalLDAPObjectStoreFactories.CERTIFICATE_SSO_CONNECTOR, new AttrDefn[] {
      DESCRIPTION,
      ENABLED,
      DISPLAY_NAME,
      PRIMARY_ENROLLMENT_SERVER_ID,
      SECONDARY_ENROLLMENT_SERVER_ID,
      TEMPLATE_NAME,
      DOMAIN_ID,
      CERTIFICATE_SERVER_NAMES,
   });
}
