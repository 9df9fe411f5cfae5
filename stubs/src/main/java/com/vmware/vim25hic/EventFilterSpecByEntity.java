// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class EventFilterSpecByEntity {

   protected ManagedObjectReference entity;
   protected EventFilterSpecRecursionOption recursion;

   public ManagedObjectReference getEntity() {
      return entity;
   }

   public void setEntity(ManagedObjectReference value) {
      this.entity = value;
   }

   public EventFilterSpecRecursionOption getRecursion() {
      return recursion;
   }

   public void setRecursion(EventFilterSpecRecursionOption value) {
      this.recursion = value;
   }
}
