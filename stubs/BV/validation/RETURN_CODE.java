/*
 * Stand-in for the BV (PRIS template validation) library, which cannot be had:
 * the codes that Validation.check returns (0: valid).
 */
package BV.validation;

public enum RETURN_CODE {
    OK(0),
    CATEGORY_NOT_HANDLED(1),
    UNREADABLE(2),
    CRL_NOT_V2(10),
    CRL_NO_NEXT_UPDATE(11),
    CRL_NO_CRL_NUMBER(12),
    CRL_NO_AUTHORITY_KEY_IDENTIFIER(13);

    private final int value;

    RETURN_CODE(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
