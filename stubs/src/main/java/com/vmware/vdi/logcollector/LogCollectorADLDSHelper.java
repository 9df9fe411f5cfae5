// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.logcollector;

import com.vmware.vdi.dal.DALContext;

public class LogCollectorADLDSHelper {

   public Object get(String arg0, DALContext arg1) { return null; }
}
