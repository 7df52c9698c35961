/*
 * Opens JDBC connections to two databases whose URL and credentials come from Environment, and
 * closes connections, statements and result sets quietly. Every getter call makes a new
 * connection, which the caller then owns and must close. A failed open is logged and yields null,
 * so callers have to test for null.
 */
package svc.common.tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;

/**
 * JDBC connections to the back office and front office databases named in the settings.
 */
public class DBSource {

    private static final Logger logger = Logger.getLogger(DBSource.class);

    public static Connection getBackOfficeConnection() {
        Environment env = Environment.getInstance();
        return connect(env.getBackOfficeUrl(), env.getBackOfficeUser(), env.getBackOfficePassword());
    }

    public static Connection getFrontOfficeConnection() {
        Environment env = Environment.getInstance();
        return connect(env.getFrontOfficeUrl(), env.getFrontOfficeUser(), env.getFrontOfficePassword());
    }

    /** A new connection, or null (logged) when it cannot be opened. */
    private static Connection connect(String url, String user, String password) {
        try {
            return DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            logger.error("connexion impossible a " + url, e);
            return null;
        }
    }

    public static void close(Connection con) {
        try {
            // Null is accepted so callers can close whatever was opened from a finally block; a
            // failure to close is logged at warn and not rethrown, so the remaining closes still
            // run.
            if (con != null) con.close();
        } catch (SQLException e) {
            logger.warn("close connection", e);
        }
    }

    public static void close(Statement s) {
        try {
            if (s != null) s.close();
        } catch (SQLException e) {
            logger.warn("close statement", e);
        }
    }

    public static void close(ResultSet r) {
        try {
            if (r != null) r.close();
        } catch (SQLException e) {
            logger.warn("close resultset", e);
        }
    }
}
