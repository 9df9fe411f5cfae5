// Stand-in for the App Volumes manager client (no registry serves it): the manager is a host; written from its callers.
package com.vmware.vdi.servercommon.appvolumesmanager.entity;

/** One item of a manager's answer: its id and attributes. */
public class Datum {
   private String id;
   private Attributes attributes;

   public static class Attributes {
      private Integer appIconId;
      private String iconData;

      public Integer getAppIconId() {
         return appIconId;
      }

      public String getIconData() {
         return iconData;
      }
   }

   public String getId() {
      return id;
   }

   public Attributes getAttributes() {
      return attributes;
   }
}
