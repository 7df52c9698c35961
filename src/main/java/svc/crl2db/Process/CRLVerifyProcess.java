/*
 * Runs a background loop that repeatedly checks how long each CRL stored in the database has been
 * past its next-update time, and reports the outcome as SNMP traps. The constructor opens a
 * back-office connection and reads the pause between passes. start launches a single worker thread
 * whose run loop calls verify and then sleeps. stop closes the connection and clears the thread
 * reference so that the loop exits. verify reads CRL rows and CA policy data through DBCRLParser
 * and can switch a CA's status to error.
 */
package svc.crl2db.Process;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.snmp.SnmpTrapper;
import svc.common.tools.ClientBasicConfigurator;
import svc.common.tools.DBSource;
import svc.crl2db.CRLParams;
import svc.crl2db.CRLProcessException;

public class CRLVerifyProcess implements Runnable
{
	private static final Logger log = Logger
			.getLogger(CRLVerifyProcess.class);
	/**
	 * Both flags are read once when the class loads, so a later change to the logger level does
	 * not affect them.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();
	private static final boolean INFO = log.isInfoEnabled();
	private Thread clockThread = null;
	/**
	 * This connection is only closed in stop; the queries in verify open their own connections
	 * through DBCRLParser.
	 */
	private Connection con;
	
	/**
	 * The pause between verification passes, handed directly to Thread.sleep and so taken as
	 * milliseconds.
	 */
	int sleep;

	public CRLVerifyProcess() throws Exception
	{
		openConnexion();
		sleep= Environment.getInstance().getCRLVerifySleeping();
	}
	
	private void openConnexion() throws CRLProcessException
	{
		con = DBSource.getBackOfficeConnection();
		if(con == null)
		throw new CRLProcessException(
				"ERROR : impossible d'établir la connexion avec la base de donnée");
	}
	
	public void start()
	{
		if(INFO)
			log.info("démarrage du module CRLVerifyProcess");
		// Calling start again while a worker exists does nothing, so at most one loop runs per
		// instance.
		if(clockThread==null)
		{
			clockThread = new Thread(this,"ThreadVerifyProcess");
			clockThread.start();
		}
	}
	
	public void stop()
	{
		if(INFO)
			log.info("arret du module CRLVerifyProcess...");

		if(INFO)
			log.info("fermeture de la connexion a la base de donnée");

		DBSource.close(con);

		if(INFO)
			log.info("arret du thread CRLProcess");
		clockThread.stop();
		// Setting the reference to null makes the identity check in run false, which ends the loop
		// if the thread is still alive.
		clockThread = null;
		if(INFO)
			log.info("CRLProcess arreté...goodbye");

	}
	
	public void run()
	{
		Thread thread = Thread.currentThread();
		
		// The loop keeps running only while clockThread still points at this thread, and stop
		// breaks this by clearing it.
		while(clockThread==thread)
		{
			try
			{
				verify();
			}
			catch(Exception e)
			{
				// A failing pass is logged and the loop goes on to sleep and retry, so one bad
				// pass does not kill the thread.
				log.error(e, e);
			}
			try
			{
				Thread.sleep(sleep);
			}
			catch(InterruptedException e)
			{
				// An interrupted sleep is only logged; the loop condition alone decides whether to
				// continue.
				log.error(e, e);
			}
		}
	}
	
	/**
	 * Compare l'age de chaque CRL (depuis nextupdate) au délai d'alerte
	 * puis au délai étendu de la CA, et émet les traps SNMP correspondants.
	 */
	private void verify()
	{
		if(DEBUG)
			log.debug("verify");
		Vector crls = DBCRLParser.getCRLs();
		long time = new Date().getTime();

		int count =1;
		// The configured alert delay is a count of hours, so 2 becomes 7,200,000 ms.
		long alertDelay =
				DBCRLParser.getInMilliseconde(
						Integer.parseInt(Environment.getInstance().getCRLVerifyAlertDelay()));

		Iterator iterator = crls.iterator();
		while (iterator.hasNext())
		{
			if(DEBUG)
				log.debug("count = "+count++);
			CRLParams crlParams = (CRLParams)	iterator.next();
			CAPolicyInfo caPolicyInfo =
					DBCRLParser.getCAPolicyInfo(crlParams.getId_crl(),crlParams.getId_crl_issuer());
			// A CRL with no matching CA policy row, or whose lookup failed, is skipped without any
			// trap.
			if(caPolicyInfo==null)
				continue;
			int idca = caPolicyInfo.getIdca();
			int valext = caPolicyInfo.getValext();
			Timestamp timestamp = crlParams.getNext_update();
			
			if(timestamp==null)
			{
				if(DEBUG)
					log.debug(
						"crl nextupdate est indéfini: "+
						"id_crl = "+crlParams.getId_crl()+" "+
						"id_crl_issuer = "+crlParams.getId_crl_issuer()+" "+
						"id_ca = "+idca);
				continue;
			}
			
			// A positive diff means next-update has passed: with nextupdate three hours ago, diff
			// is 10,800,000 ms.
			long diff = time - timestamp.getTime();
			
			long extendedDelay =
				DBCRLParser.getInMilliseconde(valext);
			// With a one-hour alert delay and that diff, this branch raises the lcrperimee trap.
			// If valext is 48 hours, the extended branch below stays silent.
			if (diff > alertDelay)
			{
				log.error(
						"ALERT : CRL non synchronisée: "+
						"id_crl = "+crlParams.getId_crl()+" "+
						"id_crl_issuer = "+crlParams.getId_crl_issuer()+" "+
						"id_ca = "+idca);
				log.error("Le statut ne sera pas mis en erreur avant de depasser le délai étendu");
				new SnmpTrapper().trap("CRLVerify","lcrperimee",1
					,String.valueOf(caPolicyInfo.getIdca())
					,caPolicyInfo.getDN());
			}
			if (diff > extendedDelay)
			{
				// Only a CA in status T is switched to E, so later passes still trap but do not
				// rewrite the status.
				if (caPolicyInfo.getStatus().equalsIgnoreCase("T"))
				{
					log.error("Modification du statut a Erreur pour AC: "+idca);
					DBCRLParser.switchCAError(idca);
				}
				
				new SnmpTrapper().trap("CRLVerify","desactiverac",1
					,String.valueOf(caPolicyInfo.getIdca())
					,caPolicyInfo.getDN());

			}
			// Both comparisons are strict, so a diff exactly equal to either delay sends no OK
			// trap.
			if (diff < alertDelay && diff < extendedDelay)
				new SnmpTrapper().trap("CRLVerify","CRLVerifyOK",0
					,String.valueOf(caPolicyInfo.getIdca())
					,caPolicyInfo.getDN());
		}
	}
	
	/**
	 * Configures logging and starts the worker; a construction failure is only logged.
	 */
	public static void main(String[] args)
	{
		ClientBasicConfigurator.configure(CRLVerifyProcess.class);
		try{
		CRLVerifyProcess process = new CRLVerifyProcess();
		process.start();
		}
		catch(Exception e)
		{
			log.error(e, e);
		}
	}

}
