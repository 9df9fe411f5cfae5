// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.query;

import java.util.List;

/** One page of a listing; page numbers start at 0. */
public class Page<T> {
   private final List<T> items;
   private final int pageNumber;
   private final boolean hasNext;

   public Page(List<T> items, int pageNumber, boolean hasNext) {
      this.items = items;
      this.pageNumber = pageNumber;
      this.hasNext = hasNext;
   }

   public List<T> getItems() {
      return items;
   }

   public int getPageNumber() {
      return pageNumber;
   }

   public boolean hasNext() {
      return hasNext;
   }
}
