// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ObjectUpdate {

   protected ObjectUpdateKind kind;
   protected ManagedObjectReference obj;
   protected List<PropertyChange> changeSet;

   public ObjectUpdateKind getKind() {
      return kind;
   }

   public void setKind(ObjectUpdateKind value) {
      this.kind = value;
   }

   public ManagedObjectReference getObj() {
      return obj;
   }

   public void setObj(ManagedObjectReference value) {
      this.obj = value;
   }

   public List<PropertyChange> getChangeSet() {
      if (changeSet == null) {
         changeSet = new ArrayList<>();
      }
      return changeSet;
   }
}
