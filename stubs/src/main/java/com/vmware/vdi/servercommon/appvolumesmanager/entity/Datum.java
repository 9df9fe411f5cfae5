// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.servercommon.appvolumesmanager.entity;

public class Datum {

   public String getId() { return null; }
   public Object getAttributes() { return null; }
}
