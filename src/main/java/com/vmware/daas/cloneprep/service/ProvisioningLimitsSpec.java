/*
 * Input to getProvisionLimits: high and low CPU and memory thresholds, plus a VC-wide limit and a
 * per-cluster minimum.
 */
package com.vmware.daas.cloneprep.service;

public class ProvisioningLimitsSpec {
   public int cpuThresholdHi;
   public int cpuThresholdLo;
   public int maxVCProvLimit;
   public int memThresholdHi;
   public int memThresholdLo;
   public int minClusterProvLimit;
   public VcConfig.VcConnectionSpec vcConnectionSpec;
}
