// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * A VC server entry of the directory: address, credentials, operation limits, linked-clone composer
 * settings, host cache and certificate settings.
 */
public class VC {
   public enum SviType {
      DISABLED, LOCAL_TO_VC, STANDALONE
   }

   private final String id;
   private final String description;
   private final String displayName;
   private boolean disabled;
   private final String url;
   private final String userName;
   private final String password;
   private final int createDampFactor;
   private final int deleteDampFactor;
   private final int allRefitDampFactor;
   private final int instantCreateDampFactor;
   private final String uniqueId;
   private final SviType sviType;
   private final String sviURL;
   private final String sviUsername;
   private final String sviPassword;
   private final String sviVcConfigId;
   private final boolean cbrcEnable;
   private final int cbrcRequiredCacheSize;
   private final boolean vcSslCertThumbprintAccepted;
   private final String vcSslCertThumbprint;
   private final String vcSslCertThumbprintAlgorithm;
   private final boolean seSparseReclamationEnable;
   private final List<String> nameValuePairSettings;
   private final String deploymentType;
   private final boolean maintenanceMode;
   private final Boolean vmcDeployment;
   private final int sviCreateDampFactor;
   private boolean instantCloneDebugEnabled;
   private String objectGUID;

   public VC(String id, String description, String displayName, boolean disabled, String url, String userName,
             String password, int createDampFactor, int deleteDampFactor, int allRefitDampFactor,
             int instantCreateDampFactor, String uniqueId, SviType sviType, String sviURL, String sviUsername,
             String sviPassword, String sviVcConfigId, boolean cbrcEnable, int cbrcRequiredCacheSize,
             boolean vcSslCertThumbprintAccepted, String vcSslCertThumbprint, String vcSslCertThumbprintAlgorithm,
             boolean seSparseReclamationEnable, List<String> nameValuePairSettings, String deploymentType,
             boolean maintenanceMode, Boolean vmcDeployment, int sviCreateDampFactor) {
      this.id = id;
      this.description = description;
      this.displayName = displayName;
      this.disabled = disabled;
      this.url = url;
      this.userName = userName;
      this.password = password;
      this.createDampFactor = createDampFactor;
      this.deleteDampFactor = deleteDampFactor;
      this.allRefitDampFactor = allRefitDampFactor;
      this.instantCreateDampFactor = instantCreateDampFactor;
      this.uniqueId = uniqueId;
      this.sviType = sviType == null ? SviType.DISABLED : sviType;
      this.sviURL = sviURL;
      this.sviUsername = sviUsername;
      this.sviPassword = sviPassword;
      this.sviVcConfigId = sviVcConfigId;
      this.cbrcEnable = cbrcEnable;
      this.cbrcRequiredCacheSize = cbrcRequiredCacheSize;
      this.vcSslCertThumbprintAccepted = vcSslCertThumbprintAccepted;
      this.vcSslCertThumbprint = vcSslCertThumbprint;
      this.vcSslCertThumbprintAlgorithm = vcSslCertThumbprintAlgorithm;
      this.seSparseReclamationEnable = seSparseReclamationEnable;
      this.nameValuePairSettings = nameValuePairSettings;
      this.deploymentType = deploymentType;
      this.maintenanceMode = maintenanceMode;
      this.vmcDeployment = vmcDeployment;
      this.sviCreateDampFactor = sviCreateDampFactor;
   }

   /** The address of a server, e.g. "https://vc1:443". */
   public static String getURLFromComponents(String serverName, int port, boolean useSsl) {
      return (useSsl ? "https" : "http") + "://" + serverName + ":" + port;
   }

   private static URL parse(String url) {
      try {
         return new URL(url);
      } catch (MalformedURLException e) {
         throw new IllegalArgumentException("Not a server address: " + url, e);
      }
   }

   public static String getServerNameFromURL(String url) {
      return parse(url).getHost();
   }

   public static int getPortFromURL(String url) {
      URL u = parse(url);
      return u.getPort() < 0 ? u.getDefaultPort() : u.getPort();
   }

   public static boolean getUseSSLFromURL(String url) {
      return "https".equalsIgnoreCase(parse(url).getProtocol());
   }

   public String getId() {
      return id;
   }

   public String getDescription() {
      return description;
   }

   public String getDisplayName() {
      return displayName;
   }

   public boolean getDisabled() {
      return disabled;
   }

   public void setDisabled(boolean disabled) {
      this.disabled = disabled;
   }

   public String getUrl() {
      return url;
   }

   public String getServerName() {
      return getServerNameFromURL(url);
   }

   public boolean getUseSSL() {
      return getUseSSLFromURL(url);
   }

   public String getUserName() {
      return userName;
   }

   public String getPassword() {
      return password;
   }

   public int getCreateDampFactor() {
      return createDampFactor;
   }

   public int getDeleteDampFactor() {
      return deleteDampFactor;
   }

   public int getAllRefitDampFactor() {
      return allRefitDampFactor;
   }

   public int getInstantCreateDampFactor() {
      return instantCreateDampFactor;
   }

   public int getSviCreateDampFactor() {
      return sviCreateDampFactor;
   }

   public String getUniqueId() {
      return uniqueId;
   }

   public SviType getSviType() {
      return sviType;
   }

   public boolean isUseSVI() {
      return sviType != SviType.DISABLED;
   }

   public String getSviURL() {
      return sviURL;
   }

   public int getSviPort() throws MalformedURLException {
      URL u = new URL(sviURL);
      return u.getPort() < 0 ? u.getDefaultPort() : u.getPort();
   }

   public boolean getUseSviSSL() {
      return sviURL != null && sviURL.toLowerCase().startsWith("https:");
   }

   public String getSviUsername() {
      return sviUsername;
   }

   public String getSviPassword() {
      return sviPassword;
   }

   public String getSviVcConfigId() {
      return sviVcConfigId;
   }

   public boolean isCBRCEnable() {
      return cbrcEnable;
   }

   public int getCBRCRequiredCacheSize() {
      return cbrcRequiredCacheSize;
   }

   public boolean isVcSslCertThumbprintAccepted() {
      return vcSslCertThumbprintAccepted;
   }

   public String getVcSslCertThumbprint() {
      return vcSslCertThumbprint;
   }

   public String getVcSslCertThumbprintAlgorithm() {
      return vcSslCertThumbprintAlgorithm;
   }

   public boolean isSeSparseReclamationEnable() {
      return seSparseReclamationEnable;
   }

   public List<String> getNameValuePairSettings() {
      return nameValuePairSettings;
   }

   public String getDeploymentType() {
      return deploymentType;
   }

   public boolean isMaintenanceMode() {
      return maintenanceMode;
   }

   public boolean isVmcDeployment() {
      return Boolean.TRUE.equals(vmcDeployment);
   }

   public boolean getInstantCloneDebugEnabled() {
      return instantCloneDebugEnabled;
   }

   public void setInstantCloneDebugEnabled(boolean instantCloneDebugEnabled) {
      this.instantCloneDebugEnabled = instantCloneDebugEnabled;
   }

   public String getObjectGUID() {
      return objectGUID;
   }

   public void setObjectGUID(String objectGUID) {
      this.objectGUID = objectGUID;
   }
}
