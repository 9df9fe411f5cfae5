/*
 * List wrapper holding directory sites.
 */
package com.vmware.daas.cloneprep.service.adobject;

import java.util.List;

public class AdSites {
   public List<AdSite> sites;
}
