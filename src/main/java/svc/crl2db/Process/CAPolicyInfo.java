/*
 * Carries one CA's policy record as returned by DBCRLParser.getCAPolicyInfo, with plain getters
 * and setters that check no value. CRLDataProcess reads the id and DN as SNMP trap arguments, and
 * reads the policy OID, category, type, service and level to build the PRIS template check.
 * trace() renders every field on one line for logging.
 */
package svc.crl2db.Process;

public class CAPolicyInfo {

    /**
     * These six fields are package-private, so classes in svc.crl2db.Process can also read and
     * write them directly without the setters.
     */
    int idca;
    String status;
    int validity;
    int pollinterval;
    int valext;
    String dn;
    /**
     * A null or empty OID makes CRLDataProcess skip the PRIS template validation entirely.
     */
    private String oidpc;
    private String category;
    private String type;
    /**
     * Must name a static field of PPD: CRLDataProcess resolves it by reflection and falls back to
     * an empty service when the lookup fails.
     */
    private String service;
    private int niveau;

    public int getIdca() {
        return idca;
    }

    public int getPollinterval() {
        return pollinterval;
    }

    public String getStatus() {
        return status;
    }

    public String getDN() {
        return dn;
    }

    public int getValext() {
        return valext;
    }

    public int getValidity() {
        return validity;
    }

    public void setIdca(int _idca) {
        idca = _idca;
    }

    public void setPollinterval(int _pollinterval) {
        pollinterval = _pollinterval;
    }

    public void setDn(String _dn) {
        dn = _dn;
    }

    public void setStatus(String _status) {
        status = _status;
    }

    public void setValext(int _valext) {
        valext = _valext;
    }

    public void setValidity(int _validity) {
        validity = _validity;
    }

    public String trace() {
        return "idca=" + idca + " status=" + status + " validity=" + validity + " pollinterval=" + pollinterval + " valext=" + valext
                + " dn=" + dn + " oidpc=" + oidpc + " cat=" + this.category + " type=" + this.type + " serv=" + this.service + " niv=" + this.niveau;
    }

    public void setOidPC(String oidPC) {
        this.oidpc = oidPC;
    }

    public void setCategorie(String categorie) {
        this.category = categorie;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setNiveau(int niveau) {
        this.niveau = niveau;
    }

    public String getOidPC() {
        return oidpc;
    }

    public String getCategorie() {
        return category;
    }

    public String getType() {
        return type;
    }

    public String getService() {
        return service;
    }

    public int getNiveau() {
        return niveau;
    }
}
