// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface Syslog extends ManagedObject {
   void get(Future<SyslogInfo> f);

   void update(@name("settings") MapEntry[] settings, Future<Void> f);

   public static class FileData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean enabled;
      public Boolean enabledOnError;
      public String uncDomain;
      public String uncPassword;
      public String uncPath;
      public String uncUserName;
   }

   public static class SyslogInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public FileData fileData;
      public UDPData udpData;

      public SyslogInfo() {
      }

      public SyslogInfo(FileData fileData, UDPData udpData) {
         this.fileData = fileData;
         this.udpData = udpData;
      }
   }

   public static class UDPData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean enabled;
      public String[] networkAddresses;
   }
}
