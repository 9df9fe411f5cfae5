// Stand-in for the product's Windows sign-in library (no registry serves it): domain sign-in is a host; written from its callers.
package com.vmware.vdi.common.winauth;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WinAuthUtils {
   private static final Map<String, WinAuthUserInfo> KNOWN = new ConcurrentHashMap<>();

   /** This machine's name as the domain would know it: upper case, at most 15 characters. */
   public static String getNetBIOSComputerName() {
      String name;
      try {
         name = InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException e) {
         name = "localhost";
      }
      name = name.split("\\.")[0].toUpperCase(Locale.ROOT);
      return name.length() > 15 ? name.substring(0, 15) : name;
   }

   public static boolean restrictReceivingNTLM() throws WinAuthException {
      return false;
   }

   /** No domain is joined, so no domain names are known. */
   public static Map<String, String> getDnsDomainNameToNetbiosMap() {
      return Collections.emptyMap();
   }

   public static String upnToSID(String upn) throws WinAuthException {
      int at = upn.indexOf('@');
      if (at <= 0) {
         throw new WinAuthException("Not a user principal name: " + upn);
      }
      return sidOf(upn.substring(at + 1), upn.substring(0, at));
   }

   /** Resolves the SIDs of users this stand-in domain has seen. */
   public static WinAuthUserInfo getUserInformationFromSid(String sid) throws WinAuthException {
      WinAuthUserInfo info = KNOWN.get(sid);
      if (info == null) {
         throw new WinAuthException("Unknown SID: " + sid);
      }
      return info;
   }

   /** A stable SID-shaped identifier for a domain: the start of the SIDs of its users and groups. */
   public static String domainSidOf(String domain) {
      UUID id = UUID.nameUUIDFromBytes(domain.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
      return "S-1-5-21-" + Long.toUnsignedString(id.getMostSignificantBits() >>> 32);
   }

   /** A stable SID-shaped identifier for a domain user: the domain's SID and a relative id. */
   public static String sidOf(String domain, String userName) {
      UUID id = UUID.nameUUIDFromBytes((domain + "\\" + userName).toLowerCase(Locale.ROOT)
            .getBytes(StandardCharsets.UTF_8));
      String sid = domainSidOf(domain) + "-" + Long.toUnsignedString(id.getLeastSignificantBits() >>> 32);
      KNOWN.put(sid, new WinAuthUserInfo(domain, userName));
      return sid;
   }
}
