// Stand-in for the product's task framework (no registry serves it): written from its callers.
package com.vmware.vdi.common.taskframework;

public class Result {

   public enum ResultCode {
      OK, WARNING, ERROR;
   }

   private final ResultCode resultCode;
   private final String resultMessage;

   public Result(ResultCode resultCode, String resultMessage) {
      this.resultCode = resultCode;
      this.resultMessage = resultMessage;
   }

   public ResultCode getResultCode() {
      return resultCode;
   }

   public String getResultMessage() {
      return resultMessage;
   }
}
