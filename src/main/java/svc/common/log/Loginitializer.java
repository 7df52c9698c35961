package svc.common.log;

import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * Configures log4j from the log configuration file of an application:
 * &lt;application&gt;.log4j.properties on the classpath.
 */
public class Loginitializer {

    public static void init(String application) throws Exception {
        String file = application + ".log4j.properties";
        URL config = Loginitializer.class.getClassLoader().getResource(file);
        if (config == null) {
            throw new Exception("configuration log4j introuvable: " + file);
        }
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(config);
    }
}
