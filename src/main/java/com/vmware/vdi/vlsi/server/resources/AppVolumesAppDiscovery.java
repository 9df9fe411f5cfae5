/*
 * Looks up one App Volumes manager entry in the local LDAP store by its object GUID and returns
 * its connection details as a DTO, with the stored password decrypted to text. A single shared
 * instance is exposed through getInstance. The four attribute definitions tie DAL names to LDAP
 * attributes, and they are passed with the object GUID to the store factory that builds the store.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.crypto.SecurityManagerUtil;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.servercommon.appvolumesmanager.AppVolumesManagerDTO;

public class AppVolumesAppDiscovery {
   private final static AppVolumesAppDiscovery instance = new AppVolumesAppDiscovery();

   public static AppVolumesAppDiscovery getInstance() {
      return instance;
   }

   private AppVolumesAppDiscovery() {
   }

   /**
    * Each definition pairs a DAL name with its LDAP attribute and a string or int transform.
    */
   public static final AttrDefn<String> AVM_USERNAME =
            new AttrDefn<>("username", //$NON-NLS-1$
                           "pae-AdDomainUsername", //$NON-NLS-1$
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<String> AVM_PASSWORD =
            new AttrDefn<>("password", //$NON-NLS-1$
                           "pae-ADPassword", //$NON-NLS-1$
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<Integer> AVM_PORT =
            new AttrDefn<>("port", //$NON-NLS-1$
                           "pae-PortNumber", //$NON-NLS-1$
                           LDAPAttrTransform.INT,
                           null);
   public static final AttrDefn<String> AVM_URL =
            new AttrDefn<>("url", //$NON-NLS-1$
                           "pae-URL", //$NON-NLS-1$
                           LDAPAttrTransform.STRING,
                           null);

   public AppVolumesManagerDTO getAVMByGuid(String guid) {

      LDAPObjectStore dos;
      // The try-with-resources closes the DAL context when the store has been created, before it
      // is queried below.
      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         dos = (LDAPObjectStore) LocalLDAPObjectStoreFactories.APP_VOLUMES_MANAGER.createObjectStore(ctx, AttrDefn.asList(LDAPObjectStore.OBJECT_GUID,
                  AVM_USERNAME,
                  AVM_PASSWORD, AVM_URL, AVM_PORT));
      }

      DALObjectStore.DALPartialObject object = dos.getByObjectGUID(guid);

      String username = object.get(AVM_USERNAME);
      // The password attribute holds encrypted data, which SecurityManagerUtil decrypts to plain
      // text here.
      String password = SecurityManagerUtil.decryptAsText(object.get(AVM_PASSWORD));
      String url = object.get(AVM_URL);
      Integer port = object.get(AVM_PORT);
      // The constructor takes port, url, password, username in that order, not the order read
      // above.
      return new AppVolumesManagerDTO(port, url, password, username);
   }
}
