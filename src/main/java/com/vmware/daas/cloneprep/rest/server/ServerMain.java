/*
 * Starts the NGVC REST service on a Grizzly HTTP server hosting a Jersey application. main reads
 * up to five positional arguments and points java.util.logging at a file. It then loads keystore
 * settings from a JSON conf file, or builds a test-mode record in development. startServer asks
 * isSecure whether to listen over HTTPS or plain HTTP, and builds the application from createApp.
 * A shutdown hook stops the server while the main thread blocks forever. Incomplete conf or
 * keystore settings end the process with System.exit(1) instead of throwing.
 */
package com.vmware.daas.cloneprep.rest.server;

import com.google.gson.Gson;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.rest.common.RestUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.ResourceConfig;

public class ServerMain 
{
    private static final CPLogger logger = new CPLogger(ServerMain.class);

    private static final String NGVC_CONF_PROP = "ngvc.conf";
    private static final String DEFAULT_NGVC_CONF_FILE_LINUX   = "/usr/local/desktone/release/active/ngvc/ngvc-server/conf/ngvc.conf";
    private static final String DEFAULT_NGVC_CONF_FILE_WINDOWS = "C:/temp/ngvc.conf";
    
    private static final String DEFAULT_JERSEY_LOG_WINDOWS = "C:/temp/jersey.log";
    private static final String DEFAULT_JERSEY_LOG_LINUX   = "/usr/local/desktone/release/active/ngvc/ngvc-server/log/jersey.log";
    
    public static final String OS = System.getProperty("os.name").toLowerCase();
    
    public static void main(String[] args) 
    {
        // Read the args. 
        //    args[0] - Server address.
        //    args[1] - Flag indicating if the stand alone server is being used for development (false)
        //              or the server is running inside the appliance (true). The default is true.
        //    args[2] - Port. The default is 9999.
        //    args[3] - Jersey log file path.
        //    args[4] - ngvc.conf file path.
        
        try
        {
        	// Arguments are positional, so a later one can only be given along with every earlier
        	// one. With no arguments, serverAddr stays null and is passed on as null to
        	// RestUtil.getBaseUri.
        	String serverAddr = null;
        	
            if (args.length >= 1) 
            {
            	serverAddr = args[0];
            }
            
            boolean runInsideAppliance = true;  
            
            if (args.length >= 2) 
            {
            	// Boolean.valueOf returns true only for "true" in any letter case, so any other
            	// text, such as "yes", selects development mode.
            	runInsideAppliance = Boolean.valueOf(args[1]);
            }
            
            int port = 9999;
            
            if (args.length >= 3)
            {
            	// A non-numeric port throws NumberFormatException. The outer catch logs it as
            	// fatal, and main returns without starting a server.
            	port = Integer.valueOf(args[2]);
            }
            
            String ngvcLogDir = null;
            
            if (args.length >= 4) 
            {
            	ngvcLogDir = String.valueOf(args[3]);
            }
            
            String ngvcConfDir = null;
            
            if (args.length >= 5) 
            {
            	ngvcConfDir = String.valueOf(args[4]);
            }
            
            
            ApplianceKeyStore applianceKS = null;
            
            // In appliance mode the log path comes from args[3] and the conf path from args[4].
            // When either is absent, a per-OS default is used.
            if (runInsideAppliance)
            {
                initLogging(ngvcLogDir);
                applianceKS = getApplianceKeyStore(ngvcConfDir);
            } 
            else
            {
                // development mode: log to a local file and run without SSL
                initLogging(".\\jersey.log");
                applianceKS = new ApplianceKeyStore();  // mimic existence of /usr/local/desktone/release/active/ngvc/ngvc-server/conf/ngvc.conf file in the appliance
                // testmode makes isSecure return false without checking any keystore fields.
                applianceKS.testmode = true;
            }
            
            final HttpServer server = startServer(serverAddr, port, applianceKS);

            // The hook runs when the JVM shuts down and calls shutdownNow, which stops the server
            // without waiting for in-flight requests.
            Runtime.getRuntime().addShutdownHook(new Thread() 
            {
                @Override
                public void run() 
                {
                    logger.info("Stopping NGVC server...");
                    server.shutdownNow();
                }
            });

            // Joining its own thread never completes normally. This keeps main alive while the
            // server's worker threads handle requests.
            Thread.currentThread().join();     
        }
        catch (Throwable t)
        {
            // This catches any startup failure thrown out of main. The System.exit calls in the
            // helpers stop the process before reaching it.
            logger.fatal(t.getMessage(), t);
        }  
   }
    
    /**
     * Always plain HTTP, because testmode is set, and the port passed on is -1.
     */
    public static HttpServer startServer(String serverAddr) 
    { 
        ApplianceKeyStore applianceKS = new ApplianceKeyStore();  // mimic existence of /usr/local/desktone/release/active/ngvc/ngvc-server/conf/ngvc.conf file in the appliance
        applianceKS.testmode = true;
        
        return startServer(serverAddr, applianceKS); 
    }
    
    public static HttpServer startServer(String serverAddr, ApplianceKeyStore applianceKS)
    {  
        return startServer(serverAddr, -1, applianceKS);
    }   

    public static HttpServer startServer(String serverAddr, int port, ApplianceKeyStore applianceKS)
    {
        // Either returns a decision or, when SSL settings are incomplete, exits the process.
        boolean isSSL = isSecure(applianceKS);
        
        HttpServer server = null;
        
        // create and start a new instance of grizzly http server
        // with Ngvc application
        if (isSSL) 
        {
            SSLContextConfigurator sslContext = new SSLContextConfigurator();     
            sslContext.setKeyStoreFile(applianceKS.keystoreFile);
            sslContext.setKeyStorePass(applianceKS.keystorePassword);

            // setClientMode(false) makes the TLS engine act as the server side. The true passed to
            // createHttpServer marks the listener as secure so this engine config is applied.
            SSLEngineConfigurator sslConf = new SSLEngineConfigurator(sslContext).setClientMode(false);

            server = GrizzlyHttpServerFactory.createHttpServer(RestUtil.getBaseUri(serverAddr, port, isSSL), 
                                                               createApp(), true, sslConf);
        }
        else 
        {   
            // Only this plain-HTTP branch wraps creation failures in IllegalStateException;
            // failures in the SSL branch propagate as thrown.
            try
            {
                server = GrizzlyHttpServerFactory.createHttpServer(RestUtil.getBaseUri(serverAddr, port, isSSL), createApp()); 
            }
            catch (Exception e) 
            {
                e.printStackTrace();
                throw new IllegalStateException("Failed to create NGVC server", e);
            } 
        }
        
        logger.info(String.format("NGVC server started. Listening on " + RestUtil.getBaseUri(serverAddr, port, isSSL)));
        
        return server;
    }
    
    private static ApplianceKeyStore getApplianceKeyStore(String ngvcConfDir)
    {
        Gson gson = new Gson();
        BufferedReader br = null;
        ApplianceKeyStore applianceKS = null;
        
        // Lookup order: the ngvc.conf system property first, then args[4], then the Windows or
        // Linux default path.
        String ngvcConfFile = System.getProperty(NGVC_CONF_PROP);
        if (ngvcConfFile == null)
        {
            if (!StringUtils.isEmpty(ngvcConfDir))
            {
                ngvcConfFile = ngvcConfDir;  
            }
            else if (SystemUtils.IS_OS_WINDOWS)          
            {
                ngvcConfFile = DEFAULT_NGVC_CONF_FILE_WINDOWS;
            }
            else if (SystemUtils.IS_OS_LINUX)
            {
                ngvcConfFile = DEFAULT_NGVC_CONF_FILE_LINUX;
            }
        }
        
        try 
        {   
            // A missing conf file ends the process with status 1 rather than throwing to the
            // caller.
            br = new BufferedReader(new FileReader(ngvcConfFile));   
        } 
        catch (FileNotFoundException e)
        {
            logger.error(ngvcConfFile + " not found. Exiting!!");      
            System.exit(1);
        } 
        
        try
        {
            // Gson fills keystoreFile, keystorePassword and testmode by JSON field name, writing
            // the private fields directly. A malformed file exits with status 1.
            applianceKS = gson.fromJson(br, ApplianceKeyStore.class);
        }
        catch (Exception ex)
        {
            logger.error("ERROR parsing " + ngvcConfFile + ". Exiting!!", ex);
            System.exit(1);
        }
        
        // Gson returns null for an empty file. The blank record returned here then reaches
        // isSecure, which exits because keystoreFile is null.
        if (applianceKS == null) 
        {
            return new ApplianceKeyStore();
        }
        
        return applianceKS;
    }
    
    private static boolean isSecure(ApplianceKeyStore applianceKS)
    {
        if (applianceKS.testmode) 
        {
            logger.warn("Server running in testmode. Using isSSL=false");
            return false;
        }
        
        String keystoreFile = applianceKS.keystoreFile;
        String keystorePassword = applianceKS.keystorePassword;
        
        boolean isSSL = false;
        
        // HTTPS needs a keystore path, a password, and an existing regular file at that path. Each
        // missing item exits with status 1, so outside testmode this method only ever returns
        // true.
        if (keystoreFile != null) 
        {
            if (keystorePassword != null) 
            {   
                File f = new File(keystoreFile);
                if (f.exists() && !f.isDirectory()) 
                {
                    isSSL = true;
                } 
                else 
                {
                    logger.error("Missing keystore file " + keystoreFile + ". Exiting!!", new Exception("Missing keystore file"));
                    System.exit(1);
                }
            } 
            else 
            {
                logger.error("Missing keystore password. Exiting!!", new Exception("Missing keystore password"));
                System.exit(1);
            }
        } 
        else 
        {
            logger.warn("keystore file not specified in ngvc.conf. Exiting!!");
            System.exit(1);
        }
        
        logger.warn("Server running in secure mode. Using isSSL=true");
        return isSSL;
    }
    
    /**
     * Filled either by Gson from the conf file or directly in code with testmode set. When the
     * conf omits them, both keystore strings stay null.
     */
    private static class ApplianceKeyStore
    {
        private String keystoreFile;
        private String keystorePassword;
        private boolean testmode = false;
    }
    
    public static ResourceConfig createApp() 
    {
        // Scanning the rest package registers the resource classes found there. The exception
        // mapper is registered explicitly, and LoggingFeature writes request and response logs to
        // the root java.util.logging logger, which initJavaUtilLogging redirects to a file.
        return new ResourceConfig()
                     .packages("com.vmware.daas.cloneprep.rest")
                     .register(JacksonFeature.class)
                     .register(ClonePrepFaultExceptionMapper.class)
                     .register(new LoggingFeature(java.util.logging.Logger.getLogger(""))) // configure application logging
                     .setApplicationName("NGVC");
    }    
      
    private static void initLogging(String ngvcLogDir) throws Exception
    {
        if (StringUtils.isEmpty(ngvcLogDir))
        { 
            // A null or empty path falls back to the Linux or Windows default. On any other OS the
            // value passes through unchanged.
            if (SystemUtils.IS_OS_LINUX)
            {
                ngvcLogDir = DEFAULT_JERSEY_LOG_LINUX;
            }
            else if (SystemUtils.IS_OS_WINDOWS)          
            {
                ngvcLogDir = DEFAULT_JERSEY_LOG_WINDOWS;
            }
        }        
        
        initJavaUtilLogging(ngvcLogDir);
    }
    
    private static void initJavaUtilLogging(String logFilePath) throws Exception
    {
        // Index 1 is the timestamp, printed as year-month-day hour:minute:second,millis; index 4
        // is the level, 5 the message and 6 the throwable. The property is set before the
        // SimpleFormatter is created so that the formatter picks the pattern up.
        String iso8601DateFormat = "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS,%1$tL %4$s %5$s%6$s%n";  
        System.setProperty("java.util.logging.SimpleFormatter.format", iso8601DateFormat);
        
        java.util.logging.Handler fileHandler = new java.util.logging.FileHandler(logFilePath);
        fileHandler.setFormatter(new java.util.logging.SimpleFormatter());
        
        // No logging requests will be actually forwarded to this logger, 
        // since its level is set to OFF.
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger("");
        logger.setLevel(java.util.logging.Level.OFF);
        
        // Removes every handler already attached to the root logger, such as a console handler, so
        // the file handler added next is the only one.
        for (java.util.logging.Handler handler : logger.getHandlers())
        {
            logger.removeHandler(handler);
        }
        
        logger.addHandler(fileHandler);
    }
}
