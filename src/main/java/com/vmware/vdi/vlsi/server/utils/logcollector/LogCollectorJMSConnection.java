package com.vmware.vdi.vlsi.server.utils.logcollector;

import com.swiftmq.jms.MapMessageImpl;
import com.vmware.vdi.servercommon.jms.securegateway.SecureGatewayJMSConnection;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * {@link LogCollectorJMSConnection} extends the {@link SecureGatewayJMSConnection} class
 * which does the actual sending/receiving of messages.
 *
 * This class defines the type of message to be sent via LogCollector
 * This class constructs the MapMessage and sets its properties i.e. AccessToken,
 * TimeStampTTL, DCTFileName and DCTContentDispositionName
 */

public class LogCollectorJMSConnection extends SecureGatewayJMSConnection {
   public static final String ZIP_FILE_EXTN = ".zip";

   /**
    * Passes no reply-to and a timeout of 0 to the superclass.
    */
   public LogCollectorJMSConnection(final String netBIOSName) {
      this(false, netBIOSName, 0);
   }

   public LogCollectorJMSConnection(final boolean hasReplyTo, final String netBIOSName, final long timeoutMS) {
      super(hasReplyTo, netBIOSName, timeoutMS);
   }

   /**
    * Set the customized properties of the message
    *
    * @throws JMSException
    */
   public void setMapMessage(final String token, final long time, final String dctFileName, final String logComponentName) throws JMSException {
      // create the MapMessage
      final MapMessageImpl msg = new MapMessageImpl();

      // Set the required params for DCT processing
      msg.setStringProperty("Type", getType());
      msg.setStringProperty("AccessToken", token);
      msg.setLongProperty("TimeStampTTL", time);
      // Both names get ".zip" appended, so "dct-42" is sent as "dct-42.zip". A null name throws
      // NullPointerException before any message is stored.
      msg.setStringProperty("DCTFileName", dctFileName.concat(ZIP_FILE_EXTN));
      msg.setStringProperty("DCTContentDispositionName", logComponentName.concat(ZIP_FILE_EXTN));

      // Each call replaces the previously stored message.
      setMessage(msg);
   }

   @Override
   protected void setMessage(final Message msg) {
      // Only stores the message in the inherited field.
      this.msg = msg;
   }

   @Override
   public String getType() {
      // Sent as the "Type" property of every message built by setMapMessage.
      return "DctTokenInfo";
   }
}
