/*
 * Names user CNs per container, read through one AD connection.
 */
package com.vmware.daas.cloneprep.service;

import java.util.List;

public class AdUsersSpec {
   public AdConfig.AdConnectionSpec adConnSpec;
   public List<AdContainerUser> adContainerUserList;
}
