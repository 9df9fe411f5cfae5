// Stand-in for the product's task framework (no registry serves it): written from its callers.
package com.vmware.vdi.common.taskframework;

import java.util.HashMap;
import java.util.Map;

public class Result {

   public enum ResultCode {
      OK, WARNING, ERROR;
   }

   private final ResultCode resultCode;
   private final String resultMessage;
   private final Map<String, String> resultValues = new HashMap<>();

   public Result(ResultCode resultCode, String resultMessage) {
      this.resultCode = resultCode;
      this.resultMessage = resultMessage;
   }

   /** Values the task reports besides its message. */
   public Map<String, String> getResultValues() {
      return resultValues;
   }

   public ResultCode getResultCode() {
      return resultCode;
   }

   public String getResultMessage() {
      return resultMessage;
   }
}
