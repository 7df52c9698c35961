/*
 * Appends a timestamped state row to crllog for a CRL: IN PROGRESS, OK, or ERROR with a message.
 * Each call uses its own connection in auto-commit mode. Logging never throws: a missing
 * connection returns silently after DBSource has logged it, and an insert failure is logged here.
 */
package svc.crl2db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import svc.common.tools.DBSource;

/**
 * The log of each CRL's collection in the database (table crllog): a dated line
 * per step, the newest being the CRL's current state.
 */
public class CRLDbLogMessage {

    private static final Logger logger = Logger.getLogger(CRLDbLogMessage.class);

    public static void setInProgress(int idcrl) {
        log(idcrl, "IN PROGRESS", null);
    }

    public static void setOK(int idcrl) {
        log(idcrl, "OK", null);
    }

    public static void setError(int idcrl, String message) {
        log(idcrl, "ERROR", message);
    }

    private static void log(int idcrl, String state, String message) {
        Connection con = DBSource.getFrontOfficeConnection();
        if (con == null) {
            return;
        }
        PreparedStatement s = null;
        try {
            s = con.prepareStatement("insert into crllog (idcrl, logdate, state, message) values (?, ?, ?, ?)");
            s.setInt(1, idcrl);
            // The time comes from this JVM's clock, not the database's.
            s.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            s.setString(3, state);
            // Null for the IN PROGRESS and OK states, which carry no message.
            s.setString(4, message);
            s.execute();
        } catch (SQLException e) {
            logger.error("journal de la crl " + idcrl + " (" + state + ")", e);
        } finally {
            DBSource.close(s);
            DBSource.close(con);
        }
    }
}
