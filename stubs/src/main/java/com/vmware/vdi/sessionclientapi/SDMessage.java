// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.sessionclientapi;

public class SDMessage {
   public static final String RDSH_LB_SETTINGS = "RDSH_LB_SETTINGS";
}
