// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.utilities;

import com.vmware.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.SecurityPrincipal;
import com.vmware.vdi.common.admin.AdminException;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Helpers of the directory wrapper: ids, DN and member values, settings lists, argument checks
 * and the delay after failed sign-ins.
 */
public final class Utility {
   private static final String FEATURE_FILE = "features.properties";

   private Utility() {
   }

   public static String allocGUID() {
      return UUID.randomUUID().toString();
   }

   public static boolean isBlank(String s) {
      return s == null || s.trim().isEmpty();
   }

   /** Compares two strings; null sorts first. */
   public static int compare(String a, String b, boolean ignoreCase) {
      if (a == null || b == null) {
         return a == null ? (b == null ? 0 : -1) : 1;
      }
      return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
   }

   public static void validateNotNull(Object value, String message) {
      if (value == null) {
         throw new IllegalArgumentException(message);
      }
   }

   public static void validateArgument(boolean condition, String message) {
      if (!condition) {
         throw new IllegalArgumentException(message);
      }
   }

   /** Names stored in the directory must be non-empty and free of DN special characters. */
   public static void validateAdamNameString(String name) throws ADAMServerException {
      if (isBlank(name) || name.matches(".*[,=+<>#;\\\"].*")) {
         throw new ADAMServerException("Invalid name: " + name);
      }
   }

   public static String getCnFromDn(String dn) {
      return dn == null ? null : LDAPObjectStore.rdnValue(dn);
   }

   /** Splits a DN at the commas that are not escaped with a backslash. */
   public static String[] splitByUnescapedComma(String dn) {
      return dn.split("(?<!\\\\),");
   }

   /** A cn without the replication conflict mark (the part from a line break on). */
   public static String cleanseConflict(String cn) {
      if (cn == null) {
         return null;
      }
      int i = cn.indexOf('\n');
      return i < 0 ? cn : cn.substring(0, i);
   }

   /** The member value naming a user or group: the DN of its security principal entry. */
   public static String buildMemberAttribute(String sid) {
      return LocalLDAPObjectStoreFactories.FOREIGN_SECURITY_PRINCIPAL.getDN(sid);
   }

   /**
    * Makes sure the user or group has its security principal entry in the directory, its description
    * holding what the domain knows of it (names, domain, DN, GUID).
    */
   public static void updateLocalFsp(VDIContext ctx, String sid) throws AdminException {
      updateFsp(ctx, sid, LocalLDAPObjectStoreFactories.FOREIGN_SECURITY_PRINCIPAL);
   }

   /** As updateLocalFsp, in the container of security principal entries given (local or global). */
   public static void updateFsp(VDIContext ctx, String sid, LDAPObjectStoreFactories.LDAPObjectStoreFactory fsps)
         throws AdminException {
      String dn = fsps.getDN(sid);
      Map<String, List<Object>> changes = new LinkedHashMap<String, List<Object>>();
      SecurityPrincipal p;
      try {
         p = DirectoryQueryManager.Factory.getInstance().getPrincipalById(sid, ctx);
      } catch (DirectoryQueryException e) {
         throw new AdminException(e.getMessage(), 1);
      }
      if (p != null) {
         List<Object> description = new ArrayList<Object>();
         description.add((p.isGroup() ? "GROUP=" : "USER=") + p.getLoginName());
         description.add("CN=" + p.getCn());
         description.add("DISPLAYNAME=" + p.getDisplayName());
         description.add("DOMAIN=" + p.getDomain());
         description.add("NBDOMAIN=" + p.getNbDomain());
         description.add("DISTINGUISHEDNAME=" + p.getDistinguishedName());
         description.add("OBJECTGUID=" + p.getObjectGuid());
         if (p.getUserPrincipalName() != null) {
            description.add("USERPRINCIPALNAME=" + p.getUserPrincipalName());
         }
         changes.put("description", description);
      }
      LDAPObjectStore.writeEntry(dn, fsps.getObjectClass(), changes, false);
   }

   /** "name=value" strings as a map. */
   public static Map<String, String> getMapFromNVPs(List<String> nvps) {
      Map<String, String> map = new LinkedHashMap<String, String>();
      if (nvps != null) {
         for (String nvp : nvps) {
            int eq = nvp.indexOf('=');
            map.put(eq < 0 ? nvp : nvp.substring(0, eq), eq < 0 ? "" : nvp.substring(eq + 1));
         }
      }
      return map;
   }

   /** The GUID as the hex bytes a directory search on objectGUID takes ("\\xx" each). */
   public static String convertGuidToHexForm(String guid) {
      UUID id = UUID.fromString(guid);
      ByteBuffer b = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
      StringBuilder sb = new StringBuilder();
      for (byte x : b.array()) {
         sb.append(String.format("\\%02x", x & 0xff));
      }
      return sb.toString();
   }

   /** A GUID given as 32 hex digits (with or without "\\") in its usual dashed form. */
   public static String convertHexGuidToRFC4122Format(String hex) {
      if (hex == null) {
         return null;
      }
      String h = hex.replace("\\", "").replace("-", "");
      if (h.length() != 32) {
         return hex;
      }
      return h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-" + h.substring(16, 20)
         + "-" + h.substring(20);
   }

   public static X509Certificate convertBase64PemToX509Certificate(String pem) throws CertificateException {
      String body = pem.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
      byte[] der;
      try {
         der = Base64.getDecoder().decode(body);
      } catch (IllegalArgumentException e) {
         throw new CertificateException("Not a base64 certificate", e);
      }
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
   }

   public static Properties loadProperties(ClassLoader loader, String name) throws IOException {
      try (InputStream in = loader.getResourceAsStream(name)) {
         if (in == null) {
            throw new IOException("No resource " + name);
         }
         Properties p = new Properties();
         p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
         return p;
      }
   }

   /** The features this server supports (from features.properties when present), else null. */
   public static Map<String, String> getSupportedFeatureMap() {
      try {
         Properties p = loadProperties(Utility.class.getClassLoader(), FEATURE_FILE);
         Map<String, String> map = new LinkedHashMap<String, String>();
         for (String k : p.stringPropertyNames()) {
            map.put(k, p.getProperty(k));
         }
         return map;
      } catch (IOException e) {
         return null;
      }
   }

   /** Holds a failed sign-in back: 200 ms a failure so far (at most 2 s) less the time it took. */
   public static void delayForFailedLogon(int authFailCount, long logonTimeTakenMs) {
      long delay = Math.min(2000L, 200L * Math.max(1, authFailCount)) - logonTimeTakenMs;
      if (delay > 0) {
         try {
            Thread.sleep(delay);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * Delays after a failed sign-in and tells whether the failure counts against the user: a
    * directory connection failure does not.
    */
   public static boolean handleDelayDueToAuthFailure(Exception e, int authFailCount, long startTimeMs) {
      if (e instanceof ADAMConnectionFailedException) {
         return false;
      }
      delayForFailedLogon(authFailCount, Math.max(0, System.currentTimeMillis() - startTimeMs));
      return true;
   }
}
