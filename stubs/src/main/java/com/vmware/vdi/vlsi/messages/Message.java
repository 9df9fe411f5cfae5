// Stand-in for the VLSI bindings' message class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.messages;

import java.util.EnumMap;

/**
 * A message id with the attribute values that fill it in.
 */
public class Message extends EnumMap<MessageAttribute, Object> {
   private static final long serialVersionUID = 1L;

   private final MessageId messageId;

   public Message(MessageId messageId) {
      super(MessageAttribute.class);
      this.messageId = messageId;
   }

   public MessageId getMessageId() {
      return messageId;
   }

   @Override
   public String toString() {
      return isEmpty() ? messageId.name() : messageId.name() + " " + super.toString();
   }
}
