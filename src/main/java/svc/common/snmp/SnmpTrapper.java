/*
 * Builds an SNMPv2c notification and sends it over UDP to the manager address and community read
 * from Environment. The notification holds the process uptime, a fixed trap identifier, and the
 * caller's module, name and severity, plus the CA id and DN when they are non-null. Each call
 * opens and closes its own session. Any failure, including a missing setting, is logged and
 * swallowed, so callers never see an exception.
 */
package svc.common.snmp;

import java.lang.management.ManagementFactory;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import svc.common.environment.Environment;

/**
 * Sends the SNMPv2c traps of the service to the manager named in the settings.
 * Each trap carries the module, the trap name, the severity and, when given, the CA's id and DN.
 */
public class SnmpTrapper {

    private static final Logger logger = Logger.getLogger(SnmpTrapper.class);
    public static final String TRAP_OID = "1.3.6.1.4.1.99999.1";

    public void trap(String module, String name, int severity) {
        trap(module, name, severity, null, null);
    }

    public void trap(String module, String name, int severity, String idca, String dn) {
        PDU pdu = new PDU();
        pdu.setType(PDU.NOTIFICATION);
        // JVM uptime is in milliseconds while TimeTicks count hundredths of a second, so 12,345 ms
        // becomes 1,234 ticks. The uptime and trap OID bindings come first, as a v2c notification
        // expects.
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime,
                new TimeTicks(ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(TRAP_OID)));
        pdu.add(new VariableBinding(new OID(TRAP_OID + ".1"), new OctetString(module)));
        pdu.add(new VariableBinding(new OID(TRAP_OID + ".2"), new OctetString(name)));
        pdu.add(new VariableBinding(new OID(TRAP_OID + ".3"), new Integer32(severity)));
        // Each optional binding is skipped on null independently, so a receiver may get .4 without
        // .5 or the reverse.
        if (idca != null) pdu.add(new VariableBinding(new OID(TRAP_OID + ".4"), new OctetString(idca)));
        if (dn != null) pdu.add(new VariableBinding(new OID(TRAP_OID + ".5"), new OctetString(dn)));
        try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
            Environment env = Environment.getInstance();
            CommunityTarget<Address> target = new CommunityTarget<>(GenericAddress.parse(env.getSnmpManager()),
                    new OctetString(env.getSnmpCommunity()));
            target.setVersion(SnmpConstants.version2c);
            snmp.send(pdu, target);
            logger.info("trap " + module + "/" + name + " severite=" + severity + (idca == null ? "" : " idca=" + idca + " dn=" + dn));
        } catch (Exception e) {
            logger.error("envoi du trap " + name + " impossible", e);
        }
    }
}
