// Stand-in for the product's common utilities (no registry serves it): written from its callers.
package com.vmware.vdi.commonutils.vmnameparser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks a machine naming pattern: letters, digits and hyphens, with at most one number token
 * "{n}" or "{n:fixed=N}", and a name of at most 15 characters once the number is filled in.
 */
public class VmNameTemplateParser {
   private static final int MAX_NAME_LENGTH = 15;
   private static final Pattern TOKEN = Pattern.compile("\\{n(?::fixed=(\\d+))?\\}");

   public void isValidVmName(String pattern) throws VmNameTemplateException {
      if (pattern == null || pattern.isEmpty()) {
         throw new VmNameTemplateException("The naming pattern is empty");
      }
      Matcher m = TOKEN.matcher(pattern);
      int tokens = 0;
      int digits = 1;
      while (m.find()) {
         tokens++;
         if (m.group(1) != null) {
            digits = Integer.parseInt(m.group(1));
            if (digits < 1) {
               throw new VmNameTemplateException("A fixed number width must be at least 1");
            }
         }
      }
      if (tokens > 1) {
         throw new VmNameTemplateException("The naming pattern has more than one number token");
      }
      String literal = TOKEN.matcher(pattern).replaceAll("");
      if (!literal.matches("[A-Za-z0-9-]*")) {
         throw new VmNameTemplateException("The naming pattern has characters not allowed in a machine name");
      }
      if (literal.length() + (tokens == 0 ? 1 : digits) > MAX_NAME_LENGTH) {
         throw new VmNameTemplateException("Names made from the pattern are longer than " + MAX_NAME_LENGTH
               + " characters");
      }
   }
}
