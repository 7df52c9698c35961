/*
 * Stand-in for the BV (PRIS template validation) library, which cannot be had:
 * the PRIS properties (category, type, service, level) a certificate or CRL is checked against.
 */
package BV.parsing;

public class PrisProperties {

    public String category;
    public String type;
    public String service;
    public int level;

    public PrisProperties(String category, String type, String service, int level) {
        this.category = category;
        this.type = type;
        this.service = service;
        this.level = level;
    }

    public String toString() {
        return "PrisProperties[category=" + category + " type=" + type + " service=" + service + " level=" + level + "]";
    }
}
