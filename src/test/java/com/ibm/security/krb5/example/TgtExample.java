/*
 * Runs an Apache Kerby KDC over UDP on a free local port and registers one user. It then points
 * this library's configuration at a krb5.conf written for that KDC and sends an AS request for the
 * user's ticket-granting ticket, printing its client, server and end time. The KDC's work
 * directory and the krb5.conf share one temporary directory, which the finally block deletes after
 * stopping the KDC.
 */
package com.ibm.security.krb5.example;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * Starts a KDC (Apache Kerby) on localhost, makes a user and gets the user's initial ticket.
 */
public class TgtExample {

    public static void main(String[] args) throws Exception {
        Path dir = Files.createTempDirectory("tgt-example");
        int port;
        // Port 0 lets the system pick a free UDP port; the probe socket is closed at once so the
        // KDC can bind the same number.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm("EXAMPLE.COM");
        kdc.setAllowUdp(true);
        // With TCP off, the KDC listens only on the probed UDP port, which is the port the
        // krb5.conf names.
        kdc.setAllowTcp(false);
        kdc.setKdcUdpPort(port);
        kdc.init();
        kdc.start();
        try {
            kdc.createPrincipal("alice@EXAMPLE.COM", "alice-password");
            Path conf = dir.resolve("krb5.conf");
            Files.writeString(conf, "[libdefaults]\n default_realm = EXAMPLE.COM\n"
                    + "[realms]\n EXAMPLE.COM = {\n  kdc = localhost:" + port + "\n }\n");
            System.setProperty("java.security.krb5.conf", conf.toString());
            // Must follow the property change: refresh makes Config reread the file the property
            // names, otherwise an earlier configuration could stay in use.
            Config.refresh();

            // The client name carries no realm, which the written default_realm supplies.
            KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("alice"),
                    "alice-password".toCharArray());
            builder.setTarget(new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM",
                    PrincipalName.KRB_NT_SRV_INST));
            Credentials creds = builder.action().getCreds();
            System.out.println("client:   " + creds.getClient());
            System.out.println("server:   " + creds.getServer());
            System.out.println("end time: " + creds.getEndTime().toDate());
        } finally {
            kdc.stop();
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order puts deeper paths first, so files are deleted before the
                // directories holding them.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
