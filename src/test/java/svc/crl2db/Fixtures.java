/*
 * Builds the test material for the crl2db tests: fresh EC key pairs, CA certificates and signed
 * CRLs made with Bouncy Castle, and rows in tables ca, crl, requestcrl, crlrevoked and crllog with
 * ids of 900 and up. Every database helper opens and closes its own front-office connection from
 * DBSource, so no connection is shared between calls. The test classes call clean before and after
 * each test, so these id ranges never carry over from one test to the next. The remaining helpers
 * reach into private state, swap a setting in memory, count logged errors and poll for
 * asynchronous results.
 */
package svc.crl2db;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import svc.common.environment.Environment;
import svc.common.tools.DBSource;

/** Test CAs and CRLs, and the database rows (ids from 900) that the tests use. */
public class Fixtures {

    /**
     * Milliseconds: HOUR is 3,600,000 and DAY is 86,400,000; since both are long, 365 * DAY does
     * not overflow an int.
     */
    public static final long HOUR = 3600 * 1000L;
    public static final long DAY = 24 * HOUR;

    public static KeyPair keys() throws Exception {
        // Each call gives a new key pair, so a CRL signed with another keys() result carries the
        // issuer's name but fails its signature check.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /** A CA certificate valid from yesterday for a year; self-signed when issuerDn is dn. */
    public static X509Certificate certificate(String dn, KeyPair keys, String issuerDn, PrivateKey issuerKey, long serial)
            throws Exception {
        long now = System.currentTimeMillis();
        // issuerDn only sets the issuer name; the signature comes from issuerKey, so a matching
        // name with a different key still gives a certificate that does not chain.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuerDn),
                BigInteger.valueOf(serial), new Date(now - DAY), new Date(now + 365 * DAY), new X500Name(dn), keys.getPublic());
        // Critical basic constraints with cA true, so each certificate made here is a CA
        // certificate.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
    }

    /** A v2 CRL of thisUpdate (seconds), next update 7 days later, with a number and an AKI unless null/false. */
    public static X509CRL crl(String issuerDn, KeyPair issuer, Date thisUpdate, Long number, boolean aki,
            IssuingDistributionPoint idp, long... revoked) throws Exception {
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(issuerDn), thisUpdate);
        builder.setNextUpdate(new Date(thisUpdate.getTime() + 7 * DAY));
        for (long serial : revoked) {
            // Each serial is revoked at thisUpdate with reason keyCompromise.
            builder.addCRLEntry(BigInteger.valueOf(serial), thisUpdate, CRLReason.keyCompromise);
        }
        if (number != null) {
            builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(number)));
        }
        if (aki) {
            builder.addExtension(Extension.authorityKeyIdentifier, false,
                    new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuer.getPublic()));
        }
        if (idp != null) {
            // The issuing distribution point goes in as a critical extension.
            builder.addExtension(Extension.issuingDistributionPoint, true, idp);
        }
        return new JcaX509CRLConverter().getCRL(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuer.getPrivate())));
    }

    public static File write(X509CRL crl, File file) throws Exception {
        // The file must have a parent path, as getParentFile is dereferenced before the
        // directories are made.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), crl.getEncoded());
        return file;
    }

    /** Now, to the second (as CRLs and DATETIME columns keep it). */
    public static Date now() {
        // Integer division drops the milliseconds: 12345 ms becomes 12000, so stored and read-back
        // dates compare equal.
        return new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    public static void exec(String sql, Object... params) throws Exception {
        try (Connection con = DBSource.getFrontOfficeConnection(); PreparedStatement s = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] binds the first "?".
                s.setObject(i + 1, params[i]);
            }
            s.execute();
        }
    }

    /** The first column of the first row, or null. */
    public static Object value(String sql, Object... params) throws Exception {
        try (Connection con = DBSource.getFrontOfficeConnection(); PreparedStatement s = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                s.setObject(i + 1, params[i]);
            }
            try (ResultSet r = s.executeQuery()) {
                // null both when there is no row and when the first column is SQL NULL.
                return r.next() ? r.getObject(1) : null;
            }
        }
    }

    public static void insertCA(int idca, X509Certificate cert, int valext) throws Exception {
        // Without a certificate the dn is "CN=CA <idca>" and data and certnum stay null; a new CA
        // always has status T, validity 24 and pollinterval 60.
        exec("insert into ca (idca, dn, status, validity, pollinterval, valext, data, certnum) values (?, ?, 'T', 24, 60, ?, ?, ?)",
                idca, cert == null ? "CN=CA " + idca : cert.getSubjectX500Principal().getName(), valext,
                cert == null ? null : cert.getEncoded(), cert == null ? null : cert.getSerialNumber().toString());
    }

    public static void insertCRL(int idcrl, int idca, String url, Date thisupdate, Date nextupdate, Date nextpoll)
            throws Exception {
        // Every CRL row is a V2 CRL of subject C and type CRL; null dates pass through timestamp
        // as SQL NULL.
        exec("insert into crl (idcrl, idcrlissuer, url, version, subject, type, thisupdate, nextupdate, nextpoll) values (?, ?, ?, 'V2', 'C', 'CRL', ?, ?, ?)",
                idcrl, idca, url, timestamp(thisupdate), timestamp(nextupdate), timestamp(nextpoll));
    }

    public static java.sql.Timestamp timestamp(Date date) {
        return date == null ? null : new java.sql.Timestamp(date.getTime());
    }

    /** The newest line of the CRL's log: "STATE message". */
    public static String lastLog(int idcrl) throws Exception {
        // coalesce keeps a null message from making the whole concat null; a state OK with no
        // message gives "OK " and trim makes it "OK". The highest idlog counts as the newest line.
        Object line = value("select concat(state, ' ', coalesce(message, '')) from crllog where idcrl=? order by idlog desc limit 1", idcrl);
        return line == null ? null : line.toString().trim();
    }

    public static void clean() throws Exception {
        // Deletes only ids of 900 and up, which the test classes keep for themselves.
        exec("delete from ca where idca >= 900");
        exec("delete from crl where idcrl >= 900");
        exec("delete from requestcrl where idcrl >= 900");
        exec("delete from crlrevoked where idcrl >= 900");
        exec("delete from crllog where idcrl >= 900");
    }

    /** A private field of an object. */
    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches the object's runtime class only, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Changes a setting of crl2db.properties in memory, and gives back its old value. */
    public static String setting(String key, String value) throws Exception {
        // Properties.setProperty returns the previous value, or null if the key had none; the
        // change is seen by anything that reads the Environment afterwards.
        return (String) ((Properties) field(Environment.getInstance(), "props")).setProperty(key, value);
    }

    /** Runs the steps with the database url of the setting pointed at a port where no database listens. */
    public static void withDatabaseDown(String urlSetting, java.util.concurrent.Callable<?> steps) throws Exception {
        String url = setting(urlSetting, "jdbc:mariadb://localhost:1/crl2db");
        try {
            steps.call();
        } finally {
            setting(urlSetting, url);
        }
    }

    /** Counts the errors that the class's logger writes from now on. */
    public static AtomicInteger errors(Class<?> source) {
        AtomicInteger count = new AtomicInteger();
        // The appender is never removed, so it keeps counting for the rest of the run; the caller
        // reads the count as a difference from this point on.
        Logger.getLogger(source).addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                // Counts events at exactly ERROR, not FATAL; AtomicInteger because the process
                // threads log while the test thread reads.
                if (event.getLevel() == Level.ERROR) count.incrementAndGet();
            }
            public void close() {}
            public boolean requiresLayout() { return false; }
        });
        return count;
    }

    /** Waits up to 30 s for the condition. */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 300 polls of 100 ms each; on timeout it returns without failing, leaving the
        // caller's assertions to report the failure.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
    }
}
