/*
 * A directory site identified by its cn and dn.
 */
package com.vmware.daas.cloneprep.service.adobject;

public class AdSite {
   public String cn;
   public String dn;
}
