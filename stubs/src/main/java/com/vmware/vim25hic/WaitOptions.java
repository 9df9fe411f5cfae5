// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class WaitOptions {

   protected Integer maxWaitSeconds;

   public Integer getMaxWaitSeconds() {
      return maxWaitSeconds;
   }

   public void setMaxWaitSeconds(Integer value) {
      this.maxWaitSeconds = value;
   }
}
