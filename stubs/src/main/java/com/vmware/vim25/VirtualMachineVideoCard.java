// Stand-in for the VC server's vim API data type (no registry serves it): written from its callers.
package com.vmware.vim25;

public class VirtualMachineVideoCard extends VirtualDevice {
   private Integer numDisplays;
   private Long videoRamSizeInKB;
   private Boolean enable3DSupport;
   private String use3DRenderer;

   public Integer getNumDisplays() {
      return numDisplays;
   }

   public void setNumDisplays(Integer numDisplays) {
      this.numDisplays = numDisplays;
   }

   public Long getVideoRamSizeInKB() {
      return videoRamSizeInKB;
   }

   public void setVideoRamSizeInKB(Long videoRamSizeInKB) {
      this.videoRamSizeInKB = videoRamSizeInKB;
   }

   public Boolean isEnable3DSupport() {
      return enable3DSupport;
   }

   public void setEnable3DSupport(Boolean enable3DSupport) {
      this.enable3DSupport = enable3DSupport;
   }

   public String getUse3DRenderer() {
      return use3DRenderer;
   }

   public void setUse3DRenderer(String use3DRenderer) {
      this.use3DRenderer = use3DRenderer;
   }
}
