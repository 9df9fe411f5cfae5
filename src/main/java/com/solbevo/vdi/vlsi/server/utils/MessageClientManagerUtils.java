package com.solbevo.vdi.vlsi.server.utils;

import com.google.common.base.Splitter;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.swiftmq.CertificateUtils;
import com.solbevo.vdi.vlsi.binding.impl.vdi.entity.MessageClientIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.MessageClientId;
import com.solbevo.vdi.vlsi.binding.vdi.fault.ViewRuntimeFault;
import com.solbevo.vdi.vlsi.binding.vdi.utils.MessageClient;
import com.solbevo.vdi.vlsi.cname.vdi.utils.MessageClientCName;
import com.solbevo.vdi.vlsi.constants.vdi.infrastructure.MessageClientConstants;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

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

/**
 * utility class for MessageClientManager
 *
 */
public final class MessageClientManagerUtils {

   /**
    * Keeps the offending PEM text so a caller can report which input failed to parse.
    */
   private static final Logger log = Logger.getLogger(MessageClientManagerUtils.class);

   /**
    * private constructor to avoid instantiation
    */
   private MessageClientManagerUtils() { }

   /* ----------------------------------------------------------------------
    * constant
    * ---------------------------------------------------------------------- */

   /**
    * MessageClientInfoCName
    */
   private static final MessageClientCName.MessageClientInfoCName MESSAGE_CLIENT_INFO_CNAME =
           new MessageClientCName.MessageClientInfoCName();

   /**
    * prefix of a message client id
    */
   private static final String MESSAGE_CLIENT_ID_PREFIX =
           MessageClient.class.getSimpleName() + "/";
   /**
    * separator between client type and client uuid, and the message client id format
    */
   private static final String CLIENT_TYPE_CLIENT_UUID_SPLITTER = "-";
   /**
    * Ids take the form "MessageClient/<clientType>-<clientUuid>". A UUID has hyphens of its own,
    * so the first hyphen after the prefix always separates the type from the uuid.
    */
   private static final String MESSAGE_CLIENT_ID_FORMAT = MESSAGE_CLIENT_ID_PREFIX
           + "${clientType}" + CLIENT_TYPE_CLIENT_UUID_SPLITTER + "${clientUuid}";

   /**
    * we allow certificate to expire at most 7 days (includes a small delta) from current time
    */
   private static final long SMALL_DELTA_IN_MILLISECONDS = TimeUnit.MINUTES.toMillis(10);
   private static final long CERTIFICATE_EXPIRED_ALLOW_DAYS = 7L;
   /**
    * 7 days is 604,800,000 ms. Adding the 10 minute delta gives 605,400,000 ms, the furthest point
    * ahead of now at which a certificate may still be valid.
    */
   private static final long CERTIFICATE_EXPIRED_ALLOW_MILLS =
           TimeUnit.DAYS.toMillis(CERTIFICATE_EXPIRED_ALLOW_DAYS) + SMALL_DELTA_IN_MILLISECONDS;

   static final String SHA256_POSTFIX = "SHA_256";

   /* ----------------------------------------------------------------------
    * string
    * ---------------------------------------------------------------------- */

   /**
    * Is String Null or Empty.
    *
    * @param s input string
    * @return true if it is
    */
   static boolean  isStringBlank(String s) {
      // trim() drops leading and trailing characters up to and including space, so whitespace-only
      // input counts as blank.
      return s == null || s.trim().isEmpty();
   }

   /**
    * return id from MessageClientId or "null" for debugging purpose
    *
    * @param id MessageClientId
    * @return id
    */
   static String safeIdFromMessageClientId(MessageClientId id) {
      // Meant for log text only. "null" is a literal string, not a null reference.
      return (id == null) ? "null" : id.getId();
   }

   /**
    * append #SHA_256 at the end, and also change all characters to lower case.
    *
    * @param s hex string
    * @return string
    */
   static String addSHA256PostfixToLowercase(String s) {
      // Only the input is lowercased, and the postfix stays "SHA_256". For example, "AB:CD"
      // becomes "ab:cd#SHA_256".
      return String.format("%s#%s", s.toLowerCase(), SHA256_POSTFIX);
   }

   /* ----------------------------------------------------------------------
    * certificate wrapper
    * ---------------------------------------------------------------------- */

   /**
    * static final segments in PEM
    */
   static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----\n";
   static final String END_CERT = "-----END CERTIFICATE-----";

   /**
    * internal class to hold X509Certificate, its SHA256 thumbprint, and its PEM string
    */
   static class CertificateWrapper {
      /**
       * Built only after a successful parse, so the certificate is never null. The thumbprint is
       * null if re-encoding failed.
       */
      private final String certificatePemString;
      private final X509Certificate certificate;
      private final String sha256Thumbprint;

      String getCertificatePemString() {
         return this.certificatePemString;
      }

      X509Certificate getCertificate() {
         return this.certificate;
      }

      String getSha256Thumbprint() {
         return this.sha256Thumbprint;
      }

      /**
       * hide constructure on purpose, must use {@link MessageClientManagerUtils#toCertificateWrapper(String)} to get one
       */
      CertificateWrapper(String certificatePemString, X509Certificate certificate,
                         String sha256Thumbprint) {
         this.certificatePemString = certificatePemString;
         this.certificate = certificate;
         this.sha256Thumbprint = sha256Thumbprint;
      }

   }

   /**
    * internal class as an exception for toCertificateWrapper() function
    */
   static class ToCertificateWrapperException extends RuntimeException {
      /**
       * Unchecked so it can be thrown from inside the stream lambda in
       * validateCertificatePemStrings, where checked exceptions cannot pass.
       */
      private String certificate;

      ToCertificateWrapperException(Throwable cause, String certificate) {
         super(cause);
         this.certificate = certificate;
      }

      String getCertificate() {
         return this.certificate;
      }
   }

   /**
    * helper method to convert a PEM format string to a certificate wrapper
    *
    * @param certificatePemString pem format string
    * @return {@link CertificateWrapper}
    * @throws ToCertificateWrapperException if fail
    */
   static CertificateWrapper toCertificateWrapper(String certificatePemString) {
      // Only CertificateException is wrapped. A null argument fails at the first replace with a
      // NullPointerException.
      try {
         // need to fix possible \r\n => \n
         final String rawCertificateString =
                 certificatePemString.replace("\r\n", "\n").replace(BEGIN_CERT, "").replace(END_CERT, "");
         // The MIME decoder skips line separators, so the remaining newlines in the body need no
         // further stripping.
         final byte[] certificateData = Base64.getMimeDecoder().decode(rawCertificateString);
         final CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
         final X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(
                 new ByteArrayInputStream(certificateData));
         final String sha256Thumbprint = toSHA256FormatThumbprint(certificate);
         return new CertificateWrapper(certificatePemString, certificate, sha256Thumbprint);
      } catch (CertificateException e) {
         throw new ToCertificateWrapperException(e, certificatePemString);
      }
   }

   /**
    * return SHA-256 thumbprint of a X509Certificate, or null it somthing is wrong
    *
    * @param certificate {@link X509Certificate}
    * @return String
    */
   static String toSHA256FormatThumbprint(X509Certificate certificate) {
      try {
         String sha256Hex = DigestUtils.sha256Hex(certificate.getEncoded());
         // 64 hex characters give 32 pairs joined by 31 colons, a 95-character result. The
         // capacity of 33 covers the 32 pairs.
         List<String> list = new ArrayList<>((sha256Hex.length() / 2 + 1));
         for (String token : Splitter.fixedLength(2).split(sha256Hex) ) {
            list.add(token);
         }
         return String.join(":", list);
      } catch (CertificateEncodingException e) {
         return null;
      }
   }

   /**
    * return true iff a certificate is valid now
    *
    * @param certificateWrapper certificateWrapper
    * @return true iff a certificate is valid now
    */
   static boolean isValidNow(CertificateWrapper certificateWrapper) {
      try {
         // Expired and not-yet-valid are both reported as false, so callers cannot tell which case
         // applied.
         certificateWrapper.getCertificate().checkValidity();
         return true;
      } catch (CertificateExpiredException | CertificateNotYetValidException e) {
         return false;
      }
   }

   /**
    * return true iff a certificate is valid after date
    *
    * @param certificateWrapper the certificate
    * @param date               date
    * @return true iff a certificate is valid after date
    */
   static boolean isValidAfterDate(CertificateWrapper certificateWrapper, Date date) {
      try {
         // Returns true when the certificate's validity period covers the given date.
         certificateWrapper.getCertificate().checkValidity(date);
         return true;
      } catch (CertificateExpiredException | CertificateNotYetValidException e) {
         return false;
      }
   }

   /**
    * return true iff a certificate is for the client
    *
    * @param certificateWrapper certificate wrapper
    * @param clientType         type
    * @param clientUuid         uuid
    * @return true iff a certificate is for the client
    */
   static boolean isValidSubject(CertificateWrapper certificateWrapper,
                                 String clientType, String clientUuid) {
      final String subjectFromCertificate = certificateWrapper.certificate.getSubjectDN().getName();
      final String subject = CertificateUtils.subjectToId(subjectFromCertificate);
      // The certificate must map to "clientType/clientUuid". The comparison is exact and
      // case-sensitive.
      final String expectedSubject = String.format("%s/%s", clientType, clientUuid);
      return expectedSubject.equals(subject);
   }

   /* ----------------------------------------------------------------------
    * cn
    * ---------------------------------------------------------------------- */

   /**
    * Create cn of the message client
    *
    * @param id MessageClientId
    * @return cn string
    * @throws InvalidArgument if failed
    */
   static String cnFromMessageClientId(MessageClientId id) {
      if (id != null && id.getId() != null) {
         String idString = id.getId();
         if (idString.startsWith(MESSAGE_CLIENT_ID_PREFIX)) {
            // The text is split at the first hyphen, so "a-b-c" gives type "a" and uuid "b-c".
            // With no hyphen, or a hyphen as the last character, both parts stay empty and the
            // uuid check below rejects them.
            String cn = idString.substring(MESSAGE_CLIENT_ID_PREFIX.length(), idString.length());
            int index = cn.indexOf(CLIENT_TYPE_CLIENT_UUID_SPLITTER);
            String clientType = "";
            String clientUuid = "";
            if (index != -1 && index < cn.length() - 1) {
               clientType = cn.substring(0, index);
               clientUuid = cn.substring(index + 1, cn.length());
            }

            try {
               UUID.fromString(clientUuid);
            } catch (IllegalArgumentException e) {
               throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.id.cname(),
                       "%s is not a valid", MESSAGE_CLIENT_INFO_CNAME.id.cname());
            }

            // The uuid is checked before the type, so input where both parts are bad reports the
            // uuid check.
            if (!MessageClientConstants.MessageClientType.contains(clientType)) {
               throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.id.cname(),
                       "%s is not a valid", MESSAGE_CLIENT_INFO_CNAME.id.cname());
            }
            // Returns the text after the prefix unchanged, in the form
            // "<clientType>-<clientUuid>".
            return cn;
         } else {
            throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.id.cname(),
                    "%s is not a valid", MESSAGE_CLIENT_INFO_CNAME.id.cname());
         }
      } else {
         throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.id.cname(),
                 "%s is not a valid", MESSAGE_CLIENT_INFO_CNAME.id.cname());
      }
   }

   /**
    * Create a MessageClientId from clientUuid and clientType
    *
    * @param clientUuid uuid
    * @param clientType uuid type
    * @return MessageClientId
    */
   static MessageClientId messageClientIdFromClientUuidAndClientType(
           String clientUuid, String clientType) {
      log.debug("ENTER messageClientIdFromClientUuidAndClientType for clientUuid:{}, clientType:{}",
              clientUuid, clientType);
      try {
         // Used only for validation. The caller's string goes into the id as given, not
         // re-formatted from the parsed UUID, so its case carries through.
         UUID.fromString(clientUuid);
      } catch (IllegalArgumentException e) {
         log.error("clientUuid {} is not a valid UUID", clientUuid);
         throw FaultUtil.createInvalidArgument(clientUuid,
                 "%s is not a valid UUID", clientUuid);
      }

      if (!MessageClientConstants.MessageClientType.contains(clientType)) {
         throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.clientType.cname(),
                 "Input clientType %s is not a member of %s",
                 clientType, MessageClientConstants.MessageClientType.class.getSimpleName());
      }
      String idString = MESSAGE_CLIENT_ID_FORMAT
              .replace("${clientUuid}", clientUuid)
              .replace("${clientType}", clientType);

      MessageClientId ret = new MessageClientIdImpl();
      ret.setId(idString);
      return ret;
   }

   /**
    * return ClientType from CN
    *
    * @param cn input string
    * @return clientType
    */
   static String clientTypeFromCn(String cn) {
      log.debug("ENTER clientTypeFromCn for cn: {}", cn);
      // Returns the text before the first hyphen. This is the empty string when the cn starts with
      // a hyphen.
      final int spiltterIdx = cn.indexOf(CLIENT_TYPE_CLIENT_UUID_SPLITTER);
      if (spiltterIdx == -1) {
         return null;
      }

      return cn.substring(0, spiltterIdx);
   }

   /**
    * return ClientUuid from CN
    *
    * @param cn input string
    * @return clientUuid
    */
   static String clientUuidFromCn(String cn) {
      log.debug("ENTER clientUuidFromCn for cn: {}", cn);
      final int spiltterIdx = cn.indexOf(CLIENT_TYPE_CLIENT_UUID_SPLITTER);
      // Returns null when there is no hyphen or nothing follows it.
      if (spiltterIdx == -1 || spiltterIdx >= cn.length() - 1) {
         return null;
      }

      return cn.substring(spiltterIdx + 1, cn.length());
   }

   /* ----------------------------------------------------------------------
    * validate
    * ---------------------------------------------------------------------- */

   /**
    * valid certificates and return a list of certificate wrapper on success
    * a certificate will fail the validation if:
    *    - it is invalid now (either expired or not valid yet)
    *    - it is valid after {@link #CERTIFICATE_EXPIRED_ALLOW_MILLS}
    *    - its subject doesn't match with CN=clientType/clientUuid
    *
    * @param certificatePemStrings pem certificates
    * @param clientType            client type
    * @param clientUuid            uuid
    * @return on sucess a list of certificates, otherwise a InvalidArgument exception
    */
   static List<CertificateWrapper> validateCertificatePemStrings(String[] certificatePemStrings,
                                                                 String clientType, String clientUuid) {
      log.debug("ENTER validateCertificatePemStrings for certificatePemStrings");
      // Null and zero-length arrays are rejected the same way.
      if ( certificatePemStrings == null || certificatePemStrings.length == 0) {
         throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.pemCertificates.cname(),
                 "%s should not be empty");
      }

      for (String certificatePemString : certificatePemStrings) {
         // Blank entries are rejected before any parsing, so toCertificateWrapper never receives
         // null here.
         if (isStringBlank(certificatePemString)) {
            throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.pemCertificates.cname(),
                    "one of certificates is blank");
         }
      }

      List<CertificateWrapper> certificateWrappers = null;
      try {
         // Parsing stops at the first certificate that fails. The list keeps the input order.
         certificateWrappers = Arrays.stream(certificatePemStrings)
                 .map(MessageClientManagerUtils::toCertificateWrapper)
                 .collect(Collectors.toList());
      } catch (MessageClientManagerUtils.ToCertificateWrapperException e) {
         throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.pemCertificates.cname(),
                 "One of the certificate is not a valid certificate due to %s", e.getMessage());
      }

      Date allowedExpiredDate = new Date(System.currentTimeMillis()
              + MessageClientManagerUtils.CERTIFICATE_EXPIRED_ALLOW_MILLS);

      // A certificate is accepted only if it is valid now and already expired at now plus 7 days
      // and 10 minutes. This means short-lived certificates only.
      certificateWrappers.stream()
              .filter(c -> !isValidNow(c) || isValidAfterDate(c, allowedExpiredDate))
              .findFirst()
              .ifPresent(c -> {
                 throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.pemCertificates.cname(),
                         "One of the certificates is invalid now or valid after %d days",
                         MessageClientManagerUtils.CERTIFICATE_EXPIRED_ALLOW_DAYS);
              });

      // Runs after the validity pass, so a certificate failing both checks reports the validity
      // error.
      certificateWrappers.stream()
              .filter(c -> !isValidSubject(c, clientType, clientUuid))
              .findFirst()
              .ifPresent(c -> {
                 throw FaultUtil.createInvalidArgument(MESSAGE_CLIENT_INFO_CNAME.pemCertificates.cname(),
                         "The subject of one certificate doesn't match CN=%s/%s",
                         clientType, clientUuid);
              });

      return certificateWrappers;
   }

   /* ----------------------------------------------------------------------
    * event attributes
    * ---------------------------------------------------------------------- */

   /**
    * Constructs event attributes based on the passed parameters.
    *
    * @param id MessageClientId
    * @param clientUuid clientUuid
    * @return eventAttributes
    */
   static Map<EventAttribute, ?> createEventAttributes(MessageClientId id, String clientUuid) {
      Map<EventAttribute, Object> ret = new HashMap<>();
      // The id takes precedence over clientUuid. With both null the map is empty.
      if (id != null) {
         ret.put(EventAttribute.PROP_MESSAGE_CLIENT_ID, id.getId());
      } else if (clientUuid != null) {
         ret.put(EventAttribute.PROP_MESSAGE_CLIENT_ID, clientUuid);
      }
      return ret;
   }

   /* ----------------------------------------------------------------------
    * exception
    * ---------------------------------------------------------------------- */

   /**
    * Convert an exception to a ViewRuntimeFault.
    *
    * @param ex exception
    * @return ViewRuntimeFault
    */
   static ViewRuntimeFault createFault(Exception ex) {
      // Existing faults are returned unchanged so they are not wrapped a second time.
      if (ex instanceof ViewRuntimeFault) {
         return (ViewRuntimeFault) ex;
      }
      String msg = ex.getMessage();
      // A null or blank message is replaced so the unexpected fault always carries text.
      if (MessageClientManagerUtils.isStringBlank(msg)) {
         msg = "No detailed message";
      }
      return FaultUtil.createUnexpectedFault(ex, msg);
   }
}
