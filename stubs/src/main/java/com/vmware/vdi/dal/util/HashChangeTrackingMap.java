// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class HashChangeTrackingMap<K, V> extends LinkedHashMap<K, V> implements ChangeTrackingMap<K, V> {
   private static final long serialVersionUID = 1L;

   public HashChangeTrackingMap() {
   }

   public HashChangeTrackingMap(Map<? extends K, ? extends V> values) {
      super(values);
   }
}
