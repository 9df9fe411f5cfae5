/*
 * Declares the LDAP mapping for Active Directory domain records and their auxiliary service
 * accounts as static AttrDefn constants, gathered into two DALEntityDefinitions. Each AttrDefn
 * pairs an API-side name, mostly taken from ADDomainCName paths, with an LDAP attribute name and
 * an LDAPAttrTransform that converts between the stored value and the Java type. Passwords use two
 * layers: a private string definition bound to the LDAP attribute, and a public SecureString
 * definition built over it with PasswordTransform. Static initialisers run in textual order, so
 * every field has to be declared after the fields it references.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.cname.vdi.utils.ADDomainCName;
import com.vmware.vdi.vlsi.server.util.transform.PasswordTransform;

import java.util.List;

public class ADDomainEntityDefinition {

   /**
    * The CName instances come first because every attribute initialiser below reads names from
    * them; declaring them lower would leave them unset when those initialisers run.
    */
   private static final ADDomainCName.ADDomainInfoCName INFO_NAME = new ADDomainCName.ADDomainInfoCName();
   private static final ADDomainCName.ServiceAccountCredentialsInfoCName SERVICE_ACCOUNT = new ADDomainCName.ServiceAccountCredentialsInfoCName();

   public static final AttrDefn<String> DOMAIN_FQDN =
            new AttrDefn<String>(INFO_NAME.dnsName.cname(), "pae-AdDomainFQDN",
                     LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
   public static final AttrDefn<String> DOMAIN_NETBIOS =
            new AttrDefn<String>(INFO_NAME.netBiosName.cname(), "pae-NETBIOSDomainName",
                     LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
   public static final AttrDefn<List<String>> DOMAIN_CONTROLLERS =
         new AttrDefn<>(INFO_NAME.adDomainAdvancedSettings.adDomainControllers.cname(), "pae-AdDomainControllers",
                  LDAPAttrTransform.LIST, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
   public static final AttrDefn<String> DOMAIN_SITE =
         new AttrDefn<String>(INFO_NAME.adDomainAdvancedSettings.adDomainPreferredSite.cname(), "pae-AdDomainSite",
                  LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
   public static final AttrDefn<String> DOMAIN_CONTEXT =
            new AttrDefn<String>(INFO_NAME.adDomainAdvancedSettings.adDomainContext.cname(),"pae-DomainContext",
                     LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
   /**
    * The string attributes pass null as the fourth constructor argument, but the port passes 389,
    * the standard LDAP port.
    */
   public static final AttrDefn<Integer> PORT =
            new AttrDefn<>(INFO_NAME.adDomainAdvancedSettings.port.cname(), "pae-PortNumber", LDAPAttrTransform.INT, 389, new LDAPAttrDefn.LDAPAttrProperty[0]);
   public static final AttrDefn<String> PRIMARY_ACCOUNT_USERNAME =
            new AttrDefn<>(INFO_NAME.primaryAccount.username.cname(), "pae-WindowsUID", LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
   /**
    * Uses a $-prefixed name instead of a CName path and is private. It is reached only through the
    * PasswordTransform in PRIAMRY_ACCOUNT_PASSWORD and is not listed in either entity definition.
    */
   private static final AttrDefn<String> PRIMARY_ACCOUNT_PASSWORD_STORED =
            new AttrDefn<String>("$primaryAccountPasswordStored", "pae-WindowsPassword", LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
   /**
    * Built over the stored string definition, which therefore has to be declared above it so the
    * transform receives an initialised reference.
    */
   public static final AttrDefn<SecureString> PRIAMRY_ACCOUNT_PASSWORD =
            new AttrDefn<SecureString>(INFO_NAME.primaryAccount.password.cname(), new PasswordTransform(PRIMARY_ACCOUNT_PASSWORD_STORED));

   /**
    * Shares the LDAP names pae-WindowsUID and pae-WindowsPassword with the primary account. They
    * are told apart by entity: these belong to AUXILIARY_ACCOUNTS in the service-accounts store,
    * while the primary ones belong to NO_TRUST_ENTITY.
    */
   public static final AttrDefn<String> AUXILIARY_ACCOUNT_USERNAME =
            new AttrDefn<String>(SERVICE_ACCOUNT.serviceAccountCredentials.username.cname(), "pae-WindowsUID",
                     LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
   private static final AttrDefn<String> AUXILIARY_ACCOUNT_PASSWORD_STORED =
            new AttrDefn<String>("$auxiliaryAccountPasswordStored", "pae-WindowsPassword", LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
   public static final AttrDefn<SecureString> AUXILIARY_ACCOUNT_PASSWORD =
            new AttrDefn<SecureString>(SERVICE_ACCOUNT.serviceAccountCredentials.password.cname(), new PasswordTransform(AUXILIARY_ACCOUNT_PASSWORD_STORED));
   /**
    * Holds an integer order for each auxiliary account and passes 0 where PORT passes 389; like
    * the stored passwords, its $-prefixed name is not a CName path.
    */
   public static final AttrDefn<Integer> AUXILIARY_ACCOUNT_ORDER =
            new AttrDefn<Integer>("$order", "pae-UserAccountOrder", LDAPAttrTransform.INT, 0, new LDAPAttrDefn.LDAPAttrProperty[0]);
   /**
    * Sits on the domain record, not on the account entries. It keeps the auxiliary account DNs
    * under pae-MemberDN as a change-tracking set of DNs, using the DN-specific transform.
    */
   public static final AttrDefn<ChangeTrackingSet<String>> AUXILIARY_ACCOUNT_DNS =
            new AttrDefn<ChangeTrackingSet<String>>("$auxiliaryAccountDNs", "pae-MemberDN",
                     LDAPAttrTransform.DN_CHANGE_TRACKING_SET, null, new LDAPAttrDefn.LDAPAttrProperty[0]);

   /**
    * The only definition here that passes a boolean, true, as its fourth constructor argument.
    */
   public static final AttrDefn<Boolean> AD_DOMAIN_AUTO_DISCOVERY =
           new AttrDefn<Boolean>(INFO_NAME.adDomainAdvancedSettings.adDomainAutoDiscovery.cname(),
                    "pae-AdDomainAutoDiscovery", LDAPAttrTransform.BOOLEAN, true, new LDAPAttrDefn.LDAPAttrProperty[0]);

   /*
    * The entity definition for auxiliary accounts relationship.
    */

   public static final DALEntityDefinition AUXILIARY_ACCOUNTS = new DALEntityDefinition(
            LocalLDAPObjectStoreFactories.SERVICE_ACCOUNTS,
            AUXILIARY_ACCOUNT_USERNAME,
            AUXILIARY_ACCOUNT_PASSWORD,
            AUXILIARY_ACCOUNT_ORDER
            );

   /*
    * The entity definition for no-trust domains.
    */
   public static final DALEntityDefinition NO_TRUST_ENTITY = new DALEntityDefinition(
            LocalLDAPObjectStoreFactories.NO_TRUST_DOMAINS,
            DOMAIN_FQDN,
            DOMAIN_NETBIOS,
            DOMAIN_CONTROLLERS,
            DOMAIN_SITE,
            DOMAIN_CONTEXT,
            PORT,
            AUXILIARY_ACCOUNT_DNS,
            AD_DOMAIN_AUTO_DISCOVERY,
            PRIMARY_ACCOUNT_USERNAME,
            PRIAMRY_ACCOUNT_PASSWORD
            );

}
