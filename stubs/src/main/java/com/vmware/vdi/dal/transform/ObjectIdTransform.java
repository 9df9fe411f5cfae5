// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories.LDAPObjectStoreFactory;

/**
 * The id of the object a stored DN names, in the given container.
 */
public class ObjectIdTransform extends AbstractSingleAttrTransform<String, String> {
   private final LDAPObjectStoreFactory factory;

   public ObjectIdTransform(AttrDefn<String> dnAttr, LDAPObjectStoreFactory factory) {
      super(dnAttr);
      this.factory = factory;
   }

   @Override
   protected String get(String storedValue) {
      return storedValue == null ? null : factory.getObjectId(storedValue);
   }

   @Override
   protected String update(String value, String storedValue) {
      return value == null ? null : factory.getDN(value);
   }
}
