// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.ldap;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;

import java.util.Arrays;
import java.util.Set;

/**
 * An attribute as a directory entry stores it: its directory name, conversion and default.
 */
public class LDAPAttrDefn<T> implements AttrDefn.StoreAttrDefn<T> {
   public enum LDAPAttrProperty {
      /** Read from the directory, never written by a partial object. */
      READONLY
   }

   public static final LDAPAttrDefn<String> CN_ATTR_DEFN = new LDAPAttrDefn<String>("cn", LDAPAttrTransform.STRING, null);

   public static final LDAPAttrDefn<String> DN_ATTR_DEFN =
      new LDAPAttrDefn<String>("distinguishedName", LDAPAttrTransform.DN, null, LDAPAttrProperty.READONLY);

   /** The DNs of the entries whose "member" attribute names this entry (kept by the directory). */
   public static final LDAPAttrDefn<Set<String>> MEMBER_OF_ATTR_DEFN =
      new LDAPAttrDefn<Set<String>>("memberOf", LDAPAttrTransform.DN_SET, null, LDAPAttrProperty.READONLY);

   private final String ldapName;
   private final LDAPAttrTransform transform;
   private final T defaultValue;
   private final boolean readOnly;

   public LDAPAttrDefn(String ldapName, LDAPAttrTransform transform, T defaultValue, LDAPAttrProperty... properties) {
      this.ldapName = ldapName;
      this.transform = transform;
      this.defaultValue = defaultValue;
      this.readOnly = properties != null && Arrays.asList(properties).contains(LDAPAttrProperty.READONLY);
   }

   public String getLdapName() {
      return ldapName;
   }

   public T getDefaultValue() {
      return defaultValue;
   }

   @Override
   public boolean accepts(DALObjectStore.DALPartialObject po) {
      return po.getKind() == LDAPObjectStore.class;
   }

   @Override
   @SuppressWarnings("unchecked")
   public T read(DALObjectStore.DALPartialObject po) {
      return (T) transform.fromStored(po.getStoredValues(ldapName), defaultValue);
   }

   @Override
   public void write(DALObjectStore.DALPartialObject po, T value) {
      if (!readOnly) {
         po.setStoredValues(ldapName, transform.toStored(value));
      }
   }
}
