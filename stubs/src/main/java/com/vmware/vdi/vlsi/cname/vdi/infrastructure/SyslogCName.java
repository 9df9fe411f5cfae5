// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.Syslog;
import com.vmware.vdi.vlsi.cname.CName;

public class SyslogCName {
   public static class FileDataCName extends CName<Syslog.FileData> {
      public final CName<Boolean> enabled;
      public final CName<Boolean> enabledOnError;
      public final CName<String> uncDomain;
      public final CName<String> uncPassword;
      public final CName<String> uncPath;
      public final CName<String> uncUserName;

      public FileDataCName() {
         this("");
      }

      public FileDataCName(String prefix) {
         super(prefix);
         this.enabled = new CName<>(child("enabled"));
         this.enabledOnError = new CName<>(child("enabledOnError"));
         this.uncDomain = new CName<>(child("uncDomain"));
         this.uncPassword = new CName<>(child("uncPassword"));
         this.uncPath = new CName<>(child("uncPath"));
         this.uncUserName = new CName<>(child("uncUserName"));
      }
   }

   public static class SyslogInfoCName extends CName<Syslog.SyslogInfo> {
      public final FileDataCName fileData;
      public final UDPDataCName udpData;

      public SyslogInfoCName() {
         this("");
      }

      public SyslogInfoCName(String prefix) {
         super(prefix);
         this.fileData = new FileDataCName(child("fileData"));
         this.udpData = new UDPDataCName(child("udpData"));
      }
   }

   public static class UDPDataCName extends CName<Syslog.UDPData> {
      public final CName<Boolean> enabled;
      public final CName<String[]> networkAddresses;

      public UDPDataCName() {
         this("");
      }

      public UDPDataCName(String prefix) {
         super(prefix);
         this.enabled = new CName<>(child("enabled"));
         this.networkAddresses = new CName<>(child("networkAddresses"));
      }
   }
}
