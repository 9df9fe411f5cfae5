/*
 * Holds one flag, fixed at construction, saying whether profiling is enabled.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

public class VcProfilingInfo {
   
   private boolean mEnable;
   
   public boolean isEnable() {
      return mEnable;
   }
   
   public VcProfilingInfo(boolean enable) {
      mEnable = enable;
   }
}
