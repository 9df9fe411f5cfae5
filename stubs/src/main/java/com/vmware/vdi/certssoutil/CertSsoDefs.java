// Stand-in for the product's certificate SSO library (no registry serves it): the enrollment servers are hosts; written from its callers.
package com.vmware.vdi.certssoutil;

import java.util.Locale;

/** Names of the tracker entries the enrollment servers publish. */
public class CertSsoDefs {

   public static String createGlobalEnrollmentServerListTrackerKey() {
      return "certsso-es-list";
   }

   public static String createEnrollmentServerTopologyTrackerKey(String esDnsName) {
      return "certsso-es-topology-" + lower(esDnsName);
   }

   public static String createEnrollmentServerTrackerKey(String esDnsName) {
      return "es-" + lower(esDnsName);
   }

   public static String createDomainTrackerKey(String domainDnsName) {
      return "domain-" + lower(domainDnsName);
   }

   public static String createCaServerTrackerKey(String forestDnsName, String caName) {
      return "ca-" + lower(forestDnsName) + "-" + lower(caName);
   }

   public static String createTemplateTrackerKey(String forestDnsName, String templateName) {
      return "template-" + lower(forestDnsName) + "-" + lower(templateName);
   }

   private static String lower(String name) {
      return name == null ? "" : name.toLowerCase(Locale.ROOT);
   }
}
