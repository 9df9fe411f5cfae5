// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.servercommon.appvolumesmanager;

public class AppVolumesManagerDTO {

}
