// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

import static com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition.METADATA_URL;
import static com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition.REQUIRE_ARTIFACT_RESOLUTION;
import static com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition.STATIC_METADATA;
import static com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition.TIMEOUT_MS;

import com.vmware.vdi.common.saml.SamlUtil;
import com.vmware.vdi.common.winauth.WinAuthUtils;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.tracker.TrackerManager;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/** What the monitor knows of a SAML authenticator. */
public class SAMLAuthenticatorMonitor {

   public enum SAMLAuthenticatorState {
      ERROR, OK, UNKNOWN, WARN;
   }

   public enum TrackerAttribute {
      CERTEXPIRES, CERTINVALIDREASONS, CERTSTARTS, CERTTHUMBPRINTMATCHED, CERTVALID, CS_OBJECT_GUID, STATE,
      STATEDESCRIPTION;
   }

   private SAMLAuthenticatorState currentState;
   private String staticMetadata;
   private String certValid;
   private String certThumbprintMatched;
   private String certAboutToExpire;
   private String certExpires;
   private String certInvalidReasons;
   private String certStarts;
   private String stateDescription;

   /**
    * The SAML authenticator as this connection server finds it from its metadata: OK while its
    * static metadata gives a signing certificate, whose dates and validity it reports; one with a
    * metadata URL is OK once the identity provider is reached there, else ERROR with the reason.
    */
   private SAMLAuthenticatorMonitor(DALPartialObject saml) {
      staticMetadata = saml.get(STATIC_METADATA);
      certThumbprintMatched = "false";
      currentState = SAMLAuthenticatorState.OK;
      try {
         if (StringUtils.isEmpty(staticMetadata)) {
            SamlUtil.validateAuthenticator(saml.get(METADATA_URL), saml.get(TIMEOUT_MS),
                  saml.get(REQUIRE_ARTIFACT_RESOLUTION), null);
            return;
         }
         X509Certificate cert = SamlUtil.getSigningCertificate(SamlUtil.unmarshallFromString(staticMetadata));
         certStarts = String.valueOf(cert.getNotBefore().getTime());
         certExpires = String.valueOf(cert.getNotAfter().getTime());
         certValid = "false";
         cert.checkValidity();
         certValid = "true";
      } catch (CertificateExpiredException e) {
         certInvalidReasons = "EXPIRED";
      } catch (CertificateNotYetValidException e) {
         certInvalidReasons = "NOT_YET_VALID";
      } catch (Exception e) {
         currentState = SAMLAuthenticatorState.ERROR;
         stateDescription = e.getMessage();
      }
   }

   /**
    * The SAML authenticator monitor of this connection server: each time the tracker SamlAuthHealth
    * is read, publishes there, as "<this server>|<authenticator id>", what this server finds of each
    * SAML authenticator of the directory; and each time the SAML authenticator monitor identities are read, sets the
    * SAML authenticator monitors of ViewMonitor to one for each, by its id.
    */
   public static void start() {
      TrackerManager.getInstance().publish(tracker -> tracker.equals("SamlAuthHealth") ? health() : null);
      ViewMonitor view = ViewMonitor.getViewMonitor();
      view.publish(view.samlMonitors, () -> ViewMonitor.replace(view.samlMonitors, monitors()));
   }

   private static Map<String, SAMLAuthenticatorMonitor> monitors() {
      Map<String, SAMLAuthenticatorMonitor> monitors = new LinkedHashMap<>();
      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         for (DALPartialObject saml : LocalLDAPObjectStoreFactories.SAML_AUTHENTICATOR.createObjectStore(ctx)
               .readAll()) {
            monitors.put(saml.getObjectId(), new SAMLAuthenticatorMonitor(saml));
         }
      }
      return monitors;
   }

   private static Map<String, Map<String, ?>> health() {
      String server = WinAuthUtils.getNetBIOSComputerName();
      String guid;
      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         guid = LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.createObjectStore(ctx).get(server)
               .get(LDAPObjectStore.OBJECT_GUID);
      }
      Map<String, Map<String, ?>> objects = new LinkedHashMap<>();
      monitors().forEach((id, saml) -> objects.put(server + "|" + id, TrackerManager.attributes(
            TrackerAttribute.STATE, saml.currentState, TrackerAttribute.STATEDESCRIPTION, saml.stateDescription,
            TrackerAttribute.CERTTHUMBPRINTMATCHED, saml.certThumbprintMatched, TrackerAttribute.CERTVALID,
            saml.certValid, TrackerAttribute.CERTSTARTS, saml.certStarts, TrackerAttribute.CERTEXPIRES,
            saml.certExpires, TrackerAttribute.CERTINVALIDREASONS, saml.certInvalidReasons,
            TrackerAttribute.CS_OBJECT_GUID, guid, "HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis())));
      return objects;
   }

   public SAMLAuthenticatorState getCurrentState() {
      return currentState;
   }

   public String getStaticMetadata() {
      return staticMetadata;
   }

   public String getCertValid() {
      return certValid;
   }

   public String getCertThumbprintMatched() {
      return certThumbprintMatched;
   }

   public String getCertAboutToExpire() {
      return certAboutToExpire;
   }

   public String getCertExpires() {
      return certExpires;
   }

   public String getCertInvalidReasons() {
      return certInvalidReasons;
   }
}
