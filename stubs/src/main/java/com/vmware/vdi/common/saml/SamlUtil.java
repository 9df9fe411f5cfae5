// Stand-in for the product's SAML library (no registry serves it): SAML sign-in is a host; written from its callers.
package com.vmware.vdi.common.saml;

import com.vmware.vdi.commonutils.Thumbprint;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;

/**
 * Keeps the static metadata of SAML authenticators. Reading metadata and reaching an identity
 * provider belong to the SAML host, which does not run beside this stand-in.
 */
public class SamlUtil {
   private static final Map<String, XMLObject> STATIC_METADATA = new ConcurrentHashMap<>();

   public static XMLObject unmarshallFromString(String metadata) throws SamlException, UnsupportedEncodingException {
      throw new SamlException("SAML metadata cannot be read: no SAML provider is available");
   }

   public static EntityDescriptor getEntityDescriptor(XMLObject xmlObject) throws SamlException {
      if (xmlObject instanceof EntityDescriptor) {
         return (EntityDescriptor) xmlObject;
      }
      throw new SamlException("The metadata holds no entity descriptor");
   }

   public static boolean isUrlInStaticMetadataCache(String entityId) {
      return STATIC_METADATA.containsKey(entityId);
   }

   public static void setStaticMetadataCache(String entityId, XMLObject metadata) {
      STATIC_METADATA.put(entityId, metadata);
   }

   public static void removeStaticMetadataCache(String entityId) {
      STATIC_METADATA.remove(entityId);
   }

   public static void validateAuthenticator(String metadataUrl, Integer timeoutMs, Boolean artifactResolution,
         Thumbprint thumbprint) throws SamlException, CertificateException, ComponentInitializationException,
         IOException {
      throw new SamlException("No SAML identity provider is reachable at " + metadataUrl);
   }
}
