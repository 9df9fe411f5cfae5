// Stand-in for the vapi content library service (no registry serves it): written from its callers.
package com.vmware.content;

import com.vmware.vapi.bindings.Service;

import java.util.List;

public interface LocalLibrary extends Service {
   List<String> list();

   LibraryModel get(String libraryId);

   /** A repeated call with the same client token returns the library of the first call. */
   String create(String clientToken, LibraryModel createSpec);
}
