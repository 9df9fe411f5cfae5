// Stand-in for the product's VC inventory cache (no registry serves it): keeps what the VC server reports; written from its callers.
package com.vmware.vdi.coreadmin.vccache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The objects of one kind, by VC server and managed object id. */
class VcCache<T> {
   private final String kind;
   private final Map<String, Map<String, T>> byVc = new ConcurrentHashMap<>();

   VcCache(String kind) {
      this.kind = kind;
   }

   T get(String vc, String moid) throws NotInCacheException {
      T object = byVc.getOrDefault(vc, Map.of()).get(moid);
      if (object == null) {
         throw new NotInCacheException(kind, vc + "/" + moid);
      }
      return object;
   }

   /** The ids of the objects of this kind on the VC server; NotInCacheException when the server is not cached. */
   List<String> getMoids(String vc) throws NotInCacheException {
      Map<String, T> objects = byVc.get(vc);
      if (objects == null) {
         throw new NotInCacheException(kind, vc);
      }
      return new ArrayList<>(objects.keySet());
   }
}
