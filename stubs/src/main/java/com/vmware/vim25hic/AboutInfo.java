// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class AboutInfo {

   protected String version;
   protected String apiVersion;

   public String getVersion() {
      return version;
   }

   public void setVersion(String value) {
      this.version = value;
   }

   public String getApiVersion() {
      return apiVersion;
   }

   public void setApiVersion(String value) {
      this.apiVersion = value;
   }
}
