// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.JwtToken;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.privilege;
import com.vmware.vim.vmomi.core.Future;

public interface AuthenticationManager extends ManagedObject {
   @privilege("System.Anonymous")
   void generateKeyMaterial(ClientKeyDerivationSpec clientSpec, Future<ServerKeyDerivationInfo> f);

   @privilege("System.Anonymous")
   void login(@name("username") String username, @name("password") SecureString password, @name("domain") String domain, Future<Void> f);

   @privilege("System.Anonymous")
   void loginByToken(JwtToken.JwtTokenData data, Future<Void> f);

   void logout(Future<Void> f);

   @privilege("System.Anonymous")
   void setLocale(String locale, Future<Void> f);

   public static class ClientKeyDerivationSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String algoRequested;
      public String identifier;
      public String nonce;
      public String publicKey;
   }

   public static class ServerKeyDerivationInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String algoSelected;
      public String identifier;
      public String proof;
      public String publicKey;
   }
}
