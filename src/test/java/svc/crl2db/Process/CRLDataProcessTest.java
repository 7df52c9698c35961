/*
 * Drives CRLDataProcess directly, without JMS: each test starts from a self-signed root CA 900 and
 * its CRL 900, stored as numbered 4 with a thisupdate from a day ago. process writes a CRL into
 * the download mount directory, hands it over in a JmsCRLFlow as a successful download, and waits
 * for the release callback. The assertions then read the outcome from the database and the file
 * system: the newest crllog line, the crl dates and number, the revoked serials, CA statuses and
 * the archive directory.
 */
package svc.crl2db.Process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static svc.crl2db.Fixtures.*;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import svc.common.environment.Environment;
import svc.crl2db.JmsCRLFlow;

/** A CRL downloaded by the CRLFinder is checked, then imported and archived or rejected. */
public class CRLDataProcessTest {

    static final String ROOT = "CN=Root CA 900,O=crl2db";
    static final int CA = 900;
    static final int CRL = 900;

    KeyPair rootKeys;
    X509Certificate root;
    /**
     * A day before now() and truncated to the second, so the getTime comparison against the row's
     * thisupdate is exact.
     */
    Date stored = new Date(now().getTime() - DAY);

    @Before
    public void setUp() throws Exception {
        clean();
        rootKeys = keys();
        root = certificate(ROOT, rootKeys, ROOT, rootKeys.getPrivate(), 1);
        insertCA(CA, root, 48);
        // A nextpoll an hour in the past.
        insertCRL(CRL, CA, "file:/none", stored, stored, new Date(now().getTime() - HOUR));
        // Stored CRL number 4: a CRL numbered 5 counts as newer, one numbered 4 does not.
        exec("update crl set crlnumber=4 where idcrl=?", CRL);
    }

    @After
    public void tearDown() throws Exception {
        clean();
    }

    /** Hands the CRL to CRLDataProcess as the CRLFinder's answer, and waits for the process to be freed. */
    File process(X509CRL crl, int idca, int idcrl, X509Certificate cacert, String reqtype, String subject) throws Exception {
        // One file name per CRL id, written again on each call; the returned file lets a test
        // check that the download was deleted.
        File file = write(crl, new File(Environment.getInstance().getMountDirectoryToFinderCrlDownload(), "test_" + idcrl + ".crl"));
        JmsCRLFlow flow = new JmsCRLFlow();
        flow.setIdca(idca);
        flow.setIdcrl(idcrl);
        flow.setReqtype(reqtype);
        flow.setSubject(subject);
        flow.setCertIssuer(cacert);
        // The flow carries the thisupdate currently stored in the row, not the new CRL's.
        flow.setThisupdate(timestamp((Date) value("select thisupdate from crl where idcrl=?", idcrl)));
        // Status 0 is what the finder sets after a successful download; -1 marks a failed one.
        flow.setStatus(0);
        flow.setCrlFileName(file.getName());
        CountDownLatch freed = new CountDownLatch(1);
        // The callback counts the latch down when the process releases its CA and CRL; the
        // assertion below fails the test if that takes more than 30 seconds.
        new CRLDataProcess(flow, (ca, c) -> freed.countDown()).start();
        assertTrue("process freed", freed.await(30, TimeUnit.SECONDS));
        return file;
    }

    X509CRL rootCRL(long number, boolean aki, IssuingDistributionPoint idp, long... revoked) throws Exception {
        return crl(ROOT, rootKeys, now(), number, aki, idp, revoked);
    }

    @Test
    public void importsAndArchivesANewerCRLThenLeavesTheSameOne() throws Exception {
        // Serials 0x1234 and 0x5678 come back from crlrevoked as the hex strings "1234" and
        // "5678".
        X509CRL crl = rootCRL(5, true, null, 0x1234, 0x5678);
        File download = process(crl, CA, CRL, root, "N", "C");

        assertEquals("OK", lastLog(CRL));
        assertEquals(crl.getThisUpdate().getTime(), ((Date) value("select thisupdate from crl where idcrl=?", CRL)).getTime());
        // nextpoll takes the CRL's nextUpdate, which is thisUpdate plus 7 days.
        assertEquals(crl.getNextUpdate().getTime(), ((Date) value("select nextpoll from crl where idcrl=?", CRL)).getTime());
        assertEquals(5, ((Number) value("select crlnumber from crl where idcrl=?", CRL)).intValue());
        assertEquals("1234,5678", value("select group_concat(serial order by serial) from crlrevoked where idcrl=?", CRL));
        assertFalse("download deleted", download.exists());
        String[] archived = new File(Environment.getInstance().getCRLArchiveDirectory(), String.valueOf(CA)).list();
        // Archived copies go under the archive directory, in a folder named after the CA id, with
        // names that start with "crl_<idcrl>_".
        assertTrue(archived != null && java.util.Arrays.stream(archived).anyMatch(f -> f.startsWith("crl_" + CRL + "_")));

        // the same CRL again is not newer: left as is, nextpoll moved by the poll interval
        process(crl, CA, CRL, root, "N", "C");
        assertEquals("OK", lastLog(CRL));
        Date nextpoll = (Date) value("select nextpoll from crl where idcrl=?", CRL);
        assertNotEquals(crl.getNextUpdate().getTime(), nextpoll.getTime());
        // 50 minutes is below the pollinterval of 60 that insertCA stores, which leaves slack for
        // the time the run takes.
        assertTrue(nextpoll.getTime() > System.currentTimeMillis() + 50 * 60 * 1000L);
    }

    @Test
    public void exceptionalRequestIsClosed() throws Exception {
        // A pending request (status A) for the CRL.
        exec("insert into requestcrl (idcrl, requestdate, status) values (?, ?, 'A')", CRL, timestamp(now()));
        // Request type E with CRL number 2, which is below the stored 4, is still expected to end
        // OK.
        process(rootCRL(2, true, null), CA, CRL, root, "E", "C");
        assertEquals("OK", lastLog(CRL));
        assertEquals("T", value("select status from requestcrl where idcrl=? and processdate is not null", CRL));
    }

    void assertRejected(X509CRL crl, int idca, int idcrl, X509Certificate cacert) throws Exception {
        // nextpoll goes back to a day ago first, so the after(now) check below proves that the
        // rejection moved it.
        exec("update crl set nextpoll=? where idcrl=?", timestamp(stored), idcrl);
        process(crl, idca, idcrl, cacert, "N", "C");
        assertEquals("ERROR LCR non conforme", lastLog(idcrl));
        assertTrue("nextpoll moved", ((Date) value("select nextpoll from crl where idcrl=?", idcrl)).after(new Date()));
        assertEquals(stored.getTime(), ((Date) value("select thisupdate from crl where idcrl=?", idcrl)).getTime());
    }

    @Test
    public void rejectsBadSignatureNumberOrPath() throws Exception {
        // Right issuer name and number 5, but signed with a fresh key, so only the signature is
        // wrong.
        assertRejected(crl(ROOT, keys(), now(), 5L, true, null), CA, CRL, root);
        // Correctly signed, but number 4 equals the stored number.
        assertRejected(rootCRL(4, true, null), CA, CRL, root);

        // a CA whose issuer is not in table ca
        KeyPair caKeys = keys();
        // The orphan's issuer name and key belong to a root that has no row in table ca, so no
        // path to a known CA exists.
        KeyPair unknownRoot = keys();
        String dn = "CN=Orphan CA 901";
        X509Certificate orphan = certificate(dn, caKeys, "CN=Unknown Root", unknownRoot.getPrivate(), 2);
        insertCA(901, orphan, 48);
        insertCRL(901, 901, "file:/none", stored, stored, stored);
        assertRejected(crl(dn, caKeys, now(), 1L, true, null), 901, 901, orphan);
    }

    @Test
    public void appliesThePrisTemplateOfTheCAPolicy() throws Exception {
        // Gives CA 900 a certification policy, in category PRISv2.
        exec("update ca set oidpc='1.2.250.1.900', pcategory='PRISv2', ptype='CRL', service='SIGNATURE', niveau=2 where idca=?", CA);
        X509CRL noAuthorityKeyId = rootCRL(5, false, null);
        process(noAuthorityKeyId, CA, CRL, root, "N", "C");
        // 13 is the RETURN_CODE for a CRL without an authority key identifier.
        assertEquals(1L, ((Number) value("select count(*) from crllog where idcrl=? and message='LCR non conforme au gabarit PRIS: 13'", CRL)).longValue());
        assertEquals("ERROR LCR non conforme", lastLog(CRL));

        exec("update ca set pcategory='PRISv1' where idca=?", CA);
        // The same CRL with the category switched to PRISv1 is expected to pass.
        process(noAuthorityKeyId, CA, CRL, root, "N", "C");
        assertEquals("OK", lastLog(CRL));
    }

    @Test
    public void larRevokesTheCAsItLists() throws Exception {
        KeyPair subKeys = keys();
        insertCA(902, certificate("CN=Sub CA 902", subKeys, ROOT, rootKeys.getPrivate(), 902), 48);
        // Subject A marks the CRL as a LAR; it revokes serial 902, the serial of sub CA 902's
        // certificate.
        process(rootCRL(5, true, null, 902), CA, CRL, root, "N", "A");
        assertEquals("OK", lastLog(CRL));
        assertEquals("R", value("select status from ca where idca=902"));
        // The root is the LAR's own issuer, and LARData.processLAR skips the issuing CA, so its
        // status stays T.
        assertEquals("T", value("select status from ca where idca=?", CA));
    }

    @Test
    public void indirectCRLNeedsItsExtension() throws Exception {
        // With the row flagged indirect, a CRL without an issuing distribution point is expected
        // to be rejected.
        exec("update crl set indirect=1 where idcrl=?", CRL);
        assertRejected(rootCRL(5, true, null), CA, CRL, root);

        // The fifth constructor argument sets indirectCRL to true, which
        // CRLIndirect.validExtensionIndirectCRL requires.
        process(rootCRL(5, true, new IssuingDistributionPoint(null, false, false, null, true, false)), CA, CRL, root, "N", "C");
        assertEquals("OK", lastLog(CRL));
    }
}
