// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfString {

   protected List<String> string;

   public List<String> getString() {
      if (string == null) {
         string = new ArrayList<>();
      }
      return string;
   }
}
