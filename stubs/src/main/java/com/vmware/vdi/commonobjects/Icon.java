// Stand-in for the product's common objects (no registry serves it): written from its callers.
package com.vmware.vdi.commonobjects;

/** An application icon: its hash id, size, source and PNG image. */
public class Icon {
   private final String id;
   private final String iconDN;
   private final int width;
   private final int height;
   private final String iconSource;
   private final byte[] imageData;

   public Icon(String id, String iconDN, int width, int height, String iconSource, byte[] imageData) {
      this.id = id;
      this.iconDN = iconDN;
      this.width = width;
      this.height = height;
      this.iconSource = iconSource;
      this.imageData = imageData;
   }

   public String getId() {
      return id;
   }

   public String getIconDN() {
      return iconDN;
   }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }

   public String getIconSource() {
      return iconSource;
   }

   public byte[] getImageData() {
      return imageData;
   }
}
