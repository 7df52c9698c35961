package svc.common.tools;

import java.io.File;

import org.apache.log4j.Logger;

public class NetManager {

    private static final Logger logger = Logger.getLogger(NetManager.class);

    /** Deletes a CRL file downloaded by the CRLFinder. */
    public static void deleteCrl(File crlFile) {
        if (!crlFile.delete()) {
            logger.warn("suppression impossible de la crl: " + crlFile);
        }
    }
}
