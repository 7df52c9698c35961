/*
 * Runs the whole collection cycle: CRLProcess polls due CRLs and asks the CRLFinder over JMS to
 * fetch them, and the embedded broker from CRLFinderStub downloads from file: URLs and replies.
 * The broker is started once for the class, and each test inserts root CA 900 and a CRL due since
 * yesterday. The cycle runs until the CRL's log shows the expected result, then the crl and
 * crlrevoked rows are checked.
 */
package svc.crl2db.Process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static svc.crl2db.Fixtures.*;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.sql.Connection;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import crlfinder.CRLFinderStub;

/** The collection cycle over JMS, with the CRLFinder stand-in downloading the CRLs. */
public class CRLProcessTest {

    static final String ROOT = "CN=Root CA 900,O=crl2db";
    /**
     * Shared by all tests of the class and stopped after the last one, since only one broker can
     * listen on port 61616.
     */
    static BrokerService finder;

    KeyPair rootKeys;
    Date yesterday = new Date(now().getTime() - DAY);

    @BeforeClass
    public static void startFinder() throws Exception {
        finder = CRLFinderStub.start();
    }

    @AfterClass
    public static void stopFinder() throws Exception {
        finder.stop();
    }

    @Before
    public void setUp() throws Exception {
        clean();
        rootKeys = keys();
        insertCA(900, certificate(ROOT, rootKeys, ROOT, rootKeys.getPrivate(), 1), 48);
    }

    @After
    public void tearDown() throws Exception {
        clean();
    }

    void runCycleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        CRLProcess process = new CRLProcess();
        process.start();
        // await waits up to 30 s without failing, so it is the assertions after each run that
        // catch a timeout.
        await(done);
        process.stop();
    }

    @Test
    public void collectsAndImportsADueCRL() throws Exception {
        X509CRL crl = crl(ROOT, rootKeys, now(), 7L, true, null, 0x77);
        File published = write(crl, new File("target/published/900.crl"));
        // thisupdate, nextupdate and nextpoll all a day in the past, so the CRL is due in the
        // first cycle.
        insertCRL(900, 900, published.toURI().toString(), yesterday, yesterday, yesterday);

        runCycleUntil(() -> "OK".equals(lastLog(900)));

        assertEquals("OK", lastLog(900));
        assertEquals(crl.getThisUpdate().getTime(), ((Date) value("select thisupdate from crl where idcrl=900")).getTime());
        assertEquals(crl.getNextUpdate().getTime(), ((Date) value("select nextpoll from crl where idcrl=900")).getTime());
        // Serial 0x77 is stored as the hex string "77".
        assertEquals("77", value("select serial from crlrevoked where idcrl=900"));
    }

    @Test
    public void reportsACRLTheFinderCannotDownload() throws Exception {
        // The file does not exist, so the download fails and the finder answers with status -1.
        insertCRL(900, 900, new File("target/published/none.crl").toURI().toString(), yesterday, yesterday, yesterday);

        runCycleUntil(() -> lastLog(900) != null && lastLog(900).startsWith("ERROR"));

        assertEquals("ERROR Problème sur le CRLfinder", lastLog(900));
        assertTrue("nextpoll moved", ((Date) value("select nextpoll from crl where idcrl=900")).after(new Date()));
        // A failed download leaves the stored thisupdate alone.
        assertEquals(yesterday.getTime(), ((Date) value("select thisupdate from crl where idcrl=900")).getTime());
    }

    @Test
    public void waitsBetweenCyclesWhileTheDatabaseIsDown() throws Exception {
        AtomicInteger errors = errors(CRLProcess.class);
        CRLProcess process = new CRLProcess();
        // The back-office url points at port 1, and closing dbCon forces CRLProcess to reconnect
        // on its first cycle.
        withDatabaseDown("db.backoffice.url", () -> {
            ((Connection) field(process, "dbCon")).close();
            process.start();
            Thread.sleep(1000);
            process.stop();
            return null;
        });
        // Exactly two errors in one second shows that the process waits after a failed cycle
        // instead of retrying in a tight loop.
        assertEquals("one cycle: the failed reconnection, then the cycle's error", 2, errors.get());
    }
}
