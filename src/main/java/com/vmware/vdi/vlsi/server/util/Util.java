package com.vmware.vdi.vlsi.server.util;

import com.google.common.net.InternetDomainName;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.commonutils.NetworkAddressUtil;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.fault.ViewRuntimeFault;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.messages.Message;
import com.vmware.vdi.vlsi.messages.MessageAttribute;
import com.vmware.vdi.vlsi.server.authentication.AuthFailCountContext;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vim.binding.impl.vmodl.BinaryImpl;
import com.vmware.vim.binding.vmodl.Binary;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class Util {

   private static final Logger log = Logger.getLogger(Util.class);

   private static final Charset UTF8 = Charset.forName("UTF-8");

   /**
    * This field calls toSecureString, which reads UTF8, and static fields initialise in textual
    * order, so UTF8 must stay declared above it or it would still be null here.
    */
   public static final SecureString REDACTED_PASSWORD = Util.toSecureString("********");

   private static final String validChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-0123456789";
   /**
    * This is validChars with the digits removed. The two strings must change together.
    */
   private static final String nonNumberChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-";

   private static final String PIPE_SEPARATOR = "|";

   // Define constants for the root folder names for local and global folders
   private static final String ROOT_FOLDER = "root";
   public static final String ROOT_FOLDER_DN = "OU=Groups,DC=vdi,DC=vmware,DC=int";
   public static final String LOCAL_FOLDER_DN_STR_FORMAT =
      "OU=%s," + ROOT_FOLDER_DN;
   public static final String GLOBAL_ROOT_FOLDER_DN = "OU=Groups,DC=vdiglobal,DC=vmware,DC=int";
   /**
    * This repeats the literal of GLOBAL_ROOT_FOLDER_DN and has to be kept in step with it by hand.
    */
   public static final String GLOBAL_FOLDER_DN_STR_FORMAT =
      "OU=%s,OU=Groups,DC=vdiglobal,DC=vmware,DC=int";

   public static final String SIMPLE_DATE_FORMAT_PATTERN_DEFAULT= "yyyy-MM-dd HH:mm:ss.SSS";

   private Util() {
   }

   /**
    * @param mapEntryArray
    * @return Map of key, value as in the MapEntry array
    */
   public static Map<String, Object> mapEntryArrayToMap(final MapEntry[] mapEntryArray) {
      if (mapEntryArray == null) {
         return Collections.emptyMap();
      }
      Map<String, Object> map = new HashMap<String, Object>();
      for (MapEntry entry : mapEntryArray) {
         String key = entry.getKey();
         Object val = entry.getValue();
         // Duplicates are found with containsKey, so a repeated key whose first value was null is
         // still rejected.
         if (map.containsKey(key)) {
            throw FaultUtil.createInvalidRequest(
               "MapEntry array contains duplicate key %s with value %s", key, val);
         } else {
            map.put(key, val);
         }
      }
      return map;
   }

   /**
    * Flattens a given MapEntry array into a Map, with generics denoting the value type of the Map.
    * This is the same method as {@link #mapEntryArrayToMap(MapEntry[])} but with typed value classes
    * for the map.
    */
   public static <V> Map<String, V> mapEntryArrayToGenericMap(final MapEntry[] mapEntryArray) {
      if (mapEntryArray == null) {
         return Collections.emptyMap();
      }
      Map<String, V> map = new HashMap<String, V>();
      for (MapEntry entry : mapEntryArray) {
         String key = entry.getKey();
         // The cast is unchecked because of erasure, so a value of the wrong type only fails with
         // ClassCastException where the caller reads it.
         @SuppressWarnings("unchecked")
         V val = (V) entry.getValue();
         if (map.containsKey(key)) {
            throw FaultUtil.createInvalidRequest(
               "MapEntry array contains duplicate key %s with value %s", key, val);
         } else {
            map.put(key, val);
         }
      }
      return map;
   }

   /**
    * Check whether map contains a member (or a parent member) represented by
    * name. For example, "plan.id" is a member of map created using map entries as ("plan.id" =
    * "plan-7c") or ("plan" = { "id" = "plan-7c" }).
    *
    * @param updateMap
    * @param name
    * @return boolean
    */
   public static boolean updateMapContainsMember(
         final Map<String, Object> updateMap,
         final String name) {
      if (updateMap.containsKey(name)) {
         return true;
      } else {
         // The trailing dot keeps a sibling like "planner" from matching "plan". A key "plan.id"
         // matches the name "plan" as a child, and a key "plan" matches the name "plan.id" as its
         // parent.
         final String nameDot = name + ".";
         for (final String key : updateMap.keySet()) {
            if (key.startsWith(nameDot)) {
               return true;
            }
            if (name.startsWith(key + ".")) {
               return true;
            }
         }
         return false;
      }
   }

   public static boolean updateMapContainsMember(
         final Map<String, Object> updateMap,
         final CName<?> name) {
      return updateMapContainsMember(updateMap, name.cname());
   }

   /**
    * @param map
    * @return Array of MapEntry object as in the given map
    */
   public static MapEntry[] mapToMapEntryArray(final Map<String,?> map) {
      // Entry order follows the map's own iteration order.
      final MapEntry[] entries = new MapEntry[map.size()];
      int i = 0;
      for (final Map.Entry<String, ?> entry : map.entrySet()) {
         entries[i++] = new MapEntry(entry.getKey(), entry.getValue());
      }
      return entries;
   }

   /**
    * Transforms the map of <attribute, value> from a given message into an array of mapEntries.
    *
    * @param message
    * @return Array of MapEntry keyed by attribute name
    */
   public static MapEntry[] messageValuesToMapEntryArray(final Message message) {
      // The array is sized from message.size(), so that has to equal the number of entries
      // entrySet yields.
      final MapEntry[] entries = new MapEntry[message.size()];
      int i = 0;
      for (final Map.Entry<MessageAttribute, ?> entry : message.entrySet()) {
         entries[i++] = new MapEntry(entry.getKey().name(), entry.getValue());
      }
      return entries;
   }

   /**
    * Loads a property file with the given name, relative to the package root.
    *
    * @param filename
    * @return Properties
    */
   public static Properties loadProperties(final String filename) {
     Properties properties = null;
     try {
        // An IOException is logged as a warning and an empty Properties returned instead, so
        // callers see missing keys rather than an exception.
        properties = Utility.loadProperties(Util.class.getClassLoader(), filename);
     } catch (IOException e) {
        String msg = "Failed to load property file: " + filename + ".";
        log.warn(msg);
        properties = new Properties();
     }
     return properties;
   }

   public static String getCanonicalHostName(String host) {
      String canonicalHostName = null;
      try {
         InetAddress inetAddr;
         inetAddr = InetAddress.getByName(host);
         canonicalHostName = inetAddr.getCanonicalHostName();
         // When the name resolves to the loopback name, the result is replaced with this machine's
         // own canonical name. An unresolvable host is returned unchanged.
         if (canonicalHostName.equalsIgnoreCase("localhost")) {
            inetAddr = InetAddress.getLocalHost();
            canonicalHostName = inetAddr.getCanonicalHostName();
         }
         return canonicalHostName;
      } catch (final UnknownHostException e) {
         // Ignore
         log.debug("Failed to resolve host: "+ host);
      }
      return host;
   }

   /**
    * Logs the given message as an error to the given logger, and the exception
    * details at debug level.
    * @param logger
    * @param e
    * @param message
    */
   public static void reportException(
         final Logger logger,
         final Exception e,
         final String message) {
      logger.error(message);
      if (log.isDebugEnabled()) {
         logger.debug("[EXCEPTION] " + message + ": " + e.toString(), e);
      }
   }

   public static void ignoreExeption(
         final Logger logger,
         final Exception e,
         final String message) {
      if (log.isDebugEnabled()) {
         logger.debug("[EXCEPTION] " + message + ": " + e.toString(), e);
      }
   }

   /**
    * Utility method for creating an immutable set from the given array.
    * This is useful for initialising constants.
    *
    * @param values
    * @return Set of the input values
    */
   @SafeVarargs
   public static <T> Set<T> asSet(final T... values) {
      // Duplicates collapse, and the returned view throws on any attempt to modify it.
      Set<T> result = new HashSet<>();
      for (T value : values) {
         result.add(value);
      }
      return Collections.unmodifiableSet(result);
   }

   /**
    * Returns a case-insensitive sorted set of input values.
    *
    * @param values
    * @return case-insensitive sorted set of input values
    */
   public static Set<String> asCaseInsensitiveSet(final String... values) {
      // TreeSet with this comparator throws NullPointerException on a null value, and of several
      // case variants only the first is kept.
      Set<String> result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      for (String value : values) {
         result.add(value);
      }
      return Collections.unmodifiableSet(result);
   }

   /**
    * Converts java.util.Date object to the corresponding java.util.Calendar object.
    *
    * @param date
    *
    * @return java.util.Calendar
    */
   public static Calendar toCalendar(final Date date) {
      if (date == null) {
         return null;
      }
      // The Calendar uses the default time zone and locale.
      final Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      return calendar;
   }

   public static Calendar toCalendar(final long time) {
      final Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      return calendar;
   }

   public static Calendar toCalendar(final Long time) {
      // A null Long maps to null rather than to the epoch.
      return time == null ? null : toCalendar(time.longValue());
   }

   /**
    * Wraps the given bytes into a SecureString.
    * @return SecureString, or null if bytes is null
    */
   public static SecureString bytesAsSecureString(byte[] bytes) {
      if (bytes == null) {
         return null;
      }
      final Binary binary = new BinaryImpl(bytes);
      return new SecureString(binary);
   }


   /**
    * Converts the given String into a SecureString holding its UTF-8 bytes.
    */
   public static SecureString toSecureString(String string) {
      // Encoding is always UTF-8, matching the decoding in fromSecureString, so a string
      // round-trips unchanged.
      if (string == null) {
         return null;
      }
      return bytesAsSecureString(string.getBytes(UTF8));
   }

   /**
    * Extracts the byte[] from the given SecureString instance.
    */
   public static byte[] secureStringAsBytes(SecureString secureString) {
      if (secureString == null) {
         return null;
      }
      return secureString.utf8String.asArray();
   }

   /**
    * Extracts the UTF-8 String from the given SecureString instance.
    */
   public static String fromSecureString(SecureString secureString) {
      if (secureString == null) {
         return null;
      }
      return new String(secureStringAsBytes(secureString), UTF8);
   }

   public static <T> AttrFilter buildListIsEmptyFilter(AttrDefn<List<T>> attrDefn) {
      // Matches both an absent attribute (null) and one stored as an empty list.
      return AttrFilter.Or(new AttrFilter[] {
         AttrFilter.Equals(attrDefn, null),
         AttrFilter.Equals(attrDefn, Collections.<T> emptyList())
      });
   }

   public static <T> AttrFilter buildSetIsEmptyFilter(AttrDefn<Set<T>> attrDefn) {
      return AttrFilter.Or(new AttrFilter[] {
         AttrFilter.Equals(attrDefn, null),
         AttrFilter.Equals(attrDefn, Collections.<T> emptySet())
      });
   }

   public static <T> AttrFilter buildCTSetIsEmptyFilter(AttrDefn<ChangeTrackingSet<T>> attrDefn) {
      return AttrFilter.Or(new AttrFilter[] {
         AttrFilter.Equals(attrDefn, null),
         AttrFilter.Equals(attrDefn, new HashChangeTrackingSet<T>())
      });
   }

   /**
    * Returns object if not null,
    * else returns defaultValue.
    */

   public static <T> T defaultIfNull(final T object, final T defaultValue) {
      return object == null ? defaultValue : object;
   }

   /**
    * Converts an array of objects to a set of objects.
    *
    * @param <T>
    * @param array
    * @return if the input array is null, empty set is returned
    */
   public static <T> Set<T> arrayToSet(final T[] array) {
      // The set is mutable. A null array yields an empty set, so a null array and an empty array
      // compare equal in arrayAsSetEquals.
      final Set<T> retVal = new HashSet<>();
      if (array != null) {
         retVal.addAll(Arrays.asList(array));
      }
      return retVal;
   }

   /**
    * Tells if two arrays contain the same elements as sets (duplicates are ignored).
    *
    * @param <T>
    * @param array1
    * @param array2
    *
    * @return boolean
    */
   public static <T> boolean arrayAsSetEquals(final T[] array1, final T[] array2) {
      return arrayToSet(array1).equals(arrayToSet(array2));
   }

   /**
    * Converts an array of strings to a case-insensitive set of strings.
    *
    * @param array
    * @return if the input array is null, empty set is returned
    */
   public static Set<String> arrayToCaseInsensitiveSet(final  String[] array) {
      // The comparator drives both add and the later equals, so {"A"} equals {"a"}. Among case
      // variants only the first spelling is kept.
      final Set<String> retVal = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      if (array != null) {
         retVal.addAll(Arrays.asList(array));
      }
      return retVal;
   }


   /**
    * Tells if two arrays contain the same elements as case-insensitive sets
    * (duplicates are ignored).
    * @param array1
    * @param array2
    *
    * @return boolean
    */
   public static boolean arrayAsSetEqualsIgnoreCase(final String[] array1, final String[] array2) {
      return arrayToCaseInsensitiveSet(array1).equals(arrayToCaseInsensitiveSet(array2));
   }

   /**
    * Validate Strings using regular expression.
    *
    * @param strings
    * @param regexp
    * @param ex thrown if any string does not match
    * @return boolean
    */
   public static boolean validateStrings(final String[] strings, final String regexp,
      final ViewRuntimeFault ex) {
      // String.matches must match the whole string, not a substring. An empty array returns true,
      // and this never returns false: a mismatch throws the supplied fault.
      for (final String string : strings) {
         if (!string.matches(regexp)) {
            throw ex;
         }
      }
      return true;
   }

   /**
    * Get a string suitable for display by removing the last token in an SDRS cluster's path.
    *
    * @param sdrsClusterPath
    * @return the path without its last token
    */
   public static String getSdrsDisplayPath(final String sdrsClusterPath) {
      // Only the text after the last "/" is dropped, so "a/b/moid" gives "a/b" and "a/b/" gives
      // "a/b". A path with no "/" comes back unchanged.
      final int moidIndex = sdrsClusterPath.lastIndexOf("/");
      if (moidIndex != -1) {
         return sdrsClusterPath.substring(0, moidIndex);
      }
      return sdrsClusterPath;
   }

   /**
    * Converts the given Calendar into a LocalDateTime in the default time zone.
    *
    * @param time
    * @return LocalDateTime
    */
   public static LocalDateTime convertToBrokerTime(Calendar time) {
      if (time == null) {
         return null;
      } else {
         // Only the instant is kept, so the Calendar's own zone is ignored and the JVM default
         // zone at call time decides the local fields.
         return LocalDateTime.ofInstant(time.toInstant(),
               TimeZone.getDefault().toZoneId());
      }
   }

   /**
    * Validate primingComputerAccount.
    *
    * @param primingAccountName
    * @return boolean
    */
   public static boolean validatePrimingComputerAccount(String primingAccountName) {
      // Null or empty means no account is set and passes. Otherwise the name allows at most 15
      // characters, only from validChars, and at least one of them must be in nonNumberChars.
      boolean hasNonNumberChar = false;
      if ((primingAccountName == null) || (primingAccountName.length() == 0)) {
         return true;
      } else if (primingAccountName.length() > 15) {
         throw FaultUtil
               .createInvalidRequest("primingComputerAccount can have upto 15 characters");
      } else {
         for (int i = 0; i < primingAccountName.length(); i++) {
            char myChar = primingAccountName.charAt(i);
            if (validChars.indexOf(myChar) != -1) {
               // The dash counts as non-numeric, so "123-" passes while "123" is rejected.
               if (!hasNonNumberChar && nonNumberChars.indexOf(myChar) != -1) {
                  hasNonNumberChar = true;
               }

            } else {
               throw FaultUtil
                     .createInvalidRequest(
                           "Computer Account can only contain letters, numbers and dashes (-). It must have at least one non-numeric character.");
            }
         }
         if (!hasNonNumberChar) {
            throw FaultUtil
                  .createInvalidRequest(
                        "Computer Account can only contain letters, numbers and dashes (-). It must have at least one non-numeric character.");
         }
         return true;
      }
   }

   public static boolean validateWorkspaceoneHostnameURL(String workspaceoneHostnameURL) {
      URI workspaceOneURL;
      try {
         // A value without a scheme is given "https", so only an explicit different scheme such as
         // "http" is rejected below.
         workspaceOneURL =
               NetworkAddressUtil.getURIWithOptionalScheme(workspaceoneHostnameURL,
                     "https");
      } catch (URISyntaxException use) {
         return false;
      }

      // validate scheme part; a missing scheme has been defaulted to https above
      if (!"https".equals(workspaceOneURL.getScheme())) {
         return false;
      }

      // validate host part
      String host = NetworkAddressUtil.getHostStringFromURI(workspaceOneURL);
      // The host must be a syntactically valid domain name or an IPv4 or IPv6 literal. Any failure
      // returns false rather than throwing.
      if (null == host || !(InternetDomainName.isValid(host)
            || NetworkAddressUtil.isIPv4Address(host) || NetworkAddressUtil.isIPv6Address(host))) {
         return false;
      }
      return true;
   }

   /**
    * Utility method for comparing two dot-separated numeric versions
    * ("Number.Number.Number").
    *
    * If they differ in length, the shorter is filled with zeroes, so that 7.244 > 7.1.3, e.g.
    *
    * @param version1
    * @param version2
    * @return 1 if version1 > version2, -1 if version1 < version2, 0 if equal
    * @throws IllegalArgumentException if a parameter is empty or parse fails
    */
   public static int compareVersions(String version1, String version2) throws IllegalArgumentException {
      if (StringUtils.isEmpty(version1) || StringUtils.isEmpty(version2)) {
         throw new IllegalArgumentException("Invalid parameters.");
      }
      try {
         StringTokenizer tokens1 = new StringTokenizer(version1, ".");
         StringTokenizer tokens2 = new StringTokenizer(version2, ".");
         // StringTokenizer skips empty tokens, so "1..2" compares equal to "1.2". A missing
         // trailing part counts as 0, so "1.0" equals "1", and for "7.244" against "7.1.3" the
         // first parts tie at 7 and then 244 > 1 gives 1.
         while (tokens1.hasMoreTokens() || tokens2.hasMoreTokens()) {
            int number1 = tokens1.hasMoreTokens() ? Integer.parseInt(tokens1.nextToken()) : 0;
            int number2 = tokens2.hasMoreTokens() ? Integer.parseInt(tokens2.nextToken()) : 0;
            if (number1 < number2) {
               return -1;
            }
            else if (number1 > number2) {
               return 1;
            }
         }
         return 0;
      }
      catch (Exception e) {
         log.debug(e);
         throw new IllegalArgumentException("Error parsing version strings '" + version1 + "' and '" + version2 + "'.");
      }
   }

   /**
   * This method generates new UUID string based on the input String array.
   */
   public static String generateUUIDString(String... strArr) {
       // The UUID is name-based, so the same strings in the same order always give the same UUID.
       UUID uuid = UUID.nameUUIDFromBytes(String.join(PIPE_SEPARATOR, strArr).getBytes());
       return uuid.toString();
   }

   /**
    * Utility method used to transform a local folder name to a DN string.
    *
    * @param folder
    *
    * @return String
    */
   public static String transformLocalFolderToDN(String folder) {
      // A null folder and the name "root" both map to the root DN. Any other name becomes one OU
      // under it, so "Sales" gives "OU=Sales,OU=Groups,DC=vdi,DC=vmware,DC=int".
      if (folder == null || ROOT_FOLDER.equals(folder)) {
         return ROOT_FOLDER_DN;
      } else {
         return String.format(LOCAL_FOLDER_DN_STR_FORMAT, folder);
      }
   }

   /**
    * Utility method used to transform a global folder name to a DN string.
    *
    * @param folder
    *
    * @return String
    */
   public static String transformGlobalFolderToDN(String folder) {
      // Same rule as the local form, but under the vdiglobal root.
      if (folder == null || ROOT_FOLDER.equals(folder)) {
         return GLOBAL_ROOT_FOLDER_DN;
      } else {
         return String.format(GLOBAL_FOLDER_DN_STR_FORMAT, folder);
      }
   }

   /**
    * Utility method used to extract desktop compute profiles into string based on the provided desktop compute profile spec.
    *
    * @param profile
    *
    * @return <List>String
    */
   public static List<String> getDesktopComputeProfiles(Desktop.ComputeProfileSpec profile) {
      return buildParsedComputeProfile(profile.numCPU, profile.ram, profile.coresPerSocket);
   }

   /**
    * Utility method used to extract farm compute profiles into string based on the provided farm compute profile spec.
    *
    * @param profile
    *
    * @return <List>String
    */
   public static List<String> getFarmComputeProfiles(Farm.ComputeProfileSpec profile) {
      return buildParsedComputeProfile(profile.numCPU, profile.ram, profile.coresPerSocket);
   }

   /**
    * Utility method that build the string representation of the compute profile
    *
    * @param cpu
    * @param ram
    * @param coresPerSocket
    * @return <List>String
    */
   public static List<String> buildParsedComputeProfile(int cpu, int ram, int coresPerSocket) {
      // Dividing by coresPerSocket means a value of zero throws ArithmeticException before the
      // invalid-request fault can be built.
      if (cpu % coresPerSocket != 0) {
         throw FaultUtil.createInvalidRequest("CPU must be a multiple of the cores per socket.");
      }
      List<String> parsedProfiles = new ArrayList<>();

      // The list always holds one entry. For cpu=4, ram=8192, coresPerSocket=2 it is
      // "CPU=4,RAM=8192,CORES_PER_SOCKET=2".
      StringBuilder sb = new StringBuilder();
      sb.append("CPU").append("=").append(cpu)
              .append(",");
      sb.append("RAM").append("=").append(ram)
              .append(",");
      sb.append("CORES_PER_SOCKET").append("=")
              .append(coresPerSocket);

      parsedProfiles.add(sb.toString());
      return parsedProfiles;
   }

   /**
    * Lookups go through this single key instance, so the count lives in the session object stored
    * under it.
    */
   private static final ViewAPIContext.Key<AuthFailCountContext>
            AUTH_FAIL_COUNT = new ViewAPIContext.Key<AuthFailCountContext>();

   /**
    * A session with no stored context has zero failures.
    */
   public static int getAuthFailCount(ViewAPIContext apiContext) {
      int authFailCount = 0;
      AuthFailCountContext authFailContext =  (AuthFailCountContext)apiContext.get(AUTH_FAIL_COUNT);
      if (authFailContext != null) {
         authFailCount = authFailContext.getFailCount();
      }
      return authFailCount;
   }

   public static void incrementFailures(ViewAPIContext apiContext) {
      AuthFailCountContext authFailContext =  (AuthFailCountContext)apiContext.get(AUTH_FAIL_COUNT);
      // The first failure creates the context already at 1. Later failures increment that same
      // object in place.
      if (authFailContext == null) {
         apiContext.setSessionObject(AUTH_FAIL_COUNT, new AuthFailCountContext(1));
      } else {
         authFailContext.incrementFailCount();
      }
   }

   /**
    * Removing the context resets the count, because later reads then return 0.
    */
   public static void removeAuthFailCountContext(ViewAPIContext apiContext) {
      apiContext.removeSessionObject(AUTH_FAIL_COUNT);
   }

   /**
    * Converts a String into a Calendar object using the given pattern, or the default
    * pattern if none is given.
    *
    * @param calendarAsString
    * @param sdfPattern
    * @return Calendar, or null if calendarAsString is null, empty or cannot be parsed
    */
   public static Calendar stringToCalendar(String calendarAsString, String sdfPattern) {

      if (calendarAsString == null || calendarAsString.isEmpty())
         return null;

      SimpleDateFormat sdf;
      // A null or empty pattern falls back to SIMPLE_DATE_FORMAT_PATTERN_DEFAULT, for example
      // "2024-01-31 13:05:00.250".
      if (sdfPattern == null || sdfPattern.isEmpty()) {
         sdf = new SimpleDateFormat(SIMPLE_DATE_FORMAT_PATTERN_DEFAULT);
      } else {
         sdf = new SimpleDateFormat(sdfPattern);
      }
      Calendar calendar = Calendar.getInstance();
      try {
         Date date = sdf.parse(calendarAsString);
         calendar.setTime(date);
      } catch (ParseException e) {
         log.debug("Error in parsing Calendar String");
         return null;
      }
      return calendar;
   }
}
