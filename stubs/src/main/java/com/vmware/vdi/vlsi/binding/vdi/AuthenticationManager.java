// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.JwtToken;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.mob.Authenticator;

public interface AuthenticationManager extends ManagedObject {
   void authenticate(String username, String password, Authenticator.Future f);

   void generateKeyMaterial(ClientKeyDerivationSpec clientSpec, Future<ServerKeyDerivationInfo> f);

   void login(String username, SecureString password, String domain, Future<Void> f);

   void loginByToken(JwtToken.JwtTokenData data, Future<Void> f);

   void logout(Future<Void> f);

   void setLocale(String locale, Future<Void> f);

   public static class ClientKeyDerivationSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String algoRequested;
      public String identifier;
      public String nonce;
      public String publicKey;

      public String getAlgoRequested() {
         return algoRequested;
      }

      public void setAlgoRequested(String algoRequested) {
         this.algoRequested = algoRequested;
      }

      public String getIdentifier() {
         return identifier;
      }

      public void setIdentifier(String identifier) {
         this.identifier = identifier;
      }

      public String getNonce() {
         return nonce;
      }

      public void setNonce(String nonce) {
         this.nonce = nonce;
      }

      public String getPublicKey() {
         return publicKey;
      }

      public void setPublicKey(String publicKey) {
         this.publicKey = publicKey;
      }
   }

   public static class ServerKeyDerivationInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String algoSelected;
      public String identifier;
      public String proof;
      public String publicKey;

      public String getAlgoSelected() {
         return algoSelected;
      }

      public void setAlgoSelected(String algoSelected) {
         this.algoSelected = algoSelected;
      }

      public String getIdentifier() {
         return identifier;
      }

      public void setIdentifier(String identifier) {
         this.identifier = identifier;
      }

      public String getProof() {
         return proof;
      }

      public void setProof(String proof) {
         this.proof = proof;
      }

      public String getPublicKey() {
         return publicKey;
      }

      public void setPublicKey(String publicKey) {
         this.publicKey = publicKey;
      }
   }
}
