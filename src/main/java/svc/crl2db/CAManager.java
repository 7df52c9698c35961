/*
 * Decodes X.509 certificates from bytes and loads the readable certificates of table ca, keyed by
 * id. caCertificates opens its own connection and turns a null connection into SQLException. It
 * skips rows whose bytes do not decode, since generateX509FromBytes returns null for them.
 */
package svc.crl2db;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import svc.common.tools.DBSource;

public class CAManager {

    private static final Logger logger = Logger.getLogger(CAManager.class);

    /** The certificate of those DER bytes, or null (logged) when they hold none. */
    public static X509Certificate generateX509FromBytes(byte[] data) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(data));
        } catch (Exception e) {
            // Any failure, including null or truncated bytes, is caught here and reported as null
            // rather than thrown.
            logger.error("certificat illisible", e);
            return null;
        }
    }

    /** The certificates of table ca, by idca. */
    static Map<Integer, X509Certificate> caCertificates() throws SQLException {
        // Insertion order keeps the query's row order; a repeated idca keeps only its last
        // certificate.
        Map<Integer, X509Certificate> certificates = new LinkedHashMap<>();
        Connection con = DBSource.getFrontOfficeConnection();
        if (con == null) {
            throw new SQLException("pas de connexion a la base de donnees");
        }
        Statement s = null;
        ResultSet r = null;
        try {
            s = con.createStatement();
            r = s.executeQuery("select idca, data from ca where data is not null");
            while (r.next()) {
                X509Certificate cert = generateX509FromBytes(r.getBytes("data"));
                if (cert != null) {
                    certificates.put(r.getInt("idca"), cert);
                }
            }
        } finally {
            // Closed in reverse order of opening, and in finally, so an exception during the read
            // still releases the connection.
            DBSource.close(r);
            DBSource.close(s);
            DBSource.close(con);
        }
        return certificates;
    }
}
