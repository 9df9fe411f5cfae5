// Stand-in for the product's task framework (no registry serves it): written from its callers.
package com.vmware.vdi.common.taskframework;

public class Progress {
   private int percentageComplete = -1;

   public int getPercentageComplete() {
      return percentageComplete;
   }

   public void setPercentageComplete(int percentageComplete) {
      this.percentageComplete = percentageComplete;
   }
}
