package svc.crl2db;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import org.apache.log4j.Logger;

import svc.common.tools.DBSource;

/**
 * Authority revocation lists (LAR): the CAs they revoke are marked revoked (status R).
 */
public class LARData {

    private static final Logger logger = Logger.getLogger(LARData.class);

    /** @return true when the LAR revokes at least one other CA of table ca */
    public static boolean processLAR(int idca, int idcrl, X509CRL crl) throws Exception {
        int revoked = 0;
        Connection con = DBSource.getFrontOfficeConnection();
        PreparedStatement s = null;
        try {
            s = con.prepareStatement("update ca set status='R' where idca=?");
            for (Map.Entry<Integer, X509Certificate> ca : CAManager.caCertificates().entrySet()) {
                if (ca.getKey() != idca && crl.isRevoked(ca.getValue())) {
                    logger.warn("LAR " + idcrl + ": l'AC " + ca.getKey() + " est revoquee");
                    s.setInt(1, ca.getKey());
                    s.execute();
                    revoked++;
                }
            }
        } finally {
            DBSource.close(s);
            DBSource.close(con);
        }
        return revoked > 0;
    }
}
