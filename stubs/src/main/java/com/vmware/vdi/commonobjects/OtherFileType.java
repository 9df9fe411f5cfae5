// Stand-in for the product's common objects (no registry serves it): written from its callers.
package com.vmware.vdi.commonobjects;

/** A file type an application opens, besides its file extensions. */
public class OtherFileType {
   private final String type;
   private final String value;
   private final String friendlyName;

   public OtherFileType(String type, String value, String friendlyName) {
      this.type = type;
      this.value = value;
      this.friendlyName = friendlyName;
   }

   public String getType() {
      return type;
   }

   public String getValue() {
      return value;
   }

   public String getFriendlyName() {
      return friendlyName;
   }
}
