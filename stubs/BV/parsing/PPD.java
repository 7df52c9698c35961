/*
 * Stand-in for the BV (PRIS template validation) library, which cannot be had:
 * the services of a certification policy, named as the column ca.service stores them.
 */
package BV.parsing;

public class PPD {

    public static final String AUTHENTIFICATION = "Authentification";
    public static final String SIGNATURE = "Signature";
    public static final String CONFIDENTIALITE = "Confidentialite";
    public static final String CACHET = "Cachet";
}
