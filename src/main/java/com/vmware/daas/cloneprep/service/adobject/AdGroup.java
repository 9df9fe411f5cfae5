/*
 * A directory group with its cn, dn, name and member users.
 */
package com.vmware.daas.cloneprep.service.adobject;

import java.util.List;

public class AdGroup {
   public String cn;
   public String dn;
   public String name;
   public List<AdUser> users;
}
