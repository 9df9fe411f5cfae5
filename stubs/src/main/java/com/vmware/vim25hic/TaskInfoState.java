// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public enum TaskInfoState {

   QUEUED("queued"),
   RUNNING("running"),
   SUCCESS("success"),
   ERROR("error");

   private final String value;

   TaskInfoState(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static TaskInfoState fromValue(String v) {
      for (TaskInfoState c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
