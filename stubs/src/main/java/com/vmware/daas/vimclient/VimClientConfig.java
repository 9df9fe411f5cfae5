// Stand-in for the VC client library's connection settings (no registry serves it): written from its callers.
package com.vmware.daas.vimclient;

import com.vmware.daas.cloneprep.service.ComputePolicy;

import java.math.BigInteger;
import java.net.URI;
import java.util.Objects;
import java.util.Set;

/**
 * Settings of one connection to a VC server: its SDK url, the user, the password and the
 * certificate thumbprint the server must present.
 */
public class VimClientConfig {

   private final String serviceUrl;
   private final String username;
   private final String password;
   private final boolean passwordEncrypted;
   private final String certificateThumbprint;
   private final String thumbprintAlgorithm;
   private Set<ComputePolicy> computePolicies;
   private BigInteger featureSet;
   private final boolean parentsDisabled;

   public VimClientConfig(String serviceUrl, String username, String password, boolean passwordEncrypted,
         String certificateThumbprint, String thumbprintAlgorithm, Set<ComputePolicy> computePolicies,
         BigInteger featureSet, boolean parentsDisabled) {
      this.serviceUrl = serviceUrl;
      this.username = username;
      this.password = password;
      this.passwordEncrypted = passwordEncrypted;
      this.certificateThumbprint = certificateThumbprint;
      this.thumbprintAlgorithm = thumbprintAlgorithm;
      this.computePolicies = computePolicies;
      this.featureSet = featureSet;
      this.parentsDisabled = parentsDisabled;
   }

   /**
    * One id per user and server.
    */
   public String getId() {
      return username + "@" + serviceUrl;
   }

   public String getServiceUrl() {
      return serviceUrl;
   }

   /**
    * The vapi endpoint lives on the same host as the SDK url: scheme, host and port only.
    */
   public String getVapiServiceUrl() {
      URI uri = URI.create(serviceUrl);
      return uri.getScheme() + "://" + uri.getAuthority();
   }

   public String getUsername() {
      return username;
   }

   public String getEncryptedPassword() {
      return password;
   }

   public String getCertificateThumbprint() {
      return certificateThumbprint;
   }

   public String getThumbprintAlgorithm() {
      return thumbprintAlgorithm;
   }

   public Set<ComputePolicy> getComputePolicies() {
      return computePolicies;
   }

   public void setComputePolicies(Set<ComputePolicy> computePolicies) {
      this.computePolicies = computePolicies;
   }

   public BigInteger getFeatureSet() {
      return featureSet;
   }

   public void setFeatureSet(BigInteger featureSet) {
      this.featureSet = featureSet;
   }

   public boolean isParentsDisabled() {
      return parentsDisabled;
   }

   /**
    * Two configs may share one server session when they log in as the same user on the same
    * server with the same password.
    */
   public boolean canVcConnectionBeShared(VimClientConfig other) {
      return other != null && Objects.equals(serviceUrl, other.serviceUrl)
            && Objects.equals(username, other.username) && Objects.equals(password, other.password);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof VimClientConfig)) {
         return false;
      }
      VimClientConfig other = (VimClientConfig) o;
      return canVcConnectionBeShared(other) && passwordEncrypted == other.passwordEncrypted
            && parentsDisabled == other.parentsDisabled
            && Objects.equals(certificateThumbprint, other.certificateThumbprint)
            && Objects.equals(thumbprintAlgorithm, other.thumbprintAlgorithm);
   }

   @Override
   public int hashCode() {
      return Objects.hash(serviceUrl, username, password, certificateThumbprint);
   }

   @Override
   public String toString() {
      return getId();
   }
}
