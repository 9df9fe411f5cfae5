// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname;

public class CName {
}
