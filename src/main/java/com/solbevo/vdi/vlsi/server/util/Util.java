/*
 * Static helpers for the server layer: they convert MapEntry arrays and Messages to and from maps,
 * turn strings and byte arrays into SecureString values and back as UTF-8, build Calendar and
 * LocalDateTime values, and check request input, throwing FaultUtil invalid-request faults when a
 * check fails. Folder names become LDAP distinguished names whose suffixes are read from
 * LdapPartitionUtil while the class initializes, so that partition data must be available before
 * first use. A per-session count of authentication failures lives in the ViewAPIContext under one
 * private key; getAuthFailCount reads it, incrementFailures raises it and
 * removeAuthFailCountContext drops it.
 */
package com.solbevo.vdi.vlsi.server.util;

import com.google.common.net.InternetDomainName;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.dal.util.HashChangeTrackingSet;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.fault.ViewRuntimeFault;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Desktop;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Farm;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.binding.vdi.util.SecureString;
import com.solbevo.vdi.vlsi.cname.CName;
import com.solbevo.vdi.vlsi.messages.Message;
import com.solbevo.vdi.vlsi.messages.MessageAttribute;
import com.solbevo.vdi.vlsi.server.authentication.AuthFailCountContext;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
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
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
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

   /**
    * Charset used for every SecureString conversion in both directions.
    */
   private static final Charset UTF8 = Charset.forName("UTF-8");

   /**
    * Built during class initialization after UTF8 because of textual order; if UTF8 were declared
    * below this field, toSecureString would pass a null charset to getBytes.
    */
   public static final SecureString REDACTED_PASSWORD =
      toSecureString("********");

   /**
    * Characters allowed in a priming computer account name: letters, dash and digits.
    */
   private static final String validChars =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-0123456789";
   
   /**
    * The allowed set without digits; an account name needs at least one of these.
    */
   private static final String nonNumberChars =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-";
   
   /**
    * Joins the parts handed to generateUUIDString before hashing.
    */
   private static final String PIPE_SEPARATOR = "|";

   /**
    * Folder name that transformLocalFolderToDN and transformGlobalFolderToDN treat like null,
    * mapping it to the root DN.
    */
   private static final String ROOT_FOLDER = "root";

   // Util should never be instantiated.
   private Util() {}

   public static String getDnSuffix() {
      return LdapPartitionUtil.getInstance().getLowercaseApplicationPartition();
   }

   public static String getDnSuffixGlobal() {
      return LdapPartitionUtil.getInstance().getLowercaseGlobalApplicationPartition();
   }
   
   /**
    * These four DN strings are computed once at class initialization, so later changes in what
    * LdapPartitionUtil returns do not reach them.
    */
   public static final String ROOT_FOLDER_DN = "OU=Groups," + getDnSuffix();

   /**
    * The %s receives a folder name, so "Sales" gives "OU=Sales,OU=Groups," followed by the
    * lowercase application partition.
    */
   public static final String LOCAL_FOLDER_DN_STR_FORMAT = "OU=%s,OU=Groups," + getDnSuffix();

   public static final String GLOBAL_ROOT_FOLDER_DN = "OU=Groups," + getDnSuffixGlobal();

   public static final String GLOBAL_FOLDER_DN_STR_FORMAT = "OU=%s,OU=Groups,"+ getDnSuffixGlobal();

   /**
    * Pattern stringToCalendar falls back to when it gets a null or empty pattern.
    */
   public static final String SIMPLE_DATE_FORMAT_PATTERN_DEFAULT = "yyyy-MM-dd HH:mm:ss.SSS";


   /**
    * Key of the AuthFailCountContext kept in a session; being private, only the three
    * authentication-count methods below use it.
    */
   private static final ViewAPIContext.Key<AuthFailCountContext> AUTH_FAIL_COUNT = new ViewAPIContext.Key<>();

   /**
    * Converts an array of MapEntry's to a Map.
    */
   public static Map<String, Object> mapEntryArrayToMap(MapEntry[] mapEntryArray) {
      // A null array yields the immutable empty map, while any other input yields a new mutable
      // HashMap.
      if (mapEntryArray == null) {
         return Collections.emptyMap();
      }

      Map<String, Object> map = new HashMap<String, Object>();
      for (MapEntry entry : mapEntryArray) {
         String key = entry.getKey();
         Object val = entry.getValue();
         // A repeated key raises an invalid-request fault instead of overwriting, and the message
         // names the second value seen.
         if (map.containsKey(key)) {
            throw FaultUtil.createInvalidRequest("MapEntry array contains duplicate key %s with value %s", key, val);
         }
         map.put(key, val);
      }
      return map;
   }

   /**
    * Converts an array of MapEntry's of arbitrary of type V to a Map with values of type V.
    */
   @SuppressWarnings("unchecked")
   public static <V> Map<String, V> mapEntryArrayToGenericMap(MapEntry[] mapEntryArray) {
      if (mapEntryArray == null) {
         return Collections.emptyMap();
      }

      Map<String, V> map = new HashMap<String, V>();
      for (MapEntry entry : mapEntryArray) {
         String key = entry.getKey();
         // The cast is unchecked, so a value of the wrong type passes here and fails only where
         // the caller uses it as V.
         V val = (V) entry.getValue();
         if (map.containsKey(key)) {
            throw FaultUtil.createInvalidRequest("MapEntry array contains duplicate key %s with value %s", key, val);
         }
         map.put(key, val);
      }
      return map;
   }

   /**
    * True when name equals a key or one of them is a dotted prefix of the other; with key
    * "spec.name", both "spec" and "spec.name.first" match, but "specs" does not because a dot must
    * follow the prefix.
    */
   public static boolean updateMapContainsMember(Map<String, Object> updateMap, String name) {
      if(updateMap.containsKey(name)) {
         return true;
      }

      String nameDot = name + ".";
      for(String key : updateMap.keySet()) {
         if(key.startsWith(nameDot)) {
            return true;
         } else if(name.startsWith(key + ".")) {
            return true;
         }
      }
      return false;
   }

   public static boolean updateMapContainsMember(Map<String, Object> updateMap, CName<?> name) {
      return updateMapContainsMember(updateMap, name.cname());
   }

   /**
    * Entries appear in the map's iteration order.
    */
   public static MapEntry[] mapToMapEntryArray(Map<String, ?> map) {
      MapEntry[] entries = new MapEntry[map.size()];
      int i = 0;
      for (Map.Entry<String, ?> entry : map.entrySet()) {
         entries[i++] = new MapEntry(entry.getKey(), entry.getValue());
      }
      return entries;
   }

   /**
    * Converts a Message to an array of MapEntry's.
    */
   public static MapEntry[] messageValuesToMapEntryArray(Message message) {
      // Each key is written as its MessageAttribute name(), so the array can be turned back into a
      // map through mapEntryArrayToMap.
      MapEntry[] entries = new MapEntry[message.size()];
      int i = 0;
      for (Map.Entry<MessageAttribute, ?> entry : message.entrySet()) {
         entries[i++] = new MapEntry(entry.getKey().name(), entry.getValue());
      }
      return entries;
   }

   /**
    * Loads properties from the specified property file, or returns empty
    * properties if the file cannot be loaded.
    */
   public static Properties loadProperties(String filename) {
      Properties properties = null;
      try {
         // Only an IOException is caught and logged as a warning, giving the caller empty
         // Properties; other exceptions propagate.
         properties = Utility.loadProperties(Util.class.getClassLoader(),
                                                  filename);
      } catch (IOException e) {
         String msg = "Failed to load property file: " + filename + ".";
         log.warn(msg);
         properties = new Properties();
      }
      return properties;
   }

   public static String getCanonicalHostName(String host) {
      try {
         InetAddress inetAddr = InetAddress.getByName(host);
         String canonicalHostName = inetAddr.getCanonicalHostName();
         // A name resolving to localhost in any case is replaced by the local machine's canonical
         // name; an unresolvable host comes back unchanged.
         if ( canonicalHostName.equalsIgnoreCase("localhost") ) {
            inetAddr = InetAddress.getLocalHost();
            canonicalHostName = inetAddr.getCanonicalHostName();
         }
         return canonicalHostName;
      } catch (UnknownHostException e) {
         log.debug("Failed to resolve host: " + host);
         return host;
      }
   }

   /**
    * The message always goes to the given logger at error level; the exception and its stack trace
    * are added at debug level only when debug is enabled on this class's logger.
    */
   public static void reportException(Logger logger, Exception e, String message) {
      logger.error(message);
      if(log.isDebugEnabled()) {
         logger.debug("[EXCEPTION] " + message + ": " + e.toString(), e);
      }
   }

   /**
    * Like reportException without the error line: nothing is written unless debug is enabled on
    * this class's logger.
    */
   public static void ignoreExeption(Logger logger, Exception e, String message) {
      if(log.isDebugEnabled()) {
         logger.debug("[EXCEPTION] " + message + ": " + e.toString(), e);
      }
   }

   /**
    * Duplicates collapse, and the result cannot be modified.
    */
   @SafeVarargs
   public static <T> Set<T> asSet(T... values) {
      Set<T> result = new HashSet<>();
      for(T value : values) {
         result.add(value);
      }
      return Collections.unmodifiableSet(result);
   }

   public static Set<String> asCaseInsensitiveSet(String... values) {
      // The comparator makes "Abc" and "ABC" one element, keeps the first one added, and makes
      // contains ignore case.
      Set<String> result = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
      for(String value : values) {
         result.add(value);
      }
      return Collections.unmodifiableSet(result);
   }

   public static Calendar toCalendar(Date date) {
      if(null == date) {
         return null;
      }
      // GregorianCalendar(Locale) uses the JVM default time zone with US week rules.
      Calendar calendar = new GregorianCalendar(Locale.US);
      calendar.setTime(date);
      return calendar;
   }

   public static Calendar toCalendar(long time) {
      Calendar calendar = new GregorianCalendar(Locale.US);
      calendar.setTimeInMillis(time);
      return calendar;
   }

   public static Calendar toCalendar(Long time) {
      // Null maps to null instead of failing while unboxing.
      return time == null ? null : toCalendar(time.longValue());
   }

   public static SecureString bytesAsSecureString(byte[] bytes) {
      if(null == bytes) {
         return null;
      }
      Binary binary = new BinaryImpl(bytes);
      return new SecureString(binary);
   }

   public static SecureString toSecureString(String string) {
      if(null == string) {
         return null;
      }
      // Encodes the text as UTF-8 bytes, the same encoding fromSecureString decodes, so the round
      // trip returns an equal string.
      return bytesAsSecureString(string.getBytes(UTF8));
   }

   public static byte[] secureStringAsBytes(SecureString secureString) {
      if(null == secureString) {
         return null;
      }
      // Returns the bytes held in the SecureString's utf8String field.
      return secureString.utf8String.asArray();
   }

   public static String fromSecureString(SecureString secureString) {
      if(null == secureString) {
         return null;
      }
      return new String(secureStringAsBytes(secureString), UTF8);
   }

   public static <T> AttrFilter buildListIsEmptyFilter(AttrDefn<List<T>> attrDefn) {
      // Matches entries whose list attribute is either null or equal to an empty list, since the
      // two states are told apart by separate equality checks.
      return AttrFilter.Or(AttrFilter.checkIsEquals(attrDefn, null), AttrFilter.checkIsEquals(attrDefn, Collections.<T>emptyList()));
   }

   public static <T> AttrFilter buildSetIsEmptyFilter(AttrDefn<Set<T>> attrDefn) {
      return AttrFilter.Or(AttrFilter.checkIsEquals(attrDefn, null), AttrFilter.checkIsEquals(attrDefn, Collections.<T>emptySet()));
   }

   public static <T> AttrFilter buildCTSetIsEmptyFilter(AttrDefn<ChangeTrackingSet<T>> attrDefn) {
      // An empty HashChangeTrackingSet serves as the empty value to compare against.
      return AttrFilter.Or(AttrFilter.checkIsEquals(attrDefn, null), AttrFilter.checkIsEquals(attrDefn, new HashChangeTrackingSet<T>()));
   }

   public static <T> T defaultIfNull(T object, T defaultValue) {
      return (object == null) ? defaultValue : object;
   }

   /**
    * A null array yields an empty set; the result is a mutable HashSet.
    */
   public static <T> Set<T> arrayToSet(T[] array) {
      Set<T> retVal = new HashSet<T>();
      if (array != null) {
         retVal.addAll(Arrays.asList(array));
      }
      return retVal;
   }

   /**
    * Ignores order and duplicates and treats null like an empty array: {a,b,a} equals {b,a}, and
    * null equals {}.
    */
   public static <T> boolean arrayAsSetEquals(T[] array1, T[] array2) {
      return arrayToSet(array1).equals(arrayToSet(array2));
   }

   public static Set<String> arrayToCaseInsensitiveSet(String[] array) {
      Set<String> retVal = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      if (array != null) {
         retVal.addAll(Arrays.asList(array));
      }
      return retVal;
   }

   /**
    * Compares as sets while ignoring case, so {"A","b"} equals {"B","a","a"}.
    */
   public static boolean arrayAsSetEqualsIgnoreCase(String[] array1, String[] array2) {
      return arrayToCaseInsensitiveSet(array1).equals(arrayToCaseInsensitiveSet(array2));
   }

   /**
    * Verify that a set of strings are all valid
    * @param strings    the strings to verify
    * @param regexp     the regexp rule that we will use to validate the strings
    * @param fault      the fault to throw if any one of the strings is invalid
    * @return            true if all the strings are valid
    * @throws ViewRuntimeFault  the given fault if any one of the strings is invalid
    */
   public static boolean validateStrings(String[] strings, String regexp, ViewRuntimeFault fault) {
      // String.matches needs the whole string to match; the method returns true or throws, never
      // false, and an empty array passes.
      for(String str : strings) {
         if (!str.matches(regexp)) {
            throw fault;
         }
      }
      return true;
   }

   public static String getSdrsDisplayPath(String sdrsClusterPath) {
      // Moid are placed at the tail of sdrs path. We try to strip them off.
      int moidIndex = sdrsClusterPath.lastIndexOf("/");
      if (moidIndex != -1) {
         return sdrsClusterPath.substring(0, moidIndex);
      }

      return sdrsClusterPath;
   }

   public static LocalDateTime convertToBrokerTime(Calendar time) {
      if (time == null) {
         return null;
      }
      // Uses only the Calendar's instant, so its own time zone is ignored and the result is
      // expressed in the JVM default zone.
      return LocalDateTime.ofInstant(time.toInstant(),
            TimeZone.getDefault().toZoneId());
   }

   public static boolean validatePrimingComputerAccount(String primingAccountName) {
      // Only letters, digits and dashes, with at least one non-digit
      boolean hasNonNumberChar = false;
      
      // A null or empty name is accepted; otherwise at most 15 characters are allowed, e.g.
      // "PC-01" and "12-3" pass (a dash counts as non-numeric) while "1234" fails.
      if (primingAccountName != null && primingAccountName.length() != 0 ) {
         if (primingAccountName.length() > 15) {
          throw FaultUtil.createInvalidRequest("primingComputerAccount can have upto 15 characters");
         }
         for (int i=0; i < primingAccountName.length(); i++) {
            char myChar = primingAccountName.charAt(i);
            if (validChars.indexOf(myChar) == -1) {
               throw FaultUtil.createInvalidRequest("Computer Account can only contain letters, numbers and dashes (-)."
                     + " It must have at least one non-numeric character.");
            }
            if (!hasNonNumberChar && nonNumberChars.indexOf(myChar) != -1) {
               hasNonNumberChar = true;
            }
         }
         if (!hasNonNumberChar) {
             throw FaultUtil.createInvalidRequest("Computer Account can only contain letters, numbers and dashes (-)."
                   + " It must have at least one non-numeric character.");
         }
      }
      return true;
   }
   
   public static boolean validateWorkspaceoneHostnameURL(String workspaceoneHostnameURL) {
      // Must be an https URL whose host is a FQDN or IP
      URI workspaceOneURI;
      try {
         // Passes https as the optional scheme, and any parse error makes the URL invalid instead
         // of throwing.
         workspaceOneURI = NetworkAddressUtil.getURIWithOptionalScheme(workspaceoneHostnameURL,
               "https");
      } catch (URISyntaxException use) {
         return false;
      }
      // The comparison is exact and case-sensitive against "https".
      if (!"https".equals(workspaceOneURI.getScheme())) {
         return false;
      }
      String host = NetworkAddressUtil.getHostStringFromURI(workspaceOneURI);

      // The host must be a valid domain name per Guava's InternetDomainName or an IPv4 or IPv6
      // literal.
      if (null != host &&
          (InternetDomainName.isValid(host) || NetworkAddressUtil.isIPv4Address(host)
              || NetworkAddressUtil.isIPv6Address(host))) {
         return true;
      } else {
         return false;
      }
   }
   
   /**
    * Compares dot-separated numbers one at a time, with a missing component counting as 0: "1.2"
    * vs "1.2.0" gives 0, and "1.10" vs "1.9" gives 1 because 10 is greater than 9.
    */
   public static int compareVersions(String version1, String version2) throws IllegalArgumentException {
      if (StringUtils.isEmpty(version1) || StringUtils.isEmpty(version2)) {
         throw new IllegalArgumentException("Invalid parameters.");
      }

      try {
         int i1, i2;
         // StringTokenizer skips empty tokens, so "1..2" reads as "1.2".
         StringTokenizer t1 = new StringTokenizer(version1, ".");
         StringTokenizer t2 = new StringTokenizer(version2, ".");

         while (t1.hasMoreTokens() || t2.hasMoreTokens()) {
            i1 = 0;
            i2 = 0;
            if (t1.hasMoreTokens()) {
               i1 = Integer.parseInt(t1.nextToken());
            }
            if (t2.hasMoreTokens()) {
               i2 = Integer.parseInt(t2.nextToken());
            }
            if (i1 < i2) {
               return -1;
            } else if (i1 > i2) {
               return 1;
            }
         }
         return 0;
      } catch (Exception e) {
         log.debug(e);
         throw new IllegalArgumentException("Error parsing version strings" + " '" + version1 + "' and '" + version2 + "'.");
      }
   }
   
   /**
    * Generates a Version 3 UUID from the specified strings joined by a pipe
    * 
    * @param strArr an array of String objects that are used to generate the UUID
    * @return A Version 3 {@link java.util.UUID} in string form
    */
   public static String generateUUIDString(String...strArr) {
      // nameUUIDFromBytes gives a version 3 name-based UUID, so equal inputs give equal results;
      // since parts are joined with a pipe, ("a","b") and ("a|b") give the same UUID, and
      // getBytes() uses the platform default charset.
      return UUID.nameUUIDFromBytes(String.join(PIPE_SEPARATOR, strArr).getBytes()).toString();
   }

   public static String transformLocalFolderToDN(String folder){
      // Null or "root" map to the root DN; any other name is placed into the OU template as given.
      if (folder == null || ROOT_FOLDER.equals(folder)) {
         return ROOT_FOLDER_DN;
      } else {
         return String.format(LOCAL_FOLDER_DN_STR_FORMAT, folder);
      }
   }

  public static String transformGlobalFolderToDN(String folder){
     if (folder == null || ROOT_FOLDER.equals(folder)) {
        return GLOBAL_ROOT_FOLDER_DN;
     } else {
        return String.format(GLOBAL_FOLDER_DN_STR_FORMAT, folder);
     }
  }

  public static List<String> getDesktopComputeProfiles(Desktop.ComputeProfileSpec profile) {

     // Both compute-profile spec types feed the same three fields into buildParsedComputeProfile.
     return Util.buildParsedComputeProfile(profile.numCPU, profile.ram, profile.coresPerSocket);
  }

  public static List<String> getFarmComputeProfiles(Farm.ComputeProfileSpec profile) {

     return Util.buildParsedComputeProfile(profile.numCPU, profile.ram, profile.coresPerSocket);
  }

  public static List<String> buildParsedComputeProfile(int cpu, int ram, int coresPerSocket){
     // Rejects CPU counts not divisible by the cores per socket, e.g. cpu 6 with 4 cores; a zero
     // coresPerSocket makes the remainder throw ArithmeticException.
     if (cpu % coresPerSocket != 0 ) {
        throw FaultUtil.createInvalidRequest("CPU must be a multiple of the cores per socket.");
     }
     List<String> parsedProfiles = new ArrayList<>();
     StringBuilder sb = new StringBuilder();
     sb.append("CPU").append("=").append(cpu).append(",");
     sb.append("RAM").append("=").append(ram).append(",");
     sb.append("CORES_PER_SOCKET").append("=").append(coresPerSocket);
     // For cpu 8, ram 4096, cores 4 the single list element is
     // "CPU=8,RAM=4096,CORES_PER_SOCKET=4".
     parsedProfiles.add(sb.toString());
     return parsedProfiles;
  }

   public static int getAuthFailCount(final ViewAPIContext apiContext) {
      int authFailCount = 0;
      // A session with no stored context counts as zero failures.
      AuthFailCountContext authFailContext = (AuthFailCountContext) apiContext.get(AUTH_FAIL_COUNT);
      if (authFailContext != null) {
         authFailCount = authFailContext.getFailCount();
      }

      return authFailCount;
   }

   public static void incrementFailures(final ViewAPIContext apiContext) {
      AuthFailCountContext authFailContext = (AuthFailCountContext) apiContext.get(AUTH_FAIL_COUNT);
      // The first failure stores a new context starting at 1 as a session object; later failures
      // increment that same object in place.
      if (authFailContext == null) {
         apiContext.setSessionObject(AUTH_FAIL_COUNT, new AuthFailCountContext(1));
      } else {
         authFailContext.incrementFailCount();
      }
   }

   public static void removeAuthFailCountContext(final ViewAPIContext apiContext) {
      // Drops the session's counter object under the shared key.
      apiContext.removeSessionObject(AUTH_FAIL_COUNT);
   }

   /**
    * stringToCalendar() converts a calendarAsString in sdfPatternString format to Calendar object
    * @param calendarAsString : Time stamp in sdfPatternString format
    * @param sdfPattern : SimpleDateFormat pattern which is to be used to converts the calendarAsString
    * @return date Time Calendar object
    */
   public static Calendar stringToCalendar(String calendarAsString, String sdfPattern) {
      // Null or empty text yields null, while a null or empty pattern falls back to the default
      // pattern.
      if (calendarAsString == null || calendarAsString.isEmpty()) {
         return null;
      }
      SimpleDateFormat sdf;
      if(sdfPattern == null || sdfPattern.isEmpty()){
         sdf = new SimpleDateFormat(SIMPLE_DATE_FORMAT_PATTERN_DEFAULT, Locale.US);
      }
      else {
         sdf = new SimpleDateFormat(sdfPattern, Locale.US);
      }
      // The calendar starts at the current time. If parsing fails, null is returned.
      Calendar calendar = new GregorianCalendar(Locale.US);
      try {
         // Parsing uses the JVM default time zone, and DateFormat.parse reads from the start of
         // the text without needing to consume all of it.
         Date date = sdf.parse(calendarAsString);
         calendar.setTime(date);
      } catch (ParseException e) {
         log.debug("Error in parsing Calendar String");
         return null;
      }
      return calendar;
   }
}
