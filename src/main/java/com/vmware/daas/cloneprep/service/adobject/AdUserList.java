/*
 * List wrapper holding directory users.
 */
package com.vmware.daas.cloneprep.service.adobject;

import java.util.List;

public class AdUserList {
   public List<AdUser> adUserList;
}
