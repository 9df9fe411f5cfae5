// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.desktone.directory.model;

import java.util.List;

public class AdDomain {

   public List<AdDomainAccount> getServiceAccounts() { return null; }
}
