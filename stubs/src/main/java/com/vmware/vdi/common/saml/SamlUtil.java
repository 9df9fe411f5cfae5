// Stand-in for the product's SAML library (no registry serves it): SAML sign-in is a host; written from its callers.
// Metadata is read by OpenSAML (opensaml-saml-impl); only an identity provider reached by URL is not served.
package com.vmware.vdi.common.saml;

import com.vmware.vdi.commonutils.Thumbprint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;

/**
 * Reads SAML metadata with OpenSAML and keeps the static metadata of SAML authenticators. Reaching
 * an identity provider by its metadata URL belongs to the SAML host, which does not run beside
 * this stand-in.
 */
public class SamlUtil {
   private static final Map<String, XMLObject> STATIC_METADATA = new ConcurrentHashMap<>();
   private static boolean initialized;

   public static XMLObject unmarshallFromString(String metadata) throws SamlException, UnsupportedEncodingException {
      try {
         synchronized (SamlUtil.class) {
            if (!initialized) {
               InitializationService.initialize();
               initialized = true;
            }
         }
         return XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
               new ByteArrayInputStream(metadata.getBytes(StandardCharsets.UTF_8)));
      } catch (Exception e) {
         throw new SamlException("SAML metadata cannot be read: " + e.getMessage());
      }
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

   /**
    * Static metadata (cached under its entity ID) must describe a SAML 2.0 identity provider with a
    * signing certificate; metadata behind a URL would need the identity provider host.
    */
   public static void validateAuthenticator(String metadataUrl, Integer timeoutMs, Boolean artifactResolution,
         Thumbprint thumbprint) throws SamlException, CertificateException, ComponentInitializationException,
         IOException {
      XMLObject metadata = STATIC_METADATA.get(metadataUrl);
      if (metadata == null) {
         throw new SamlException("No SAML identity provider is reachable at " + metadataUrl);
      }
      getSigningCertificate(metadata);
   }

   /** The signing certificate of the SAML 2.0 identity provider that the metadata describes. */
   public static X509Certificate getSigningCertificate(XMLObject metadata) throws SamlException,
         CertificateException {
      EntityDescriptor entity = getEntityDescriptor(metadata);
      IDPSSODescriptor idp = entity.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
      if (idp == null) {
         throw new SamlException("The metadata of " + entity.getEntityID()
               + " describes no SAML 2.0 identity provider");
      }
      for (KeyDescriptor key : idp.getKeyDescriptors()) {
         if (key.getUse() != UsageType.ENCRYPTION && key.getKeyInfo() != null
               && !KeyInfoSupport.getCertificates(key.getKeyInfo()).isEmpty()) {
            return KeyInfoSupport.getCertificates(key.getKeyInfo()).get(0);
         }
      }
      throw new SamlException("The identity provider " + entity.getEntityID() + " has no signing certificate");
   }
}
