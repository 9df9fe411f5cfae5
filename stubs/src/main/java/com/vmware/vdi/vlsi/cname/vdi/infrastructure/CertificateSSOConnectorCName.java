// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOConnector;
import com.vmware.vdi.vlsi.cname.CName;

public class CertificateSSOConnectorCName {
   public static class CertificateSSOConnectorDataCName extends CName<CertificateSSOConnector.CertificateSSOConnectorData> {
      public final CName<String[]> certificateServerNames;
      public final CName<String> description;
      public final CName<String> displayName;
      public final CName<EntityId> domain;
      public final CName<Boolean> enabled;
      public final CName<CertificateSSOEnrollmentServerId> primaryEnrollmentServer;
      public final CName<CertificateSSOEnrollmentServerId> secondaryEnrollmentServer;
      public final CName<String> templateName;

      public CertificateSSOConnectorDataCName() {
         this("");
      }

      public CertificateSSOConnectorDataCName(String prefix) {
         super(prefix);
         this.certificateServerNames = new CName<>(child("certificateServerNames"));
         this.description = new CName<>(child("description"));
         this.displayName = new CName<>(child("displayName"));
         this.domain = new CName<>(child("domain"));
         this.enabled = new CName<>(child("enabled"));
         this.primaryEnrollmentServer = new CName<>(child("primaryEnrollmentServer"));
         this.secondaryEnrollmentServer = new CName<>(child("secondaryEnrollmentServer"));
         this.templateName = new CName<>(child("templateName"));
      }
   }

   public static class CertificateSSOConnectorInfoCName extends CName<CertificateSSOConnector.CertificateSSOConnectorInfo> {
      public final CertificateSSOConnectorDataCName data;

      public CertificateSSOConnectorInfoCName() {
         this("");
      }

      public CertificateSSOConnectorInfoCName(String prefix) {
         super(prefix);
         this.data = new CertificateSSOConnectorDataCName(child("data"));
      }
   }
}
