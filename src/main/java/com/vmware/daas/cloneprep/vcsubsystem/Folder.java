package com.vmware.daas.cloneprep.vcsubsystem;

import java.util.List;

/**
 * Representation of a Folder object.
 *
 */
public class Folder implements Cacheable {
   /**
    * No setters here; these are filled only by subclasses or same-package code.
    */
   protected String name;
   protected String moid;

   /**
    * Returns the name of the Folder.
    *
    * @return Display Mo Name.
    */
   public String getName() {
      return name;
   }

   /**
    * Returns the MOID of the Folder.
    *
    * @return MOID as String
    */
   public String getMoid() {
      return moid;
   }

   /**
    * Stub getter for the VM-Folder relationship.
    *
    * @return always null
    */
   public List<VirtualMachine> getVirtualMachines() {
      // Returns null, not an empty list, so callers must check before iterating.
      return null;
   }
}
