// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.vcwrapper;

import java.util.List;

public class IDatastoreFolderContainer {

   public List<IDatastoreFolderContainer> getChildFolders() { return null; }
   public String getFolderName() { return null; }
   public String getFullPath() { return null; }
}
