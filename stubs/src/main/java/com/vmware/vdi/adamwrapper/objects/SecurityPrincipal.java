// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

/**
 * A user or group of the domain, as a directory search returns it.
 */
public class SecurityPrincipal {
   private final String id;
   private final String distinguishedName;
   private final boolean group;
   private final String cn;
   private final String loginName;
   private final String domain;
   private final String nbDomain;
   private String displayName;
   private String givenName;
   private String sn;
   private String email;
   private String description;
   private String telephoneNumber;
   private String userPrincipalName;
   private String objectGuid;
   private boolean clientAuthUser;

   public SecurityPrincipal(String id, String distinguishedName, boolean group, String cn, String loginName,
                            String domain, String nbDomain) {
      this.id = id;
      this.distinguishedName = distinguishedName;
      this.group = group;
      this.cn = cn;
      this.loginName = loginName;
      this.domain = domain;
      this.nbDomain = nbDomain;
   }

   /** The SID. */
   public String getId() {
      return id;
   }

   public String getDistinguishedName() {
      return distinguishedName;
   }

   public boolean isGroup() {
      return group;
   }

   public String getCn() {
      return cn;
   }

   public String getLoginName() {
      return loginName;
   }

   public String getDomain() {
      return domain;
   }

   public String getNbDomain() {
      return nbDomain;
   }

   public String getDisplayName() {
      return displayName != null ? displayName : cn;
   }

   public String getLongDisplayName() {
      return loginName + "@" + domain + (getDisplayName() == null ? "" : " (" + getDisplayName() + ")");
   }

   public String getUserDisplayName() {
      return nbDomain + "\\" + loginName;
   }

   public String getGivenName() {
      return givenName;
   }

   public String getSn() {
      return sn;
   }

   public String getEmail() {
      return email;
   }

   public String getDescription() {
      return description;
   }

   public String getTelephoneNumber() {
      return telephoneNumber;
   }

   public String getUserPrincipalName() {
      return userPrincipalName;
   }

   public String getObjectGuid() {
      return objectGuid;
   }

   public void setObjectGuid(String objectGuid) {
      this.objectGuid = objectGuid;
   }

   public void setUserPrincipalName(String userPrincipalName) {
      this.userPrincipalName = userPrincipalName;
   }

   public String getFormattedObjectGuid() {
      return objectGuid == null ? null : "{" + objectGuid + "}";
   }

   /** The DN of the container the principal is in. */
   public String getInFolder() {
      int i = distinguishedName == null ? -1 : distinguishedName.indexOf(',');
      return i < 0 ? null : distinguishedName.substring(i + 1);
   }

   public boolean isClientAuthUser() {
      return clientAuthUser;
   }
}
