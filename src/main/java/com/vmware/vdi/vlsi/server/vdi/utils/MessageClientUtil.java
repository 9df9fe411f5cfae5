/*
 * Binds ServerUtil to MessageClient.MessageClientInfo with one nested subclass that passes the
 * class literal up from a no-argument constructor.
 */
package com.vmware.vdi.vlsi.server.vdi.utils;

import com.vmware.vdi.vlsi.binding.vdi.utils.MessageClient;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the MessageClient data objects onto the directory through their entity definitions.
 */
public class MessageClientUtil {
   public static class MessageClientInfoUtil extends ServerUtil<MessageClient.MessageClientInfo> {
      public MessageClientInfoUtil() {
         super(MessageClient.MessageClientInfo.class);
      }
   }
}
