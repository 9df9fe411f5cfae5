// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.commonobjects;

public class OtherFileType {

   public Object getType() { return null; }
   public Object getValue() { return null; }
   public Object getFriendlyName() { return null; }
}
