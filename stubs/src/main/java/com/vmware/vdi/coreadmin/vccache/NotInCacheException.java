// Stand-in for the product's VC inventory cache (no registry serves it): keeps what the VC server reports; written from its callers.
package com.vmware.vdi.coreadmin.vccache;

/** The cache holds no object of this kind under the key. */
public class NotInCacheException extends Exception {
   private final String key;
   private final String value;

   public NotInCacheException(String key, String value) {
      super("Not in cache: " + key + "=" + value);
      this.key = key;
      this.value = value;
   }

   public String getKey() {
      return key;
   }

   public String getValue() {
      return value;
   }
}
