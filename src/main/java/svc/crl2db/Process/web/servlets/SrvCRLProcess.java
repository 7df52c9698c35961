/*
 * A servlet used only for its lifecycle: on init it sets up logging, then reads two autostart
 * flags from the Environment singleton and starts a CRL verification process and/or a CRL process.
 * On destroy it stops whichever of the two was started. Its GET and POST handlers do nothing.
 */
package svc.crl2db.Process.web.servlets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.log.Loginitializer;
import svc.crl2db.Process.CRLProcess;
import svc.crl2db.Process.CRLVerifyProcess;

public class SrvCRLProcess extends HttpServlet
{
	
	/**
	 * These stay null unless their autostart flag was "true"; destroy depends on that.
	 */
	CRLProcess crlprocess;
	CRLVerifyProcess verify;
	private static Logger logger;
	
	public void init(ServletConfig config) throws ServletException
        {
                super.init(config);

                // A logging setup failure is kept until the logger exists, so it can still be
                // reported.
                Exception exLog4j = null;
                try {
                        Loginitializer.init("svc-webadmin");
                } catch (Exception ex) {
                        exLog4j = ex;
                }
                logger = Logger.getLogger(SrvCRLProcess.class);
                if (exLog4j != null && logger != null) {
                        logger.error("log4j init failure", exLog4j);
                }
                try
                {
       			logger.info("initialisation SrvProcess");
                        Environment env = Environment.getInstance();
                        String crlverifyautostart = env.getCRLVerifyAutoStart();
                        logger.info("crlverifyautostart = " + crlverifyautostart);
                        // The match ignores case, so "TRUE" starts the process; any other value
                        // leaves it off.
                        if (crlverifyautostart.equalsIgnoreCase("true"))
                        {
       				logger.info("launch CRLVerifyProcess....");
                                verify = new CRLVerifyProcess();
                                verify.start();
                        }
                        String crlprocessautostart = env.getCRLProcessAutoStart();
			logger.info("crlprocessautostart = " + crlprocessautostart);
                        if (crlprocessautostart.equalsIgnoreCase("true"))
                        {
        			logger.info("launch CRLProcess....");
                                crlprocess = new CRLProcess();
                                crlprocess.start();
                        }
                }
                catch (Exception e)
                {
                        // Any failure, including a null flag, skips the remaining starts and is
                        // only printed. Init still returns normally, so the servlet stays
                        // deployed.
                        e.printStackTrace();
                }

        }

	public void destroy()
        {
		logger.info("DESTROY CALLED");
                // Stops the CRL process before the verifier, and only the ones that were started.
                if (crlprocess != null)
                        crlprocess.stop();
                if (verify != null)
                        verify.stop();
        }
        
        /**
         * Requests get an empty response.
         */
        public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException 
        {
        }

        public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException 
        {
                // does nothing
        }

}
