// Stand-in for the vapi runtime type (no registry serves it): written from its callers.
package com.vmware.vapi.protocol;

/**
 * Settings of the HTTP transport under a vapi connection.
 */
public class HttpConfiguration {
   public enum LibType {
      APACHE_HTTP_CLIENT
   }

   private final LibType libraryType;

   private HttpConfiguration(LibType libraryType) {
      this.libraryType = libraryType;
   }

   public static class Builder {
      /**
       * Only the library type can be set in this stub, unlike the real builder, which also takes
       * settings such as SSL and timeouts.
       */
      private LibType libraryType = LibType.APACHE_HTTP_CLIENT;

      public Builder setLibraryType(LibType libraryType) {
         this.libraryType = libraryType;
         return this;
      }

      public HttpConfiguration getConfig() {
         return new HttpConfiguration(libraryType);
      }
   }
}
