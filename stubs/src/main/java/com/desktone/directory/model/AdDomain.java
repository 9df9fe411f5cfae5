// Stand-in for the cloud directory model (no registry serves it): written from its callers.
package com.desktone.directory.model;

import java.util.ArrayList;
import java.util.List;

/** A domain and the service accounts used to reach it. */
public class AdDomain {
   private final List<AdDomainAccount> serviceAccounts = new ArrayList<>();

   public List<AdDomainAccount> getServiceAccounts() {
      return serviceAccounts;
   }
}
