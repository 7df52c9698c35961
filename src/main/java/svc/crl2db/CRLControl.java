/*
 * Checks a downloaded CRL in several ways: its signature against a CA's key, its CRL number
 * against the last stored one, its version, and whether it is an authority revocation list. It
 * also checks the CA's certification path through the certificates of table ca. The signature and
 * path checks reload all CA certificates from the database on each call and report failures as
 * false rather than throwing. The extension helpers unwrap raw extension bytes into ASN.1 objects
 * and are shared with CRLData and CRLIndirect.
 */
package svc.crl2db;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;

import svc.common.tools.DBSource;

/**
 * The checks of a downloaded CRL against its CA.
 */
public class CRLControl {

    private static final Logger logger = Logger.getLogger(CRLControl.class);

    /** The CRL verifies with the public key of CA idca's certificate. */
    public static boolean verifySignatureCRL(X509CRL crl, int idca) {
        try {
            // An idca with no readable certificate gives null here; the resulting exception is
            // caught below and yields false.
            X509Certificate cacert = CAManager.caCertificates().get(idca);
            crl.verify(cacert.getPublicKey());
            return true;
        } catch (Exception e) {
            logger.warn("signature de la crl invalide pour l'AC " + idca + ": " + e);
            return false;
        }
    }

    /** A CRL with a CRL number carries one greater than the last one stored for idcrl. */
    public static boolean verifyCRLNumber(X509CRL crl, int idcrl) throws Exception {
        // A CRL without the CRL number extension skips the database check entirely and passes.
        BigInteger number = getCRLNumber(crl);
        if (number == null) {
            return true;
        }
        Connection con = DBSource.getFrontOfficeConnection();
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            s = con.prepareStatement("select crlnumber from crl where idcrl=?");
            s.setInt(1, idcrl);
            r = s.executeQuery();
            BigDecimal last = r.next() ? r.getBigDecimal("crlnumber") : null;
            // A missing row or a null stored number passes. Otherwise the new number must be
            // strictly greater, so a stored 41 accepts 42 but rejects 41.
            boolean ok = last == null || number.compareTo(last.toBigInteger()) > 0;
            if (!ok) {
                logger.warn("numero de crl " + number + " non superieur au dernier (" + last + ") pour la crl " + idcrl);
            }
            return ok;
        } finally {
            DBSource.close(r);
            DBSource.close(s);
            DBSource.close(con);
        }
    }

    /**
     * The chain from CA idca's certificate up to a self-signed certificate, each issuer
     * found among the certificates of table ca, every signature and validity verified.
     */
    public static boolean verifyPathIssuer(int idca) {
        try {
            Map<Integer, X509Certificate> cas = CAManager.caCertificates();
            X509Certificate cert = cas.get(idca);
            // The depth bound allows at most size+1 steps, so an issuer cycle that never reaches a
            // self-signed certificate ends the loop and returns false instead of looping forever.
            for (int depth = 0; cert != null && depth <= cas.size(); depth++) {
                cert.checkValidity();
                X509Certificate issuer = null;
                for (X509Certificate candidate : cas.values()) {
                    // The first certificate whose subject equals the issuer name is taken; other
                    // candidates with the same subject are not tried.
                    if (candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                        issuer = candidate;
                        break;
                    }
                }
                if (issuer == null) {
                    logger.warn("emetteur introuvable: " + cert.getIssuerX500Principal());
                    return false;
                }
                cert.verify(issuer.getPublicKey());
                // Reached only after verify succeeded: a certificate that is its own issuer is the
                // self-signed root that ends the chain.
                if (issuer.equals(cert)) {
                    return true;
                }
                cert = issuer;
            }
        } catch (Exception e) {
            logger.warn("chemin de certification invalide pour l'AC " + idca + ": " + e);
        }
        return false;
    }

    /** The CRL's version is the one named ("V1", "V2"). */
    public static boolean checkVersionCRL(X509CRL crl, String version) {
        // getVersion gives 1 or 2, so a version 2 CRL matches "V2" or "v2".
        return ("V" + crl.getVersion()).equalsIgnoreCase(version);
    }

    /** The CRL is an authority revocation list: its issuing distribution point says onlyContainsCACerts. */
    public static boolean isLAR(X509CRL crl) throws IOException {
        IssuingDistributionPoint idp = getIssuingDistributionPoint(crl);
        return idp != null && idp.onlyContainsCACerts();
    }

    static IssuingDistributionPoint getIssuingDistributionPoint(X509CRL crl) throws IOException {
        ASN1Primitive value = getExtension(crl, Extension.issuingDistributionPoint);
        return value == null ? null : IssuingDistributionPoint.getInstance(value);
    }

    static BigInteger getCRLNumber(X509CRL crl) throws IOException {
        ASN1Primitive value = getExtension(crl, Extension.cRLNumber);
        return value == null ? null : ASN1Integer.getInstance(value).getValue();
    }

    private static ASN1Primitive getExtension(X509CRL crl, ASN1ObjectIdentifier oid) throws IOException {
        byte[] value = crl.getExtensionValue(oid.getId());
        // getExtensionValue returns the value still wrapped in a DER OCTET STRING, so it is
        // unwrapped before the inner structure is parsed.
        return value == null ? null : ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(value).getOctets());
    }
}
