/*
 * Converts connection server settings between the API object and its stored directory form, and
 * checks updates before they are stored. ConnectionServerInfoExtendedUtil.read fills the API
 * object from a stored partial object, rebuilding external URLs from the separate protocol, host
 * and port attributes. Its write method first runs finalCSInfoVerification, which checks tag
 * removal, the backup folder and the authentication rules. It then lets the parent class write,
 * and splits the URLs and the backup-frequency string back into attributes. The static URL readers
 * and writers are inverse pairs sharing the default ports, so a URL read from storage can be
 * written back unchanged.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.google.gson.Gson;
import com.vmware.vdi.commonutils.JCA;
import com.vmware.vdi.commonutils.NetworkAddressUtil;
import com.vmware.vdi.commonutils.RenderList;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.ConnectionServer;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.ConnectionServerCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.ConnectionServerUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ConnectionServerExtendedUtil {
   /**
    * Supplies the member names attached to invalid-argument faults, so each error points at the
    * API field that caused it.
    */
   private static final ConnectionServerCName.ConnectionServerInfoCName CONNECTION_SERVER_INFO_CNAME = new ConnectionServerCName.ConnectionServerInfoCName();

   /**
    * Blast port used when a stored or submitted Blast URL has no port, and for the fallback URL
    * built from the client host.
    */
   private static final int APPBLAST_PORT = 8443;
   /**
    * PCoIP port used when the stored TCP or UDP port is missing or unparsable, and when a
    * submitted PCoIP URL has no port.
    */
   private static final int PCOIP_PORT = 4172;

   /**
    * Inclusive byte-size range for an uploaded SecurID configuration file; a file of 511 or 32769
    * bytes is rejected.
    */
   private static final int MIN_RSA_FILE_SIZE = 512;
   private static final int MAX_RSA_FILE_SIZE = 32768;

   // For checking removal of tags
   public static final AttrDefn<Set<String>> ENTITLEMENT_TAGS = 
         new AttrDefn<>("$tags", "pae-EntitlementsTagString", LDAPAttrTransform.SET, null,
                        new LDAPAttrDefn.LDAPAttrProperty[0]);

   /**
    * Only attribute list given to the entitlement object store in checkNonRemovableTags, so pool
    * searches can filter on ENTITLEMENT_TAGS.
    */
   private static final Collection<AttrDefn<?>> ldapAttrDefns = AttrDefn.asList(
         ENTITLEMENT_TAGS);

   /**
    * Adds the read and write steps needed for fields that the parent ConnectionServerInfoUtil
    * handles in other ways or not at all.
    */
   public static class ConnectionServerInfoExtendedUtil extends ConnectionServerUtil.ConnectionServerInfoUtil 
   {
      /**
       * setSecurityFileToNull lets a caller report whether a SecurID file exists without returning
       * the file bytes.
       */
      public void read(
         ConnectionServer.ConnectionServerInfo vlsi,
         DALEntityDefinition def,
         DALObjectStore.DALPartialObject po,
         boolean setSecurityFileToNull) {

         // The parent read runs first; the steps below overwrite or add fields on the object it
         // has filled.
         super.read(vlsi, def, po);

         String balancedHosts = (String) po.get(ConnectionServerEntityDefinition.BALANCED_HOSTS);
         if (balancedHosts != null) {
            vlsi.general.balancedHosts = RenderList.stringToArray(
               (String) balancedHosts);
         }

         // Each external URL is rebuilt from separate attributes and becomes an empty string when
         // its attributes are missing.
         vlsi.general.setExternalURL(getUrlForServer(po));
         vlsi.general.setExternalPCoIPURL(getPCoIPUrlForServer(po));
         vlsi.general.setAuxillaryExternalPCoIPIPv4Address((String)po.get(ConnectionServerEntityDefinition.PCOIP_CLIENT_AUX_IPV4_ADDRESS));
         vlsi.general.setExternalAppblastURL(getAppblastUrlForServer(po));
         vlsi.general.setFipsModeEnabled(JCA.isFips());

         if (NetworkAddressUtil.isIPv4Only()) {
            vlsi.general.setIpMode("IPv4");
         } else {
            vlsi.general.setIpMode("IPv6");
         }

         // Stored units and frequency come back as one "units_frequency" string, the same form
         // write splits again.
         vlsi.backup.setLdapBackupFrequencyTime(getBackupFreqTime(po));

         // setting the value for securityFileUploaded
         if (vlsi.authentication.rsaSecureIdConfig.securityFileData != null) {
            vlsi.authentication.rsaSecureIdConfig.securityFileUploaded = true;
         } else {
            vlsi.authentication.rsaSecureIdConfig.securityFileUploaded = false;
         }
         // setting the security file data to null
         if (setSecurityFileToNull) {
            vlsi.authentication.rsaSecureIdConfig.securityFileData = null;
         }
      }

      /**
       * vlsiOld holds the current settings and must not be null, since the verification compares
       * tags and the backup folder against it.
       */
      public void write(
         ConnectionServer.ConnectionServerInfo vlsi,
         ConnectionServer.ConnectionServerInfo vlsiOld,
         DALEntityDefinition def,
         DALObjectStore.DALPartialObject po,
         ViewAPIContext apiCtx) {

         // Verification runs before any attribute is set, so a rejected update leaves the partial
         // object untouched.
         ConnectionServerExtendedUtil.finalCSInfoVerification(vlsi, vlsiOld, apiCtx);

         super.write(vlsi, def, po);

         // The string must hold a unit, an underscore and an integer; for example "U_12" stores
         // unit "U" and frequency 12.
         String[] val = vlsi.backup.ldapBackupFrequencyTime.split("_");
         po.set(ConnectionServerEntityDefinition.LDAPBACKUP_UNITS, val[0]);
         po.set(ConnectionServerEntityDefinition.LDAPBACKUP_FREQUENCY, Integer.parseInt(val[1]));

         String[] balancedHosts = vlsi.general.balancedHosts;
         // A null host array leaves the stored attribute as it was, instead of clearing it.
         if (balancedHosts != null) {
            po.set(ConnectionServerEntityDefinition.BALANCED_HOSTS, RenderList.stringFromList(Arrays.asList(
                   vlsi.general.balancedHosts)));
         }

         // Each URL writer checks its input and throws an invalid-argument fault naming the member
         // passed in, or sets all of its attributes.
         writeExternalSecureTunnelURL(vlsi.general.externalURL, CONNECTION_SERVER_INFO_CNAME.general.externalURL, po);
         writeExternalPCoIPURL(vlsi.general.externalPCoIPURL, vlsi.general.auxillaryExternalPCoIPIPv4Address,
                               CONNECTION_SERVER_INFO_CNAME.general.externalPCoIPURL,
                               CONNECTION_SERVER_INFO_CNAME.general.auxillaryExternalPCoIPIPv4Address, po);
         writeExternalAppblastURL(vlsi.general.externalAppblastURL, CONNECTION_SERVER_INFO_CNAME.general.externalAppblastURL, po);
      }
   }

   private static void finalCSInfoVerification(ConnectionServer.ConnectionServerInfo vlsi,
                                               ConnectionServer.ConnectionServerInfo vlsiOld,
                                               ViewAPIContext apiCtx) {
      // A null tag array on either side counts as no tags, so adding tags to a server that had
      // none never triggers the pool check.
      String[] oldTags = vlsiOld.general.tags == null ? new String[0] : vlsiOld.general.tags;
      String[] newTags = vlsi.general.tags == null ? new String[0] : vlsi.general.tags;
      checkNonRemovableTags(Arrays.asList(oldTags),
                            Arrays.asList(newTags),
                            apiCtx);

      // A changed backup folder is tested by creating and then deleting a temporary file with
      // prefix "vdm" in it; failure to create becomes an invalid-argument fault.
      if (!vlsi.backup.ldapBackupFolder.equals(vlsiOld.backup.ldapBackupFolder)) {
         try {
            File temp = File.createTempFile("vdm", null, new File(vlsi.backup.ldapBackupFolder));
            temp.delete();
         } catch (IOException e) {
            throw FaultUtil.createInvalidArgument(
               CONNECTION_SERVER_INFO_CNAME.backup.ldapBackupFolder,
               "Invalid Backup Folder");
         }
      }

      // With SAML required, SecurID, RADIUS and any smart-card mode except "OFF" are all refused.
      if (vlsi.authentication.samlConfig.samlSupport.equals("REQUIRED")
         &&
         (vlsi.authentication.rsaSecureIdConfig.secureIdEnabled
          ||
          vlsi.authentication.radiusConfig.radiusEnabled
          ||
          !vlsi.authentication.smartCardSupport.equals("OFF")))
      {
         throw FaultUtil.createInvalidRequest("If SAML Authentication is set to Required, "
                                              + "no other authentication can be enabled");
      }
      // Enabling SecurID needs configuration file data in the same update, because read can clear
      // the data before it returns it.
      if (vlsi.authentication.rsaSecureIdConfig.secureIdEnabled
          && vlsi.authentication.rsaSecureIdConfig.securityFileData == null)
      {
         throw FaultUtil.createInvalidRequest("SecurID enabled but no Configuration File uploaded");
      }
      if (vlsi.authentication.rsaSecureIdConfig.secureIdEnabled &&
          vlsi.authentication.radiusConfig.radiusEnabled) {
         throw FaultUtil.createInvalidRequest("Radius and SecurId authentication cannot be enabled simultaneously");
      }
      // The size check applies whenever file data is present, even when SecurID is disabled.
      if (vlsi.authentication.rsaSecureIdConfig.securityFileData != null) {
         // The local variables used here represent the min and max file size to be checked
         // against, for rsa security file
         int minRSAFileSize = MIN_RSA_FILE_SIZE;
         int maxRSAFileSize = MAX_RSA_FILE_SIZE;
         if (minRSAFileSize > maxRSAFileSize || maxRSAFileSize < minRSAFileSize || minRSAFileSize < 0 || maxRSAFileSize < 0) {
            minRSAFileSize = MIN_RSA_FILE_SIZE;
            maxRSAFileSize = MAX_RSA_FILE_SIZE;
         }
         byte[] securityFileData = vlsi.authentication.rsaSecureIdConfig.securityFileData.asArray();
         if (securityFileData.length < minRSAFileSize || securityFileData.length > maxRSAFileSize) {
            throw FaultUtil.createInvalidArgument(
               CONNECTION_SERVER_INFO_CNAME.authentication.rsaSecureIdConfig.securityFileData,
               "Invalid File Size");

         }
      }
   }


   /**
    * Rejects the update when any removed tag is carried by exactly one connection server and is
    * also named on one or more entitlement pools.
    */
   private static void checkNonRemovableTags(List<String> oldTags, List<String> newTags, ViewAPIContext apiCtx) {
      // Keeps track of tags to be removed and the associated entitlement pool objects
      Map<String, List<String>> tagAndPools = new HashMap<>();

      // Tags are compared without regard to case; the returned names are trimmed before they are
      // used in filters.
      List<String> removedTag = getTagsAboutToRemove(oldTags, newTags);
      DALObjectStore objectStore = ConnectionServerEntityDefinition.CONNECTION_SERVER_INFO_ENTITY.getObjectStore(
                                                                                        apiCtx.getDALContext());
      DALObjectStore entitlementDALStore = LocalLDAPObjectStoreFactories.ENTITLEMENT
                                          .createObjectStore(apiCtx.getDALContext(), ldapAttrDefns);
      for (String tag: removedTag) {
         Set<String> tagList = Collections.singleton(tag);
         // Counts the stored connection servers whose tag set contains this tag.
         int numCS = objectStore.countWithFilter(
                        AttrFilter.Contains(ConnectionServerEntityDefinition.TAGS, tagList));

         if (numCS == 1) { // Only perform deeper check if a single connection server carries this tag
            try (DALObjectStore.DALPagedResult taggedPools = entitlementDALStore
                                              .filter(AttrFilter.Contains(ENTITLEMENT_TAGS, tagList))) {

               List<String> poolIds = new ArrayList<>();
               while (taggedPools.hasMore()) {
                  // Pages are read ten objects at a time until the result reports no more,
                  // gathering every matching pool id.
                  List<DALObjectStore.DALPartialObject> pos = taggedPools.next(10);
                  for (DALObjectStore.DALPartialObject po: pos) {
                     poolIds.add(po.getObjectId());
                  }
               }
               // Tags with no pools are left out of the map, so only tags that block the update
               // appear in the fault.
               if (!poolIds.isEmpty()){
                  tagAndPools.put(tag, poolIds);
               }
            }
         }
      }

      // The fault message lists tags and pools as JSON; for tag "t" on pools p1 and p2 it reads
      // {"t":["p1","p2"]}.
      if (!tagAndPools.isEmpty()) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(
           ErrorCodes.ERROR_CODES.TAGS_IN_USE.toString(), "general.tags",
           "The following tags cannot be removed because they are associated with "
           + "pre-defined pools: %s",
           new Gson().toJson(tagAndPools));
      }
   }

   /**
    * Returns each old tag, trimmed, that has no case-insensitive match among the new tags; old
    * ["A","b"] and new ["a"] give ["b"].
    */
   private static List<String> getTagsAboutToRemove(List<String> oldTags, List<String> newTags) {
      List<String> removedTag = new ArrayList<>();

      for (String currentTag : oldTags) {
         // Matching uses the untrimmed old tag, so " b" does not match a new "b" and is reported
         // as removed, as "b".
         if (! isStringInList(newTags, currentTag)) {
            removedTag.add(currentTag.trim());
         }
      }

      return removedTag;
   }

   /**
    * A null search string never matches; null entries in the list never match either, since
    * equalsIgnoreCase returns false for null.
    */
   private static boolean isStringInList(List<String> myList, String str) {
      if (str == null) {
         return false;
      }

      for(String item : myList) {
         if(str.equalsIgnoreCase(item)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Builds the secure tunnel URL only when protocol, host and port are all non-empty and the port
    * parses; otherwise returns "".
    */
   public static String getUrlForServer(DALObjectStore.DALPartialObject po) {
      String clientAddress = (String) po.get(ConnectionServerEntityDefinition.CLIENT_HOST);
      String clientPort = (String) po.get(ConnectionServerEntityDefinition.CLIENT_PORT);
      String clientProtocol = (String) po.get(ConnectionServerEntityDefinition.CLIENT_PROTOCOL);
      if (!StringUtils.isEmpty(clientProtocol) && !StringUtils.isEmpty(clientAddress) && !StringUtils.isEmpty(clientPort)) {
         // -1 is the fallback for an unparsable port, so a bad stored port gives "" and not a URL
         // with a wrong port.
         int clientPortInt = NetworkAddressUtil.getPortFromString(clientPort, -1);
         if (clientPortInt != -1) {
            return NetworkAddressUtil.buildURIString(clientProtocol, clientAddress, clientPortInt);
         }
      }
      return "";
   }

   /**
    * Builds "address:tcpPort", adding "?udpPort" only when the two ports differ;
    * writeExternalPCoIPURL reads this same form.
    */
   public static String getPCoIPUrlForServer(DALObjectStore.DALPartialObject po) {
      String retVal = "";
      String pcoipClientAddress = (String) po.get(ConnectionServerEntityDefinition.PCOIP_CLIENT_ADDRESS);
      if (!StringUtils.isEmpty(pcoipClientAddress)) {
         // Missing or unparsable ports default to 4172, so with TCP "5000" and no UDP port stored
         // the result gains "?4172".
         int pcoipClientTCPPort = NetworkAddressUtil.getPortFromString((String) po.get(ConnectionServerEntityDefinition.PCOIP_CLIENT_TCP_PORT), PCOIP_PORT);
         int pcoipClientUDPPort = NetworkAddressUtil.getPortFromString((String) po.get(ConnectionServerEntityDefinition.PCOIP_CLIENT_UDP_PORT), PCOIP_PORT);

         retVal = NetworkAddressUtil.buildSocketAddressString(pcoipClientAddress, pcoipClientTCPPort);
         if (pcoipClientTCPPort != pcoipClientUDPPort) {
            retVal += "?" + pcoipClientUDPPort;
         }
      }
      return retVal;
   }

   /**
    * Prefers the stored Blast host; without it, falls back to https on the client host at port
    * 8443; with neither, returns "".
    */
   public static String getAppblastUrlForServer(DALObjectStore.DALPartialObject po) {
      String appblastClientProtocol = (String)po.get(ConnectionServerEntityDefinition.APPBLAST_CLIENT_PROTOCOL);
      String appblastClientHost = (String)po.get(ConnectionServerEntityDefinition.APPBLAST_CLIENT_HOST);
      String appblastClientPort = (String)po.get(ConnectionServerEntityDefinition.APPBLAST_CLIENT_PORT);

      if (!StringUtils.isEmpty(appblastClientHost))
      {
         int appblastClientPortInt = NetworkAddressUtil.getPortFromString(
                 appblastClientPort, APPBLAST_PORT);
         // A missing Blast protocol defaults to https, the only scheme writeExternalAppblastURL
         // accepts.
         if (StringUtils.isEmpty(appblastClientProtocol))
         {
            appblastClientProtocol = "https";
         }
         return NetworkAddressUtil.buildURIString(appblastClientProtocol, appblastClientHost, appblastClientPortInt);
      }
      else
      {
         String clientAddress = (String) po.get(ConnectionServerEntityDefinition.CLIENT_HOST);
         if (!StringUtils.isEmpty(clientAddress)) {
            return NetworkAddressUtil.buildURIString("https", clientAddress, APPBLAST_PORT, null);
         }
      }

      return "";
   }

   /**
    * The frequency attribute is cast to Integer and converted to text, so the stored value must be
    * present and an Integer.
    */
   private static String getBackupFreqTime(DALObjectStore.DALPartialObject po) {
      String ldapBackupUnit = (String) po.get(ConnectionServerEntityDefinition.LDAPBACKUP_UNITS);
      String ldapBackupFrequency = Integer.toString((Integer) po.get(ConnectionServerEntityDefinition.LDAPBACKUP_FREQUENCY));
      return ldapBackupUnit + "_" + ldapBackupFrequency;
   }

   /**
    * A null URL clears all three Blast attributes; otherwise the URL must parse and use https, and
    * a missing port becomes 8443.
    */
   public static void writeExternalAppblastURL(
         String externalAppblastURL,
         CName<String> memberName,
         DALObjectStore.DALPartialObject po) {
      if (externalAppblastURL == null) {
         po.set(ConnectionServerEntityDefinition.APPBLAST_CLIENT_PROTOCOL, null);
         po.set(ConnectionServerEntityDefinition.APPBLAST_CLIENT_HOST, null);
         po.set(ConnectionServerEntityDefinition.APPBLAST_CLIENT_PORT, null);
      } else {
         // parse url and extract the three fields.
         URI blastUrl;
         try {
            blastUrl = NetworkAddressUtil.getURIWithScheme(externalAppblastURL);
         } catch (URISyntaxException use) {
            throw FaultUtil.createInvalidArgument(memberName, use.getReason());
         }
         if (!StringUtils.equalsIgnoreCase(blastUrl.getScheme(), "https")) {
            throw FaultUtil.createInvalidArgument(memberName, "Protocol (scheme) must be https");
         }
         int port = (blastUrl.getPort() == -1) ? APPBLAST_PORT : blastUrl.getPort();
         po.set(ConnectionServerEntityDefinition.APPBLAST_CLIENT_PROTOCOL, blastUrl.getScheme());
         // The host is taken through NetworkAddressUtil rather than getHost directly, keeping the
         // host form that read expects.
         po.set(ConnectionServerEntityDefinition.APPBLAST_CLIENT_HOST, NetworkAddressUtil.getHostStringFromURI(blastUrl));
         po.set(ConnectionServerEntityDefinition.APPBLAST_CLIENT_PORT, Integer.toString(port));
      }
   }

   /**
    * Accepts "host[:tcpPort][?udpPort]"; for example "h:5000?6000" stores TCP 5000 and UDP 6000,
    * while a bare "h" stores 4172 for both.
    */
   public static void writeExternalPCoIPURL(
         String externalPCoIPURL,
         String auxillaryExternalPCoIPIPv4Address,
         CName<String> externalPCoIPURLCName,
         CName<String> auxillaryExternalPCoIPIPv4AddressCName,
         DALObjectStore.DALPartialObject po) {
      if (externalPCoIPURL == null) {
         // The auxiliary IPv4 address depends on the PCoIP URL, so it is refused when the URL is
         // null; otherwise every PCoIP attribute is cleared.
         if (auxillaryExternalPCoIPIPv4Address != null) {
            throw FaultUtil.createInvalidArgument(auxillaryExternalPCoIPIPv4AddressCName,
                                                  "Cannot be set if external PCoIP URL is not set");
         }
         po.set(ConnectionServerEntityDefinition.PCOIP_CLIENT_ADDRESS, null);
         po.set(ConnectionServerEntityDefinition.PCOIP_CLIENT_TCP_PORT, null);
         po.set(ConnectionServerEntityDefinition.PCOIP_CLIENT_UDP_PORT, null);
         po.set(ConnectionServerEntityDefinition.PCOIP_CLIENT_AUX_IPV4_ADDRESS, null);
      } else {
         // parse url and extract the three fields.
         URI pcoipUrl;
         String pcoipUrlString = externalPCoIPURL;
         int udpPort = -1;
         // the separator between the TCP and UDP port for this "faked" url is a '?'
         int lastQuestionIdx = pcoipUrlString.lastIndexOf("?");
         if (lastQuestionIdx != -1) {
            try {
               // Any text after the last '?' that is not an integer, including an empty string, is
               // rejected.
               udpPort = Integer.parseInt(pcoipUrlString.substring(lastQuestionIdx + 1));
            } catch (NumberFormatException nfe) {
               throw FaultUtil.createInvalidArgument(
                  externalPCoIPURLCName,
                  "A valid UDP port must be present after the last '?' symbol"
               );
            }
            if (! NetworkAddressUtil.checkPortRange(udpPort, /*allowEphemeralPorts=*/true)) {
               throw FaultUtil.createInvalidArgument(
                  externalPCoIPURLCName,
                  "Ports must be between 1 and 65535 inclusive");
            }
            // The UDP part is removed before URI parsing, so the parser only sees host and
            // optional TCP port.
            pcoipUrlString = pcoipUrlString.substring(0, lastQuestionIdx);
         }
         try {
            // A placeholder scheme is supplied because the PCoIP value has no scheme of its own.
            pcoipUrl = NetworkAddressUtil.getURIWithoutScheme(pcoipUrlString, "dummy");
         } catch (URISyntaxException use) {
            throw FaultUtil.createInvalidArgument(externalPCoIPURLCName, use.getReason());
         }
         // An auxiliary address must itself be IPv4 and is only allowed when the URL host is not
         // an IPv4 address.
         if (auxillaryExternalPCoIPIPv4Address != null) {
            if (! NetworkAddressUtil.isIPv4Address(auxillaryExternalPCoIPIPv4Address)) {
               throw FaultUtil.createInvalidArgument(auxillaryExternalPCoIPIPv4AddressCName,
                                                     "Must be an IPv4 address");
            }
            if (NetworkAddressUtil.isIPv4Address(pcoipUrl.getHost())) {
               throw FaultUtil.createInvalidArgument(auxillaryExternalPCoIPIPv4AddressCName,
                                                     "Cannot be set if external PCoIP URL is an IPv4 address");
            }
         }
         int tcpPort = (pcoipUrl.getPort() == -1) ? PCOIP_PORT : pcoipUrl.getPort();
         // -1 here means no UDP part was given, so UDP takes the TCP port.
         udpPort = (udpPort == -1) ? tcpPort : udpPort;

         po.set(ConnectionServerEntityDefinition.PCOIP_CLIENT_ADDRESS, NetworkAddressUtil.getHostStringFromURI(pcoipUrl));
         po.set(ConnectionServerEntityDefinition.PCOIP_CLIENT_TCP_PORT, Integer.toString(tcpPort));
         po.set(ConnectionServerEntityDefinition.PCOIP_CLIENT_UDP_PORT, Integer.toString(udpPort));
         po.set(ConnectionServerEntityDefinition.PCOIP_CLIENT_AUX_IPV4_ADDRESS, auxillaryExternalPCoIPIPv4Address);
      }
   }

   /**
    * A null URL clears all three tunnel attributes; otherwise the URL must parse, use http or
    * https, and give an explicit port, since no default is applied.
    */
   public static void writeExternalSecureTunnelURL(
         String externalSecureTunnelURL,
         CName<String> memberName,
         DALObjectStore.DALPartialObject po) {
      if (externalSecureTunnelURL == null) {
         po.set(ConnectionServerEntityDefinition.CLIENT_PROTOCOL, null);
         po.set(ConnectionServerEntityDefinition.CLIENT_HOST, null);
         po.set(ConnectionServerEntityDefinition.CLIENT_PORT, null);
      } else {
         // parse url and extract the three fields.
         URI extUrl;
         try {
            extUrl = NetworkAddressUtil.getURIWithScheme(externalSecureTunnelURL);
         } catch (URISyntaxException use) {
            throw FaultUtil.createInvalidArgument(memberName, use.getReason());
         }
         if (!StringUtils.equalsIgnoreCase(extUrl.getScheme(), "http") &&
               !StringUtils.equalsIgnoreCase(extUrl.getScheme(), "https")) {
            throw FaultUtil.createInvalidArgument(memberName, "Protocol (scheme) must be http or https");
         }
         // getPort returns -1 when the URL has no port, so a URL without a port is rejected here.
         if (extUrl.getPort() == -1) {
            throw FaultUtil.createInvalidArgument(memberName, "A port must be specified");
         }
         po.set(ConnectionServerEntityDefinition.CLIENT_PROTOCOL, extUrl.getScheme());
         po.set(ConnectionServerEntityDefinition.CLIENT_HOST, NetworkAddressUtil.getHostStringFromURI(extUrl));
         po.set(ConnectionServerEntityDefinition.CLIENT_PORT, Integer.toString(extUrl.getPort()));
      }
   }

}
