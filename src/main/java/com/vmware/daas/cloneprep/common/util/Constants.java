/*
 * Fixed values shared across the code: registry paths under the company key, a global mutex name,
 * and length limits.
 */
package com.vmware.daas.cloneprep.common.util;

public class Constants {

   public static final String COMPANY_NAME = "Solbevo";

   public static final String PRODUCT_NAME = "Horizon";

   public static final String COMPANY_REGISTRY_PATH = "SOFTWARE\\" + COMPANY_NAME;

   /**
    * Path for the 32-bit registry view, kept apart from the native path above.
    */
   public static final String COMPANY_REGISTRY_PATH_32_BIT = "SOFTWARE\\Wow6432Node\\" + COMPANY_NAME;

   public static final String SIM_SERVICE_MUTEX_NAME = "Global\\{19347fa2-6c21-43f5-9854-ad696a8a3fc4}";

   public static final int CERTIFICATE_THUMBPRINT_LEN = 40;

   public static final String INTEGRATED_AUTHENTICATION_USERNAME = "*";

   public static final int OLD_USER_NAME_MAX_LEN = 300;

   /**
    * CpeUtil.generateComputerAccountName cuts generated names to this length.
    */
   public static final int COMPUTER_NAME_MAX_LEN = 15;
}
