/*
 * Network record with an int capacity, a path and one of four fixed NetworkType values.
 */
package com.vmware.daas.cloneprep.service.vcobject;

public class VcNetwork extends VcObject {
   public int capacity;
   public NetworkType networkType;
   public String path;
   public static enum NetworkType {
      CVDS_PORT_GROUP,
      DVS_PORT_GROUP,
      OPAQUE_NETWORK,
      STANDARD_SWITCH
   }
}
