// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils;

import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface Certificate extends ManagedObject {
   void validate(@name("spec") Object spec, Future<CertificateData> f);

   void validateViewComposerLocalToVC(@name("viewComposerWithVCSpec") ViewComposerWithVCSpec viewComposerWithVCSpec, Future<CertificateData> f);

   public static class CertificateData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowAdminOverride;
      public String certificate;
      public String certificateEncoding;
      public String[] invalidReasons;
      public CertificateThumbprint thumbprint;

      public void setAllowAdminOverride(Boolean allowAdminOverride) {
         this.allowAdminOverride = allowAdminOverride;
      }

      public void setCertificate(String certificate) {
         this.certificate = certificate;
      }

      public void setCertificateEncoding(String certificateEncoding) {
         this.certificateEncoding = certificateEncoding;
      }

      public void setInvalidReasons(String[] invalidReasons) {
         this.invalidReasons = invalidReasons;
      }

      public void setThumbprint(CertificateThumbprint thumbprint) {
         this.thumbprint = thumbprint;
      }
   }

   public static class CertificateThumbprint extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String sslCertThumbprint;
      public String sslCertThumbprintAlgorithm;

      public CertificateThumbprint() {
      }

      public CertificateThumbprint(String sslCertThumbprint, String sslCertThumbprintAlgorithm) {
         this.sslCertThumbprint = sslCertThumbprint;
         this.sslCertThumbprintAlgorithm = sslCertThumbprintAlgorithm;
      }

      public String getSslCertThumbprint() {
         return sslCertThumbprint;
      }

      public void setSslCertThumbprint(String sslCertThumbprint) {
         this.sslCertThumbprint = sslCertThumbprint;
      }

      public String getSslCertThumbprintAlgorithm() {
         return sslCertThumbprintAlgorithm;
      }

      public void setSslCertThumbprintAlgorithm(String sslCertThumbprintAlgorithm) {
         this.sslCertThumbprintAlgorithm = sslCertThumbprintAlgorithm;
      }
   }

   public static class ServerDefinition extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateThumbprint certificateThumbprint;
      public ServerSpec serverSpec;

      public CertificateThumbprint getCertificateThumbprint() {
         return certificateThumbprint;
      }

      public ServerSpec getServerSpec() {
         return serverSpec;
      }
   }

   public static class ServerSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public SecureString password;
      public Integer port;
      public String serverName;
      public String serverType;
      public Boolean useSSL;
      public String userName;

      public SecureString getPassword() {
         return password;
      }

      public void setPassword(SecureString password) {
         this.password = password;
      }

      public Integer getPort() {
         return port;
      }

      public void setPort(Integer port) {
         this.port = port;
      }

      public String getServerName() {
         return serverName;
      }

      public void setServerName(String serverName) {
         this.serverName = serverName;
      }

      public void setServerType(String serverType) {
         this.serverType = serverType;
      }

      public Boolean isUseSSL() {
         return useSSL;
      }

      public void setUseSSL(Boolean useSSL) {
         this.useSSL = useSSL;
      }

      public String getUserName() {
         return userName;
      }

      public void setUserName(String userName) {
         this.userName = userName;
      }
   }

   public static class ViewComposerWithVCSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }
}
