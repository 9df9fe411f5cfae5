// Stand-in for the VC server's vim API data type (no registry serves it): written from its callers.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualHardware {
   private int numCPU;
   private Integer numCoresPerSocket;
   private int memoryMB;
   private final List<VirtualDevice> device = new ArrayList<>();

   public int getNumCPU() {
      return numCPU;
   }

   public void setNumCPU(int numCPU) {
      this.numCPU = numCPU;
   }

   public Integer getNumCoresPerSocket() {
      return numCoresPerSocket;
   }

   public void setNumCoresPerSocket(Integer numCoresPerSocket) {
      this.numCoresPerSocket = numCoresPerSocket;
   }

   public int getMemoryMB() {
      return memoryMB;
   }

   public void setMemoryMB(int memoryMB) {
      this.memoryMB = memoryMB;
   }

   public List<VirtualDevice> getDevice() {
      return device;
   }
}
