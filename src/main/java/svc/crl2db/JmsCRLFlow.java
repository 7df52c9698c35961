/*
 * Serializable message object that carries one CRL download request and its answer. The request
 * part names the CA, the CRL, its URL, its dates, grace and sleep settings, and the issuer
 * certificate. The answer part holds a status, the downloaded file name and a request id. Fields
 * are package-private and reached through setters and getters, and toString renders every field on
 * one line for logs.
 */
package svc.crl2db;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;

/**
 * The message exchanged with the CRLFinder: crl2db sends the CRL to download,
 * the CRLFinder answers with the downloaded file name and a status (0: downloaded).
 */
public class JmsCRLFlow implements Serializable {

    /**
     * Both ends of the exchange must use a class with this same value, or deserialization fails
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    String reqtype;
    /**
     * The grace and sleep values have setters but no getters; within this class, only toString
     * reads them.
     */
    int graceafter;
    int gracebefore;
    int sleepinterval;
    int idca;
    int idcrl;
    String url;
    Timestamp thisupdate;
    Timestamp nextupdate;
    Timestamp nextpoll;
    /**
     * Serialized with the rest of the message; X509Certificate is serializable through its encoded
     * form.
     */
    X509Certificate certIssuer;
    String subject;
    String certnum;
    // set by the CRLFinder
    int status;
    String crlFileName;
    String requestId;

    public String getReqtype() {
        return reqtype;
    }

    public void setReqtype(String _reqtype) {
        reqtype = _reqtype;
    }

    public void setGraceafter(int _graceafter) {
        graceafter = _graceafter;
    }

    public void setGracebefore(int _gracebefore) {
        gracebefore = _gracebefore;
    }

    public void setSleepinterval(int _sleepinterval) {
        sleepinterval = _sleepinterval;
    }

    public int getIdca() {
        return idca;
    }

    public void setIdca(int _idca) {
        idca = _idca;
    }

    public int getIdcrl() {
        return idcrl;
    }

    public void setIdcrl(int _idcrl) {
        idcrl = _idcrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String _url) {
        url = _url;
    }

    public Timestamp getThisupdate() {
        return thisupdate;
    }

    public void setThisupdate(Timestamp _thisupdate) {
        thisupdate = _thisupdate;
    }

    /**
     * Like the grace values, nextupdate and certnum are write-only here apart from toString.
     */
    public void setNextupdate(Timestamp _nextupdate) {
        nextupdate = _nextupdate;
    }

    public Timestamp getNextpoll() {
        return nextpoll;
    }

    public void setNextpoll(Timestamp _nextpoll) {
        nextpoll = _nextpoll;
    }

    public X509Certificate getCertIssuer() {
        return certIssuer;
    }

    public void setCertIssuer(X509Certificate _certIssuer) {
        certIssuer = _certIssuer;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String _subject) {
        subject = _subject;
    }

    public void setCertnum(String _certnum) {
        certnum = _certnum;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int _status) {
        status = _status;
    }

    public String getCrlFileName() {
        return crlFileName;
    }

    public void setCrlFileName(String _crlFileName) {
        crlFileName = _crlFileName;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String _requestId) {
        requestId = _requestId;
    }

    public String toString() {
        // Prints only the issuer certificate's subject, or null when unset, rather than the whole
        // certificate.
        return "JmsCRLFlow[reqtype=" + reqtype + " idca=" + idca + " idcrl=" + idcrl + " url=" + url
                + " subject=" + subject + " certnum=" + certnum + " thisupdate=" + thisupdate
                + " nextupdate=" + nextupdate + " nextpoll=" + nextpoll + " gracebefore=" + gracebefore
                + " graceafter=" + graceafter + " sleepinterval=" + sleepinterval
                + " certIssuer=" + (certIssuer == null ? null : certIssuer.getSubjectX500Principal())
                + " status=" + status + " crlFileName=" + crlFileName + " requestId=" + requestId + "]";
    }
}
