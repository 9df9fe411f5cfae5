/*
 * Helpers for the message-client service. They check and build message-client IDs of the form
 * MessageClient/<clientType>-<clientUuid>. They also parse PEM certificate strings into
 * CertificateWrapper objects that carry a colon-separated SHA-256 thumbprint, and check those
 * certificates for time validity and subject. The main path is validateCertificatePemStrings: it
 * rejects empty or blank input, parses every string through toCertificateWrapper, then applies the
 * time-window check and the subject check in that order, raising an invalid-argument fault at the
 * first failure. Every static field is final, and createFault turns any other exception into a
 * ViewRuntimeFault.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.google.common.base.Splitter;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.swiftmq.CertificateUtils;
import com.vmware.vdi.vlsi.binding.impl.vdi.entity.MessageClientIdImpl;
import com.vmware.vdi.vlsi.binding.vdi.entity.MessageClientId;
import com.vmware.vdi.vlsi.binding.vdi.fault.ViewRuntimeFault;
import com.vmware.vdi.vlsi.binding.vdi.utils.MessageClient;
import com.vmware.vdi.vlsi.cname.vdi.utils.MessageClientCName;
import com.vmware.vdi.vlsi.constants.vdi.infrastructure.MessageClientConstants;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;

public final class MessageClientManagerUtils {
   private MessageClientManagerUtils() {
   }

   private static final Logger log = Logger.getLogger(MessageClientManagerUtils.class);

   /**
    * Supplies the field names (id, clientType, pemCertificates) that are reported in
    * invalid-argument faults.
    */
   private static final MessageClientCName.MessageClientInfoCName MESSAGE_CLIENT_INFO_CNAME = new MessageClientCName.MessageClientInfoCName();

   /**
    * Evaluates to "MessageClient/", the simple name of the MessageClient interface plus a slash;
    * every accepted ID must start with it.
    */
   private static final String MESSAGE_CLIENT_ID_PREFIX = MessageClient.class.getSimpleName() + "/";

   /**
    * Separates client type from UUID; parsing uses only its first occurrence, because the UUID
    * itself contains hyphens.
    */
   private static final String CLIENT_TYPE_CLIENT_UUID_SPLITTER = "-";

   /**
    * Filled by messageClientIdFromClientUuidAndClientType; for type T and UUID U it becomes
    * MessageClient/T-U.
    */
   private static final String MESSAGE_CLIENT_ID_FORMAT =
            MESSAGE_CLIENT_ID_PREFIX + "${clientType}" + CLIENT_TYPE_CLIENT_UUID_SPLITTER + "${clientUuid}";

   /**
    * Extra tolerance added to the allowed certificate validity window.
    */
   private static final long SMALL_DELTA_IN_MILLISECONDS = TimeUnit.MINUTES.toMillis(10);

   /**
    * Number of days ahead within which a submitted certificate must expire; the same value is
    * printed in the fault message.
    */
   private static final long CERTIFICATE_EXPIRED_ALLOW_DAYS = 7;

   /**
    * 7 days (604,800,000 ms) plus the 10-minute delta (600,000 ms) gives 605,400,000 ms.
    */
   private static final long CERTIFICATE_EXPIRED_ALLOW_MILLS =
            TimeUnit.DAYS.toMillis(CERTIFICATE_EXPIRED_ALLOW_DAYS) + SMALL_DELTA_IN_MILLISECONDS;

   /**
    * Null, empty and whitespace-only strings all count as blank, since trim removes surrounding
    * whitespace.
    */
   static boolean isStringBlank(final String s) {
      return s == null || s.trim().isEmpty();
   }

   /**
    * Returns the text "null" instead of a null reference when there is no ID object; an ID object
    * whose inner id is null still yields null.
    */
   static String safeIdFromMessageClientId(final MessageClientId id) {
      return id == null ? "null" : id.getId();
   }

   static final String SHA256_POSTFIX = "SHA_256";

   /**
    * Lower-cases the whole input, then appends "#SHA_256", so "AB:CD" becomes "ab:cd#SHA_256".
    */
   static String addSHA256PostfixToLowercase(final String s) {
      return String.format("%s#%s", s.toLowerCase(), SHA256_POSTFIX);
   }

   /**
    * Ends in a newline, so it matches only after line endings have been normalized to \n; END_CERT
    * carries no newline.
    */
   static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----\n";

   static final String END_CERT = "-----END CERTIFICATE-----";

   /**
    * Used to wrap an exception.
    *
    * Keeps the certificate PEM string that failed to be parsed.
    */
   static class ToCertificateWrapperException extends RuntimeException {
      /**
       * The PEM text that was passed to toCertificateWrapper when parsing failed.
       */
      private String certificate;

      ToCertificateWrapperException(final Throwable cause, final String certificate) {
         super(cause);
         this.certificate = certificate;
      }

      String getCertificate() {
         return this.certificate;
      }
   }

   /**
    * Holds a parsed X509Certificate together with its PEM string and SHA-256 thumbprint.
    */
   static class CertificateWrapper {
      private final String certificatePemString;
      private final X509Certificate certificate;
      /**
       * Colon-separated lowercase hex pairs from toSHA256FormatThumbprint, or null if the
       * certificate could not be encoded.
       */
      private final String sha256Thumbprint;

      String getCertificatePemString() {
         return this.certificatePemString;
      }

      X509Certificate getCertificate() {
         return this.certificate;
      }

      String getSha256Thumbprint() {
         return sha256Thumbprint;
      }

      CertificateWrapper(final String certificatePemString, final X509Certificate certificate,
               final String sha256Thumbprint) {
         this.certificatePemString = certificatePemString;
         this.certificate = certificate;
         this.sha256Thumbprint = sha256Thumbprint;
      }
   }

   /**
    * Strips the PEM markers, decodes the rest with the MIME Base64 decoder, which skips line
    * breaks, then builds an X.509 certificate and its thumbprint. A CertificateException is
    * rethrown as the unchecked ToCertificateWrapperException together with the input, which lets
    * the method be used inside a stream map.
    */
   static CertificateWrapper toCertificateWrapper(final String certificatePemString) {
      try {
         // CRLF is normalized first; otherwise BEGIN_CERT, which ends in \n, would not match a
         // header line ending in \r\n and would be left in the data.
         final String rawCertificateString =
                  certificatePemString
                           .replace("\r\n", "\n")
                           .replace(BEGIN_CERT, "")
                           .replace(END_CERT, "");
         final byte[] certificateData = Base64.getMimeDecoder().decode(rawCertificateString);
         final CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
         final X509Certificate certificate =
                  (X509Certificate) certificateFactory
                           .generateCertificate(new ByteArrayInputStream(certificateData));
         String sha256Thumbprint = toSHA256FormatThumbprint(certificate);
         return new CertificateWrapper(certificatePemString, certificate, sha256Thumbprint);
      } catch (CertificateException e) {
         throw new ToCertificateWrapperException(e, certificatePemString);
      }
   }

   /**
    * Hashes the DER encoding, then splits the 64 hex characters into 32 two-character tokens
    * joined by ':', giving e.g. "3f:a0:..."; returns null if the certificate cannot be encoded.
    */
   static String toSHA256FormatThumbprint(final X509Certificate certificate) {
      try {
         final String sha256Hex =
                  DigestUtils.sha256Hex(certificate.getEncoded());
         // A capacity of 33 covers the 32 pairs of a SHA-256 hex string.
         final List<String> list = new ArrayList<>(sha256Hex.length() / 2 + 1);
         for (final String token : Splitter.fixedLength(2).split(sha256Hex))
            list.add(token);
         return String.join(":", list);
      } catch (CertificateEncodingException e) {
         return null;
      }
   }

   /**
    * Checks against the current clock; both expired and not-yet-valid map to false.
    */
   static boolean isValidNow(final CertificateWrapper certificateWrapper) {
      try {
         certificateWrapper.getCertificate().checkValidity();
         return true;
      } catch (CertificateExpiredException
               | CertificateNotYetValidException e) {
         return false;
      }
   }

   /**
    * Same check at the given date; validateCertificatePemStrings calls it with a date about a week
    * ahead.
    */
   static boolean isValidAfterDate(final CertificateWrapper certificateWrapper,
            final Date date) {
      try {
         certificateWrapper.getCertificate().checkValidity(date);
         return true;
      } catch (CertificateExpiredException
               | CertificateNotYetValidException e) {
         return false;
      }
   }

   /**
    * Reduces the subject DN to an ID with CertificateUtils.subjectToId and requires an exact,
    * case-sensitive match with "clientType/clientUuid".
    */
   static boolean isValidSubject(final CertificateWrapper certificateWrapper,
            final String clientType,
            final String clientUuid) {
      final String subjectFromCertificate = certificateWrapper.certificate.getSubjectDN().getName();
      final String subject = CertificateUtils.subjectToId(subjectFromCertificate);
      final String expectedSubject = String.format("%s/%s", clientType, clientUuid);
      return expectedSubject.equals(subject);
   }

   /**
    * Ensure ID is valid and return the cn section.
    *
    * ID format: MessageClient/${cn} MessageClient/${clientType}-${clientUuid}.
    * ${clientType} cannot contain '-'
    */
   static String cnFromMessageClientId(final MessageClientId id) {
      // A null ID object or a null inner string gets the same generic invalid-argument fault used
      // by every check below.
      if (id == null || id.getId() == null) {
         throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.id.cname(),
                  "%s is not a valid",
                  MESSAGE_CLIENT_INFO_CNAME.id.cname());
      }
      final String idString = id.getId();
      if (!idString.startsWith(MESSAGE_CLIENT_ID_PREFIX)) {
         throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.id.cname(),
                  "%s is not a valid",
                  MESSAGE_CLIENT_INFO_CNAME.id.cname());
      }

      // The part after the prefix, e.g. "T-123e4567-e89b-12d3-a456-426614174000" for type T.
      final String cn = idString.substring(MESSAGE_CLIENT_ID_PREFIX.length(), idString.length());
      // ${clientType}-${clientUuid}, ${clientType} doesn't contain '-' while ${clientUuid} does
      final int index = cn.indexOf(CLIENT_TYPE_CLIENT_UUID_SPLITTER);
      String clientType = "";
      String clientUuid = "";
      // Splits only when a hyphen exists and is not the last character; for "T-" or "T" both parts
      // stay empty, so the UUID parse below fails and the ID is rejected.
      if (index != -1 && index < cn.length() - 1) {
         clientType = cn.substring(0, index);
         clientUuid = cn.substring(index + 1, cn.length());
      }

      // A uuid consists of 32 hex characters, 8-4-4-4-12;
      try {
         // Called only for its exception; the parsed UUID is discarded.
         UUID.fromString(clientUuid);
      } catch (final IllegalArgumentException e) {
         throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.id.cname(),
                  "%s is not a valid",
                  MESSAGE_CLIENT_INFO_CNAME.id.cname());
      }

      // A type containing '-' can never pass here, because the split above cuts at the first
      // hyphen.
      if (!MessageClientConstants.MessageClientType.contains(clientType)) {
         throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.id.cname(),
                  "%s is not a valid",
                  MESSAGE_CLIENT_INFO_CNAME.id.cname());
      }
      // Returns the cn part, not the full ID string.
      return cn;
   }

   /**
    * Checks the UUID first, then the type, with field-specific fault messages, and only then fills
    * MESSAGE_CLIENT_ID_FORMAT.
    */
   static MessageClientId messageClientIdFromClientUuidAndClientType(final String clientUuid,
            final String clientType) {
      log.debug("ENTER messageClientIdFromClientUuidAndClientType for clientUuid:{}, clientType:{}",
               clientUuid,
               clientType);
      // A uuid consists of 32 hex characters, 8-4-4-4-12;
      try {
         UUID.fromString(clientUuid);
      } catch (final IllegalArgumentException e) {
         log.error("clientUuid {} is not a valid UUID", clientUuid);
         throw FaultUtil.createInvalidArgument(clientUuid, "%s is not a valid UUID", clientUuid);
      }
      if (!MessageClientConstants.MessageClientType.contains(clientType)) {
         throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.clientType.cname(),
                  "Input clientType %s is not a member of %s",
                  clientType,
                  MessageClientConstants.MessageClientType.class.getSimpleName());
      }
      // The UUID has already parsed, so it cannot contain the ${clientType} placeholder, and the
      // order of the two replacements does not change the result.
      final String idString = MESSAGE_CLIENT_ID_FORMAT
               .replace("${clientUuid}", clientUuid)
               .replace("${clientType}", clientType);
      final MessageClientId ret = new MessageClientIdImpl();
      ret.setId(idString);
      return ret;
   }

   /**
    * Returns the text before the first hyphen: "T-uuid" gives "T", "T-" still gives "T", and no
    * hyphen gives null; a null cn throws NullPointerException at indexOf.
    */
   static String clientTypeFromCn(final String cn) {
      log.debug("ENTER clientTypeFromCn for cn: {}", cn);
      final int spiltterIdx = cn.indexOf(CLIENT_TYPE_CLIENT_UUID_SPLITTER);
      if (spiltterIdx == -1) {
         return null;
      }
      return cn.substring(0, spiltterIdx);
   }

   /**
    * Returns the text after the first hyphen, or null when there is no hyphen or it is the last
    * character, so "T-" gives null.
    */
   static String clientUuidFromCn(final String cn) {
      log.debug("ENTER clientUuidFromCn for cn: {}", cn);
      final int spiltterIdx = cn.indexOf(CLIENT_TYPE_CLIENT_UUID_SPLITTER);
      if (spiltterIdx == -1 || spiltterIdx >= cn.length() - 1) {
         return null;
      }
      return cn.substring(spiltterIdx + 1, cn.length());
   }

   /**
    * Stops at the first failing stage: empty array, any blank entry, any unparsable PEM, the time
    * window, then the subject. On success it returns the wrappers in input order.
    */
   static List<CertificateWrapper> validateCertificatePemStrings(
            final String[] certificatePemStrings,
            final String clientType,
            final String clientUuid) {
      log.debug("ENTER validateCertificatePemStrings for certificatePemStrings");
      if (certificatePemStrings == null || certificatePemStrings.length == 0) {
         throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.pemCertificates.cname(),
                  "%s should not be empty");
      }
      for (final String certificatePemString : certificatePemStrings)
         if (isStringBlank(certificatePemString)) {
            throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.pemCertificates.cname(),
                     "one of certificates is blank");
         }
      List<CertificateWrapper> certificateWrappers = null;
      try {
         certificateWrappers = Arrays
                  .stream(certificatePemStrings)
                  .map(MessageClientManagerUtils::toCertificateWrapper)
                  .collect(Collectors.toList());
      } catch (ToCertificateWrapperException e) {
         // The wrapper exception's message comes from its cause, so it names the underlying
         // CertificateException and its text.
         throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.pemCertificates.cname(),
                  "One of the certificate is not a valid certificate due to %s",
                  e.getMessage());
      }
      // Now plus 605,400,000 ms, i.e. seven days and ten minutes ahead.
      final Date allowedExpiredDate =
               new Date(System.currentTimeMillis() + CERTIFICATE_EXPIRED_ALLOW_MILLS);
      // Rejects a certificate that is not valid now or would still be valid at allowedExpiredDate,
      // so an accepted one must expire within the next seven days and ten minutes; one valid now
      // and expiring in 30 days fails here.
      certificateWrappers
               .stream()
               .filter(c -> !isValidNow(c) || isValidAfterDate(c, allowedExpiredDate))
               .findFirst()
               .ifPresent(c -> {
                  throw FaultUtil.createInvalidArgument(
                           MESSAGE_CLIENT_INFO_CNAME.pemCertificates.cname(),
                           "One of the certificates is invalid now or valid after %d days",
                           CERTIFICATE_EXPIRED_ALLOW_DAYS);
               });
      // Runs only after every certificate has passed the time check.
      certificateWrappers
               .stream()
               .filter(c -> !isValidSubject(c, clientType, clientUuid))
               .findFirst()
               .ifPresent(c -> {
                  throw FaultUtil.createInvalidArgument(
                           MESSAGE_CLIENT_INFO_CNAME.pemCertificates.cname(),
                           "The subject of one certificate doesn't match CN=%s/%s",
                           clientType, clientUuid);
               });
      return certificateWrappers;
   }

   /**
    * The ID takes precedence over the UUID; with both null the map is empty.
    */
   static Map<EventAttribute, ?> createEventAttributes(final MessageClientId id, final String clientUuid) {
      final Map<EventAttribute, Object> ret = new HashMap<>();
      if (id != null) {
         ret.put(EventAttribute.PROP_MESSAGE_CLIENT_ID, id.getId());
      } else if (clientUuid != null) {
         ret.put(EventAttribute.PROP_MESSAGE_CLIENT_ID, clientUuid);
      }
      return ret;
   }

   /**
    * ViewRuntimeFault instances pass through unchanged; anything else becomes an unexpected fault,
    * with placeholder text when its message is null or blank.
    */
   static ViewRuntimeFault createFault(final Exception ex) {
      if (ex instanceof ViewRuntimeFault) {
         return (ViewRuntimeFault) ex;
      }
      String msg = ex.getMessage();
      if (isStringBlank(msg)) {
         msg = "No detailed message";
      }
      return FaultUtil.createUnexpectedFault(ex, msg);
   }
}
