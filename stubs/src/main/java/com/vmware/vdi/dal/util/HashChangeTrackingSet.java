// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.util;

import java.util.Collection;
import java.util.LinkedHashSet;

public class HashChangeTrackingSet<T> extends LinkedHashSet<T> implements ChangeTrackingSet<T> {
   private static final long serialVersionUID = 1L;

   public HashChangeTrackingSet() {
   }

   public HashChangeTrackingSet(Collection<? extends T> values) {
      super(values);
   }
}
