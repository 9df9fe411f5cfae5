/*
 * Maps each field of the network proxy detail to an LDAP attribute in the common configuration
 * store and groups the fields into one entity definition. Each AttrDefn pairs a cname from the
 * detail type with an LDAP attribute name, a transform and a fourth value. Auto-proxy alone gets
 * true for that value; the rest get null. The password is held in a plain string attribute. The
 * entity exposes it only through a SecureString attribute derived from it by PasswordTransform.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.NetworkProxyConfigurationCName;
import com.vmware.vdi.vlsi.server.util.transform.PasswordTransform;

public class NetworkProxyConfigurationEntityDefinition {
   // Hiding constructor of constant java class
   private NetworkProxyConfigurationEntityDefinition() {

   }
   /**
    * A single instance, used only to look up the cnames passed to the attribute definitions.
    */
   private static final NetworkProxyConfigurationCName.NetworkProxyConfigurationDetailCName CONFIGURATION_DETAIL_NAME = new NetworkProxyConfigurationCName.NetworkProxyConfigurationDetailCName();

   public static final AttrDefn<Boolean> NETWORK_AUTO_PROXY = new AttrDefn<>(
      CONFIGURATION_DETAIL_NAME.networkAutoProxy.cname(),
      "pae-networkAutoProxy",
      LDAPAttrTransform.BOOLEAN,
      true
   );

   public static final AttrDefn<String> NETWORK_PROXY_HOSTNAME = new AttrDefn<>(
      CONFIGURATION_DETAIL_NAME.networkProxyHostname.cname(),
      "pae-networkProxyHostname",
      LDAPAttrTransform.STRING,
      null
   );

   /**
    * Stored through the INT transform, so the port is read and written as an Integer rather than
    * as text.
    */
   public static final AttrDefn<Integer> NETWORK_PROXY_PORT = new AttrDefn<>(
      CONFIGURATION_DETAIL_NAME.networkProxyPort.cname(),
      "pae-networkProxyPort",
      LDAPAttrTransform.INT,
      null
   );

   public static final AttrDefn<String> NETWORK_PROXY_USERNAME = new AttrDefn<>(
      CONFIGURATION_DETAIL_NAME.networkProxyUsername.cname(),
      "pae-networkProxyUsername",
      LDAPAttrTransform.STRING,
      null
   );

   /**
    * Its first argument is a "$"-prefixed name instead of a detail cname. It is not listed in the
    * entity; it is reached only through the PasswordTransform below.
    */
   public static final AttrDefn<String> NETWORK_PROXY_PASSWORD = new AttrDefn<>(
         "$networkProxyPassword",
      "pae-networkProxyPassword",
      LDAPAttrTransform.STRING,
      null
   );

   /**
    * Must stay declared after NETWORK_PROXY_PASSWORD. Static fields initialise in textual order,
    * so an earlier position would hand PasswordTransform a null reference.
    */
   public static final AttrDefn<SecureString> REDACTED_NETWORK_PROXY_PASSWORD = new AttrDefn<>(
      CONFIGURATION_DETAIL_NAME.networkProxyPassword.cname(),
      new PasswordTransform(NETWORK_PROXY_PASSWORD)
   );

   /**
    * Lists the redacted password rather than the raw one, so the entity's password field is the
    * SecureString form.
    */
   public static final DALEntityDefinition NETWORK_PROXY_CONFIGURATION_ENTITY = new DALEntityDefinition(
      LocalLDAPObjectStoreFactories.COMMON_CONFIG,
      NETWORK_AUTO_PROXY,
      NETWORK_PROXY_HOSTNAME,
      NETWORK_PROXY_PORT,
      NETWORK_PROXY_USERNAME,
      REDACTED_NETWORK_PROXY_PASSWORD
   );
}
