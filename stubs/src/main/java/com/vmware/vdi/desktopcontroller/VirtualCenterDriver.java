// Stand-in for the product's desktop controller (no registry serves it): the desktop controller and its VC servers are hosts; written from its callers.
package com.vmware.vdi.desktopcontroller;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** The desktop controller's connection to one VC server and what it learned of it. */
public class VirtualCenterDriver {
   private final String vcDn;
   private final List<String> archivalDatastores = new ArrayList<>();
   private BigInteger featureSetVal = BigInteger.ZERO;

   public VirtualCenterDriver(String vcDn) {
      this.vcDn = vcDn;
   }

   public List<String> getArchivalDatastores() {
      return archivalDatastores;
   }

   public BigInteger getFeatureSetVal() {
      return featureSetVal;
   }
}
