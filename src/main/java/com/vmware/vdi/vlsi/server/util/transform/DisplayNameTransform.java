/*
 * Exposes a display name that falls back to the plain name when no display name has been stored.
 */
package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.transform.AbstractTransform;

public class DisplayNameTransform extends AbstractTransform<String> {
   private final AttrDefn<String> name;
   private final AttrDefn<String> storedDisplayName;

   public DisplayNameTransform(AttrDefn<String> name, AttrDefn<String> storedDisplayName) {
      super(name, storedDisplayName);
      this.name = name;
      this.storedDisplayName = storedDisplayName;
   }

   @Override
   public String get(DALObjectStore.DALPartialObject po) {
      String result = po.get(storedDisplayName);
      if (result == null) {
         result = po.get(name);
      }
      return result;
   }

   @Override
   public void set(DALObjectStore.DALPartialObject po, String value) {
      // Only the display name attribute is written, so setting null makes get return the plain
      // name again.
      po.set(storedDisplayName, value);
   }
}
