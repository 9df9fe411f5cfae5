/*
 * Maps the settings of a RADIUS authenticator between API-facing names and attributes of an LDAP
 * entry, and groups those mappings into entity definitions for the data access layer. Each
 * AttrDefn pairs a name, taken from RADIUSAuthenticatorInfoCName or beginning with "$", with
 * either a stored LDAP attribute and a transform, or a transform that derives its value from
 * another AttrDefn. Hostnames, shared secrets, timeouts, object GUID and connection server IDs are
 * derived this way from separate definitions that hold the stored value. Primary-server settings
 * and the shared labels form one definition and secondary-server settings another. Static
 * initializers merge the secondary one into a combined definition and into a combined read
 * definition that also carries the object GUID.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.HostTransform;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;
import com.vmware.vdi.dal.transform.ObjectIdSetTransform;
import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.RADIUSAuthenticatorCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.vmware.vdi.vlsi.server.util.transform.PasswordTransform;
import com.vmware.vdi.vlsi.server.util.transform.TimeUnitTransform;

import java.util.Set;

public class  RADIUSAuthenticatorEntityDefinition {

   /**
    * Supplies the cname() keys used by the public definitions; it is declared first because the
    * static initializers below read it, and Java runs static initializers in textual order.
    */
   private static final RADIUSAuthenticatorCName.RADIUSAuthenticatorInfoCName INFO_NAME =
         new RADIUSAuthenticatorCName.RADIUSAuthenticatorInfoCName();

   /**
    * The label, description, username label and passcode label are not per-server, so they appear
    * only in the primary definition and reach the combined definitions once.
    */
   public final static AttrDefn<String> LABEL =
         new AttrDefn<String>(
               INFO_NAME.general.label.cname(),
               "pae-RADIUSLabel",
               LDAPAttrTransform.STRING,
               null);

   public final static AttrDefn<String> USERNAME_LABEL =
         new AttrDefn<String>(
               INFO_NAME.general.userNameLabel.cname(),
               "pae-RADIUSUsernameLabel",
               LDAPAttrTransform.STRING,
               null);

   public final static AttrDefn<String> PASSCODE_LABEL =
         new AttrDefn<String>(
               INFO_NAME.general.passcodeLabel.cname(),
               "pae-RADIUSPasscodeLabel",
               LDAPAttrTransform.STRING,
               null);

   /**
    * Unlike the other fields, this maps to the generic "Description" attribute rather than a
    * pae-RADIUS prefixed one.
    */
   public final static AttrDefn<String> DESCRIPTION =
         new AttrDefn<String>(
               INFO_NAME.general.description.cname(),
               "Description",
               LDAPAttrTransform.STRING,
               null);

   /**
    * Read-only set of DNs held in the entry's pae-RADIUSConfigDNOf attribute; the "$" name marks
    * it as internal rather than an INFO_NAME key.
    */
   private final static AttrDefn<Set<String>> CONNECTION_SERVER_DNS =
         new AttrDefn<Set<String>>(
               "$connectionServerDns",
               "pae-RADIUSConfigDNOf",
               LDAPAttrTransform.DN_SET,
               null,
               LDAPAttrDefn.LDAPAttrProperty.READONLY);

   /**
    * Turns the DN set into object IDs using the server-properties store; it must stay below
    * CONNECTION_SERVER_DNS because static fields are initialised top to bottom.
    */
   private final static AttrDefn<Set<String>> CONNECTION_SERVER_OBJECT_IDS =
         new AttrDefn<Set<String>>(
               "$connectionServerObjIds",
               new ObjectIdSetTransform(
                     CONNECTION_SERVER_DNS,
                     LocalLDAPObjectStoreFactories.SERVER_PROPERTIES));

   /**
    * Last link of the chain DN set, then object ID set, then ConnectionServerId set, so callers
    * see typed IDs instead of DNs.
    */
   public final static AttrDefn<Set<ConnectionServerId>> CONNECTION_SERVER_IDS =
         new AttrDefn<Set<ConnectionServerId>>(
               "$connectionServerIds",
               new ConnectionServerIdX.ConnectionServerIdSetTransform(
                     CONNECTION_SERVER_OBJECT_IDS));
   
   /**
    * Holds the raw pae-RADIUSServer1Name value; it is private so callers reach the hostname only
    * through the HostTransform in PRIMARY_HOSTNAME.
    */
   private final static AttrDefn<String> PRIMARY_HOSTNAME_STORED =
      new AttrDefn<String>(
            "$primaryHostname",
            "pae-RADIUSServer1Name",
            LDAPAttrTransform.STRING,
            null);

   /**
    * Has no LDAP attribute of its own: reads and writes pass through HostTransform over
    * PRIMARY_HOSTNAME_STORED.
    */
   public final static AttrDefn<String> PRIMARY_HOSTNAME =
         new AttrDefn<String>(
            INFO_NAME.primaryServer.hostname.cname(),
            new HostTransform(PRIMARY_HOSTNAME_STORED));

   /**
    * Authentication and accounting ports are stored as separate integer attributes.
    */
   public final static AttrDefn<Integer> PRIMARY_AUTH_PORT =
         new AttrDefn<Integer>(
               INFO_NAME.primaryServer.authenticationPort.cname(),
               "pae-RADIUSServer1AuthPort",
               LDAPAttrTransform.INT,
               null);

   public final static AttrDefn<Integer> PRIMARY_ACCT_PORT =
         new AttrDefn<Integer>(
               INFO_NAME.primaryServer.accountingPort.cname(),
               "pae-RADIUSServer1AcctPort",
               LDAPAttrTransform.INT,
               null);

   /**
    * The authentication type is kept as a plain string in the pae-RADIUSServer1Encryption
    * attribute.
    */
   public final static AttrDefn<String> PRIMARY_AUTH_TYPE =
         new AttrDefn<String>(
               INFO_NAME.primaryServer.authenticationType.cname(),
               "pae-RADIUSServer1Encryption",
               LDAPAttrTransform.STRING,
               null);

   /**
    * The stored secret is a plain LDAP string; being private, it is exposed only through the
    * PasswordTransform below.
    */
   private final static AttrDefn<String> PRIMARY_SHARED_SECRET_STORED =
         new AttrDefn<String>(
               "$primarySharedSecret",
               "pae-RADIUSServer1SharedSecret",
               LDAPAttrTransform.STRING,
               null);

   /**
    * Presents the secret as a SecureString by wrapping PRIMARY_SHARED_SECRET_STORED in
    * PasswordTransform.
    */
   public final static AttrDefn<SecureString> PRIMARY_SHARED_SECRET =
         new AttrDefn<SecureString>(
               INFO_NAME.primaryServer.sharedSecret.cname(),
               new PasswordTransform(PRIMARY_SHARED_SECRET_STORED));

   /**
    * The stored timeout is in milliseconds, while the API value is in seconds.
    */
   private final static AttrDefn<Integer> PRIMARY_TIMEOUT_MILLISECONDS =
         new AttrDefn<Integer>(
               "$primaryTimeout",
               "pae-RADIUSServer1Timeout",
               LDAPAttrTransform.INT,
               null);

   /**
    * TimeUnitTransform converts between the two units, so a stored 5000 milliseconds appears as 5
    * seconds under this name.
    */
   public final static AttrDefn<Integer> PRIMARY_TIMEOUT_SECONDS =
         new AttrDefn<Integer>(
               INFO_NAME.primaryServer.serverTimeoutSeconds.cname(),
               new TimeUnitTransform(PRIMARY_TIMEOUT_MILLISECONDS,
                     TimeUnitTransform.TimeUnit.MILLISECOND, TimeUnitTransform.TimeUnit.SECOND));

   /**
    * Number of tries, stored as an integer in pae-RADIUSServer1Tries.
    */
   public final static AttrDefn<Integer> PRIMARY_MAX_ATTEMPTS =
         new AttrDefn<Integer>(
               INFO_NAME.primaryServer.maxAttempts.cname(),
               "pae-RADIUSServer1Tries",
               LDAPAttrTransform.INT,
               null);

   /**
    * Realm prefix and suffix are stored as separate string attributes for the primary server.
    */
   public final static AttrDefn<String> PRIMARY_REALM_PREFIX =
         new AttrDefn<String>(
               INFO_NAME.primaryServer.realmPrefix.cname(),
               "pae-RADIUSServer1RealmPrefix",
               LDAPAttrTransform.STRING,
               null);

   public final static AttrDefn<String> PRIMARY_REALM_SUFFIX =
         new AttrDefn<String>(
               INFO_NAME.primaryServer.realmSuffix.cname(),
               "pae-RADIUSServer1RealmSuffix",
               LDAPAttrTransform.STRING,
               null);

   /**
    * The secondary-server fields mirror the primary ones, mapping to the pae-RADIUSServer2
    * attributes and using the same private stored-plus-transform pairs for hostname, shared secret
    * and timeout.
    */
   private final static AttrDefn<String> SECONDARY_HOSTNAME_STORED =
         new AttrDefn<String>(
            "$secondaryHostname",
            "pae-RADIUSServer2Name",
            LDAPAttrTransform.STRING,
            null);

   public final static AttrDefn<String> SECONDARY_HOSTNAME =
         new AttrDefn<String>(
               INFO_NAME.secondaryServer.hostname.cname(),
               new HostTransform(SECONDARY_HOSTNAME_STORED));

   public final static AttrDefn<Integer> SECONDARY_AUTH_PORT =
         new AttrDefn<Integer>(
               INFO_NAME.secondaryServer.authenticationPort.cname(),
               "pae-RADIUSServer2AuthPort",
               LDAPAttrTransform.INT,
               null);

   public final static AttrDefn<Integer> SECONDARY_ACCT_PORT =
         new AttrDefn<Integer>(
               INFO_NAME.secondaryServer.accountingPort.cname(),
               "pae-RADIUSServer2AcctPort",
               LDAPAttrTransform.INT,
               null);

   public final static AttrDefn<String> SECONDARY_AUTH_TYPE =
         new AttrDefn<String>(
               INFO_NAME.secondaryServer.authenticationType.cname(),
               "pae-RADIUSServer2Encryption",
               LDAPAttrTransform.STRING,
               null);

   private final static AttrDefn<String> SECONDARY_SHARED_SECRET_STORED =
         new AttrDefn<String>(
               "$secondarySharedSecret",
               "pae-RADIUSServer2SharedSecret",
               LDAPAttrTransform.STRING,
               null);

   public final static AttrDefn<SecureString> SECONDARY_SHARED_SECRET =
         new AttrDefn<SecureString>(
               INFO_NAME.secondaryServer.sharedSecret.cname(),
               new PasswordTransform(SECONDARY_SHARED_SECRET_STORED));

   /**
    * As for the primary server, the secondary timeout is stored in milliseconds and converted to
    * seconds by SECONDARY_TIMEOUT_SECONDS.
    */
   private final static AttrDefn<Integer> SECONDARY_TIMEOUT_MILLISECONDS =
         new AttrDefn<Integer>(
               "$secondaryTimeout",
               "pae-RADIUSServer2Timeout",
               LDAPAttrTransform.INT,
               null);

   public final static AttrDefn<Integer> SECONDARY_TIMEOUT_SECONDS =
         new AttrDefn<Integer>(
               INFO_NAME.secondaryServer.serverTimeoutSeconds.cname(),
               new TimeUnitTransform(SECONDARY_TIMEOUT_MILLISECONDS,
                     TimeUnitTransform.TimeUnit.MILLISECOND, TimeUnitTransform.TimeUnit.SECOND));

   public final static AttrDefn<Integer> SECONDARY_MAX_ATTEMPTS =
         new AttrDefn<Integer>(
               INFO_NAME.secondaryServer.maxAttempts.cname(),
               "pae-RADIUSServer2Tries",
               LDAPAttrTransform.INT,
               null);

   public final static AttrDefn<String> SECONDARY_REALM_PREFIX =
         new AttrDefn<String>(
               INFO_NAME.secondaryServer.realmPrefix.cname(),
               "pae-RADIUSServer2RealmPrefix",
               LDAPAttrTransform.STRING,
               null);

   public final static AttrDefn<String> SECONDARY_REALM_SUFFIX =
         new AttrDefn<String>(
               INFO_NAME.secondaryServer.realmSuffix.cname(),
               "pae-RADIUSServer2RealmSuffix",
               LDAPAttrTransform.STRING,
               null);

   /**
    * Derives the GUID from the stored GUID definition in AbstractEntityDefinition; it is listed
    * only in the read definitions.
    */
   public static final AttrDefn<String> OBJECT_GUID =
         new AttrDefn<String>(
               "$objectguid",
               new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));

   /**
    * Binds the shared labels and primary-server settings to the RADIUS_AUTHENTICATOR store
    * factory; it is the base that RADIUS_AUTHENTICATOR_DEFN is built from.
    */
   public static final DALEntityDefinition RADIUS_AUTHENTICATOR_PRIMARY_DEFN =
         new DALEntityDefinition(
               LocalLDAPObjectStoreFactories.RADIUS_AUTHENTICATOR,
               new AttrDefn[] {
                  LABEL,
                  DESCRIPTION,
                  PRIMARY_HOSTNAME,
                  PRIMARY_AUTH_PORT,
                  PRIMARY_ACCT_PORT,
                  PRIMARY_AUTH_TYPE,
                  PRIMARY_SHARED_SECRET,
                  PRIMARY_TIMEOUT_SECONDS,
                  PRIMARY_MAX_ATTEMPTS,
                  PRIMARY_REALM_PREFIX,
                  PRIMARY_REALM_SUFFIX,
                  USERNAME_LABEL,
                  PASSCODE_LABEL});

   /**
    * Secondary-server settings only; it uses the same store factory as the primary definition so
    * the merged definition covers one kind of entry.
    */
   private static final DALEntityDefinition RADIUS_AUTHENTICATOR_SECONDARY_DEFN =
         new DALEntityDefinition(
               LocalLDAPObjectStoreFactories.RADIUS_AUTHENTICATOR,
               new AttrDefn[] {
                  SECONDARY_HOSTNAME,
                  SECONDARY_AUTH_PORT,
                  SECONDARY_ACCT_PORT,
                  SECONDARY_AUTH_TYPE,
                  SECONDARY_SHARED_SECRET,
                  SECONDARY_TIMEOUT_SECONDS,
                  SECONDARY_MAX_ATTEMPTS,
                  SECONDARY_REALM_PREFIX,
                  SECONDARY_REALM_SUFFIX});

   /**
    * Built from the primary definition; the secondary part is added in the static block below.
    */
   public static final DALEntityDefinition RADIUS_AUTHENTICATOR_DEFN =
         new DALEntityDefinition(RADIUS_AUTHENTICATOR_PRIMARY_DEFN);

   static {
      // This block must follow both definitions, since static initializers run in textual order
      // and the secondary definition would otherwise not yet be set.
      RADIUS_AUTHENTICATOR_DEFN.addEntityDefinition(RADIUS_AUTHENTICATOR_SECONDARY_DEFN);
   }

   /**
    * Same attributes as the primary definition plus OBJECT_GUID.
    */
   public static final DALEntityDefinition RADIUS_AUTHENTICATOR_PRIMARY_READ_DEFN =
            new DALEntityDefinition(
                  LocalLDAPObjectStoreFactories.RADIUS_AUTHENTICATOR,
                  new AttrDefn[] {
                     LABEL,
                     DESCRIPTION,
                     OBJECT_GUID,
                     PRIMARY_HOSTNAME,
                     PRIMARY_AUTH_PORT,
                     PRIMARY_ACCT_PORT,
                     PRIMARY_AUTH_TYPE,
                     PRIMARY_SHARED_SECRET,
                     PRIMARY_TIMEOUT_SECONDS,
                     PRIMARY_MAX_ATTEMPTS,
                     PRIMARY_REALM_PREFIX,
                     PRIMARY_REALM_SUFFIX,
                     USERNAME_LABEL,
                     PASSCODE_LABEL});

   /**
    * Built from the primary read definition and, in the block below, extended with the same
    * secondary definition used by RADIUS_AUTHENTICATOR_DEFN.
    */
   public static final DALEntityDefinition RADIUS_AUTHENTICATOR_READ_DEFN =
            new DALEntityDefinition(RADIUS_AUTHENTICATOR_PRIMARY_READ_DEFN);
   static {
      RADIUS_AUTHENTICATOR_READ_DEFN.addEntityDefinition(RADIUS_AUTHENTICATOR_SECONDARY_DEFN);
   }

}
