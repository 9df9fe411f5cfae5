package com.solbevo.daas.cloneprep.rest.server;

import com.google.gson.Gson;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.rest.common.RestUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.ResourceConfig;

/*
 * Main class to start NGVC Service.
 */
public class ServerMain {

    private static final CPLogger logger = new CPLogger(ServerMain.class);

    /* Constants */
    private static final String NGVC_CONF_PROP = "ngvc.conf";
    private static final String DEFAULT_NGVC_CONF_FILE_LINUX = "/usr/local/desktone/release/active/ngvc/ngvc-server/conf/ngvc.conf";
    private static final String DEFAULT_NGVC_CONF_FILE_WINDOWS= "C:/temp/ngvc.conf";
    private static final String DEFAULT_JERSEY_LOG_WINDOWS = "C:/temp/jersey.log";
    private static final String DEFAULT_JERSEY_LOG_LINUX = "/usr/local/desktone/release/active/ngvc/ngvc-server/log/jersey.log";
    public static final String OS = System.getProperty("os.name").toLowerCase();

    /**
     * Entry point that starts the NGVC server.
     *
     * @param args Arguments - Optional IP address to bind to, whether running
     *             inside the appliance, port, jersey log file and ngvc.conf file
     */
    public static void main(String[] args) {
        // Arguments are positional: address, appliance flag, port, log file, conf file. Missing
        // trailing ones get defaults. Any failure, such as a non-numeric port, is logged as fatal
        // and main returns.
        try {
            final String serverAddr;
            if (args.length >= 1) {
                serverAddr = args[0];
            } else {
                serverAddr = null;
            }

            boolean runningInsideAppliance = true;
            if (args.length >= 2) {
                // Boolean.valueOf yields true only for "true" in any case. Anything else selects
                // test mode with plain HTTP.
                runningInsideAppliance = Boolean.valueOf(args[1]);
            }
            final int port;
            if (args.length >= 3) {
                port = Integer.valueOf(args[2]);
            } else {
                // Default port when none is given.
                port = 9999;
            }

            String ngvcLogDir = null;
            if (args.length >= 4) {
                // Despite the name, this value is used as the log file path itself.
                ngvcLogDir = String.valueOf(args[3]);
            }

            String ngvcConfDir = null;
            if (args.length >= 5) {
                // Used as the conf file path itself, and only when the ngvc.conf system property
                // is unset.
                ngvcConfDir = String.valueOf(args[4]);
            }

            ApplianceKeyStore applianceKS = null;
            if (runningInsideAppliance) {
                initLogging(ngvcLogDir);
                // Get the keystore location and password from ngvc.conf
                applianceKS = getApplianceKeyStore(ngvcConfDir);
            } else {
                // Test mode logs to a path relative to the working directory.
                initLogging(".\\jersey.log");
                // TestMode - use isSSL = false
                applianceKS = new ApplianceKeyStore();
                // testmode makes isSecure return false regardless of any keystore fields.
                applianceKS.testmode = true;
            }
            final HttpServer server = startServer(serverAddr, port, applianceKS);

            // Stop the server using ctrl-C
            Runtime.getRuntime().addShutdownHook(new Thread() {

                @Override
                public void run() {
                    logger.info("Stopping NGVC server...");
                    // shutdownNow stops the server immediately, without waiting for in-flight
                    // requests.
                    server.shutdownNow();
                }
            });
            // Block indefinitely by awaiting interruption
            Thread.currentThread().join();
        } catch (Throwable t) {
            logger.fatal(t.getMessage(), t);
        }

    }

    /**
     * Starts the NGVC server with input parameters. To be used for testing.
     *
     * @param serverAddr Arguments: Optional IP address to bind to
     * @return HttpServer
     */
    public static HttpServer startServer(String serverAddr) {
        // Test helper: always plain HTTP, with -1 passed on as the port.
        ApplianceKeyStore applianKS = new ApplianceKeyStore();
        applianKS.testmode = true;
        return ServerMain.startServer(serverAddr, applianKS);
    }

    /**
     * Starts the NGVC server with input parameters.
     *
     * @param serverAddr Arguments: Optional IP address address to bind to
     * @param applianceKS Password-based keystore class
     * @return HttpServer started NGVC server
     */
    public static HttpServer startServer(String serverAddr, ApplianceKeyStore applianceKS) {
        // -1 is handed to RestUtil.getBaseUri unchanged as the port.
        return startServer(serverAddr, -1, applianceKS);
    }

    /**
     * Starts the NGVC server with input parameters. Starts server on the specified IP
     * address and port.
     *
     * @param serverAddr Arguments: Optional IP address address to bind to
     * @param port optional port to listen on
     * @param applianceKS Password-based keystore class
     * @return HttpServer started NGVC server
     */
    public static HttpServer startServer(String serverAddr, int port, ApplianceKeyStore applianceKS) {
        // Outside test mode isSecure either returns true or exits the process, so the SSL branch
        // always has an existing keystore file and a non-null password.
        final boolean isSSL = isSecure(applianceKS);
        HttpServer server = null;
        if (isSSL) {
            final SSLContextConfigurator sslContext = new SSLContextConfigurator();
            sslContext.setKeyStoreFile(applianceKS.keystoreFile);
            sslContext.setKeyStorePass(applianceKS.keystorePassword);
    
            // Client mode false makes Grizzly act as the server side of the TLS handshake.
            final SSLEngineConfigurator sslConf = new SSLEngineConfigurator(sslContext).setClientMode(false);
    
            // The true flag starts the server before it is returned.
            server = GrizzlyHttpServerFactory.createHttpServer(
                    RestUtil.getBaseUri(serverAddr, port, isSSL), createApp(), true, sslConf);
         } else {
             // In plain mode a creation failure is printed and rethrown as an unchecked exception.
             try {
                  server = GrizzlyHttpServerFactory.createHttpServer(
                          RestUtil.getBaseUri(serverAddr, port, isSSL), createApp());
             } catch (Exception e) {
                 e.printStackTrace();
                 throw new IllegalStateException("Failed to create NGVC server", e);
             }
         }
        logger.info(String.format("NGVC server started. Listening on " + RestUtil.getBaseUri(serverAddr, port, isSSL)));
        return server;
    }

    /**
     * Lookup order is the ngvc.conf system property, then the conf argument, then the Windows or
     * Linux default.
     */
    private static ApplianceKeyStore getApplianceKeyStore(String ngvcConfDir) {
        Gson gson = new Gson();
        BufferedReader br = null;
        ApplianceKeyStore applianceKS = null;

        String ngvcConfFile = System.getProperty(NGVC_CONF_PROP);
        if (ngvcConfFile == null) {
            if (!StringUtils.isEmpty(ngvcConfDir)) {
                ngvcConfFile =  ngvcConfDir;
            } else if (SystemUtils.IS_OS_WINDOWS) {
                ngvcConfFile = DEFAULT_NGVC_CONF_FILE_WINDOWS;
            } else if (SystemUtils.IS_OS_LINUX) {
                ngvcConfFile = DEFAULT_NGVC_CONF_FILE_LINUX;
            }
        }

        try {
            // A missing conf file ends the process with exit code 1.
            br = new BufferedReader(new FileReader(ngvcConfFile));
        } catch (FileNotFoundException e) {
            logger.error(ngvcConfFile + " not found. Exiting!!");
            System.exit(1);
        }

        try {
            // ngvc.conf is JSON. Gson fills keystoreFile, keystorePassword and testmode by field
            // name, so renaming those fields changes the expected keys.
            applianceKS = gson.fromJson(br, ApplianceKeyStore.class);
        } catch (Exception ex) {
            logger.error("ERROR parsing " + ngvcConfFile + ". Exiting!!", ex);
            System.exit(1);
        }

        // Gson returns null for empty input. The default instance then has testmode false and no
        // keystore file, which makes isSecure exit.
        if (applianceKS == null) {
            return new ApplianceKeyStore();
        }

        return applianceKS;
    }

    /**
     * Returns false only in test mode. Otherwise it returns true or exits with code 1 on a missing
     * file, missing password or directory path.
     */
    private static boolean isSecure(ApplianceKeyStore applianceKS) {
        if (applianceKS.testmode) {
            logger.warn("Server running in testmode. Using isSSL=false");
            return false;
        }

        final String keystoreFile = applianceKS.keystoreFile;
        final String keystorePassword = applianceKS.keystorePassword;

        boolean isSSL = false;
        if (keystoreFile != null) {
            if (keystorePassword != null) {
                File f = new File(keystoreFile);
                // A path that names a directory counts as a missing keystore.
                if (f.exists() && !f.isDirectory()) {
                    isSSL = true;
                } else {
                    logger.error(
                            "Missing keystore file " + keystoreFile + ". Exiting!!",
                            new Exception("Missing keystore file"));
                    System.exit(1);
                }
            } else {
                logger.error(
                        "Missing keystore password. Exiting!!",
                        new Exception("Missing keystore password"));
                System.exit(1);
            }
        } else {
            logger.warn("keystore file not specified in ngvc.conf. Exiting!!");
            System.exit(1);
        }
        logger.warn("Server running in secure mode. Using isSSL=true");
        return isSSL;
    }

    // ApplianceKeyStore POJO matching ngvc.conf
    private static class ApplianceKeyStore {
        private String keystoreFile;
        private String keystorePassword;
        private boolean testmode;
        public ApplianceKeyStore() {
            testmode = false;
        }
    }

    public static ResourceConfig createApp() {
        return new ResourceConfig()
                .packages("com.solbevo.daas.cloneprep.rest")
                .register(JacksonFeature.class)
                .register(NgvcFaultHandler.class)
                .register(new LoggingFeature(Logger.getLogger("")))
                .setApplicationName("NGVC");
    }

    // Set java.util logging output to the jersey log file
    private static void initLogging(String ngvcLogDir) throws Exception {
        // Null or empty falls back to the default path for Linux or Windows.
        if (StringUtils.isEmpty(ngvcLogDir)) {
            if (SystemUtils.IS_OS_LINUX) {
                ngvcLogDir = DEFAULT_JERSEY_LOG_LINUX;
            } else if (SystemUtils.IS_OS_WINDOWS) {
                ngvcLogDir = DEFAULT_JERSEY_LOG_WINDOWS;
            }
        }

        initJavaUtilLogging(ngvcLogDir);
    }

    private static void initJavaUtilLogging(String logFilePath) throws Exception {
        // Job: Output this log in ISO 8601 format.
        // Solution: Aiming for format: "2014-07-16 16:40:13,534 DEBUG ..."
        String iso8601DateFormat=
              "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS,%1$tL %4$s %5$s%6$s%n";
        // 1. %1$t: Argument 1 formatted as a date
        // 2. Y: Year (4 digits), m: Month (2 digits), d: Day of Month (2 digits)
        // 3. T: The time formatted with the 24-hour clock as "%tH:%tM:%tS".
        //    i.e. "15:56:34"
        // 4. L: Millisecond in 3 digits format
        // 5. 4$: Argument 4, "%4$s" => severity, i.e. "DEBUG"
        // 6. 5$: Argument 5, "%5$s%6$s" => "oracle.test.SimpleExample main"

        System.setProperty("java.util.logging.SimpleFormatter.format",
              iso8601DateFormat);
        final Handler fileHandler = new FileHandler(logFilePath);
        // SimpleFormatter reads the format property set above, so that property must be set before
        // the first SimpleFormatter is created.
        fileHandler.setFormatter(new SimpleFormatter());

        // Add fileHandler and set the level
        final Logger logger = Logger.getLogger("");
        // With the root level at OFF, loggers that inherit the root level emit nothing, so only
        // loggers with their own level reach the file.
        logger.setLevel(Level.OFF);

        // Remove existing handlers (to avoid duplicates)
        for (final Handler handler : logger.getHandlers()) {
            // This also removes the default console handler.
            logger.removeHandler(handler);
        }

        // Only log to the file
        logger.addHandler(fileHandler);
    }
}
