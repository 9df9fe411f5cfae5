// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.linkedmode.data;

public class Pod {

   public Object getFriendlyName() { return null; }
}
