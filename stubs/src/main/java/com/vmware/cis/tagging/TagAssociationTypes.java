// Stand-in for the vapi tagging type (no registry serves it): written from its callers.
package com.vmware.cis.tagging;

import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

public final class TagAssociationTypes {
   private TagAssociationTypes() {
   }

   /** Outcome of a call on several objects: success only when every object succeeded. */
   public static class BatchResult {
      private final boolean success;
      private final List<LocalizableMessage> errorMessages;

      public BatchResult(boolean success, List<LocalizableMessage> errorMessages) {
         this.success = success;
         this.errorMessages = errorMessages;
      }

      public boolean getSuccess() {
         return success;
      }

      public List<LocalizableMessage> getErrorMessages() {
         return errorMessages;
      }
   }

   /** A tag and the objects it is attached to. */
   public static class TagToObjects {
      /**
       * No getTagId in this stub, unlike the vapi type.
       */
      private final String tagId;
      private final List<DynamicID> objectIds;

      public TagToObjects(String tagId, List<DynamicID> objectIds) {
         this.tagId = tagId;
         this.objectIds = objectIds;
      }

      public List<DynamicID> getObjectIds() {
         return objectIds;
      }
   }
}
