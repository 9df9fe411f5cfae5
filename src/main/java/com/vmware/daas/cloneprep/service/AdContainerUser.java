/*
 * Lists users by CN under one container path.
 */
package com.vmware.daas.cloneprep.service;

import java.util.List;

public class AdContainerUser {
   public String containerPath;
   public List<String> userCnList;
}
