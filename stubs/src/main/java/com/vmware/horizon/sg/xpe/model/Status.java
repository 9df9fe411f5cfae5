// Stand-in for the cloud-driver model type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.xpe.model;

/** The observed state of an entity: its name and its resources. */
public class Status<T> {
   private String name;
   private T resources;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public T getResources() {
      return resources;
   }

   public void setResources(T resources) {
      this.resources = resources;
   }
}
