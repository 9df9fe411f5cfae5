// Stand-in for the product's usage data (CEIP) service (no registry serves it): CEIP is a host; written from its callers.
package com.vmware.vdi.ceip;

import com.vmware.vdi.logger.Logger;

/** Sends usage reports to the collection service, which is not reachable from here. */
public class ArtemisClient {
   private static final Logger log = Logger.getLogger(ArtemisClient.class);

   public static void sendData(IRecordList records, String collectorId) {
      log.debug("Usage report for {} not sent: no collection service is reachable", collectorId);
   }
}
