/*
 * Stand-in for the BV (PRIS template validation) library, which cannot be had.
 * It checks a CRL (type 2) against the PRIS v2 template: v2, a nextUpdate, a CRL number
 * and an authority key identifier. Other categories are not handled.
 */
package BV.validation;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Vector;

import BV.parsing.PrisProperties;

public class Validation {

    private static final Integer TYPE_CRL = Integer.valueOf(2);
    private static final String OID_CRL_NUMBER = "2.5.29.20";
    private static final String OID_AUTHORITY_KEY_IDENTIFIER = "2.5.29.35";

    /**
     * @return 0 when the encoded object meets the template of props, else the code of the first rule broken
     *         (its message added to errors)
     */
    public static int check(byte[] encoded, Vector types, PrisProperties props, Vector errors) {
        if (!"PRIS v2".equals(props.category)) {
            return RETURN_CODE.CATEGORY_NOT_HANDLED.getValue();
        }
        if (!types.contains(TYPE_CRL)) {
            return RETURN_CODE.OK.getValue();
        }
        RETURN_CODE code;
        try {
            X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(encoded));
            if (crl.getVersion() != 2) {
                code = RETURN_CODE.CRL_NOT_V2;
            } else if (crl.getNextUpdate() == null) {
                code = RETURN_CODE.CRL_NO_NEXT_UPDATE;
            } else if (crl.getExtensionValue(OID_CRL_NUMBER) == null) {
                code = RETURN_CODE.CRL_NO_CRL_NUMBER;
            } else if (crl.getExtensionValue(OID_AUTHORITY_KEY_IDENTIFIER) == null) {
                code = RETURN_CODE.CRL_NO_AUTHORITY_KEY_IDENTIFIER;
            } else {
                return RETURN_CODE.OK.getValue();
            }
        } catch (Exception e) {
            code = RETURN_CODE.UNREADABLE;
        }
        errors.add(code.name());
        return code.getValue();
    }
}
