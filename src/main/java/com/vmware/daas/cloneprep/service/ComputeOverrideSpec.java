/*
 * CPU topology and memory values; the int fields read 0 when unset.
 */
package com.vmware.daas.cloneprep.service;

public class ComputeOverrideSpec {
   public int coresPerSocket;
   public int memoryInMB;
   public int numCPU;
   public int threadsPerCore;
}
