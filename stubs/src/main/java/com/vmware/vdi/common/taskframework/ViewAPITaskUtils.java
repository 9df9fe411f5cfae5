// Stand-in for the product's task framework (no registry serves it): written from its callers.
package com.vmware.vdi.common.taskframework;

import java.util.HashMap;
import java.util.Map;

public class ViewAPITaskUtils {

   /**
    * The public variables the task views read: category, kind and whether it can be cancelled.
    */
   public static Map<String, String> createViewAPIVars(String category, String kind, boolean cancellable) {
      Map<String, String> vars = new HashMap<>();
      vars.put("TASK_CATEGORY", category);
      vars.put("TASK_KIND", kind);
      vars.put("TASK_CANCELLABLE", String.valueOf(cancellable));
      return vars;
   }

   public static Result createResult(Result.ResultCode code, Object message) {
      return new Result(code, message == null ? null : message.toString());
   }
}
