/*
 * Loads one App Volumes Manager record from the local LDAP store by its object GUID and turns it
 * into an AppVolumesManagerDTO. The class is an eager singleton with no instance state. The four
 * attribute definitions each pair a field name with an LDAP attribute and a value transform.
 * getAVMByGuid lists them, together with the object GUID, when it creates the object store, reads
 * the matching values from the returned partial object and hands them to the DTO. The password
 * goes to the DTO as a DestroyableString built from the stored cipher string.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DefaultDALContext;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LDAPObjectStore;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.servercommon.appvolumesmanager.AppVolumesManagerDTO;

/**
 * Reads App Volumes Manager information from LDAP
 */
public class AppVolumesAppDiscovery {
   /**
    * Created when the class loads; the private constructor below leaves this as the only instance.
    */
   private static final AppVolumesAppDiscovery INSTANCE = new AppVolumesAppDiscovery();

   private AppVolumesAppDiscovery() {

   }

   public static AppVolumesAppDiscovery getInstance() {
      return INSTANCE;
   }

   @SuppressWarnings("unchecked")
   public static final AttrDefn<String> AVM_USERNAME =
         new AttrDefn<>(
               "username",
               "pae-AdDomainUsername",
               LDAPAttrTransform.STRING,
               null);

   @SuppressWarnings("unchecked")
   public static final AttrDefn<String> AVM_PASSWORD =
         new AttrDefn<>(
               "password",
               "pae-ADPassword",
               LDAPAttrTransform.STRING,
               null);

   /**
    * Uses the INT transform, which is why getAVMByGuid casts this value to Integer and not String.
    */
   @SuppressWarnings("unchecked")
   public static final AttrDefn<Integer> AVM_PORT =
         new AttrDefn<>(
               "port",
               "pae-PortNumber",
               LDAPAttrTransform.INT,
               null);

   @SuppressWarnings("unchecked")
   public static final AttrDefn<String> AVM_URL =
         new AttrDefn<>(
               "url",
               "pae-URL",
               LDAPAttrTransform.STRING,
               null);

   /**
    * The store is created with exactly these five attributes, so the partial object it returns
    * carries only them, and each cast below matches the type of its AttrDefn.
    */
   public AppVolumesManagerDTO getAVMByGuid(String guid) {
      DALObjectStore.DALPartialObject partialObject;
      LDAPObjectStore store;
      // The context is scoped to store creation only; the store itself is used after the try block
      // closes the context.
      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         store =
               (LDAPObjectStore) LocalLDAPObjectStoreFactories.APP_VOLUMES_MANAGER
                     .createObjectStore(
                           ctx,
                           AttrDefn.asList(
                                 LDAPObjectStore.OBJECT_GUID,
                                 AVM_USERNAME,
                                 AVM_PASSWORD,
                                 AVM_URL,
                                 AVM_PORT));
      }

      partialObject = store.getByObjectGUID(guid);

      // Reads use the same AttrDefn constants that were registered with the store.
      String userName = (String) partialObject.get(AVM_USERNAME);
      String password = (String) partialObject.get(AVM_PASSWORD);
      String url = (String) partialObject.get(AVM_URL);
      Integer port = (Integer) partialObject.get(AVM_PORT);

      // The DTO constructor takes port, url, password, username, which is not the order the values
      // are read in; keep this order if the arguments are changed. fromCipherString is called with
      // true.
      return new AppVolumesManagerDTO(
            port,
            url,
            DestroyableString.fromCipherString(
                  password, true),
            userName);
   }
}
