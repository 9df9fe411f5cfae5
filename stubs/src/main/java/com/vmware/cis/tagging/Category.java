// Stand-in for the vapi tagging service (no registry serves it): written from its callers.
package com.vmware.cis.tagging;

import com.vmware.vapi.bindings.Service;

import java.util.List;

public interface Category extends Service {
   List<String> list();

   String create(CategoryTypes.CreateSpec createSpec);

   CategoryModel get(String categoryId);
}
