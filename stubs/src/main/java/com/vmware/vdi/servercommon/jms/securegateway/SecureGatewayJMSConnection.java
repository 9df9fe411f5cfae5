// Stand-in for the product's server common library (no registry serves it): written from its callers.
package com.vmware.vdi.servercommon.jms.securegateway;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A message to a security gateway over the message bus. The bus is a host that does not run
 * beside this stand-in, so sending fails.
 */
public abstract class SecureGatewayJMSConnection {
   protected Message msg;
   private final boolean hasReplyTo;
   private final String netBIOSName;
   private final long timeoutMS;

   protected SecureGatewayJMSConnection(boolean hasReplyTo, String netBIOSName, long timeoutMS) {
      this.hasReplyTo = hasReplyTo;
      this.netBIOSName = netBIOSName;
      this.timeoutMS = timeoutMS;
   }

   protected abstract void setMessage(Message msg);

   public void send() throws JMSException {
      throw new JMSException("No message bus is reachable to send " + getType() + " to " + netBIOSName);
   }

   public abstract String getType();
}
