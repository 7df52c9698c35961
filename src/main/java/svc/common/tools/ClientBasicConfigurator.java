package svc.common.tools;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Console logging for a program run on its own, outside the web application.
 */
public class ClientBasicConfigurator {

    public static void configure(Class program) {
        configure(program.getName());
    }

    /** Logs to the console (once, if nothing does yet) and at DEBUG for the named logger. */
    public static void configure(String loggerName) {
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
        Logger.getLogger(loggerName).setLevel(Level.DEBUG);
    }
}
