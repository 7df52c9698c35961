/*
 * Polls the back-office database for CRL records, sends each CRL that is due to a finder module
 * over JMS, and passes the finder's replies to a separate data-processing step. The constructor
 * opens the database connection, loads the timing values, checks the shared download directory and
 * builds the JMS session. start then runs a loop on its own thread. On each pass the loop rebuilds
 * the in-memory process list from the database, releases entries whose reply deadline has passed,
 * and sends requests for free entries whose poll time has come. Each entry, keyed by issuer id and
 * CRL id, is FREE or RUN: sending marks it RUN, and a reply, a send failure or a timeout marks it
 * FREE again.
 */
package svc.crl2db.Process;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.snmp.SnmpTrapper;
import svc.common.tools.ClientBasicConfigurator;
import svc.common.tools.DBSource;
import svc.crl2db.CAManager;
import svc.crl2db.CRLDbLogMessage;
import svc.crl2db.CRLParams;
import svc.crl2db.CRLProcessException;
import svc.crl2db.JmsCRLFlow;

/**
 * Cette classe permet la lecture de la base de données des Crl, puis elle
 * choisit les CRLs qui ont besoin d'être téléchargées vers le serveur CRL
 */

public class CRLProcess implements Runnable
{
    /**
     * Status des CRLs
     */
    private static final String CPROCESS_FREE = "FREE";
    private static final String CPROCESS_RUN = "RUN";
    private static final Logger logger = Logger.getLogger(CRLProcess.class);
    /**
     * The level flags are read once when the class loads, so changing the log level later does not
     * change which messages are built.
     */
    private static final boolean DEBUG = logger.isDebugEnabled();
    private static final boolean WARN = logger.isEnabledFor(Level.WARN);
    private static final boolean INFO = logger.isInfoEnabled();
    /**
     * Table contanant processus
     */

    private Vector v_process = new Vector();

    /**
     * Threads associe a ce processus
     */
    private Thread clockThread = null;

    /**
     * connexion a la base de données
     */
    private Connection dbCon;

    /**
     * timing :
     */
    private int jmslatencybefore;
    private int jmslatencyafter;
    private int gracebefore;
    private int graceafter;
    /**
     * Sum of the earlier grace delay and the earlier JMS latency, set in
     * loadExternalCRLTimeParameters; verify sends a request this much ahead of each next poll
     * time.
     */
    private long delay;

    /**
     * Passed to the finder inside every request; it is separate from sleep, which paces this
     * class's own loop.
     */
    private int sleepinterval;

    public String JAVA_NAMING_FACTORY_INITIAL = "java.naming.factory.initial";
    public String JAVA_NAMING_FACTORY_URL_PKG = "java.naming.factory.url.pkgs";
    public String JAVA_NAMING_PROVIDER_URL = "java.naming.provider.url";
    QueueConnection jmsCon; // connection JMS
    QueueSession session; // session de dialogue
    Queue queResponse; // reception de la reponse
    /**
     * Requests go to queue/B, and replies come back on queResponse, which each request names as
     * its reply-to destination.
     */
    Queue queSend; // envoi de requete au finder
    QueueReceiver recv;
    QueueSender send;
    /**
     * Pause in milliseconds between passes of run; it is read from Environment when the object is
     * built, before the constructor body runs.
     */
    int sleep = Environment.getInstance().getCRLProcessSleeping();

    /**
     * Crée un objet CRLProcess
     */

    public CRLProcess() throws Exception
    {
        if (DEBUG) logger.debug("initialisation CRLProcess");
        // The order matters: delay must be set by loadExternalCRLTimeParameters before verify uses
        // it. A failure in any step aborts construction, so a half-initialised object is never
        // returned.
        openConnexion();
        loadExternalCRLTimeParameters();
        checkMountDirectoryToFinder();
        setupPTP();
        if (DEBUG) logger.debug("CRLProcess initialisé");
    }

    /**
     * Builds the JNDI context from Environment settings, looks up the connection factory and both
     * queues, and opens one non-transacted, auto-acknowledged session that both sends and
     * receives. A JNDI or JMS failure raises an SNMP trap at level 2 and is rethrown as
     * CRLProcessException; the OK trap at level 0 is sent only when setup succeeds.
     */
    public void setupPTP() throws CRLProcessException
    {
        try
        {
            if (INFO) logger.info("Initialisation de la connexion point a point avec le module CRLFinder");
            Properties prop = new Properties();
            prop.put(JAVA_NAMING_FACTORY_INITIAL, Environment.getInstance().getJMSJavaNamingInitialFactory());
            prop.put(JAVA_NAMING_FACTORY_URL_PKG, Environment.getInstance().getJMSJavaNamingFactoryUrlPkg());
            String providerUrl = Environment.getInstance().getJMSJavaNamingProviderUrl();
            if (DEBUG) logger.debug("adresse du module Finder: " + providerUrl);
            prop.put(JAVA_NAMING_PROVIDER_URL, providerUrl);

            InitialContext ctx = new InitialContext(prop);
            if (DEBUG) logger.debug("initialisation du context...");
            // The factory is looked up under the fixed JNDI name ConnectionFactory, while the
            // reply queue's JNDI name comes from Environment.
            QueueConnectionFactory qcf = (QueueConnectionFactory) ctx.lookup("ConnectionFactory");
            if (DEBUG) logger.debug("context initialisé avec succes");
            jmsCon = qcf.createQueueConnection();
            if (DEBUG) logger.debug("établissement des connexions aux queues JMS Reponse et B");
            String JNDIRESPONSEQUE = Environment.getInstance().getResponseQueue();

            queResponse = (Queue) ctx.lookup(JNDIRESPONSEQUE);
            queSend = (Queue) ctx.lookup("queue/B");

            session = jmsCon.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
            if (DEBUG) logger.debug("ouverture d'une session...");
            // Starting the connection enables delivery, so replies reach CRLListener as soon as it
            // is registered below.
            jmsCon.start();
            if (DEBUG) logger.debug("ouverture des connexions aux files " + JNDIRESPONSEQUE + " et B du module CRLFinder");

            if (DEBUG) logger.debug("Création : réception sur la file " + JNDIRESPONSEQUE);
            recv = session.createReceiver(queResponse);
            if (DEBUG) logger.debug("positionnement de l'ecouteur de la file " + JNDIRESPONSEQUE);
            // The listener keeps a reference to this object so that reply handling can free
            // entries in v_process.
            recv.setMessageListener(new CRLListener(this));
            if (DEBUG) logger.debug("Création : envoie sur la file B");
            send = session.createSender(queSend);

        }
        catch (NamingException e)
        {
            logger.error("erreur JNDI", e);
            new SnmpTrapper().trap("CRLProcess", "processconnexioncrlfind", 2);

            throw new CRLProcessException("erreur JNDI lors de l'initialisation du point à point JMS :" + e.getMessage());

        }
        catch (JMSException e)
        {
            logger.error("erreur JMS", e);
            new SnmpTrapper().trap("CRLProcess", "processconnexioncrlfind", 2);
            throw new CRLProcessException("erreur JMS lors de l'initialisation du point à point JMS :" + e.getMessage());
        }
        new SnmpTrapper().trap("CRLProcess", "processconnexioncrlfindOK", 0);

    }
    
    /**
     * Checks only that the configured path exists, not that it is a directory or writable; a
     * missing path aborts construction with IOException.
     */
    private void checkMountDirectoryToFinder() throws IOException {
        String mount = Environment.getInstance().getMountDirectoryToFinderCrlDownload();
        File mountf = new File(mount);
        if(!mountf.exists()){
            logger.error("Impossible d'atteindre le repertoire:" + mountf.toString());
            throw new IOException("Impossible d'atteindre le repertoire:" + mountf.toString());
        }
    }

    /**
     * Sends the request and returns at once; nothing is received here despite the name, because
     * the reply is handled later by CRLListener.onMessage. The reply-to header tells the finder
     * where to answer.
     */
    public void sendRecvAsync(JmsCRLFlow flow) throws JMSException, NamingException, InterruptedException
    {
        if (DEBUG) logger.debug("requette jms en cours....");
        ObjectMessage obmsg = session.createObjectMessage(flow);
        obmsg.setJMSReplyTo(queResponse);
        send.send(obmsg);
        if (DEBUG) logger.debug("requette jms envoyé,attente de la reponse....");

    }

    /**
     * Charger les parametres de temps externes.
     */
    private void loadExternalCRLTimeParameters()
    {
        if (DEBUG) logger.debug("chargement des parametres de temps externes");
        jmslatencybefore = Environment.getInstance().getJMSLatencyBefore();
        jmslatencyafter = Environment.getInstance().getJMSLatencyAfter();
        gracebefore = Environment.getInstance().getCRLGraceBefore();
        graceafter = Environment.getInstance().getCRLGraceAfter();
        sleepinterval = Environment.getInstance().getCRLSleepInterval();
        if (DEBUG)
        {
            logger.debug("temps jms de latence anterieur: " + Integer.toString(jmslatencybefore));
            logger.debug("temps jms de latence ulterieur: " + Integer.toString(jmslatencyafter));
            logger.debug("delai de grace anterieur: " + Integer.toString(gracebefore));
            logger.debug("delai de grace ulterieur: " + Integer.toString(graceafter));
            logger.debug("intervalle de sommeil du finder: " + Integer.toString(sleepinterval));
        }
        // The cast comes before the addition, so the sum is done in long arithmetic. Example:
        // gracebefore 30000 and jmslatencybefore 20000 give delay 50000, so with the millisecond
        // arithmetic in verify a CRL is launched 50 seconds before its next poll.
        delay = (long) gracebefore + jmslatencybefore;

    }

    /**
     * Demarrer le processus de traitement des CRL. Cette fonction crée le threads
     * et lance le processus
     */
    public void start()
    {
        if (DEBUG) logger.debug("démarrage du module CRLProcess");
        // A second call while the thread exists does nothing, so only one polling thread runs per
        // object.
        if (clockThread == null)
        {
            clockThread = new Thread(this, "ThreadCRLProcess");
            clockThread.start();
        }

    }

    /**
     * ouvre la connexion au backoffice
     */
    private void openConnexion() throws CRLProcessException
    {
        // Also called from updateProcessList when the connection is missing or closed, so each
        // successful reopen sends another OK trap.
        this.dbCon = DBSource.getBackOfficeConnection();
        if (this.dbCon == null)
            throw new CRLProcessException("ERROR : impossible d'établir la connexion avec la base de donnée");
            else
            new SnmpTrapper().trap("BDbackoffice","BDbackofficeOK",0);
    }


    /**
     * Arrêter le processus de traitement des CRLs
     */
    public void stop()
    {
        if (INFO) logger.info("arret du module CRLProcess...");
        freePTP();
        if (DEBUG) logger.debug("fermeture de la connexion a la base de donnée");
        DBSource.close(this.dbCon);
        if (DEBUG) logger.debug("arret du thread CRLProcess");
        clockThread.stop();
        clockThread = null;
        if (DEBUG) logger.debug("CRLProcess arreté...goodbye");
    }

    /**
     * fermeture des connexion JMS de la session
     */
    public void freePTP()
    {
        // The fields are nulled in finally even if a close fails, so a second call skips the close
        // calls; recv and send are not reset and belong to the closed session.
        if (INFO) logger.info("fermeture des connexions aux file A et B, fermeture de session");
        try
        {
            if (jmsCon != null) jmsCon.stop();
            if (session != null) session.close();
            if (jmsCon != null) jmsCon.close();

        }
        catch (JMSException e)
        {
            logger.error("erreur lors des fermetures des ressources JMS", e);
            new SnmpTrapper().trap("CRLProcess", "processconnexioncrlfind", 2);
        }
        finally
        {
            jmsCon = null;
            session = null;
        }
    }

    /**
     * Fonction du threads CRLProcess
     * 
     * @see Runnable.run
     */
    public void run()
    {

        if (DEBUG) logger.debug("CRLProcess démarré");

        Thread thisThread = Thread.currentThread();

        // The loop runs only while clockThread still names this thread, so setting the field to
        // null in stop ends it.
        while (clockThread == thisThread)
        {
            try
            {
                // The list is rebuilt from the database before verify, so new CRL rows are picked
                // up and removed ones dropped on every pass. Any exception is logged and the loop
                // goes on after the sleep, so one failing pass does not stop polling.
                updateProcessList();
                verify();
            }
            catch (JMSException e)
            {
                logger.error("JMSException", e);
            }
            catch (NamingException e)
            {
                logger.error("NamingException", e);
            }
            catch (Exception e)
            {
                logger.error("Exception", e);
            }
            try
            {
                // temporiser pour ne pas être trop occupé
                if (DEBUG) logger.debug("sleep:" + sleep);
                Thread.sleep(sleep);
            }
            catch (InterruptedException e)
            {
                logger.error("InterruptedException", e);
            }
        }
    }

    /**
     * Marks every entry with the same issuer and CRL ids as RUN and has it set its deadline, which
     * needUnblock later compares with the current time. If nothing matches, the list is unchanged.
     */
    private void block(CRLParams cp)
    {
        int ca_id = cp.getId_crl_issuer();
        int crl_id = cp.getId_crl();

        for (int i = 0; i < v_process.size(); i++)
        {
            CProcess process_ = (CProcess) v_process.get(i);

            int p_ca_id = process_.getId_crl_issuer();
            int p_crl_id = process_.getId_crl();

            if (p_ca_id == ca_id && p_crl_id == crl_id)
            {
                process_.setState(CPROCESS_RUN);
                process_.setBlockmaxtime();
            }
        }
    }

    private boolean paramsMatch(CProcess p, int crl_id, int ca_id)
    {
        return p.getId_crl() == crl_id && p.getId_crl_issuer() == ca_id;
    }

    /**
     * Reuses the first entry with the same CRL and issuer ids, replacing its parameters but
     * keeping its state, so a request in progress stays RUN across reloads. An unknown pair
     * becomes a new FREE entry.
     */
    private CProcess updatedProcessWith(CRLParams cp)
    {
        Iterator it = v_process.iterator();
        boolean processNotFound = true;

        CProcess process = null;

        int crl_id = cp.getId_crl();
        int ca_id = cp.getId_crl_issuer();

        while (it.hasNext() && processNotFound)
        {
            CProcess p = (CProcess) it.next();

            if (paramsMatch(p, crl_id, ca_id))
            {
                process = p;
                process.setCrlparams(cp);

                processNotFound = false;
            }
        }
        if (processNotFound)
            process = new CProcess(ca_id, crl_id, CPROCESS_FREE, cp);

        return process;

    } // updatedProcessWith(...)

    /**
     * mise a jour de la liste de processus
     * 
     * @param vect_crl
     *            vecteur loadCRLsParams
     */
    private void updateProcess(Vector vect_crl)
    {
        Iterator it = vect_crl.iterator();
        // A new Vector is filled and then swapped in, so entries whose rows are no longer returned
        // by the database are dropped together with their state.
        Vector new_v_process = new Vector();

        while (it.hasNext())
        {
            new_v_process.add(updatedProcessWith((CRLParams) it.next()));
        }
        v_process = new_v_process;
    }

    /**
     * For each RUN entry whose deadline is in the past, resets the database row: a nominal request
     * has its time parameters recomputed through DBCRLParser, and any other type has its state set
     * to E. The entry then becomes FREE, so verify may send it again in the same pass. A timeout
     * trap carrying the CA id and DN is sent only when policy info was found.
     */
    private void needUnblock()
    {
        Date dt = new Date();
        long tnow = dt.getTime();
        int nbCrlDeblocked = 0;

        CProcess p = null;

        if (DEBUG) logger.debug("test sur le deblocage des process...");

        for (int i = 0; i < v_process.size(); i++)
        {
            p = (CProcess) v_process.get(i);
            // si le processus n'est pas en cours -> suite
            if (p.getState().equalsIgnoreCase(CPROCESS_RUN))
            {
                if (DEBUG) logger.debug("process " + p.getId_crl_issuer() + "/" + p.getId_crl() + " en cours");

                CAPolicyInfo caPolicyInfo = null;

                Timestamp tblock = p.getBlockmaxtime();
                long t = tblock.getTime();
                if (DEBUG) logger.debug("deblocage prevu a:" + tblock);
                // Example: a deadline of 12:00:05 and a current time of 12:00:07 give t - tnow =
                // -2000, so the entry is released; a deadline equal to now is kept until the next
                // pass.
                if ((t - tnow) < 0)
                // deblocage des process
                {
                    // Policy info is read only for an entry that has timed out; it feeds both the
                    // row reset and the trap.
                    caPolicyInfo = DBCRLParser.getCAPolicyInfo(p.getId_crl(), p.getId_crl_issuer());
                    if (p.getCrlparams().getRequest_type().equalsIgnoreCase(CRLParams.REQUEST_NOMINAL))
                    {
                        // MAJ de l'état+-ré-initialisation du temps.
                        DBCRLParser.updateTimeParameters(caPolicyInfo, p.getId_crl());
                    }
                    else
                    {
                        DBCRLParser.updateStateEx(p.getId_crl(), "E");
                    }

                    p.setState(CPROCESS_FREE);
                    if (WARN) logger.warn("@le processus: id_crl_issuer =" + p.getId_crl_issuer() + " id_crl=" + p.getId_crl() + " doit etre débloqué, la réponse JMS n'est pas arrivé dans le temps imparti");
                    nbCrlDeblocked++;
                    // trap
                    if (caPolicyInfo != null)
                        new SnmpTrapper().trap("CRLProcess", "processcrlfindtimeout", 2, String.valueOf(caPolicyInfo.getIdca()), caPolicyInfo.getDN());
                }
            }
        }

        if (nbCrlDeblocked == 0)
        {
            if (DEBUG) logger.debug("aucun processus à débloquer...");
        }
        else
        if (DEBUG) logger.debug(nbCrlDeblocked + " processus débloqué!");

    }

    /**
     * Vérifie tous les CRLs s'ils doivent être téléchargés vers le serveur CRL et
     * démarrer le processus CAToCRLFinder jms. Si l'heure actuelle le permet, le
     * processus envoie une requette jms au finder.
     */
    public void verify() throws CRLProcessException
    {
        if (DEBUG) logger.debug("verification des processus...");
        // Timed-out entries are freed first, so they can be relaunched below in the same pass.
        needUnblock();

        for (int i = 0; i < v_process.size(); i++)
        {
            CProcess p = (CProcess) v_process.get(i);
            CRLParams current_crlparam = p.getCrlparams();
            Timestamp next_poll = current_crlparam.getNext_poll();

            if (DEBUG)
            {
                logger.debug("-->process : id_ca= " + p.getId_crl_issuer() + " id_crl=" + p.getId_crl() + " state = " + p.getState() + " type = " + p.getCrlparams().getRequest_type());
            }

            long timeToLaunch = next_poll.getTime() - (new Date()).getTime();
            // Example: a next poll of 10:01:00, a current time of 10:00:00 and delay 50000 give
            // 60000 - 50000 = 10000, so the CRL waits 10 more seconds. At zero or below the CRL is
            // due, and a next poll already in the past stays due until the CRL is sent.
            timeToLaunch = timeToLaunch - delay;

            if (timeToLaunch > 0)
            {
                if (DEBUG) logger.debug("-->lancement dans :" + timeToLaunch + " milliseconde");
            }
            else
            // le processus doit être lancé
            {
                String state = p.getState();
                if (state.equals(CPROCESS_FREE))
                {
                    if (INFO) logger.info("-->process libre, lancement du process : id_ca= " + p.getId_crl_issuer() + " id_crl= " + p.getId_crl());
                    if (DEBUG) logger.debug("-->verrouillage dans la file des process... ");
                    // The entry is marked RUN before sending, so later passes do not send it again
                    // while the reply is pending.
                    block(current_crlparam);
                    CRLDbLogMessage.setInProgress(p.getId_crl());
                    try
                    {
                        JmsCRLFlow jmscrlobj = buildJMSObject(current_crlparam);
                        sendRecvAsync(jmscrlobj);

                    }
                    catch (JMSException e)
                    {
                        // On a send failure the entry is made FREE at once rather than waiting for
                        // its deadline, so it is retried on a later pass.
                        freeProcess(current_crlparam.getId_crl_issuer(), current_crlparam.getId_crl());
                        logger.error("une erreur du service de messagerie JMS est survenue (vérifier si CRLFinder est actif)", e);
                        new SnmpTrapper().trap("CRLProcess", "processconnexioncrlfind", 2);
                    }
                    catch (NamingException e)
                    {
                        freeProcess(current_crlparam.getId_crl_issuer(), current_crlparam.getId_crl());
                        logger.error("verifier que le serveur hebergeant le service jms finder est démarré.....", e);
                        new SnmpTrapper().trap("CRLProcess", "processconnexioncrlfind", 2);
                    }
                    catch (InterruptedException e)
                    {
                        freeProcess(current_crlparam.getId_crl_issuer(), current_crlparam.getId_crl());
                        logger.error("une interruption est survenue", e);
                        new SnmpTrapper().trap("CRLProcess", "processconnexioncrlfind", 2);
                    }
                } // FREE
                else if (state.equals(CPROCESS_RUN))
                {
                    // A RUN entry is left alone here; it is freed by reply processing, or by
                    // needUnblock once its deadline passes.
                    if (DEBUG) logger.debug("-->process en cours : deblocage prevue si pas de reponse recue à : " + p.getBlockmaxtime());
                }
            }
        }
    } // verify()

    /**
     * Frees every entry that matches both ids; an unknown pair changes nothing. It is called from
     * the polling thread on send errors and from CRLListener.free during reply processing, so it
     * can run outside the polling thread.
     */
    public void freeProcess(int ca_id, int c_id)
    {
        if (DEBUG) logger.debug("liberation du processus pour: ca=" + ca_id + " and crl=" + c_id);
        for (int i = 0; i < v_process.size(); i++)
        {
            CProcess process_ = (CProcess) v_process.get(i);

            int p_ca_id = process_.getId_crl_issuer();
            int p_crl_id = process_.getId_crl();

            if (p_ca_id == ca_id && p_crl_id == c_id)
            {
                process_.setState(CPROCESS_FREE);
            }
        }
    }

    /**
     * Mise à jour de la liste des processus
     * 
     * @exception Exception
     *                erreur de database
     */
    private void updateProcessList() throws Exception
    {
        if (DEBUG) logger.debug("mise a jour de la liste des processus...");
        Vector vect_crl = null;
        DBCRLParser dbCrlPar = new DBCRLParser();

        try
        {
            // A missing or closed connection is reopened before loading, so a dropped database
            // link recovers on a later pass.
            if (dbCon == null || dbCon.isClosed())
            {
                openConnexion();
            }

            vect_crl = dbCrlPar.loadCRLsParams(dbCon);
        }
        catch (Exception e)
        {
            logger.error("updateProcessList", e);
        }
        updateProcess(vect_crl);
    } // updateProcessList()

    /**
     * Construction de l'objet JMS qui contient toutes les informations nécessaires
     */
    private JmsCRLFlow buildJMSObject(CRLParams lacrl)
    {
        if (DEBUG) logger.debug("-->construction du message jms....");
        // Every request carries the grace delays and the finder sleep interval, together with the
        // CRL dates, URL, subject and the CA certificate, which CAManager rebuilds from its stored
        // bytes.
        JmsCRLFlow jmscrlobj = new JmsCRLFlow();
        jmscrlobj.setReqtype(lacrl.getRequest_type()); // renseignement du type de requette

        jmscrlobj.setGraceafter(graceafter);
        jmscrlobj.setGracebefore(gracebefore);
        jmscrlobj.setSleepinterval(sleepinterval);
        jmscrlobj.setIdca(lacrl.getId_crl_issuer());
        jmscrlobj.setIdcrl(lacrl.getId_crl());
        jmscrlobj.setUrl(lacrl.getUrl());
        jmscrlobj.setThisupdate(lacrl.getThis_update());
        jmscrlobj.setNextupdate(lacrl.getNext_update());
        jmscrlobj.setNextpoll(lacrl.getNext_poll());
        jmscrlobj.setCertIssuer(CAManager.generateX509FromBytes(lacrl.getCertData())); // récupération du certificat du
                                                                                        // CA
        jmscrlobj.setSubject(lacrl.getSubject());
        jmscrlobj.setCertnum(lacrl.getCertnum());

        if (INFO) logger.info("-->message jms construite:" + jmscrlobj.toString());

        return jmscrlobj;
    }

    /**
     * Demarrer le processus de traitement des CRL en dehors du serveur.
     */
    public static void main(String[] args)
    {
        try
        {
            // Sets up logging and the server home property, then builds and starts the process
            // outside an application server; a constructor failure is only logged.
            ClientBasicConfigurator.configure("svc.crl2db");
            System.setProperty("jboss.server.home.dir", "C:/usr/server/jboss-3.2.3/server/default");
            CRLProcess sa = new CRLProcess();
            sa.start();
        }
        catch (Exception e)
        {
            logger.error("main", e);
        }
    }

    /**
     * Receives the finder's replies through JMS asynchronous delivery and serves as the
     * RemoteProcess given to each CRLDataProcess, which uses it to release the matching entry.
     */
    public static class CRLListener implements MessageListener, RemoteProcess
    {
        private static final Logger logger = Logger.getLogger(CRLListener.class);
        private static final boolean DEBUG = logger.isDebugEnabled();

        CRLProcess crlprocess;

        public CRLListener(CRLProcess crlp)
        {
            this.crlprocess = crlp;
        }

        public void free(int ca_id, int c_id)
        {
            if (DEBUG) logger.debug("le processus d'intégration des donnees autorise la liberation du process");
            crlprocess.freeProcess(ca_id, c_id);
        }

        /**
         * this message is received after the response of the finder module .
         */
        public void onMessage(Message msg)
        {
            try
            {

                // The casts expect every reply to be an ObjectMessage carrying a JmsCRLFlow. Any
                // failure, including a wrong type, is caught as Throwable and logged, so no error
                // escapes onMessage to the JMS provider.
                ObjectMessage omsg = (ObjectMessage) msg;
                JmsCRLFlow data = (JmsCRLFlow) omsg.getObject(); // retrieve the JMS object that contains the CRl and
                                                                    // the relevant data from the finder module

                if (DEBUG) logger.debug("réponse du CRLFinder : ca_id=" + data.getIdca() + "  crl_id=" + data.getIdcrl());
                if (DEBUG) logger.debug("etat de la réponse :" + data.getStatus());
                if (DEBUG) logger.debug("lancement du traitement de la crl");
                if (DEBUG) logger.debug("traitement type =" + data.getReqtype());

                // The data is handed to CRLDataProcess with this listener as its callback; the
                // entry stays RUN until free is called or needUnblock times it out.
                CRLDataProcess dataProcess = new CRLDataProcess(data, this);
                dataProcess.start();

            }
            catch (Throwable e)
            {
                logger.error("une erreur est survenue lors de la reception de la reponse", e);
            }
        }

    }

}
