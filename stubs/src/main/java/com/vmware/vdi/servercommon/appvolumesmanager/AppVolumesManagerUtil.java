// Stand-in for the App Volumes manager client (no registry serves it): the manager is a host; written from its callers.
package com.vmware.vdi.servercommon.appvolumesmanager;

import com.vmware.vdi.commonobjects.Icon;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class AppVolumesManagerUtil {
   private static final int ICON_SIZE = 32;

   /**
    * The icon a manager sent as Base64 PNG data; its id is the SHA-256 hash of the image, as for
    * other application icons.
    */
   public static List<Icon> getIconListFromAVMIconData(String iconData) throws NoSuchAlgorithmException {
      List<Icon> icons = new ArrayList<>();
      if (iconData == null || iconData.isEmpty()) {
         return icons;
      }
      String base64 = iconData.contains(",") ? iconData.substring(iconData.indexOf(',') + 1) : iconData;
      byte[] image = Base64.getDecoder().decode(base64.getBytes(StandardCharsets.US_ASCII));
      StringBuilder hash = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(image)) {
         hash.append(String.format("%02x", b));
      }
      icons.add(new Icon(hash.toString(), null, ICON_SIZE, ICON_SIZE, "AVM", image));
      return icons;
   }
}
