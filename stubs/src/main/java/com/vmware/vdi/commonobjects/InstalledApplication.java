// Stand-in for the product's common objects (no registry serves it): written from its callers.
package com.vmware.vdi.commonobjects;

import java.util.List;
import java.util.Map;

/** An application a server reported as installed. */
public class InstalledApplication {
   private final String displayName;
   private final String executablePath;
   private final String publisher;
   private final String version;
   private final List<String> iconIds;
   private final Map<String, String> extensions;
   private final List<OtherFileType> otherFileTypes;

   public InstalledApplication(String displayName, String executablePath, String publisher, String version,
         List<String> iconIds, Map<String, String> extensions, List<OtherFileType> otherFileTypes) {
      this.displayName = displayName;
      this.executablePath = executablePath;
      this.publisher = publisher;
      this.version = version;
      this.iconIds = iconIds;
      this.extensions = extensions;
      this.otherFileTypes = otherFileTypes;
   }

   public String getDisplayName() {
      return displayName;
   }

   public String getExecutablePath() {
      return executablePath;
   }

   public String getPublisher() {
      return publisher;
   }

   public String getVersion() {
      return version;
   }

   public List<String> getIconIds() {
      return iconIds;
   }

   public Map<String, String> getExtensions() {
      return extensions;
   }

   public List<OtherFileType> getOtherFileTypes() {
      return otherFileTypes;
   }
}
