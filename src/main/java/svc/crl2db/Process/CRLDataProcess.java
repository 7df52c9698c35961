/*
 * Processes one CRL flow on its own thread: start() creates the thread and run() does the work,
 * calling noCRL when the flow status is non-zero and withCRL otherwise. withCRL reads and deletes
 * the CRL file, decides whether it is newer than the stored one, runs nested issuer, signature,
 * number, chain and indirect checks plus an optional PRIS template check, then imports into the
 * front-office database and archives. Results go to CRLDbLogMessage and SNMP traps, DBCRLParser
 * refreshes the sync date and the state of "E" requests, and remote.free(idca, idcrl) releases the
 * pair at the end of both branches and in run's error handler.
 */
package svc.crl2db.Process;

import BV.parsing.PPD;
import BV.parsing.PrisProperties;
import BV.validation.RETURN_CODE;
import BV.validation.Validation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.largecrl.asn1.x509.LoadX509LargeCRL;
import svc.common.snmp.SnmpTrapper;
import svc.common.tools.DBSource;
import svc.common.tools.NetManager;
import svc.crl2db.CRLControl;
import svc.crl2db.CRLData;
import svc.crl2db.CRLDbLogMessage;
import svc.crl2db.CRLIndirect;
import svc.crl2db.JmsCRLFlow;
import svc.crl2db.LARData;

/**
 * this class gets the X509CRL object, verifies it (issuer, signature, crl
 * number, issuer path, indirect crl extension, PRIS template), then imports
 * and archives it.
 */
public class CRLDataProcess implements Runnable {

    private static Logger logger = Logger.getLogger(CRLDataProcess.class);
    /**
     * Both flags are read once when the class loads, so the DEBUG level forced in the constructor
     * does not switch these guards on; unguarded debugMsg calls still log at the forced level.
     */
    private static final boolean WARN = logger.isEnabledFor(Level.WARN);
    private static final boolean DEBUG = logger.isDebugEnabled();
    /**
     * run() works only while the executing thread is this one, so run() invoked directly on
     * another thread does nothing.
     */
    private Thread clockThread = null;
    /**
     * Set to true at the top of the first pass, so the loop body in run() executes at most once.
     */
    boolean stopRequest = false;
    JmsCRLFlow crlflow;
    RemoteProcess remote;

    public CRLDataProcess(JmsCRLFlow _crlflow, RemoteProcess _remote) {
        // The logger is static, so this sets the level for every instance, not just this one.
        logger.setLevel(Level.DEBUG);
        logger.debug("New CRLDataProcess. Flow :" + _crlflow.toString());
        crlflow = _crlflow;
        remote = _remote;
    }

    /**
     * Must follow start(): before it, clockThread is null and the stop call throws
     * NullPointerException.
     */
    public void stop() {
        clockThread.stop();
        clockThread = null;
    }

    public void start() {
        // Creates a worker only if none is set, so a second start() call starts nothing.
        if (clockThread == null) {
            clockThread = new Thread(this, "ThreadDataProcess");
            clockThread.start();
        }
    }

    /**
     * Handles a flow with a non-zero status: refreshes the sync date, releases the pair, resets an
     * "E" request to state "E", then reports by status: -1, -2, -3 and -5 give a CRLfinder error
     * plus a trap, -4 is logged as OK, and any other non-zero status is neither logged nor
     * trapped.
     */
    private void noCRL() throws Exception {
        CAPolicyInfo allcapolicyinfo = null;
        int idca = crlflow.getIdca();
        int idcrl = crlflow.getIdcrl();
        int status = crlflow.getStatus();
        // Loaded first because both the sync update and the trap arguments need it.
        allcapolicyinfo = DBCRLParser.getCAPolicyInfo(idcrl, idca);
        if (DEBUG) {
            debugMsg("la crl n'a pas pu etre téléchargée");
        }
        if (DEBUG) {
            debugMsg("mise a jour de la date de synchronisation de liste CRL");
        }
        DBCRLParser.updateTimeParameters(allcapolicyinfo, idcrl);
        remote.free(idca, idcrl);
        if (crlflow.getReqtype().equalsIgnoreCase("E")) {
            DBCRLParser.updateStateEx(crlflow.getIdcrl(), "E");
        }
        if (status == -1 || status == -2 || status == -3 || status == -5) {
            CRLDbLogMessage.setError(idcrl, "Problème sur le CRLfinder");
            new SnmpTrapper().trap("CRLProcess", "processrecuplcr", 1, String.valueOf(allcapolicyinfo.getIdca()),
                    allcapolicyinfo.getDN());
        }
        if (status == -4) {
            CRLDbLogMessage.setOK(idcrl);
        }
    }

    /**
     * Reads the CRL from the mount directory under the flow's file name; a missing file raises
     * IOException before any stream opens.
     */
    private X509CRL getCRLX509() throws Exception {
        logger.debug("Start getCRLX509 : ca=" + crlflow.getIdca() + ",crl=" + crlflow.getIdcrl());
        X509CRL crl = null;
        String crlMountDirectory = Environment.getInstance().getMountDirectoryToFinderCrlDownload();
        File crlFile = new File(crlMountDirectory + "/" + crlflow.getCrlFileName());
        FileInputStream crlFileInputStream = null;
        BufferedInputStream bufReader = null;
        if (!crlFile.exists()) {
            throw new IOException("lecture impossible de la crl: " + crlFile.toString());
        }
        try {
            crlFileInputStream = new FileInputStream(crlFile);
            bufReader = new BufferedInputStream(crlFileInputStream);
            crl = LoadX509LargeCRL.getCrl(bufReader);
        } finally {
            if (crlFileInputStream != null) {
                crlFileInputStream.close();
            }
            if (bufReader != null) {
                bufReader.close();
            }
            // NetManager.deleteCrl runs in the finally block, so it is called whether parsing
            // succeeded or threw.
            NetManager.deleteCrl(crlFile);
        }
        logger.debug("End getCRLX509. ca=" + crlflow.getIdca() + ",crl=" + crlflow.getIdcrl());
        return crl;
    }

    /**
     * The archive name is derived only from the CRL id.
     */
    private String getCRLFileName() {
        return CRLData.giveCRLFilenameToarchive(crlflow.getIdcrl());
    }

    /**
     * Archives only when importCRL returns true, so a failed import archives nothing; idca here is
     * the policy record's id, while the flow's own CA id is passed separately.
     */
    private boolean importAndArchiveCRL(Connection con, X509CRL crl, int idca) throws Exception {
        String crlFileName = getCRLFileName();
        logger.debug("Start importAndArchiveCRL ca=" + crlflow.getIdca() + ",crl=" + crlflow.getIdcrl());
        boolean res = CRLData.importCRL(crl, idca, crlflow.getIdcrl(), crlFileName, crlflow.getIdca());
        if (res) {
            CRLData.archiveCRL(crl, crlFileName, idca);
        }
        return res;
    }

    /**
     * Runs when the flow status is 0. Each branch below ends in remote.free; an exception thrown
     * before that propagates to run(), whose handler does the cleanup.
     */
    private void withCRL() throws Exception {
        logger.debug("withCRL. Flow :" + crlflow.toString());
        int idca = crlflow.getIdca();
        int idcrl = crlflow.getIdcrl();
        String subject = crlflow.getSubject();
        X509Certificate cacert = crlflow.getCertIssuer();
        //=============================================================================
        CAPolicyInfo allcapolicyinfo = DBCRLParser.getCAPolicyInfo(idcrl, idca);
        int idcapolicyinfo = allcapolicyinfo.getIdca();
        //=======================================
        X509CRL x509tmpCrl = getCRLX509();
        //Check this update
        Date crlThisUpdate = x509tmpCrl.getThisUpdate();
        // A missing thisUpdate or nextUpdate only raises a trap; processing continues.
        if (crlThisUpdate == null) {
            new SnmpTrapper().trap("CRLProcess", "processbadthisupdate", 1, String.valueOf(allcapolicyinfo.getIdca()),
                    allcapolicyinfo.getDN());
        }
        //check next update
        Date crlNextUpdate = x509tmpCrl.getNextUpdate();
        if (crlNextUpdate == null) {
            new SnmpTrapper().trap("CRLProcess", "processnonextupdate", 1, String.valueOf(allcapolicyinfo.getIdca()),
                    allcapolicyinfo.getDN());
        }
        Timestamp oldtimethisupdate = crlflow.getThisupdate();
        // New when no previous thisUpdate is stored, otherwise only if strictly later: stored
        // 10:00 with a CRL at 10:00 gives false and the abandon branch, while 10:05 gives true.
        boolean isnewcrl = (oldtimethisupdate == null ? true : crlThisUpdate.after(oldtimethisupdate));
        boolean isex = crlflow.getReqtype().equalsIgnoreCase("E");
        // For exceptional requests the date comparison is discarded, and newness depends only on
        // whether the request exists.
        if (isex) {
            // exceptional request: the time check is replaced by the request lookup
            isnewcrl = DBCRLParser.isRequestExist(idcrl);
            if (DEBUG) {
                debugMsg("dependance de temps ignoré, cas exceptionel!!!!!");
            }
        }
        if (isnewcrl) {
            //cas d'une nouvelle crl
            if (DEBUG) {
                debugMsg("NOUVELLE CRL.....");
            }
            //========================= début vérification de la crl=====================
            if (DEBUG) {
                debugMsg("Verifications de la crl");
            }
            // All flags start false and the checks are nested, so each runs only after the
            // previous one passed; the first failure sends its own trap and leaves every later
            // flag false.
            boolean isfieldissuerOK = false;
            boolean issignedOK = false;
            boolean iscrlnumberOK = false;
            boolean isvalidpathissuerOK = false;
            boolean isfieldindirectcrlOK = false;
            //issuer field
            if (x509tmpCrl.getIssuerDN() == null) {
                new SnmpTrapper().trap("CRLProcess", "processnoissuer", 1, String.valueOf(allcapolicyinfo.getIdca()),
                        allcapolicyinfo.getDN());
            } else {
                // The CRL issuer and the CA certificate subject are compared as DN strings,
                // ignoring case.
                isfieldissuerOK = x509tmpCrl.getIssuerDN().toString().equalsIgnoreCase(cacert.getSubjectDN().toString());
                if (!isfieldissuerOK) {
                    new SnmpTrapper().trap("CRLProcess", "processbadissuer", 1, String.valueOf(allcapolicyinfo.getIdca()),
                            allcapolicyinfo.getDN());
                } else {
                    //signature verification
                    issignedOK = CRLControl.verifySignatureCRL(x509tmpCrl, idca);
                    if (issignedOK) {
                        //crl number
                        if (!isex) {
                            iscrlnumberOK = CRLControl.verifyCRLNumber(x509tmpCrl, idcrl);
                        } else {
                            iscrlnumberOK = true;
                        }
                        if (!iscrlnumberOK) {
                            new SnmpTrapper().trap("CRLProcess", "processbadcrlnumber", 1, String.valueOf(allcapolicyinfo.getIdca()),
                                    allcapolicyinfo.getDN());
                        } else {
                            //verify entire cert path used to validate the crl
                            isvalidpathissuerOK = CRLControl.verifyPathIssuer(idca);
                            if (!isvalidpathissuerOK) {
                                new SnmpTrapper().trap("CRLProcess", "processbadchain", 1, String.valueOf(allcapolicyinfo.getIdca()),
                                        allcapolicyinfo.getDN());
                            } else {
                                // Starts true, so V1 CRLs and CRLs not flagged indirect pass; only
                                // a non-V1 CRL that CRLIndirect reports as indirect must also
                                // carry a valid indirect extension.
                                isfieldindirectcrlOK = true;
                                //for indirect crl
                                if (!CRLControl.checkVersionCRL(x509tmpCrl, "V1")) {
                                    CRLIndirect ind = new CRLIndirect();
                                    if (ind.isIndirectCRL(idcrl) != 0) {
                                        if (DEBUG) {
                                            debugMsg("crl indirecte");
                                        }
                                        isfieldindirectcrlOK = CRLIndirect.validExtensionIndirectCRL(x509tmpCrl);
                                    }
                                    // close() is reached only when isIndirectCRL and
                                    // validExtensionIndirectCRL return without throwing.
                                    ind.close();
                                }
                                if (!isfieldindirectcrlOK) {
                                    new SnmpTrapper().trap("CRLProcess", "processbadindirect", 1, String.valueOf(allcapolicyinfo.getIdca()),
                                            allcapolicyinfo.getDN());
                                }
                            }
                        }
                    }
                }
            }
            // Independent of the chain above: this check runs whenever the policy OID is
            // non-empty, even if an earlier check failed, and the flag stays true when the check
            // is skipped.
            boolean isAcOidPcValidationOK = true;

            //Validation AC suivant gabarit OID PC
            if (allcapolicyinfo.getOidPC() != null && !allcapolicyinfo.getOidPC().equals("")) {
                String categorie = allcapolicyinfo.getCategorie();
                // Three stored category labels are rewritten to the spellings used in the
                // comparison below; any other value passes through unchanged.
                if (categorie.equals("Indéterminée")) {
                    categorie = "Indeterminé";
                }
                if (categorie.equals("PRISv1")) {
                    categorie = "PRIS v1";
                }
                if (categorie.equals("PRISv2")) {
                    categorie = "PRIS v2";
                }

                String servicePPD = "";
                try {
                    // The service name is resolved as a static field of PPD by reflection; if the
                    // lookup fails the stack trace is printed and the empty service is used.
                    servicePPD = PPD.class.getDeclaredField(allcapolicyinfo.getService()).get(null).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PrisProperties prop = new PrisProperties(categorie, allcapolicyinfo.getType(), servicePPD, allcapolicyinfo.getNiveau());
                Vector types = new Vector(0);
                types.add(Integer.valueOf(2));
                debugMsg("Validation de la crl suivant les prorpiétés : " + prop.toString());
                int erreurLCR = Validation.check(x509tmpCrl.getEncoded(), types, prop, new Vector());
               
                // CATEGORY_NOT_HANDLED counts as success only when the built properties carry
                // category "Indeterminé" or "PRIS v1"; with any other category, or any other
                // non-zero code, the CRL fails the template check.
                if (erreurLCR == RETURN_CODE.CATEGORY_NOT_HANDLED.getValue() && (prop.category.equals("Indeterminé") || prop.category.equals("PRIS v1"))){
                	erreurLCR = 0;
                }
                
                if (erreurLCR != 0) {
                    isAcOidPcValidationOK = false;
                    new SnmpTrapper().trap("CRLProcess", "processbadvalidation", 1, String.valueOf(allcapolicyinfo.getIdca()),
                            allcapolicyinfo.getDN());
                    // A failure also records the numeric result code in the CRL log message.
                    CRLDbLogMessage.setError(idcrl, "LCR non conforme au gabarit PRIS: " + erreurLCR);
                }
            }

            //=========================fin vérification de la crl=======================

            if (DEBUG) {
                debugMsg("isFieldIssuerOK :" + isfieldissuerOK);
                if (isfieldissuerOK) {
                    debugMsg("isSignedOK :" + issignedOK);
                    if (issignedOK) {
                        debugMsg("crlNumberOK :" + iscrlnumberOK);
                        if (iscrlnumberOK) {
                            debugMsg("isValidpathIssuerOK :" + isvalidpathissuerOK);
                            if (isvalidpathissuerOK) {
                                debugMsg("isFieldIndirectCrlOK :" + isfieldindirectcrlOK);
                                if (isAcOidPcValidationOK) {
                                    debugMsg("isAcOidPcValidationOK :" + isAcOidPcValidationOK);
                                }
                            }
                        }
                    }
                }
            }
            //=====vérifications======================
            if (issignedOK && iscrlnumberOK && isfieldissuerOK && isvalidpathissuerOK && isfieldindirectcrlOK && isAcOidPcValidationOK) {
                //début importation
                Connection pubCon = null;
                try {
                    // The connection is closed in the finally block on every outcome.
                    pubCon = DBSource.getFrontOfficeConnection();
                    boolean importsuccess = importAndArchiveCRL(pubCon, x509tmpCrl, idcapolicyinfo);
                    if (!importsuccess) {
                        // Only a failed import refreshes the sync date here; the success path of
                        // this method does not call updateTimeParameters.
                        DBCRLParser.updateTimeParameters(allcapolicyinfo, idcrl);
                    }
                    if (DEBUG) {
                        if (!importsuccess) {
                            debugMsg("ECHEC lors des procédures d'importation et d'archivage");
                        } else {
                            debugMsg("SUCCES des procédures d'importation et d'archivage");
                        }
                    }
                    if (importsuccess) {
                        new SnmpTrapper().trap("CRLProcess", "CRLProcessOK", 0, String.valueOf(allcapolicyinfo.getIdca()),
                                allcapolicyinfo.getDN());
                        CRLDbLogMessage.setOK(idcrl);
                    } else {
                        CRLDbLogMessage.setError(idcrl, "Problème injection");
                    }
                    if (importsuccess) {
                        // LAR processing follows only a successful import, when the flow subject
                        // is "A" or CRLControl identifies the CRL as an LAR; its result is only
                        // logged.
                        if (subject.equalsIgnoreCase("A") || CRLControl.isLAR(x509tmpCrl)) {
                            if (DEBUG) {
                                debugMsg("LAR: vérification de la présence des AC dans la crl");
                            }
                            boolean processok = LARData.processLAR(idcapolicyinfo, idcrl, x509tmpCrl);
                            if (DEBUG) {
                                if (processok) {
                                    debugMsg("LAR: La crl contient des AC !");
                                }
                            }
                        }
                    }
                    // Exceptional requests end in state "T" after a successful import and go back
                    // to "E" otherwise.
                    if (crlflow.getReqtype().equalsIgnoreCase("E")) {
                        if (importsuccess) {
                            DBCRLParser.updateStateEx(crlflow.getIdcrl(), "T");
                        } else {
                            DBCRLParser.updateStateEx(crlflow.getIdcrl(), "E");
                        }
                    }
                } catch (Exception e) {
                    logger.error(crlflow.getIdca() + " Echec importation/archivage", e);
                    DBCRLParser.updateTimeParameters(allcapolicyinfo, idcrl);
                    if (crlflow.getReqtype().equalsIgnoreCase("E")) {
                        DBCRLParser.updateStateEx(crlflow.getIdcrl(), "E");
                    }
                    new SnmpTrapper().trap("CRLProcess", "processmajlcr", 1, String.valueOf(allcapolicyinfo.getIdca()),
                            allcapolicyinfo.getDN());
                } finally {
                    DBSource.close(pubCon);
                }
                //fin importation
            } else {
                //debut pas de verification
                if (WARN) {
                    logger.warn(crlflow.getIdca() + " WARNING : crl rejeté (echec de verification). Mise"
                            + " a jour de la date de synchronisation");
                }
                DBCRLParser.updateTimeParameters(allcapolicyinfo, idcrl);
                if (crlflow.getReqtype().equalsIgnoreCase("E")) {
                    DBCRLParser.updateStateEx(crlflow.getIdcrl(), "E");
                }
                CRLDbLogMessage.setError(idcrl, "LCR non conforme");
                new SnmpTrapper().trap("CRLProcess", "processlcrnonconforme", 1, String.valueOf(allcapolicyinfo.getIdca()),
                        allcapolicyinfo.getDN());
                //fin d'echec =======================
            }
            //==========================================================================
        } else {
            //mettre ajour de la date de modification Abandon
            if (DEBUG) {
                debugMsg("CRL EXISTANTE, ABANDON. Mise a jour de la date de synchronisation");
            }
            CRLDbLogMessage.setOK(idcrl);
            DBCRLParser.updateTimeParameters(allcapolicyinfo, idcrl);
            if (crlflow.getReqtype().equalsIgnoreCase("E")) {
                DBCRLParser.updateStateEx(crlflow.getIdcrl(), "E");
            }

        }
        // Reached after every branch unless an exception escaped earlier.
        remote.free(idca, idcrl);
    }

    /**
     * Runs the body at most once. An exception from noCRL or withCRL lands in the handler, which
     * reloads the policy, refreshes the sync date, releases the pair and resets an "E" request,
     * because a throw inside those methods can skip their own cleanup.
     */
    public void run() {
        if (DEBUG) {
            debugMsg("debut du traitement des données de la crl");
        }
        Thread thisThread = Thread.currentThread();
        while ((clockThread == thisThread) && (!(stopRequest))) {
            try {
                stopRequest = true;
                int status = crlflow.getStatus();
                if (DEBUG) {
                    debugMsg("code de retour =" + status);
                }
                if (status != 0) {
                    noCRL();
                } else {
                    withCRL();
                }
            } catch (Exception e) {
                stopRequest = true;
                logger.error(crlflow.getIdca() + " erreur de traitement ", e);
                CAPolicyInfo allcapolicyinfo = null;
                int idca = crlflow.getIdca();
                int idcrl = crlflow.getIdcrl();
                allcapolicyinfo = DBCRLParser.getCAPolicyInfo(idcrl, idca);
                DBCRLParser.updateTimeParameters(allcapolicyinfo, idcrl);
                remote.free(idca, idcrl);
                if (crlflow.getReqtype().equalsIgnoreCase("E")) {
                    DBCRLParser.updateStateEx(crlflow.getIdcrl(), "E");
                }
            }
        }
        if (DEBUG) {
            debugMsg("fin du traitement des données de la crl");
        }
    }

    /**
     * Prefixes each message with the CA and CRL ids so that output from concurrent flow threads
     * can be told apart.
     */
    public void debugMsg(String msg) {
        logger.debug("Th Data." + "PID:" + crlflow.getIdca() + "_" + crlflow.getIdcrl() + " :" + msg);
    }
}
