/*
 * Loads key-value settings from a properties resource on the classpath once, then serves them
 * through typed getters. A single instance is created lazily under a lock on the first getInstance
 * call. Its constructor reads the whole file, so a missing or unreadable resource surfaces there
 * as IllegalStateException. Every getter goes through get, which trims the value and throws when
 * the key is absent, so a missing setting fails when it is first asked for rather than at startup.
 * The int getters also throw NumberFormatException on non-numeric text.
 */
package svc.common.environment;

import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of crl2db, read once from the file crl2db.properties on the classpath.
 */
public class Environment {

    private static final String SETTINGS = "crl2db.properties";
    /**
     * Null until the first getInstance call, and written only inside the synchronized method, so
     * concurrent first calls still build a single instance.
     */
    private static Environment instance;
    private final Properties props = new Properties();

    private Environment() {
        // The classpath lookup returns null rather than throwing when the resource is absent,
        // hence the explicit check; try-with-resources closes the stream once load is done.
        try (InputStream in = Environment.class.getClassLoader().getResourceAsStream(SETTINGS)) {
            if (in == null) {
                throw new IllegalStateException(SETTINGS + " introuvable dans le classpath");
            }
            props.load(in);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("lecture impossible de " + SETTINGS, e);
        }
    }

    public static synchronized Environment getInstance() {
        if (instance == null) {
            instance = new Environment();
        }
        return instance;
    }

    private String get(String key) {
        String value = props.getProperty(key);
        if (value == null) {
            throw new IllegalStateException("parametre absent de " + SETTINGS + ": " + key);
        }
        // The properties format keeps trailing spaces, so trimming lets a value written as "30 "
        // still parse as 30 in getInt.
        return value.trim();
    }

    private int getInt(String key) {
        return Integer.parseInt(get(key));
    }

    public String getBackOfficeUrl() { return get("db.backoffice.url"); }
    public String getBackOfficeUser() { return get("db.backoffice.user"); }
    public String getBackOfficePassword() { return get("db.backoffice.password"); }
    public String getFrontOfficeUrl() { return get("db.frontoffice.url"); }
    public String getFrontOfficeUser() { return get("db.frontoffice.user"); }
    public String getFrontOfficePassword() { return get("db.frontoffice.password"); }

    public String getJMSJavaNamingInitialFactory() { return get("jms.naming.factory.initial"); }
    public String getJMSJavaNamingFactoryUrlPkg() { return get("jms.naming.factory.url.pkg"); }
    public String getJMSJavaNamingProviderUrl() { return get("jms.naming.provider.url"); }
    public String getResponseQueue() { return get("jms.response.queue"); }
    public int getJMSLatencyBefore() { return getInt("jms.latency.before"); }
    public int getJMSLatencyAfter() { return getInt("jms.latency.after"); }

    public int getCRLGraceBefore() { return getInt("crl.grace.before"); }
    public int getCRLGraceAfter() { return getInt("crl.grace.after"); }
    public int getCRLSleepInterval() { return getInt("crl.sleep.interval"); }
    public int getCRLProcessSleeping() { return getInt("crl.process.sleeping"); }
    public String getCRLProcessAutoStart() { return get("crl.process.autostart"); }
    public String getMountDirectoryToFinderCrlDownload() { return get("crl.mount.directory"); }
    public String getCRLArchiveDirectory() { return get("crl.archive.directory"); }

    public String getCRLVerifyAlertDelay() { return get("crl.verify.alertdelay"); }
    public int getCRLVerifySleeping() { return getInt("crl.verify.sleeping"); }
    public String getCRLVerifyAutoStart() { return get("crl.verify.autostart"); }

    public String getSnmpManager() { return get("snmp.manager"); }
    public String getSnmpCommunity() { return get("snmp.community"); }
}
