// Stand-in for the domain directory service (sign-in and user lookup host, not rebuilt): written from its callers.
package com.vmware.vdi.adamwrapper.ad;

import java.util.ArrayList;
import java.util.List;

/**
 * A container (OU) of a domain and the containers below it.
 */
public class ADContainer {
   private final String relativeDistinguishedName;
   private final List<ADContainer> children = new ArrayList<ADContainer>();

   public ADContainer(String relativeDistinguishedName) {
      this.relativeDistinguishedName = relativeDistinguishedName;
   }

   public String getRelativeDistinguishedName() {
      return relativeDistinguishedName;
   }

   public ADContainer[] getChildren() {
      return children.toArray(new ADContainer[0]);
   }

   public void addChild(ADContainer child) {
      children.add(child);
   }
}
