// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.commonobjects;

import java.util.List;
import java.util.Map;

public class InstalledApplication {

   public Object getExecutablePath() { return null; }
   public Object getPublisher() { return null; }
   public Object getVersion() { return null; }
   public Object getDisplayName() { return null; }
   public List<String> getIconIds() { return null; }
   public Map<String, String> getExtensions() { return null; }
   public List<OtherFileType> getOtherFileTypes() { return null; }
}
