// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class GuestProgramSpec {

   protected String programPath;
   protected String arguments;

   public String getProgramPath() {
      return programPath;
   }

   public void setProgramPath(String value) {
      this.programPath = value;
   }

   public String getArguments() {
      return arguments;
   }

   public void setArguments(String value) {
      this.arguments = value;
   }
}
