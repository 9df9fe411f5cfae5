// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class Description implements java.io.Serializable {

   protected String label;
   protected String summary;

   public String getLabel() {
      return label;
   }

   public void setLabel(String value) {
      this.label = value;
   }

   public String getSummary() {
      return summary;
   }

   public void setSummary(String value) {
      this.summary = value;
   }
}
