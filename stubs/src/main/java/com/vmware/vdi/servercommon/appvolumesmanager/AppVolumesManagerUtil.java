// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.servercommon.appvolumesmanager;

import com.vmware.vdi.commonobjects.Icon;
import java.util.List;

public class AppVolumesManagerUtil {

   public static List<Icon> getIconListFromAVMIconData(String arg0) { return null; }
}
