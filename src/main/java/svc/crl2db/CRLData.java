/*
 * Writes a verified CRL into the database and saves its encoded form on disk. importCRL updates
 * the CRL's row with its dates and number, then replaces all its revoked-serial rows, inside one
 * transaction that is rolled back on any error. archiveCRL stores the DER bytes in a per-CA folder
 * under the configured archive directory, under a name such as one built by
 * giveCRLFilenameToarchive.
 */
package svc.crl2db;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.tools.DBSource;

/**
 * Import of a checked CRL into the database, and its archive.
 */
public class CRLData {

    private static final Logger logger = Logger.getLogger(CRLData.class);

    /** A file name unique to the CRL and the time. */
    public static String giveCRLFilenameToarchive(int idcrl) {
        // The millisecond timestamp keeps names for one idcrl apart between calls; for example,
        // idcrl 7 gives crl_7_ followed by date, time and milliseconds, then .crl.
        return "crl_" + idcrl + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".crl";
    }

    /**
     * Stores the CRL's dates and number on its crl row (nextpoll: its nextupdate) and replaces
     * its revoked entries, in one transaction.
     *
     * @return true when done, false (logged) on failure
     */
    public static boolean importCRL(X509CRL crl, int idca, int idcrl, String fileName, int idcrlissuer) {
        Connection con = DBSource.getFrontOfficeConnection();
        if (con == null) {
            return false;
        }
        PreparedStatement update = null;
        PreparedStatement delete = null;
        PreparedStatement insert = null;
        try {
            // Auto-commit is off so the update, the delete and the inserts become visible together
            // at commit, or not at all after rollback.
            con.setAutoCommit(false);
            // A CRL without a next update stores null both as nextupdate and as nextpoll.
            Timestamp nextupdate = crl.getNextUpdate() == null ? null : new Timestamp(crl.getNextUpdate().getTime());
            BigInteger number = CRLControl.getCRLNumber(crl);
            update = con.prepareStatement("update crl set thisupdate=?, nextupdate=?, crlnumber=?, nextpoll=? where idcrl=?");
            update.setTimestamp(1, new Timestamp(crl.getThisUpdate().getTime()));
            update.setTimestamp(2, nextupdate);
            update.setBigDecimal(3, number == null ? null : new BigDecimal(number));
            update.setTimestamp(4, nextupdate);
            update.setInt(5, idcrl);
            update.execute();
            // Old entries are deleted even when the new CRL lists none, so an empty CRL leaves
            // this crl with no revoked rows.
            delete = con.prepareStatement("delete from crlrevoked where idcrl=?");
            delete.setInt(1, idcrl);
            delete.execute();
            insert = con.prepareStatement("insert into crlrevoked (idcrl, serial, revocationdate) values (?, ?, ?)");
            Set<? extends X509CRLEntry> entries = crl.getRevokedCertificates();
            if (entries != null) {
                for (X509CRLEntry entry : entries) {
                    insert.setInt(1, idcrl);
                    // Serials are stored as lowercase hexadecimal without padding; for example,
                    // 255 becomes "ff".
                    insert.setString(2, entry.getSerialNumber().toString(16));
                    insert.setTimestamp(3, new Timestamp(entry.getRevocationDate().getTime()));
                    // Rows are queued and sent together at executeBatch rather than executed one
                    // by one.
                    insert.addBatch();
                }
                insert.executeBatch();
            }
            con.commit();
            logger.info("crl " + idcrl + " de l'AC " + idca + " importee: " + (entries == null ? 0 : entries.size()) + " certificats revoques");
            return true;
        } catch (Exception e) {
            logger.error("importation de la crl " + idcrl + " impossible", e);
            try {
                con.rollback();
            } catch (Exception ex) {
                logger.error("rollback", ex);
            }
            return false;
        } finally {
            DBSource.close(insert);
            DBSource.close(delete);
            DBSource.close(update);
            DBSource.close(con);
        }
    }

    /** Writes the encoded CRL under the archive directory, in a folder of its CA. */
    public static void archiveCRL(X509CRL crl, String fileName, int idca) throws Exception {
        File folder = new File(Environment.getInstance().getCRLArchiveDirectory(), String.valueOf(idca));
        // Creates the archive and CA folders when missing; the write then replaces any file of the
        // same name.
        folder.mkdirs();
        Files.write(new File(folder, fileName).toPath(), crl.getEncoded());
        logger.info("crl archivee: " + new File(folder, fileName));
    }
}
