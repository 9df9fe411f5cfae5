// Stand-in for the VLSI bindings' error attribute names (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.error;

public enum ErrorAttribute {
}
