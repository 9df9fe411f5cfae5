// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.utilities;

public enum UserIdType {
   TYPE_SID
}
