// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.ldapcontextpool;

import com.vmware.vdi.commonobjects.Icon;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

/**
 * Finds application icons: the icon objects kept in the icon entries of the directory, and those
 * an application's entry names in pae-IconDN.
 */
public class IconUtil {
   private static final IconUtil INSTANCE = new IconUtil();

   public static IconUtil getInstance() {
      return INSTANCE;
   }

   /** The icon at the DN; null when there is none. */
   public Icon getIconByDn(String dn, boolean withData) throws NamingException {
      Object o = dn == null ? null : LDAPObjectStore.getObject(dn);
      return o instanceof Icon ? (Icon) o : null;
   }

   public Icon getIconById(String id, boolean withData) throws NamingException {
      return getIconByDn(LocalLDAPObjectStoreFactories.APPLICATION_ICON.getDN(id), withData);
   }

   public List<Icon> getIconsForApplication(String applicationDn, boolean withData) throws NamingException {
      List<Icon> icons = new ArrayList<Icon>();
      Map<String, List<Object>> e = applicationDn == null ? null : LDAPObjectStore.readEntry(applicationDn);
      if (e != null && e.get("pae-icondn") != null) {
         for (Object dn : e.get("pae-icondn")) {
            Icon icon = getIconByDn(String.valueOf(dn), withData);
            if (icon != null) {
               icons.add(icon);
            }
         }
      }
      return icons;
   }

   /** The icon an administrator set (its source is "custom"); null when there is none. */
   public Icon getCustomizedIcon(List<Icon> icons) {
      if (icons != null) {
         for (Icon icon : icons) {
            if (String.valueOf(icon.getIconSource()).toLowerCase().contains("custom")) {
               return icon;
            }
         }
      }
      return null;
   }

   /** The application's icon of the given size, else its first icon; null when it has none. */
   public Icon getPreferredIconForApplication(String applicationDn, int width, int height, boolean withData) throws NamingException {
      List<Icon> icons = getIconsForApplication(applicationDn, withData);
      for (Icon icon : icons) {
         if (String.valueOf(width).equals(String.valueOf(icon.getWidth()))
               && String.valueOf(height).equals(String.valueOf(icon.getHeight()))) {
            return icon;
         }
      }
      return icons.isEmpty() ? null : icons.get(0);
   }
}
