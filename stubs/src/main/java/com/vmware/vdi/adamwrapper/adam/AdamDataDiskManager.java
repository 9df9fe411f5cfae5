// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.adam;

import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.DataDisk;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads persistent data disks from the data disk container of the directory; a disk is attached
 * while it names the machine it belongs to.
 */
public class AdamDataDiskManager {
   private static final AdamDataDiskManager INSTANCE = new AdamDataDiskManager();

   public static AdamDataDiskManager getInstance() {
      return INSTANCE;
   }

   private static String first(Map<String, List<Object>> entry, String name) {
      List<Object> v = entry.get(name.toLowerCase());
      return v == null || v.isEmpty() ? null : String.valueOf(v.get(0));
   }

   private static List<DataDisk> read(String vcDn) {
      List<DataDisk> result = new ArrayList<DataDisk>();
      for (String dn : LDAPObjectStore.children(LocalLDAPObjectStoreFactories.DATA_DISK.getContainerDN())) {
         Map<String, List<Object>> e = LDAPObjectStore.readEntry(dn);
         String diskVc = first(e, "pae-VCDN");
         if (vcDn == null || (diskVc != null && LDAPObjectStore.normalize(diskVc).equals(LDAPObjectStore.normalize(vcDn)))) {
            result.add(new DataDisk(first(e, "pae-DataDiskDNOf") == null ? DataDisk.DataDiskType.UNATTACHED
                                                                        : DataDisk.DataDiskType.ATTACHED,
                                    first(e, "pae-DataDiskDatastorePath")));
         }
      }
      return result;
   }

   public List<DataDisk> getAll(VDIContext ctx) throws ADAMServerException {
      return read(null);
   }

   public List<DataDisk> getByVcId(VDIContext ctx, String vcId) throws ADAMServerException {
      return read(LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getDN(vcId));
   }
}
