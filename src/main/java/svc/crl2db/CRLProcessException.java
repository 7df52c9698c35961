/*
 * Checked exception carrying only a message, with no cause attached.
 */
package svc.crl2db;

public class CRLProcessException extends Exception {

    public CRLProcessException(String message) {
        super(message);
    }
}
