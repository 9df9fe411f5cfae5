/*
 * Declares the attribute mappings and the entity definition for an instant-clone engine domain
 * administrator record in the local LDAP object store. Plain string attributes pair a binding
 * field's cname with an LDAP attribute name. The password and domain id are derived attributes
 * whose transforms work through another attribute that holds the stored value. The entity
 * definition lists both the derived attributes and the $-named internal attributes behind them.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.cname.vdi.utils.InstantCloneEngineDomainAdministratorCName;
import com.vmware.vdi.vlsi.server.entity.ADDomainIdX;
import com.vmware.vdi.vlsi.server.util.transform.PasswordTransform;

public class InstantCloneEngineDomainAdministratorEntityDefinition {
   private static final InstantCloneEngineDomainAdministratorCName.InstantCloneEngineDomainAdministratorInfoCName CNAME =                   new InstantCloneEngineDomainAdministratorCName.InstantCloneEngineDomainAdministratorInfoCName();

   public static final AttrDefn<String> DOMAIN_FQDN = new AttrDefn<>(CNAME.namesData.dnsName.cname(),
                                        "pae-AdDomainFQDN",
                                        LDAPAttrTransform.STRING, null);
   public static final AttrDefn<String> DOMAIN_USER = new AttrDefn<>(CNAME.base.userName.cname(),
                                        "pae-AdDomainUsername",
                                        LDAPAttrTransform.STRING, null);
   /**
    * Uses an internal $ name rather than a binding cname because it only backs DOMAIN_PASSWORD and
    * is not itself a field of the info object.
    */
   public static final AttrDefn<String> DOMAIN_PASSWORD_STORED = new AttrDefn<>("$passwordStored",
                                        "pae-AdDomainPassword",
                                        LDAPAttrTransform.STRING, null);
   public static final AttrDefn<String> NGVC_AD_DOMAIN_SITE = new AttrDefn<>(CNAME.siteName.cname(),
                                        "pae-AdDomainSite",
                                        LDAPAttrTransform.STRING, null);

   /**
    * Has no LDAP name of its own, since PasswordTransform maps the SecureString through
    * DOMAIN_PASSWORD_STORED. It must stay declared after that field, because static initializers
    * run in textual order and a forward reference by simple name will not compile.
    */
   public static final AttrDefn<SecureString> DOMAIN_PASSWORD = new AttrDefn<>(CNAME.base.password.cname(),
                                               new PasswordTransform(DOMAIN_PASSWORD_STORED));

   /**
    * Internal attribute that stores the domain SID in pae-AdDomainSID and backs ICE_DOMAIN_ID.
    */
   public static final AttrDefn<String> DOMAIN_SID = new AttrDefn<>("$domainSID",
                                        "pae-AdDomainSID", 
                                        LDAPAttrTransform.STRING, null);
   /**
    * ADDomainIdTransform builds the ADDomainId from DOMAIN_SID, so that field must be declared
    * above this one.
    */
   public static final AttrDefn<ADDomainId> ICE_DOMAIN_ID = new AttrDefn<>(CNAME.base.domain.cname(),
                                               new ADDomainIdX.ADDomainIdTransform(DOMAIN_SID));

   /**
    * Lists the internal $ attributes together with the derived ones, so the stored password and
    * the SID are part of the entity alongside the fields that depend on them.
    */
   public static final DALEntityDefinition ICE_DOMAIN_ADMINISTRATOR_ENTITY_DEFN = new DALEntityDefinition(LocalLDAPObjectStoreFactories.ICE_DOMAIN_ADMINISTRATOR,
                                            DOMAIN_FQDN,
                                            DOMAIN_USER,
                                            DOMAIN_PASSWORD,
                                            ICE_DOMAIN_ID,
                                            DOMAIN_SID,
                                            DOMAIN_PASSWORD_STORED,
                                            NGVC_AD_DOMAIN_SITE);
}
