/*
 * Plain holder for one CRL's collection settings, filled by setters and read by getters. Its
 * fields are package-private, so code in svc.crl2db may also read them directly.
 */
package svc.crl2db;

import java.sql.Timestamp;

/**
 * Parameters of a CRL to collect, as read from the database.
 */
public class CRLParams {

    /** request type of a CRL collected on its nextpoll (E: exceptional request) */
    public static final String REQUEST_NOMINAL = "N";

    int id_crl;
    int id_crl_issuer;
    String url;
    String version;
    String subject;
    String type;
    /**
     * Dates of the last stored CRL and the time of the next collection; any may be null, which the
     * accessors pass through unchanged.
     */
    Timestamp this_update;
    Timestamp next_update;
    Timestamp next_poll;
    String request_type;
    byte[] certData;
    String certnum;

    public int getId_crl() {
        return id_crl;
    }

    public void setId_crl(int _id_crl) {
        id_crl = _id_crl;
    }

    public int getId_crl_issuer() {
        return id_crl_issuer;
    }

    public void setId_crl_issuer(int _id_crl_issuer) {
        id_crl_issuer = _id_crl_issuer;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String _url) {
        url = _url;
    }

    /**
     * Version and type have no getters; within this class they are only written.
     */
    public void setVersion(String _version) {
        version = _version;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String _subject) {
        subject = _subject;
    }

    public void setType(String _type) {
        type = _type;
    }

    public Timestamp getThis_update() {
        return this_update;
    }

    public void setThis_update(Timestamp _this_update) {
        this_update = _this_update;
    }

    public Timestamp getNext_update() {
        return next_update;
    }

    public void setNext_update(Timestamp _next_update) {
        next_update = _next_update;
    }

    public Timestamp getNext_poll() {
        return next_poll;
    }

    public void setNext_poll(Timestamp _next_poll) {
        next_poll = _next_poll;
    }

    public String getRequest_type() {
        return request_type;
    }

    public void setRequest_type(String _request_type) {
        request_type = _request_type;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show through in this object.
     */
    public byte[] getCertData() {
        return certData;
    }

    public void setCertData(byte[] _certData) {
        certData = _certData;
    }

    public String getCertnum() {
        return certnum;
    }

    public void setCertnum(String _certnum) {
        certnum = _certnum;
    }
}
