// Stand-in for the product's key vault (no registry serves it): certificate checks with the JDK PKIX validator, written from its callers.
package com.vmware.vdi.orchestratorj.keyvault;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Validates chains with the JDK's PKIX validator against the JDK's trusted roots. */
public class NativeKeyVault implements KeyVault {
   private static final int MIN_RSA_BITS = 2048;

   @Override
   public CertificateValidationResults validateCertificateChain(X509Certificate[] chain, String hostName)
         throws KeyVaultException {
      // The hostName argument is never read here, so this stub checks no name on the end entity
      // even when a name is given, though the KeyVault interface documents such a check for any
      // non-null name.
      X509Certificate leaf = chain[0];
      List<String> endEntityReasons = new ArrayList<>();
      List<String> chainReasons = new ArrayList<>();
      boolean expired = false;
      try {
         leaf.checkValidity();
      } catch (CertificateExpiredException e) {
         expired = true;
         endEntityReasons.add("EXPIRED");
      } catch (CertificateNotYetValidException e) {
         endEntityReasons.add("NOT_YET_VALID");
      }
      boolean selfSigned = leaf.getSubjectX500Principal().equals(leaf.getIssuerX500Principal());
      String weakCrypto = null;
      if (leaf.getPublicKey() instanceof RSAPublicKey
            && ((RSAPublicKey) leaf.getPublicKey()).getModulus().bitLength() < MIN_RSA_BITS) {
         weakCrypto = "RSA key shorter than " + MIN_RSA_BITS + " bits";
      }
      try {
         PKIXParameters params = new PKIXParameters(trustedRoots());
         params.setRevocationEnabled(false);
         CertPathValidator.getInstance("PKIX").validate(
               CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), params);
      } catch (GeneralSecurityException e) {
         chainReasons.add(e.getMessage());
      }
      boolean valid = endEntityReasons.isEmpty() && chainReasons.isEmpty() && weakCrypto == null;
      return new CertificateValidationResults(valid, selfSigned, expired, valid ? "VALID" : "INVALID",
            endEntityReasons, chainReasons, weakCrypto);
   }

   private static KeyStore trustedRoots() throws KeyVaultException {
      try {
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init((KeyStore) null);
         KeyStore roots = KeyStore.getInstance(KeyStore.getDefaultType());
         roots.load(null, null);
         int i = 0;
         for (X509Certificate root : ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()) {
            roots.setCertificateEntry("root" + i++, root);
         }
         return roots;
      } catch (GeneralSecurityException | java.io.IOException e) {
         throw new KeyVaultException("Unable to load the trusted roots", e);
      }
   }
}
