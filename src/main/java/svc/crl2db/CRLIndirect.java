package svc.crl2db;

import java.io.IOException;
import java.security.cert.X509CRL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bouncycastle.asn1.x509.IssuingDistributionPoint;

import svc.common.tools.DBSource;

/**
 * Indirect CRLs: the flag stored for each CRL, and the extension that an indirect CRL must carry.
 */
public class CRLIndirect {

    private Connection con;

    public CRLIndirect() {
        con = DBSource.getFrontOfficeConnection();
    }

    /** The CRL's indirect flag as stored (0 for a direct CRL). */
    public int isIndirectCRL(int idcrl) throws SQLException {
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            s = con.prepareStatement("select indirect from crl where idcrl=?");
            s.setInt(1, idcrl);
            r = s.executeQuery();
            return r.next() ? r.getInt("indirect") : 0;
        } finally {
            DBSource.close(r);
            DBSource.close(s);
        }
    }

    /** The CRL's issuing distribution point says indirectCRL. */
    public static boolean validExtensionIndirectCRL(X509CRL crl) throws IOException {
        IssuingDistributionPoint idp = CRLControl.getIssuingDistributionPoint(crl);
        return idp != null && idp.isIndirectCRL();
    }

    public void close() {
        DBSource.close(con);
    }
}
