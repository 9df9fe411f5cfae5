/*
 * Built by diff in ServerUtil; the change type tells whether the member went from null to a value,
 * from a value to null, or from one value to another.
 */
package com.vmware.vdi.vlsi.server;

/**
 * One changed member found between an old and a new value of a data object: the member's cname,
 * the kind of change and the old and new values rendered as strings.
 */
public class ChangeDescription {
   public enum ChangeType {
      ADD,
      REMOVE,
      MODIFY
   }

   private final String name;
   private final ChangeType changeType;
   private final String oldValue;
   private final String newValue;

   public ChangeDescription(String name, ChangeType changeType, String oldValue, String newValue) {
      this.name = name;
      this.changeType = changeType;
      this.oldValue = oldValue;
      this.newValue = newValue;
   }

   public String getName() {
      return name;
   }

   public ChangeType getChangeType() {
      return changeType;
   }

   public String getNewValue() {
      return newValue;
   }

   /**
    * Gives the readable form, e.g. MODIFY data.displayName: a -> b, with null on the left for ADD;
    * the old value has no getter and appears only here.
    */
   @Override
   public String toString() {
      return changeType + " " + name + ": " + oldValue + " -> " + newValue;
   }
}
