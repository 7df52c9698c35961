/*
 * Holds the state of one CRL job: the issuer and CRL ids, a state string, its CRLParams, and a
 * deadline timestamp that stays null until setBlockmaxtime is called.
 */
package svc.crl2db.Process;

import java.sql.Timestamp;
import java.util.Date;

import svc.common.environment.Environment;
import svc.crl2db.CRLParams;

public class CProcess {

    int id_crl_issuer;
    int id_crl;
    String state;
    CRLParams crlparams;
    Timestamp blockmaxtime;

    /**
     * Leaves the ids at 0 and the other fields null until the setters fill them.
     */
    public CProcess() {
    }

    public CProcess(int _id_crl_issuer, int _id_crl, String _state, CRLParams _crlparams) {
        id_crl_issuer = _id_crl_issuer;
        id_crl = _id_crl;
        state = _state;
        crlparams = _crlparams;
    }

    /**
     * The deadline is now plus the sum of both JMS latencies and both CRL grace periods from
     * Environment, all added as milliseconds because Timestamp takes epoch millis; e.g. latencies
     * 1000 and 500 with graces 2000 and 3000 give now + 6500 ms.
     */
    public void setBlockmaxtime() {
        Date date = new Date();
        int jmsLatencyBefore = Environment.getInstance().getJMSLatencyBefore();
        int jmsLatencyAfter = Environment.getInstance().getJMSLatencyAfter();
        int durationBeforeLatency = jmsLatencyBefore + Environment.getInstance().getCRLGraceBefore() + Environment.getInstance().getCRLGraceAfter();
        blockmaxtime = new Timestamp(date.getTime() + durationBeforeLatency + jmsLatencyAfter);
    }

    public Timestamp getBlockmaxtime() {
        return blockmaxtime;
    }

    public int getId_crl() {
        return id_crl;
    }

    public int getId_crl_issuer() {
        return id_crl_issuer;
    }

    public void setId_crl(int _id_crl) {
        id_crl = _id_crl;
    }

    public void setId_crl_issuer(int _id_crl_issuer) {
        id_crl_issuer = _id_crl_issuer;
    }

    public String getState() {
        return state;
    }

    public void setState(String _state) {
        state = _state;
    }

    public CRLParams getCrlparams() {
        return crlparams;
    }

    public void setCrlparams(CRLParams _crlparams) {
        crlparams = _crlparams;
    }

} // end of class CProcess
