// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.commonobjects;

public class Icon {

   public boolean getId() { return false; }
   public Object getHeight() { return null; }
   public Object getWidth() { return null; }
   public Object getIconSource() { return null; }
   public Object getImageData() { return null; }
   public String getIconDN() { return null; }
}
