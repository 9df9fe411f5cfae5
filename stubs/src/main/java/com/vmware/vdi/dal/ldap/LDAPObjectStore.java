// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.ldap;

import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.common.admin.AdminException;
import com.vmware.vdi.common.winauth.WinAuthUtils;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectAlreadyExists;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The objects of one directory container, kept in the in-memory directory below. The directory
 * maps each entry's DN (compared without case) to its attributes, by lower-case name, each with
 * its list of values.
 */
public class LDAPObjectStore implements DALObjectStore {
   /**
    * Every entry lives in this static map, so all stores in the process share one directory that
    * is lost when the process ends, unlike the real store, which reads and writes the directory
    * server over LDAP.
    */
   private static final Map<String, Map<String, List<Object>>> DIRECTORY =
      new ConcurrentSkipListMap<String, Map<String, List<Object>>>();

   /** The DN attributes whose links the directory keeps: each has a back link named with "Of". */
   private static final List<String> LINKED_ATTRIBUTES = Arrays.asList("pae-memberdn", "pae-icondn", "pae-datadiskdn",
      "pae-gssapiconfigdn", "pae-radiusconfigdn", "pae-samlconfigdn");

   private static final AttrDefn<byte[]> STORED_OBJECT_GUID =
      new AttrDefn<byte[]>("$storedObjectGUID", "objectGUID", LDAPAttrTransform.BYTE_ARRAY, null);

   public static final AttrDefn<String> OBJECT_GUID =
      new AttrDefn<String>("$objectGUID", new ObjectGuidTransform(STORED_OBJECT_GUID));

   static {
      // The directory starts as an installed pod's does: the shared configuration object, whose
      // GUID is the broker GUID, its pod federation properties with the local pod's GUID, and the
      // entries of this connection server, not in a federation.
      String server = WinAuthUtils.getNetBIOSComputerName();
      writeEntry(LocalLDAPObjectStoreFactories.COMMON_CONFIG.getDN(null), null, Collections.emptyMap(), true);
      Map<String, List<Object>> lmv = new LinkedHashMap<String, List<Object>>();
      lmv.put("pae-GUID", Collections.singletonList(UUID.randomUUID().toString()));
      lmv.put("pae-LinkedModeEnabled", Collections.singletonList("0"));
      writeEntry(LocalLDAPObjectStoreFactories.COMMON_GLOBAL_LMV_PROPERTIES.getDN(null), null, lmv, true);
      writeEntry(LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.getDN(server),
         LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.getObjectClass(), Collections.emptyMap(), true);
      writeEntry(LocalLDAPObjectStoreFactories.SERVER_LMV_PROPERTIES.getDN(server),
         LocalLDAPObjectStoreFactories.SERVER_LMV_PROPERTIES.getObjectClass(),
         Collections.singletonMap("pae-LinkedModeEnabled", Collections.singletonList("0")), true);
   }

   static {
      // This connection server's entry holds its address and its daily backup of the directory, as an
      // installed server's does.
      String server = WinAuthUtils.getNetBIOSComputerName();
      Map<String, List<Object>> settings = new LinkedHashMap<String, List<Object>>();
      settings.put("pae-BaseURL", Collections.singletonList("https://" + server.toLowerCase() + ":443"));
      settings.put("pae-LDAPBUUnits", Collections.singletonList("2"));
      settings.put("pae-LDAPBUFrequency", Collections.singletonList("1"));
      settings.put("pae-LDAPBUMaxNumber", Collections.singletonList("10"));
      settings.put("pae-LDAPBUFolder", Collections.singletonList(System.getProperty("java.io.tmpdir")));
      writeEntry(LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.getDN(server), null, settings, false);
   }

   static {
      // An installed pod also holds the global policies (every setting allowed) and the object that
      // lists the users and groups allowed through the gateways (none).
      Map<String, List<Object>> global = new LinkedHashMap<String, List<Object>>();
      for (String setting : new String[] {"pae-AllowMMR", "pae-AllowUSBAccess", "pae-OnlineUsageAllowed"}) {
         global.put(setting, Collections.singletonList("1"));
      }
      global.put("pae-HostCardAcceleration", Collections.singletonList("Medium"));
      writeEntry(LocalLDAPObjectStoreFactories.VDM_POLICIES.getDN("0"),
         LocalLDAPObjectStoreFactories.VDM_POLICIES.getObjectClass(), global, true);
      writeEntry(LocalLDAPObjectStoreFactories.MVDI_POLICIES.getDN("0"),
         LocalLDAPObjectStoreFactories.MVDI_POLICIES.getObjectClass(), Collections.emptyMap(), true);
      writeEntry(LocalLDAPObjectStoreFactories.VIRTUAL_PROFILE_POLICIES.getDN("0"),
         LocalLDAPObjectStoreFactories.VIRTUAL_PROFILE_POLICIES.getObjectClass(), Collections.emptyMap(), true);
      writeEntry(LocalLDAPObjectStoreFactories.GATEWAY_ACCESS.getDN("ExternalGatewayAccessUsers"),
         LocalLDAPObjectStoreFactories.GATEWAY_ACCESS.getObjectClass(), Collections.emptyMap(), true);
   }

   static {
      // An installed connection server's entry names its version and build, "version-build".
      writeEntry(LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.getDN(WinAuthUtils.getNetBIOSComputerName()), null,
         Collections.singletonMap("pae-ViewVersionNumberString", Collections.singletonList("8.0.0-1")), false);
   }

   private final LDAPObjectStoreFactories.LDAPObjectStoreFactory factory;

   public LDAPObjectStore(LDAPObjectStoreFactories.LDAPObjectStoreFactory factory) {
      this.factory = factory;
   }

   /** The key of a DN: lower case, no blanks around the separators. */
   public static String normalize(String dn) {
      return dn == null ? null : dn.trim().replaceAll("\\s*([,=])\\s*", "$1").toLowerCase();
   }

   /** The DN of the container of a DN. */
   public static String parent(String dn) {
      int i = dn.indexOf(',');
      return i < 0 ? "" : dn.substring(i + 1);
   }

   /** The value of the first part of a DN, e.g. "a" for "CN=a,OU=b". */
   public static String rdnValue(String dn) {
      int i = dn.indexOf(',');
      String rdn = i < 0 ? dn : dn.substring(0, i);
      return rdn.substring(rdn.indexOf('=') + 1).trim();
   }

   /**
    * A copy of the entry's attributes, or null when there is no such entry. The copy also holds
    * memberOf: the DNs of the entries whose "member" values name this entry (by DN or by cn).
    */
   public static synchronized Map<String, List<Object>> readEntry(String dn) {
      String key = normalize(dn);
      Map<String, List<Object>> e = DIRECTORY.get(key);
      if (e == null) {
         return null;
      }
      Map<String, List<Object>> copy = new LinkedHashMap<String, List<Object>>();
      for (Map.Entry<String, List<Object>> a : e.entrySet()) {
         copy.put(a.getKey(), new ArrayList<Object>(a.getValue()));
      }
      String cn = rdnValue(key);
      List<Object> memberOf = new ArrayList<Object>();
      for (Map<String, List<Object>> other : DIRECTORY.values()) {
         List<Object> members = other.get("member");
         if (members != null) {
            for (Object m : members) {
               String value = normalize(String.valueOf(m));
               if (value.equals(key) || value.equals(cn)) {
                  // Here a member value also counts when it equals this entry's cn, while a
                  // directory's own memberOf back link follows only DN-valued member links.
                  memberOf.add(other.get("distinguishedname").get(0));
                  break;
               }
            }
         }
      }
      copy.put("memberof", memberOf);
      // Each linked attribute's back link (e.g. pae-MemberDNOf) holds the entries that link to this one.
      for (String link : LINKED_ATTRIBUTES) {
         List<Object> linkedFrom = new ArrayList<Object>();
         for (Map<String, List<Object>> other : DIRECTORY.values()) {
            List<Object> links = other.get(link);
            if (links != null) {
               for (Object l : links) {
                  if (normalize(String.valueOf(l)).equals(key)) {
                     linkedFrom.add(other.get("distinguishedname").get(0));
                     break;
                  }
               }
            }
         }
         if (!linkedFrom.isEmpty()) {
            copy.put(link + "of", linkedFrom);
         }
      }
      return copy;
   }

   /**
    * Puts attribute values into an entry (an empty list removes the attribute). A new entry gets
    * its DN, cn, object class, GUID and creation time.
    */
   public static synchronized void writeEntry(String dn, String objectClass, Map<String, List<Object>> changes,
                                              boolean create) {
      String key = normalize(dn);
      Map<String, List<Object>> e = DIRECTORY.get(key);
      String now = LDAPAttrTransform.formatTime(new Date());
      if (e == null) {
         e = new LinkedHashMap<String, List<Object>>();
         e.put("distinguishedname", new ArrayList<Object>(Collections.singletonList(dn)));
         e.put("cn", new ArrayList<Object>(Collections.singletonList(rdnValue(dn))));
         if (objectClass != null) {
            e.put("objectclass", new ArrayList<Object>(Collections.singletonList(objectClass)));
         }
         UUID id = UUID.randomUUID();
         e.put("objectguid", new ArrayList<Object>(Collections.singletonList(ObjectGuidTransform.toBytes(id))));
         e.put("whencreated", new ArrayList<Object>(Collections.singletonList(now)));
         DIRECTORY.put(key, e);
      } else if (create) {
         throw new ObjectAlreadyExists("Object already exists: " + dn);
      }
      for (Map.Entry<String, List<Object>> c : changes.entrySet()) {
         if (c.getKey().equalsIgnoreCase("memberOf") || c.getKey().equalsIgnoreCase("distinguishedName")) {
            continue;
         }
         if (c.getValue().isEmpty()) {
            e.remove(c.getKey().toLowerCase());
         } else {
            e.put(c.getKey().toLowerCase(), new ArrayList<Object>(c.getValue()));
         }
      }
      e.put("whenchanged", new ArrayList<Object>(Collections.singletonList(now)));
      addForeignSecurityPrincipals(key, changes.get("member"));
   }

   /**
    * As the directory does, a domain SID written into a member attribute gets its foreign security
    * principal entry, if it has none yet: in the global directory when the entry is global.
    */
   private static void addForeignSecurityPrincipals(String key, List<Object> members) {
      LDAPObjectStoreFactories.LDAPObjectStoreFactory fsps = key.endsWith(normalize(LDAPObjectStoreFactories.GLOBAL_ROOT))
         ? GlobalLDAPObjectStoreFactories.FOREIGN_SECURITY_PRINCIPAL : LocalLDAPObjectStoreFactories.FOREIGN_SECURITY_PRINCIPAL;
      for (Object member : members == null ? Collections.emptyList() : members) {
         String fsp = fsps.getDN(String.valueOf(member));
         if (String.valueOf(member).startsWith("S-1-") && !DIRECTORY.containsKey(normalize(fsp))) {
            try {
               Utility.updateFsp(null, String.valueOf(member), fsps);
            } catch (AdminException e) {
               throw new IllegalStateException(e.getMessage(), e);
            }
         }
      }
   }

   /** Removes an entry and every entry below it; false when there was none. */
   public static synchronized boolean removeEntry(String dn) {
      String key = normalize(dn);
      boolean found = DIRECTORY.remove(key) != null;
      DIRECTORY.keySet().removeIf(k -> k.endsWith("," + key));
      // The directory drops the links to a deleted entry.
      for (Map<String, List<Object>> other : DIRECTORY.values()) {
         for (String link : LINKED_ATTRIBUTES) {
            List<Object> links = other.get(link);
            if (links != null) {
               links.removeIf(l -> normalize(String.valueOf(l)).equals(key));
            }
         }
      }
      return found;
   }

   /** The DNs of the entries directly in a container. */
   public static synchronized List<String> children(String containerDn) {
      String key = normalize(containerDn);
      List<String> result = new ArrayList<String>();
      for (Map.Entry<String, Map<String, List<Object>>> e : DIRECTORY.entrySet()) {
         if (parent(e.getKey()).equals(key)) {
            result.add(String.valueOf(e.getValue().get("distinguishedname").get(0)));
         }
      }
      return result;
   }

   /** The DNs of every entry at or below a DN. */
   public static synchronized List<String> subtree(String baseDn) {
      String key = normalize(baseDn);
      List<String> result = new ArrayList<String>();
      for (Map.Entry<String, Map<String, List<Object>>> e : DIRECTORY.entrySet()) {
         if (e.getKey().equals(key) || e.getKey().endsWith("," + key)) {
            result.add(String.valueOf(e.getValue().get("distinguishedname").get(0)));
         }
      }
      return result;
   }

   /**
    * Keeps a directory wrapper object in its entry (under the reserved attribute "$object"),
    * creating the entry when needed; returns the entry's GUID.
    */
   public static synchronized String putObject(String dn, String objectClass, Object value,
                                               Map<String, List<Object>> attributes) {
      Map<String, List<Object>> changes = new LinkedHashMap<String, List<Object>>();
      if (attributes != null) {
         changes.putAll(attributes);
      }
      changes.put("$object", new ArrayList<Object>(Collections.singletonList(value)));
      writeEntry(dn, objectClass, changes, false);
      return ObjectGuidTransform.toGuidString((byte[]) DIRECTORY.get(normalize(dn)).get("objectguid").get(0));
   }

   /** The wrapper object kept in an entry; null when the entry or object is missing. */
   public static synchronized Object getObject(String dn) {
      Map<String, List<Object>> e = dn == null ? null : DIRECTORY.get(normalize(dn));
      return e == null || e.get("$object") == null ? null : e.get("$object").get(0);
   }

   /** The wrapper objects kept in the entries of a container. */
   public static synchronized List<Object> objectsIn(String containerDn) {
      List<Object> result = new ArrayList<Object>();
      for (String dn : children(containerDn)) {
         Object o = getObject(dn);
         if (o != null) {
            result.add(o);
         }
      }
      return result;
   }

   /** The GUID of an entry; null when there is no such entry. */
   public static synchronized String guidOf(String dn) {
      Map<String, List<Object>> e = dn == null ? null : DIRECTORY.get(normalize(dn));
      return e == null ? null : ObjectGuidTransform.toGuidString((byte[]) e.get("objectguid").get(0));
   }

   public LDAPObjectStoreFactories.LDAPObjectStoreFactory getFactory() {
      return factory;
   }

   private DALPartialObject partial(String objectId, Map<String, List<Object>> entry) {
      return new DALPartialObject(this, objectId, LDAPObjectStore.class, null, entry);
   }

   @Override
   public DALPartialObject get(String objectId) {
      Map<String, List<Object>> entry = readEntry(factory.getDN(objectId));
      if (entry == null && objectId == null) {
         // the container's shared object reads as empty until it is first written
         return partial(null, null);
      }
      if (entry == null || !factory.holds(entry)) {
         throw new ObjectNotFound("Object not found: " + objectId);
      }
      return partial(objectId, entry);
   }

   public DALPartialObject getByObjectGUID(String guid) {
      for (DALPartialObject po : readAll()) {
         if (guid != null && guid.equalsIgnoreCase(po.get(OBJECT_GUID))) {
            return po;
         }
      }
      throw new ObjectNotFound("No object with GUID " + guid);
   }

   @Override
   public List<DALPartialObject> readAll() {
      List<DALPartialObject> result = new ArrayList<DALPartialObject>();
      for (String dn : children(factory.getContainerDN())) {
         Map<String, List<Object>> entry = readEntry(dn);
         if (entry != null && factory.holds(entry)) {
            result.add(partial(factory.getObjectId(dn), entry));
         }
      }
      for (String dn : subtree(factory.getContainerDN())) {
         if (factory.isBelow(dn)) {
            result.add(partial(factory.getObjectId(dn), readEntry(dn)));
         }
      }
      return result;
   }

   @Override
   public DALPartialObject createPartialObject(String objectId) {
      return partial(objectId, null);
   }

   @Override
   public void write(DALPartialObject po, boolean create) {
      writeEntry(factory.getDN(po.getObjectId()), factory.getObjectClass(), po.getChanges(), create);
   }

   /** Deletes an object; a second delete of it does nothing. */
   @Override
   public void delete(String objectId) {
      removeEntry(factory.getDN(objectId));
   }
}
