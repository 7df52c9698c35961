/*
 * Stand-in for the CRLFinder, the program that downloads the CRLs for crl2db and cannot be had here.
 * It starts an embedded ActiveMQ broker on tcp://localhost:61616 and serves queue B: it downloads
 * the URL of each JmsCRLFlow (file: or http:) into the mount directory of the settings, sets the
 * file name and the status (0, or -1 when the download fails) and sends the flow back to the
 * message's reply-to.
 */
package crlfinder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.crl2db.JmsCRLFlow;

public class CRLFinderStub implements MessageListener {

    private static final Logger logger = Logger.getLogger(CRLFinderStub.class);
    public static final String BROKER_URL = "tcp://localhost:61616";

    private final File mount;
    private final Session session;
    private final MessageProducer producer;

    private CRLFinderStub(File mount, Session session) throws Exception {
        this.mount = mount;
        this.session = session;
        this.producer = session.createProducer(null);
    }

    /** Starts the broker and the service of queue B; stopping the broker stops both. */
    public static BrokerService start() throws Exception {
        File mount = new File(Environment.getInstance().getMountDirectoryToFinderCrlDownload());
        mount.mkdirs();
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(BROKER_URL);
        broker.start();
        broker.waitUntilStarted();
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(BROKER_URL);
        factory.setTrustAllPackages(true);
        javax.jms.Connection connection = factory.createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createConsumer(session.createQueue("B")).setMessageListener(new CRLFinderStub(mount, session));
        connection.start();
        logger.info("CRLFinder (stand-in) pret sur " + BROKER_URL + ", telechargements dans " + mount);
        return broker;
    }

    public void onMessage(Message msg) {
        try {
            JmsCRLFlow flow = (JmsCRLFlow) ((ObjectMessage) msg).getObject();
            String fileName = "crl_" + flow.getIdcrl() + "_" + System.currentTimeMillis() + ".crl";
            try (InputStream in = new URL(flow.getUrl()).openStream()) {
                Files.copy(in, new File(mount, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
                flow.setCrlFileName(fileName);
                flow.setStatus(0);
            } catch (Exception e) {
                logger.warn("telechargement impossible: " + flow.getUrl() + ": " + e);
                flow.setStatus(-1);
            }
            flow.setRequestId(msg.getJMSMessageID());
            logger.info("reponse: " + flow);
            producer.send(msg.getJMSReplyTo(), session.createObjectMessage(flow));
        } catch (Exception e) {
            logger.error("requete illisible", e);
        }
    }

    public static void main(String[] args) throws Exception {
        start().waitUntilStopped();
    }
}
