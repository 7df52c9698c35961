package svc.crl2db.Process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static svc.crl2db.Fixtures.*;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import svc.common.snmp.SnmpTrapper;

/** The freshness watch raises its traps and puts a CA past its extended delay in error; the CA lookup. */
public class CRLVerifyProcessTest {

    /**
     * The SNMP listener thread adds to this list while the test thread reads it, hence a
     * copy-on-write list.
     */
    List<String> traps = new CopyOnWriteArrayList<>();
    Snmp manager;

    @Before
    public void setUp() throws Exception {
        clean();
        // Binding the port here fails the setUp if another process holds 1162.
        manager = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/1162")));
        manager.addCommandResponder(new CommandResponder() {
            public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
                // Stored as "<variable .2>:<variable .4>", for example "lcrperimee:900".
                traps.add(event.getPDU().getVariable(new OID(SnmpTrapper.TRAP_OID + ".2")) + ":"
                        + event.getPDU().getVariable(new OID(SnmpTrapper.TRAP_OID + ".4")));
            }
        });
        manager.listen();
    }

    @After
    public void tearDown() throws Exception {
        // Closing frees port 1162 for the next test's setUp.
        manager.close();
        clean();
    }

    @Test
    public void staleCRLAlertsAndPutsItsCAInError() throws Exception {
        Date now = now();
        // Fresh CRL 900: nextupdate an hour ahead.
        insertCRL(900, 909, "file:/none", now, new Date(now.getTime() + HOUR), null); // its CA is not in table ca
        insertCA(900, null, 48);
        // CRL 901 of CA 900 had its nextupdate three days ago, while CA 900's valext is 48.
        insertCRL(901, 900, "file:/none", new Date(now.getTime() - 4 * DAY), new Date(now.getTime() - 3 * DAY), null);
        insertCA(901, null, 48);
        insertCRL(902, 901, "file:/none", now, new Date(now.getTime() + HOUR), null);

        CRLVerifyProcess verify = new CRLVerifyProcess();
        verify.start();
        // Stops only once the two awaited traps are in, or after 30 seconds.
        await(() -> traps.contains("CRLVerifyOK:901") && traps.contains("desactiverac:900"));
        verify.stop();

        assertTrue(traps.toString(), traps.contains("lcrperimee:900"));
        assertTrue(traps.toString(), traps.contains("desactiverac:900"));
        assertTrue(traps.toString(), traps.contains("CRLVerifyOK:901"));
        // CA 900 is expected to go to status E, while CA 901, whose CRL 902 is fresh, stays T.
        assertEquals("E", value("select status from ca where idca=900"));
        assertEquals("T", value("select status from ca where idca=901"));
    }

    @Test
    public void waitsBetweenPassesWhileTheDatabaseIsDown() throws Exception {
        AtomicInteger errors = errors(CRLVerifyProcess.class);
        CRLVerifyProcess verify = new CRLVerifyProcess();
        withDatabaseDown("db.frontoffice.url", () -> {
            verify.start();
            Thread.sleep(1000);
            verify.stop();
            return null;
        });
        // A single error within the second means one failed pass, followed by a wait.
        assertEquals(1, errors.get());
    }

    @Test
    public void findsTheCAPolicyOfACRL() throws Exception {
        insertCA(902, null, 72);
        // A CRL row with null thisupdate, nextupdate and nextpoll.
        insertCRL(903, 902, "file:/none", null, null, null);
        exec("update ca set oidpc='1.2.250.1.902', pcategory='PRISv2', ptype='CRL', service='SIGNATURE', niveau=3 where idca=902");

        CAPolicyInfo info = DBCRLParser.getCAPolicyInfo(903, 902);
        // status, validity, pollinterval and dn come from insertCA's defaults; valext and the
        // policy columns come from the lines above.
        assertEquals("idca=902 status=T validity=24 pollinterval=60 valext=72 dn=CN=CA 902 oidpc=1.2.250.1.902"
                + " cat=PRISv2 type=CRL serv=SIGNATURE niv=3", info.trace());
        // The CRL belongs to CA 902, so asking with idca 900 is expected to give null.
        assertEquals(null, DBCRLParser.getCAPolicyInfo(903, 900));
    }
}
