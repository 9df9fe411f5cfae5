// Stand-in for the product's server common library (no registry serves it): written from its callers.
package com.vmware.vdi.servercommon.auth;

import com.vmware.vdi.messagesecurity.MessageSecurityHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * The sign-in values of the client certificate of a request: its signature, the user principal
 * names of its subject alternative names, and the alternative security ids it maps to.
 */
public class CertificateExtractedValues {
   private static final String CERT_ATTRIBUTE = "jakarta.servlet.request.X509Certificate";
   private static final String UPN_OID = "1.3.6.1.4.1.311.20.2.3";
   private static final int OTHER_NAME = 0;

   public byte[] signature;
   public String sid;
   public List<String> customStrings = new ArrayList<>();
   public List<String> legacyUpns = new ArrayList<>();

   public CertificateExtractedValues(HttpServletRequest request, Integer errorCode, MessageSecurityHandler handler) {
      Object certs = request.getAttribute(CERT_ATTRIBUTE);
      if (!(certs instanceof X509Certificate[]) || ((X509Certificate[]) certs).length == 0) {
         return;
      }
      X509Certificate cert = ((X509Certificate[]) certs)[0];
      signature = cert.getSignature();
      customStrings.add("X509:<I>" + cert.getIssuerX500Principal().getName() + "<S>"
            + cert.getSubjectX500Principal().getName());
      try {
         Collection<List<?>> names = cert.getSubjectAlternativeNames();
         if (names != null) {
            for (List<?> name : names) {
               if (((Integer) name.get(0)) == OTHER_NAME && name.get(1) instanceof byte[]) {
                  String upn = upnOf((byte[]) name.get(1));
                  if (upn != null) {
                     legacyUpns.add(upn);
                  }
               }
            }
         }
      } catch (CertificateParsingException | IOException e) {
         legacyUpns.clear();
      }
   }

   /** The UPN of an otherName (type id, [0] value), or null for another kind of name. */
   private static String upnOf(byte[] encoded) throws IOException {
      ASN1Primitive p = ASN1Primitive.fromByteArray(encoded);
      if (p instanceof ASN1TaggedObject) {
         p = ((ASN1TaggedObject) p).getBaseObject().toASN1Primitive();
      }
      ASN1Sequence seq = ASN1Sequence.getInstance(p);
      if (!UPN_OID.equals(ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0)).getId())) {
         return null;
      }
      ASN1Encodable value = seq.getObjectAt(1);
      while (value instanceof ASN1TaggedObject) {
         value = ((ASN1TaggedObject) value).getBaseObject();
      }
      return value instanceof ASN1String ? ((ASN1String) value).getString() : null;
   }
}
