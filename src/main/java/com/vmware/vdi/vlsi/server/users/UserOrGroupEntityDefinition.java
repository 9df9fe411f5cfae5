/*
 * Declares, as static attribute definitions, how a foreign security principal (a user or group) is
 * read from LDAP and turned into the fields the entity exposes, and groups them into one local and
 * one global entity definition. Each exposed value comes from a chain: a raw LDAP attribute
 * (memberOf, description, the CN or the DN), then one or more transforms that turn it into CNs,
 * typed ids, GUIDs, map entries or flags. Chains refer to earlier fields, so Java's textual order
 * of static initialization is what lets each definition find its input already built. The static
 * block gathers the shared descriptive attributes once, adds local membership ids to one set and
 * global entitlement and redirection ids to the other, and the two entity definitions at the end
 * bind each set to its store's principal factory.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.AbstractReadOnlyMultiAttrTransform;
import com.vmware.vdi.dal.transform.AbstractReadOnlySingleAttrTransform;
import com.vmware.vdi.dal.transform.IfThenElseTransform;
import com.vmware.vdi.dal.transform.MapEntryTransform;
import com.vmware.vdi.dal.transform.ObjectGuidSetTransform;
import com.vmware.vdi.dal.transform.ObjectIdSetTransform;
import com.vmware.vdi.dal.transform.StringIsEmptyTransform;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PersistentDiskId;
import com.vmware.vdi.vlsi.binding.vdi.entity.URLRedirectionId;
import com.vmware.vdi.vlsi.cname.vdi.users.EntitledUserOrGroupCName;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.PersistentDiskIdX;
import com.vmware.vdi.vlsi.server.entity.URLRedirectionIdX;
import com.vmware.vdi.vlsi.server.resources.MachineEntityDefinition;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * All entity related definitions for a User/Group that is an FSP.
 *
 */
public class UserOrGroupEntityDefinition {
   /**
    * Private and empty because the class only holds static definitions and one static helper, so
    * it is never instantiated.
    */
   private UserOrGroupEntityDefinition() {

      // hidden
   }

   /**
    * Info - not intended for public access
    */
   private final static EntitledUserOrGroupCName.EntitledUserOrGroupInfoCName INFO = new EntitledUserOrGroupCName.EntitledUserOrGroupInfoCName();

   // public attrs for FSP stored in store
   public final static AttrDefn<String> ATTR_LDAP_SID = new AttrDefn<String>(
                                                                             INFO.base.sid.cname(),
                                                                             LDAPAttrDefn.CN_ATTR_DEFN);

   // LDAP based List of MachineId entities assigned to this user (by getting a
   // list of machines this user is a member of)
   public static final AttrDefn<Set<String>> ATTR_LDAP_MACHINE_DNS = new AttrDefn<Set<String>>(
                                                                                               "$localData.machineDNs",
                                                                                               LDAPAttrDefn.MEMBER_OF_ATTR_DEFN);
   /**
    * Second step of the machine chain: turns the memberOf DNs into CNs, using the MACHINE local
    * store factory. Every DN attribute in this class reads the same MEMBER_OF_ATTR_DEFN, so the
    * factory passed at this step is what ties the chain to machines rather than disks, pools, apps
    * or redirection entries.
    */
   public final static AttrDefn<Set<String>> ATTR_LDAP_MACHINE_CNS = new AttrDefn<Set<String>>(
                                                                                               "$localData.machineCNs",
                                                                                               new ObjectIdSetTransform(
                                                                                                                        ATTR_LDAP_MACHINE_DNS,
                                                                                                                        LocalLDAPObjectStoreFactories.MACHINE));
   /**
    * Last step of the machine chain (memberOf DNs, then CNs, then typed ids), and the only machine
    * attribute added to the local set below. The intermediate DN and CN fields are public, but
    * they exist mainly as inputs to this one.
    */
   public final static AttrDefn<Set<MachineId>> ATTR_LDAP_MACHINE_IDS = new AttrDefn<Set<MachineId>>(
                                                                                                     INFO.localData.machines.cname(),
                                                                                                     new MachineIdX.AssignedMachineIdSetTransform(
                                                                                                                                       ATTR_LDAP_MACHINE_CNS));

   // LDAP based List of PersistentDisk entities assigned to this user
   public static final AttrDefn<Set<String>> ATTR_LDAP_DATA_DISK_DNS = new AttrDefn<Set<String>>(
                                                                                                 "$localData.dataDiskDNs",
                                                                                                 LDAPAttrDefn.MEMBER_OF_ATTR_DEFN);
   /**
    * Turns the data disk memberOf DNs into CNs with the DATA_DISK local store factory; it shares
    * the source DN set with the GUID branch declared a few fields below.
    */
   public final static AttrDefn<Set<String>> ATTR_LDAP_DATA_DISK_CNS = new AttrDefn<Set<String>>(
                                                                                                 "$localData.dataDiskCNs",
                                                                                                 new ObjectIdSetTransform(
                                                                                                                          ATTR_LDAP_DATA_DISK_DNS,
                                                                                                                          LocalLDAPObjectStoreFactories.DATA_DISK));
   /**
    * Converts the data disk CNs into typed persistent disk ids, completing the CN branch of the
    * disk chain.
    */
   public final static AttrDefn<Set<PersistentDiskId>> ATTR_LDAP_DATA_DISK_IDS = new AttrDefn<Set<PersistentDiskId>>(
                                                                                                                       INFO.localData.persistentDisks.cname(),
                                                                                                                       new PersistentDiskIdX.PersistentDiskIdSetTransform(
                                                                                                                                                        ATTR_LDAP_DATA_DISK_CNS));
   /**
    * Second branch over the same data disk DNs: instead of CNs it produces object GUID strings,
    * again scoped by the DATA_DISK factory. Because it reads ATTR_LDAP_DATA_DISK_DNS directly, it
    * does not depend on the CN branch above.
    */
   public final static AttrDefn<Set<String>> ATTR_LDAP_DATA_DISKS = new AttrDefn<Set<String>>(
                                                                                              "$dataDisks",
                                                                                              new ObjectGuidSetTransform(
                                                                                                                         ATTR_LDAP_DATA_DISK_DNS,
                                                                                                                         LocalLDAPObjectStoreFactories.DATA_DISK));
   /**
    * Converts the GUID set into a String array through the helper transform declared in
    * MachineEntityDefinition. This array is the disk attribute placed in the local set, so callers
    * of the local entity see disks as GUID references.
    */
   public final static AttrDefn<String[]> ATTR_LDAP_DATA_DISK_GUIDS = new AttrDefn<String[]>(
                                                                                             INFO.localData.persistentDiskRefIds.cname(),
                                                                                             new MachineEntityDefinition.ObjectGuidSetTOArrayTransform(
                                                                                                                               ATTR_LDAP_DATA_DISKS));

   // LDAP based List of URLRedirectionSettings entities assigned to this user
   public static final AttrDefn<Set<String>> ATTR_LDAP_URL_REDIRECTION_DNS = new AttrDefn<Set<String>>(
                                                                                                       "$localData.urlRedirectionDNS",
                                                                                                       LDAPAttrDefn.MEMBER_OF_ATTR_DEFN);
   /**
    * Turns the local URL redirection memberOf DNs into CNs with the URL_REDIRECTION local store
    * factory.
    */
   public final static AttrDefn<Set<String>> ATTR_LDAP_URL_REDIRECTION_CNS = new AttrDefn<Set<String>>(
                                                                                                       "$localData.urlRedirectionCNs",
                                                                                                       new ObjectIdSetTransform(
                                                                                                                                ATTR_LDAP_URL_REDIRECTION_DNS,
                                                                                                                                LocalLDAPObjectStoreFactories.URL_REDIRECTION));
   /**
    * Converts the local URL redirection CNs into typed ids; it uses the same transform class as
    * the global redirection ids further down, but reads the local CN set.
    */
   public final static AttrDefn<Set<URLRedirectionId>> ATTR_LDAP_URL_REDIRECTION_IDS = new AttrDefn<Set<URLRedirectionId>>(
                                                                                                                           INFO.localData.urlRedirectionSettings.cname(),
                                                                                                                           new URLRedirectionIdX.URLRedirectionIdSetTransform(
                                                                                                                                                            ATTR_LDAP_URL_REDIRECTION_CNS));

   // LDAP based List of Pool entities assigned to this user
   public static final AttrDefn<Set<String>> ATTR_LDAP_POOL_DNS = new AttrDefn<Set<String>>(
                                                                                            "$localData.poolDNs",
                                                                                            LDAPAttrDefn.MEMBER_OF_ATTR_DEFN);
   /**
    * Turns pool memberOf DNs into CNs with the DESKTOP_ENTITLEMENT local store factory, so the
    * pools listed here are the desktop entitlements the principal belongs to.
    */
   public final static AttrDefn<Set<String>> ATTR_LDAP_POOL_CNS = new AttrDefn<Set<String>>(
                                                                                            "$localData.poolCNs",
                                                                                            new ObjectIdSetTransform(
                                                                                                                     ATTR_LDAP_POOL_DNS,
                                                                                                                     LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT));
   /**
    * Converts the pool CNs into typed desktop ids; this is the pool attribute exposed in the local
    * set.
    */
   public final static AttrDefn<Set<DesktopId>> ATTR_LDAP_POOL_IDS = new AttrDefn<Set<DesktopId>>(
                                                                                                  INFO.localData.desktops.cname(),
                                                                                                  new DesktopIdX.DesktopIdSetTransform(
                                                                                                                            ATTR_LDAP_POOL_CNS));

   // LDAP based List of App entities assigned to this user
   // by getting a list of apps this user is a member of.
   public static final AttrDefn<Set<String>> ATTR_LDAP_APP_DNS = new AttrDefn<Set<String>>(
                                                                                           "$localData.appDNs",
                                                                                           LDAPAttrDefn.MEMBER_OF_ATTR_DEFN);
   /**
    * Turns application memberOf DNs into CNs with the APPLICATION local store factory.
    */
   public final static AttrDefn<Set<String>> ATTR_LDAP_APP_CNS = new AttrDefn<Set<String>>(
                                                                                           "$localData.appCNs",
                                                                                           new ObjectIdSetTransform(
                                                                                                                    ATTR_LDAP_APP_DNS,
                                                                                                                    LocalLDAPObjectStoreFactories.APPLICATION));
   /**
    * Converts the application CNs into typed application ids for the local set.
    */
   public final static AttrDefn<Set<ApplicationId>> ATTR_LDAP_APP_IDS = new AttrDefn<Set<ApplicationId>>(
                                                                                                         INFO.localData.applications.cname(),
                                                                                                         new ApplicationIdX.ApplicationIdSetTransform(
                                                                                                                                       ATTR_LDAP_APP_CNS));

   // LDAP based FSP DN of this user/group
   public final static AttrDefn<String> ATTR_LDAP_FSP_DN = new AttrDefn<String>(
                                                                                "$FSP_DN",
                                                                                LDAPAttrDefn.DN_ATTR_DEFN);

   // LDAP based List of GA for which this user is directly a member
   public static final AttrDefn<Set<String>> ATTR_LDAP_GA_DNS = new AttrDefn<Set<String>>(
                                                                                          "$globalData.globalAssignmentDNs",
                                                                                          LDAPAttrDefn.MEMBER_OF_ATTR_DEFN);
   /**
    * Turns global assignment memberOf DNs into CNs, scoped by the global store's
    * GLOBAL_ENTITLEMENT_ASSIGNMENT factory rather than a local one. The resulting CN set feeds two
    * id conversions.
    */
   public static final AttrDefn<Set<String>> ATTR_LDAP_GA_CNS = new AttrDefn<Set<String>>(
                                                                                          "$globalData.globalAssignmentCNs",
                                                                                          new ObjectIdSetTransform(
                                                                                                                   ATTR_LDAP_GA_DNS,
                                                                                                                   GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT_ASSIGNMENT));
   /**
    * First of two conversions of the same global assignment CN set: this one yields desktop global
    * entitlement ids.
    */
   public final static AttrDefn<Set<GlobalEntitlementId>> ATTR_LDAP_GA_IDS = new AttrDefn<Set<GlobalEntitlementId>>(
                                                                                                                     INFO.globalData.globalEntitlements.cname(),
                                                                                                                     new GlobalEntitlementIdX.GlobalEntitlementIdSetTransform(
                                                                                                                                                         ATTR_LDAP_GA_CNS));
   /**
    * Second conversion of ATTR_LDAP_GA_CNS, yielding global application entitlement ids. Both id
    * sets start from the same CNs and differ only in the transform applied, so any change to the
    * CN step affects both.
    */
   public final static AttrDefn<Set<GlobalApplicationEntitlementId>> ATTR_LDAP_GA_GAE_IDS = new AttrDefn<Set<GlobalApplicationEntitlementId>>(
                                                                                                                                               INFO.globalData.globalApplicationEntitlements.cname(),
                                                                                                                                               new GlobalApplicationEntitlementIdX.GlobalApplicationEntitlementIdSetTransform(
                                                                                                                                                                                              ATTR_LDAP_GA_CNS));

   // LDAP based List of URL redirection entities assigned to this user in global
   // area
   public static final AttrDefn<Set<String>> ATTR_LDAP_URL_REDIRECTION_GLOBAL_DNS = new AttrDefn<Set<String>>(
                                                                                                               "$globalData.urlRedirectionDNS",
                                                                                                               LDAPAttrDefn.MEMBER_OF_ATTR_DEFN);
   /**
    * Turns global URL redirection memberOf DNs into CNs with the URL_REDIRECTION_GLOBAL factory of
    * the global store.
    */
   public static final AttrDefn<Set<String>> ATTR_LDAP_URL_REDIRECTION_GLOBAL_CNS = new AttrDefn<Set<String>>(
                                                                                                               "$globalData.urlRedirectionCNs",
                                                                                                               new ObjectIdSetTransform(
                                                                                                                                        ATTR_LDAP_URL_REDIRECTION_GLOBAL_DNS,
                                                                                                                                        GlobalLDAPObjectStoreFactories.URL_REDIRECTION_GLOBAL));
   /**
    * Converts the global redirection CNs into typed ids; it shares its id type and transform class
    * with the local redirection attribute, but reads from the global chain.
    */
   public final static AttrDefn<Set<URLRedirectionId>> ATTR_LDAP_URL_REDIRECTION_GLOBAL_IDS = new AttrDefn<Set<URLRedirectionId>>(
                                                                                                                                   INFO.globalData.urlRedirectionSettings.cname(),
                                                                                                                                   new URLRedirectionIdX.URLRedirectionIdSetTransform(
                                                                                                                                                                    ATTR_LDAP_URL_REDIRECTION_GLOBAL_CNS));

   // "Description" map for all FSPs
   public final static AttrDefn<Map<String, String>> ATTR_LDAP_DESC = new AttrDefn<Map<String, String>>(
                                                                                                           "ATTR_LDAP_DESC",
                                                                                                           new LDAPAttrDefn(
                                                                                                                            "description",
                                                                                                                            LDAPAttrTransform.MAP,
                                                                                                                            null));

   /**
    * Map factory handed to every description MapEntryTransform below. It must be declared before
    * its first use, because static fields are initialized in textual order and a simple-name
    * forward reference would not compile.
    */
   private static MapEntryTransform.Factory<Map<String, String>> emptyMapFactory = MapEntryTransform.getMapFactory();

   /**
    * Reads the GROUP entry of the description map. Like every MapEntryTransform here, it passes
    * null as the third argument and the shared map factory as the fourth. Read together with
    * DESC_USER, this entry is what DESC_LOGIN_NAME returns for groups.
    */
   public final static AttrDefn<String> DESC_GROUP = new AttrDefn<String>(
                                                                             "$group",
                                                                             new MapEntryTransform<Map<String, String>, String>(
                                                                                                                                ATTR_LDAP_DESC,
                                                                                                                                "GROUP",
                                                                                                                                null,
                                                                                                                                emptyMapFactory));
   /**
    * Reads the USER entry of the description map. This one value decides both the group flag below
    * and, for non-groups, the login name.
    */
   public final static AttrDefn<String> DESC_USER = new AttrDefn<String>(
                                                                            "$user",
                                                                            new MapEntryTransform<Map<String, String>, String>(
                                                                                                                               ATTR_LDAP_DESC,
                                                                                                                               "USER",
                                                                                                                               null,
                                                                                                                               emptyMapFactory));
   /**
    * Derives the group flag solely from DESC_USER through StringIsEmptyTransform; the GROUP entry
    * is not consulted, so a principal's group status follows the state of its USER entry only.
    */
   public final static AttrDefn<Boolean> DESC_IS_GROUP = new AttrDefn<Boolean>(
                                                                                  INFO.base.group.cname(),
                                                                                  new StringIsEmptyTransform(
                                                                                                             DESC_USER));
   /**
    * Domain as stored under the DOMAIN key of the description map; it is one of the inputs of the
    * long display name.
    */
   public final static AttrDefn<String> DESC_DOMAIN = new AttrDefn<String>(
                                                                              INFO.base.domain.cname(),
                                                                              new MapEntryTransform<Map<String, String>, String>(
                                                                                                                                 ATTR_LDAP_DESC,
                                                                                                                                 "DOMAIN",
                                                                                                                                 null,
                                                                                                                                 emptyMapFactory));

   /**
    * NetBIOS domain name, read from the NBDOMAIN key of the description map.
    */
   public final static AttrDefn<String> DESC_NBDOMAIN = new AttrDefn<String>(
                                                                                INFO.base.domainNetbiosName.cname(),
                                                                                new MapEntryTransform<Map<String, String>, String>(
                                                                                                                                   ATTR_LDAP_DESC,
                                                                                                                                   "NBDOMAIN",
                                                                                                                                   null,
                                                                                                                                   emptyMapFactory));
   /**
    * Active Directory distinguished name taken from the DISTINGUISHEDNAME description entry, as
    * distinct from ATTR_LDAP_FSP_DN, which reads the DN of the principal entry itself.
    */
   public final static AttrDefn<String> DESC_DN = new AttrDefn<String>(
                                                                          INFO.base.adDistinguishedName.cname(),
                                                                          new MapEntryTransform<Map<String, String>, String>(
                                                                                                                             ATTR_LDAP_DESC,
                                                                                                                             "DISTINGUISHEDNAME",
                                                                                                                             null,
                                                                                                                             emptyMapFactory));
   /**
    * Raw object GUID from the OBJECTGUID description entry; it is both exposed directly and used
    * as the single input of the formatted GUID below.
    */
   public final static AttrDefn<String> DESC_OBJECT_GUID = new AttrDefn<String>(
                                                                                   INFO.base.guid.cname(),
                                                                                   new MapEntryTransform<Map<String, String>, String>(
                                                                                                                                      ATTR_LDAP_DESC,
                                                                                                                                      "OBJECTGUID",
                                                                                                                                      null,
                                                                                                                                      emptyMapFactory));
   /**
    * Private field, yet still exposed, because the static block adds it to the common set. It is
    * read-only and derived only from DESC_OBJECT_GUID, so it changes whenever that entry changes.
    */
   private final static AttrDefn<String> DESC_FORMATTED_OBJECT_GUID = new AttrDefn<String>(
                                                                                            INFO.base.formattedGuid.cname(),
                                                                                            new AbstractReadOnlySingleAttrTransform<String, String>(
                                                                                                                                                    DESC_OBJECT_GUID) {
                                                                                               // Receives the already-read OBJECTGUID string rather
                                                                                               // than the partial object, since the
                                                                                               // single-attribute transform resolves
                                                                                               // DESC_OBJECT_GUID first.
                                                                                               @Override
                                                                                               protected String get(
                                                                                                                       String objectGUID) {
                                                                                                  // Formatting is delegated to Utility; any handling
                                                                                                  // of a null or malformed GUID happens there, not in
                                                                                                  // this transform.
                                                                                                  return Utility.convertHexGuidToRFC4122Format(objectGUID);
                                                                                               }
                                                                                            });
   /**
    * Common name from the CN description entry. In the long display name it is the group name for
    * groups, the parenthesized part for users, and its absence switches users to the domain-only
    * form.
    */
   public final static AttrDefn<String> DESC_NAME = new AttrDefn<String>(
                                                                            INFO.base.name.cname(),
                                                                            new MapEntryTransform<Map<String, String>, String>(
                                                                                                                               ATTR_LDAP_DESC,
                                                                                                                               "CN",
                                                                                                                               null,
                                                                                                                               emptyMapFactory));

   /**
    * Given name from the GIVENNAME description entry.
    */
   public final static AttrDefn<String> DESC_FIRST_NAME = new AttrDefn<String>(
                                                                                  INFO.base.firstName.cname(),
                                                                                  new MapEntryTransform<Map<String, String>, String>(
                                                                                                                                     ATTR_LDAP_DESC,
                                                                                                                                     "GIVENNAME",
                                                                                                                                     null,
                                                                                                                                     emptyMapFactory));
   /**
    * Surname from the SN description entry.
    */
   public final static AttrDefn<String> DESC_LAST_NAME = new AttrDefn<String>(
                                                                                 INFO.base.lastName.cname(),
                                                                                 new MapEntryTransform<Map<String, String>, String>(
                                                                                                                                    ATTR_LDAP_DESC,
                                                                                                                                    "SN",
                                                                                                                                    null,
                                                                                                                                    emptyMapFactory));
   /**
    * Display name from the DISPLAYNAME description entry, separate from the composed long display
    * name further down.
    */
   public final static AttrDefn<String> DESC_DISPLAY_NAME = new AttrDefn<String>(
                                                                                    INFO.base.displayName.cname(),
                                                                                    new MapEntryTransform<Map<String, String>, String>(
                                                                                                                                       ATTR_LDAP_DESC,
                                                                                                                                       "DISPLAYNAME",
                                                                                                                                       null,
                                                                                                                                       emptyMapFactory));

   /**
    * Chooses the login name by the group flag: DESC_GROUP when DESC_IS_GROUP is true, otherwise
    * DESC_USER. It depends on three earlier fields, which is why it is declared after all of them.
    */
   public final static AttrDefn<String> DESC_LOGIN_NAME = new AttrDefn<String>(
                                                                                   INFO.base.loginName.cname(),
                                                                                   new IfThenElseTransform<String>(
                                                                                                                   DESC_IS_GROUP,
                                                                                                                   DESC_GROUP,
                                                                                                                   DESC_USER));

   /**
    * E-mail address from the EMAIL description entry.
    */
   public final static AttrDefn<String> DESC_EMAIL = new AttrDefn<String>(
                                                                             INFO.base.email.cname(),
                                                                             new MapEntryTransform<Map<String, String>, String>(
                                                                                                                                ATTR_LDAP_DESC,
                                                                                                                                "EMAIL",
                                                                                                                                null,
                                                                                                                                emptyMapFactory));
   /**
    * User principal name from the USERPRINCIPALNAME description entry.
    */
   public final static AttrDefn<String> DESC_UPN = new AttrDefn<String>(
                                                                           INFO.base.userPrincipalName.cname(),
                                                                           new MapEntryTransform<Map<String, String>, String>(
                                                                                                                              ATTR_LDAP_DESC,
                                                                                                                              "USERPRINCIPALNAME",
                                                                                                                              null,
                                                                                                                              emptyMapFactory));
   // kiosk or cm user
   public final static AttrDefn<Boolean> DESC_IS_KIOSK_USER = new AttrDefn<Boolean>(
                                                                                       INFO.base.kioskUser.cname(),
                                                                                       new AbstractReadOnlySingleAttrTransform<Boolean, String>(
                                                                                                                                                DESC_LOGIN_NAME) {
                                                                                          // Gets the login name that DESC_LOGIN_NAME has
                                                                                          // already resolved, so groups are tested on their
                                                                                          // GROUP entry and users on their USER entry.
                                                                                          @Override
                                                                                          protected Boolean get(
                                                                                                                   String loginName) {
                                                                                             // A missing login name falls through to false rather
                                                                                             // than failing.
                                                                                             if (loginName != null) {
                                                                                                // Lowercasing makes the prefix test
                                                                                                // case-insensitive: "CM-Kiosk01" becomes
                                                                                                // "cm-kiosk01" and matches the first prefix.
                                                                                                String lowercaseLoginName = loginName.toLowerCase();
                                                                                                // Either prefix marks a kiosk or cm user, for
                                                                                                // example "custom-lobby" matches through the second
                                                                                                // test. Only the start of the name counts, so
                                                                                                // "lobby-cm-1" does not match.
                                                                                                if (lowercaseLoginName.startsWith("cm-")
                                                                                                         || lowercaseLoginName.startsWith("custom-")) {
                                                                                                   // Returns true as soon as one prefix matches.
                                                                                                   return true;
                                                                                                }
                                                                                             }

                                                                                             // Reached for a null login name and for any name
                                                                                             // without either prefix.
                                                                                             return false;
                                                                                          }
                                                                                       });

   /**
    * Composes one string from four other attributes; listing them in the constructor array
    * declares them as inputs, so they are available in the partial object when get runs.
    */
   public final static AttrDefn<String> DESC_LONG_DISPLAY_NAME = new AttrDefn<String>(
                                                                                         INFO.base.longDisplayName.cname(),
                                                                                         new AbstractReadOnlyMultiAttrTransform<String>(
                                                                                                                                        new AttrDefn<?>[] {
                                                                                                                                           DESC_IS_GROUP,
                                                                                                                                           DESC_NAME,
                                                                                                                                           DESC_DOMAIN,
                                                                                                                                           DESC_LOGIN_NAME }) {
                                                                                            // Takes the whole partial object, because a
                                                                                            // multi-attribute transform must read each input by
                                                                                            // its definition.
                                                                                            @Override
                                                                                            public String get(
                                                                                                                 DALObjectStore.DALPartialObject partialObject) {
                                                                                               // The Boolean is unboxed when it is passed to the
                                                                                               // primitive parameter below, so DESC_IS_GROUP has to
                                                                                               // resolve to a non-null value here.
                                                                                               Boolean isGroup = partialObject.get(DESC_IS_GROUP);
                                                                                               // Delegates to the public static helper, so the
                                                                                               // attribute and any direct caller format names the
                                                                                               // same way.
                                                                                               return getLongDisplayName(
                                                                                                                         isGroup,
                                                                                                                         partialObject.get(DESC_NAME),
                                                                                                                         partialObject.get(DESC_DOMAIN),
                                                                                                                         partialObject.get(DESC_LOGIN_NAME));
                                                                                            }
                                                                                         });

   /**
    * Builds the long display name from already-resolved parts without touching LDAP. For a group
    * the domain follows the name after a slash; for a user it is login@domain followed by the CN
    * in parentheses, or just the domain when there is no CN. StringBuffer.append writes "null" for
    * a null String, so a null domain or login name shows up as that text.
    */
   public static String getLongDisplayName(boolean isGroup, String cn, String domain, String loginName) {
      // A local buffer is built per call, so the method keeps no state between calls.
      StringBuffer sb = new StringBuffer();

      // group: groupname/domain
      // otherwise: loginname@domain (cn), or only the domain without a cn
      if (isGroup) {
         // Group form: cn "Sales", domain "corp" gives "Sales/corp". The group branch does not
         // check cn, so a null cn gives "null/corp".
         sb.append(cn).append('/').append(domain);
      } else {
         // For users only, a missing CN selects the short form; loginName is not used in that
         // case.
         if (cn == null) {
            // User without a CN: domain "corp" gives just "corp".
            sb.append(domain);
         } else {
            // User with a CN: loginName "user1", domain "corp", cn "User One" gives "user1@corp
            // (User One)".
            sb.append(loginName).append('@').append(domain).append(" (").append(cn).append(')');
         }
      }

      // Returns a new String built from the buffer's contents at this point.
      return sb.toString();
   }

   /**
    * Shared attributes of both entity kinds; filled once in the static block and then copied into
    * each of the two sets below.
    */
   private final static Collection<AttrDefn<?>> commonUserAttrDefns = new HashSet<AttrDefn<?>>();
   /**
    * Blank final assigned only in the static block; the local entity definition receives it at the
    * end of the class.
    */
   private final static Collection<AttrDefn<?>> localUserAttrDefns;
   /**
    * Blank final assigned only in the static block, after the common set is complete, and passed
    * to the global entity definition.
    */
   private final static Collection<AttrDefn<?>> globalUserAttrDefns;
   static {
      // common attr for local & global
      commonUserAttrDefns.add(ATTR_LDAP_SID);
      // The static block runs after every field above it, so each DESC_ and ATTR_ definition added
      // here is already built. Moving this block above those fields would add nulls.
      commonUserAttrDefns.add(DESC_IS_GROUP);
      // The login name is listed along with its GROUP and USER inputs, which are added below.
      commonUserAttrDefns.add(DESC_LOGIN_NAME);
      // The long display name and the kiosk flag are derived values; their input attributes are
      // also in the set.
      commonUserAttrDefns.add(DESC_LONG_DISPLAY_NAME);
      commonUserAttrDefns.add(DESC_IS_KIOSK_USER);
      commonUserAttrDefns.add(DESC_GROUP);
      commonUserAttrDefns.add(DESC_USER);
      commonUserAttrDefns.add(DESC_DOMAIN);
      commonUserAttrDefns.add(DESC_NBDOMAIN);
      commonUserAttrDefns.add(DESC_NAME);
      commonUserAttrDefns.add(DESC_FIRST_NAME);
      commonUserAttrDefns.add(DESC_LAST_NAME);
      commonUserAttrDefns.add(DESC_DISPLAY_NAME);
      commonUserAttrDefns.add(DESC_EMAIL);
      commonUserAttrDefns.add(DESC_UPN);
      commonUserAttrDefns.add(DESC_DN);
      commonUserAttrDefns.add(DESC_OBJECT_GUID);
      // The private formatted GUID enters the entity here even though the field is not public.
      commonUserAttrDefns.add(DESC_FORMATTED_OBJECT_GUID);

      // A new set is built for local principals, so adding local ids does not change the common
      // set.
      localUserAttrDefns = new HashSet<AttrDefn<?>>();
      // Copies the common attributes first, so local and global principals expose the same
      // descriptive fields.
      localUserAttrDefns.addAll(commonUserAttrDefns);
      // The local set adds only the final steps of each local membership chain (machine, pool,
      // application and redirection ids and disk GUIDs), not the intermediate DN or CN fields.
      localUserAttrDefns.add(ATTR_LDAP_MACHINE_IDS);
      localUserAttrDefns.add(ATTR_LDAP_DATA_DISK_GUIDS);
      localUserAttrDefns.add(ATTR_LDAP_APP_IDS);
      localUserAttrDefns.add(ATTR_LDAP_POOL_IDS);
      localUserAttrDefns.add(ATTR_LDAP_URL_REDIRECTION_IDS);

      // The global set is built the same way but with global store attributes only.
      globalUserAttrDefns = new HashSet<AttrDefn<?>>();
      // Same common attributes as the local set, copied from the completed common set.
      globalUserAttrDefns.addAll(commonUserAttrDefns);
      // Adds both id conversions of the one global assignment CN set, plus global URL redirection
      // ids.
      globalUserAttrDefns.add(ATTR_LDAP_GA_IDS);
      globalUserAttrDefns.add(ATTR_LDAP_GA_GAE_IDS);
      globalUserAttrDefns.add(ATTR_LDAP_URL_REDIRECTION_GLOBAL_IDS);
   }

   /**
    * Binds the local attribute set to the local store's principal factory. It must stay after the
    * static block, which assigns and fills the set it receives.
    */
   public final static DALEntityDefinition LOCAL_FSP_ENTITY_DEF = new DALEntityDefinition(
                                                                                           LocalLDAPObjectStoreFactories.FOREIGN_SECURITY_PRINCIPAL,
                                                                                           localUserAttrDefns);

   /**
    * Global counterpart: the global store's principal factory with the global attribute set, which
    * likewise is only filled once the static block has run.
    */
   public final static DALEntityDefinition GLOBAL_FSP_ENTITY_DEF = new DALEntityDefinition(
                                                                                            GlobalLDAPObjectStoreFactories.FOREIGN_SECURITY_PRINCIPAL,
                                                                                            globalUserAttrDefns);
}
