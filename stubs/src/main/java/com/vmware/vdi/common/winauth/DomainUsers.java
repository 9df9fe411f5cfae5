// Stand-in for the domain behind the product's Windows sign-in library (domain sign-in is a host): its users come from a settings file.
package com.vmware.vdi.common.winauth;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The users of the stand-in domain, read once from a properties file: one line
 * "user.DOMAIN\\name = password" per user, "group.DOMAIN\\name = DOMAIN\\member, ..." per group with its
 * members (users or groups), and "administrators = DOMAIN\\name, ..." naming the users that hold the
 * built-in Administrators role at start. The file is the one the system property
 * vdi.domainUsers names, else src/main/resources/domain-users.properties under the working
 * folder, else domain-users.properties on the class path.
 */
public class DomainUsers {
   public static final String PATH_PROPERTY = "vdi.domainUsers";
   private static final String DEFAULT_PATH = "src/main/resources/domain-users.properties";
   private static final String USER_PREFIX = "user.";
   private static final String GROUP_PREFIX = "group.";

   private static final Map<String, String> PASSWORDS = new HashMap<>();
   private static final List<String> ADMINISTRATOR_SIDS = new ArrayList<>();
   /** Domain and name of each user and group by SID. */
   private static final Map<String, String[]> NAMES = new LinkedHashMap<>();
   /** The SIDs of each group's direct members. */
   private static final Map<String, List<String>> MEMBERS = new HashMap<>();

   static {
      Properties settings = load();
      for (String key : settings.stringPropertyNames()) {
         if (key.startsWith(USER_PREFIX)) {
            String[] user = split(key.substring(USER_PREFIX.length()));
            if (user != null) {
               PASSWORDS.put(WinAuthUtils.sidOf(user[0], user[1]), settings.getProperty(key));
               NAMES.put(WinAuthUtils.sidOf(user[0], user[1]), user);
            }
         }
      }
      for (String key : settings.stringPropertyNames()) {
         String[] group = key.startsWith(GROUP_PREFIX) ? split(key.substring(GROUP_PREFIX.length())) : null;
         if (group != null) {
            String sid = WinAuthUtils.sidOf(group[0], group[1]);
            NAMES.put(sid, group);
            MEMBERS.put(sid, new ArrayList<>());
            for (String name : settings.getProperty(key).split(",")) {
               String[] member = split(name.trim());
               if (member != null) {
                  MEMBERS.get(sid).add(WinAuthUtils.sidOf(member[0], member[1]));
               }
            }
         }
      }
      for (String name : settings.getProperty("administrators", "").split(",")) {
         String[] user = split(name.trim());
         if (user != null && PASSWORDS.containsKey(WinAuthUtils.sidOf(user[0], user[1]))) {
            ADMINISTRATOR_SIDS.add(WinAuthUtils.sidOf(user[0], user[1]));
         }
      }
   }

   private DomainUsers() {
   }

   /** Whether the domain has this user with this password; names are compared ignoring case. */
   public static synchronized boolean check(String domain, String userName, String password) {
      String known = PASSWORDS.get(WinAuthUtils.sidOf(domain, userName));
      return known != null && known.equals(password);
   }

   /** Sets the user's new password if the old one is right; false when it is not. */
   public static synchronized boolean changePassword(String domain, String userName, String oldPassword,
         String newPassword) {
      if (!check(domain, userName, oldPassword)) {
         return false;
      }
      PASSWORDS.put(WinAuthUtils.sidOf(domain, userName), newPassword);
      return true;
   }

   /** The SIDs of the users the settings file names as administrators. */
   public static List<String> getAdministratorSids() {
      return new ArrayList<>(ADMINISTRATOR_SIDS);
   }

   /** The SIDs of the domain's users and groups. */
   public static List<String> getSids() {
      return new ArrayList<>(NAMES.keySet());
   }

   /** The domain and name of a user or group: {domain, name}; null when the domain has none. */
   public static String[] getName(String sid) {
      return NAMES.get(sid);
   }

   /** The domains of the users and groups, each once (names compared ignoring case). */
   public static Set<String> getDomains() {
      Set<String> domains = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
      for (String[] name : NAMES.values()) {
         domains.add(name[0]);
      }
      return domains;
   }

   /** Whether the SID is one of a group. */
   public static boolean isGroup(String sid) {
      return MEMBERS.containsKey(sid);
   }

   /** The SIDs of a group's direct members; empty for a user. */
   public static List<String> getMemberSids(String sid) {
      return MEMBERS.containsKey(sid) ? new ArrayList<>(MEMBERS.get(sid)) : new ArrayList<>();
   }

   /** The SIDs of the groups a user or group belongs to, directly or through other groups. */
   public static Set<String> getGroupSids(String sid) {
      Set<String> groups = new LinkedHashSet<>();
      List<String> todo = new ArrayList<>(Collections.singleton(sid));
      while (!todo.isEmpty()) {
         String current = todo.remove(0);
         for (Map.Entry<String, List<String>> e : MEMBERS.entrySet()) {
            if (e.getValue().contains(current) && groups.add(e.getKey())) {
               todo.add(e.getKey());
            }
         }
      }
      return groups;
   }

   /** A name of the form domain\\user as {domain, user}; null when it has not that form. */
   public static String[] split(String name) {
      int slash = name.indexOf('\\');
      return slash <= 0 || slash == name.length() - 1 ? null
            : new String[] {name.substring(0, slash), name.substring(slash + 1)};
   }

   private static Properties load() {
      Properties settings = new Properties();
      String named = System.getProperty(PATH_PROPERTY);
      Path path = Paths.get(named != null ? named : DEFAULT_PATH);
      try (InputStream in = named != null || Files.isRegularFile(path) ? Files.newInputStream(path)
            : DomainUsers.class.getResourceAsStream("/domain-users.properties")) {
         if (in != null) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
         }
      } catch (IOException e) {
         throw new IllegalStateException("Unable to read the domain users from " + path, e);
      }
      return settings;
   }
}
