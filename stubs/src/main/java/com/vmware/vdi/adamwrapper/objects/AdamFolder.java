// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * An access group folder of the directory: its OU name, DN, description, GUID, content kinds and
 * the DNs of its members.
 */
public class AdamFolder {
   public enum ContentType {
      CONTENT_DESKTOP, CONTENT_APPLICATION, CONTENT_POOL, CONTENT_FARM
   }

   private final String ou;
   private final String dn;
   private final String description;
   private String objectGUID;
   private final List<ContentType> contents;
   private final List<String> memberDNs = new ArrayList<String>();

   public AdamFolder(String ou, String dn, String description, String objectGUID, List<ContentType> contents) {
      this.ou = ou;
      this.dn = dn;
      this.description = description;
      this.objectGUID = objectGUID;
      this.contents = contents == null ? new ArrayList<ContentType>() : contents;
   }

   public String getOu() {
      return ou;
   }

   public String getDn() {
      return dn;
   }

   public String getDescription() {
      return description;
   }

   public String getObjectGUID() {
      return objectGUID;
   }

   public void setObjectGUID(String objectGUID) {
      this.objectGUID = objectGUID;
   }

   public List<String> getMemberDNs() {
      return memberDNs;
   }
}
