package svc.common.largecrl.asn1.x509;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

public class LoadX509LargeCRL {

    /** The CRL read from the stream, DER or PEM. */
    public static X509CRL getCrl(InputStream in) throws GeneralSecurityException {
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
    }
}
