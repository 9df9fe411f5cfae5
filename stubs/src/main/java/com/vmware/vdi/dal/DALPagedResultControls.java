// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal;

/**
 * Limit, offset and sort order of a filtered listing.
 */
public class DALPagedResultControls {
   private Integer limit;
   private int startingOffset;
   private AttrDefn<?> sortAttribute;
   private boolean sortDescending;

   private java.util.Collection<AttrDefn<?>> attrDefns;

   /** The attributes the caller will read from each result. */
   public void setAttrDefns(java.util.Collection<AttrDefn<?>> attrDefns) {
      this.attrDefns = attrDefns;
   }

   public java.util.Collection<AttrDefn<?>> getAttrDefns() {
      return attrDefns;
   }

   public Integer getLimit() {
      return limit;
   }

   public void setLimit(Integer limit) {
      this.limit = limit;
   }

   public int getStartingOffset() {
      return startingOffset;
   }

   public void setStartingOffset(int startingOffset) {
      this.startingOffset = startingOffset;
   }

   public AttrDefn<?> getSortAttribute() {
      return sortAttribute;
   }

   public void setSortAttribute(AttrDefn<?> sortAttribute) {
      this.sortAttribute = sortAttribute;
   }

   public boolean isSortDescending() {
      return sortDescending;
   }

   public void setSortDescending(boolean sortDescending) {
      this.sortDescending = sortDescending;
   }
}
