/*
 * Declares how a certificate SSO connector's fields map onto attributes of its LDAP entry. Several
 * API fields are computed from stored attributes through transforms: enabled is the negation of a
 * stored disabled flag, the two enrollment server ids are built from stored server values, and the
 * domain id is built from a stored domain or forest name. Two entity definitions share these
 * attributes, one for reading that includes the object GUID and one for writing that leaves it
 * out.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.CertificateSSOConnectorCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.entity.CertificateSSOEnrollmentServerIdX;
import com.vmware.vdi.vlsi.server.util.transform.NegateBooleanTransform;

import java.util.Set;

public class CertificateSSOConnectorEntityDefinition extends
      AbstractEntityDefinition {

   private static final CertificateSSOConnectorCName.CertificateSSOConnectorInfoCName CNAME =
         new CertificateSSOConnectorCName.CertificateSSOConnectorInfoCName();

   /**
    * Derived from STORED_OBJECT_GUID, which is inherited from the base definition. It appears only
    * in the read definition.
    */
   public static final AttrDefn<String> CERT_SSO_CONNECTOR_OBJECT_GUID =
         new AttrDefn<String>("$objectguid", new ObjectGuidTransform(
               STORED_OBJECT_GUID));
   
   public static final AttrDefn<String> DESCRIPTION =
      new AttrDefn<String>(
         CNAME.data.description.cname(),
         "description",
         LDAPAttrTransform.STRING,
         null);

   public static final AttrDefn<String> DISPLAY_NAME =
      new AttrDefn<String>(
         CNAME.data.displayName.cname(),
         "pae-DisplayName",
         LDAPAttrTransform.STRING,
         null);

   /**
    * Stored as a disabled flag; only ENABLED, which negates it, is listed in the entity
    * definitions.
    */
   private static final AttrDefn<Boolean> DISABLED_STORED =
         new AttrDefn<Boolean>(
               "$disabled",
               "pae-Disabled",
               LDAPAttrTransform.BOOLEAN,
               Boolean.TRUE);

   /**
    * For example, a stored pae-Disabled of false surfaces here as enabled true.
    */
   public static final AttrDefn<Boolean> ENABLED =
         new AttrDefn<Boolean>(
               CNAME.data.enabled.cname(),
               new NegateBooleanTransform(DISABLED_STORED));

   /**
    * The primary and secondary servers live in separate attributes ending in 1 and 2. These raw
    * values stay private and are reached only through the id transforms below.
    */
   private static final AttrDefn<String> PRIMARY_ENROLLMENT_SERVER_DNS =
         new AttrDefn<String>(
               "$primaryEnrollmentServerDNS",
               "pae-CertSsoEnrollmentServer1",
               LDAPAttrTransform.STRING,
               null);

   public static final AttrDefn<CertificateSSOEnrollmentServerId> PRIMARY_ENROLLMENT_SERVER_ID =
         new AttrDefn<CertificateSSOEnrollmentServerId>(
               CNAME.data.primaryEnrollmentServer.cname(),
               new CertificateSSOEnrollmentServerIdX.CertificateSSOEnrollmentServerIdTransform(
                     PRIMARY_ENROLLMENT_SERVER_DNS));

   private static final AttrDefn<String> SECONDARY_ENROLLMENT_SERVER_DNS =
         new AttrDefn<String>(
               "$secondaryEnrollmentServerDNS",
               "pae-CertSsoEnrollmentServer2",
               LDAPAttrTransform.STRING,
               null);

   public static final AttrDefn<CertificateSSOEnrollmentServerId> SECONDARY_ENROLLMENT_SERVER_ID =
         new AttrDefn<CertificateSSOEnrollmentServerId>(
               CNAME.data.secondaryEnrollmentServer.cname(),
               new CertificateSSOEnrollmentServerIdX.CertificateSSOEnrollmentServerIdTransform(
                     SECONDARY_ENROLLMENT_SERVER_DNS));

   /**
    * Public, unlike the enrollment server attributes, yet not listed in either definition;
    * DOMAIN_ID is built on it.
    */
   public static final AttrDefn<String> DOMAIN_DNS_NAME =
         new AttrDefn<String>(
               "$domainDNSName",
               "pae-CertSsoDomainOrForest",
               LDAPAttrTransform.STRING,
               null);

   public static final AttrDefn<ADDomainId> DOMAIN_ID =
         new AttrDefn<ADDomainId>(
               CNAME.data.domain.cname(),
               new ADDomainIdToDomainDNSNameTransform(DOMAIN_DNS_NAME));
   
   public static final AttrDefn<String> TEMPLATE_NAME =
         new AttrDefn<String>(
               CNAME.data.templateName.cname(),
               "pae-CertSsoTemplate",
               LDAPAttrTransform.STRING,
               null);

   /**
    * Kept as a Set, so repeated server names collapse into one entry.
    */
   public static final AttrDefn<Set<String>> CERTIFICATE_SERVER_NAMES =
         new AttrDefn<Set<String>>(
               CNAME.data.certificateServerNames.cname(),
               "pae-CertSsoCertificateServer",
               LDAPAttrTransform.SET,
               null);

   public static final DALEntityDefinition CERTIFICATE_SSO_CONNECTOR_DEFN =
         new DALEntityDefinition(
               LocalLDAPObjectStoreFactories.CERTIFICATE_SSO_CONNECTOR,
               CERT_SSO_CONNECTOR_OBJECT_GUID,
               DESCRIPTION,
               ENABLED,
               DISPLAY_NAME,
               PRIMARY_ENROLLMENT_SERVER_ID,
               SECONDARY_ENROLLMENT_SERVER_ID,
               TEMPLATE_NAME,
               DOMAIN_ID,
               CERTIFICATE_SERVER_NAMES);

   /**
    * Holds the same attributes as the read definition minus the object GUID, so writing through it
    * leaves the GUID untouched.
    */
   public static final DALEntityDefinition CERTIFICATE_SSO_CONNECTOR_WRITE_DEFN =
         new DALEntityDefinition(
               LocalLDAPObjectStoreFactories.CERTIFICATE_SSO_CONNECTOR,
               DESCRIPTION,
               ENABLED,
               DISPLAY_NAME,
               PRIMARY_ENROLLMENT_SERVER_ID,
               SECONDARY_ENROLLMENT_SERVER_ID,
               TEMPLATE_NAME,
               DOMAIN_ID,
               CERTIFICATE_SERVER_NAMES);
}
