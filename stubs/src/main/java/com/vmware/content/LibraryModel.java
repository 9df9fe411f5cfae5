// Stand-in for the vapi content library type (no registry serves it): written from its callers.
package com.vmware.content;

import com.vmware.content.library.PublishInfo;
import com.vmware.content.library.StorageBacking;

import java.util.List;

public class LibraryModel {
   public enum LibraryType {
      /**
       * Only LOCAL here; the vapi model also has SUBSCRIBED.
       */
      LOCAL
   }

   private String id;
   private String name;
   private LibraryType type;
   private PublishInfo publishInfo;
   private List<StorageBacking> storageBackings;

   /**
    * No getId in this stub, unlike the vapi model.
    */
   public void setId(String id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public LibraryType getType() {
      return type;
   }

   public void setType(LibraryType type) {
      this.type = type;
   }

   public PublishInfo getPublishInfo() {
      return publishInfo;
   }

   public void setPublishInfo(PublishInfo publishInfo) {
      this.publishInfo = publishInfo;
   }

   public List<StorageBacking> getStorageBackings() {
      return storageBackings;
   }

   public void setStorageBackings(List<StorageBacking> storageBackings) {
      this.storageBackings = storageBackings;
   }
}
