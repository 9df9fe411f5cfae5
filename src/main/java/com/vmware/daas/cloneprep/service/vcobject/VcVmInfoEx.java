/*
 * Extended VM record: clone and instance UUIDs, guest host name, OS type, path, power state and a
 * list of NICs.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import java.util.List;

public class VcVmInfoEx extends VcObject {
   public String cloneUuid;
   public String computerHostName;
   public String instanceUuid;
   public List<VcVmNicInfo> nicInfoList;
   public String osType;
   public String path;
   public String powerState;
}
