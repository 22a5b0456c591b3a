/*
 * Runs the AS exchange of KrbAsReqBuilder against an in-process Kerby KDC on localhost. startKdc
 * reserves free ports, creates a password principal and a keytab principal, and writes a krb5.conf
 * that names a KDC that never answers ahead of the real UDP one. Each test targets the realm's TGS
 * and checks the ticket, keys and errors that come back. The last test checks the keytab key cache
 * of Krb5Util, whose expiry interval is set before any keytab is used.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.ccache.Credential;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Initial tickets from Apache Kerby's KDC on localhost, by password and by keytab.
 */
class KrbAsReqBuilderTest {

    private static final String REALM = "EXAMPLE.COM";
    /**
     * The full name of the TGS, and the form in which it is compared with the server in the
     * returned credentials.
     */
    private static final String TGS = "krbtgt/" + REALM + "@" + REALM;

    @TempDir
    static Path dir;

    private static SimpleKdcServer kdc;
    private static int udpPort, tcpPort, deadPort;

    @BeforeAll
    static void startKdc() throws Exception {
        // the KeyCache's ExpiryThread reads it when it starts, on the first keytab use
        System.setProperty("com.ibm.security.jgss.keycache.interval", "1");
        // Binding to port 0 gets free port numbers, and closing the sockets frees them for Kerby;
        // deadPort is left closed, so nothing answers on it.
        try (DatagramSocket u = new DatagramSocket(0); ServerSocket t = new ServerSocket(0);
                ServerSocket d = new ServerSocket(0)) {
            udpPort = u.getLocalPort();
            tcpPort = t.getLocalPort();
            deadPort = d.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(REALM);
        kdc.setAllowUdp(true);
        kdc.setAllowTcp(true);
        kdc.setKdcUdpPort(udpPort);
        kdc.setKdcTcpPort(tcpPort);
        kdc.init();
        kdc.start();
        kdc.createPrincipal("user@" + REALM, "secret");
        // Keys for the service principal are written to service.keytab in the work directory, for
        // keytabGivesTgt.
        kdc.createAndExportPrincipals(dir.resolve("service.keytab").toFile(), "service/localhost@" + REALM);
        // a KDC that does not answer comes first, so each request moves on to the next
        useKdcs(deadPort, udpPort);
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.stop();
        // The configuration is cleared and reread, so code run after this class doesn't point at
        // the stopped KDC.
        System.clearProperty("java.security.krb5.conf");
        Config.refresh();
    }

    /** Writes a krb5.conf naming the KDCs of the realm on these localhost ports, and reads it. */
    private static void useKdcs(int... ports) throws Exception {
        // For useKdcs(deadPort, udpPort) this writes one realm block with two kdc lines in that
        // order.
        StringBuilder conf = new StringBuilder("[libdefaults]\n default_realm = " + REALM
                + "\n[realms]\n " + REALM + " = {\n");
        for (int port : ports) {
            conf.append("  kdc = localhost:").append(port).append('\n');
        }
        Path file = dir.resolve("krb5.conf");
        Files.writeString(file, conf.append(" }\n"));
        System.setProperty("java.security.krb5.conf", file.toString());
        // Config.refresh makes the library reread the file named by the property that was just
        // set.
        Config.refresh();
    }

    private static KrbAsReqBuilder askTgt(KrbAsReqBuilder builder) throws Exception {
        // Every request targets the realm's TGS, so each successful test ends with a TGT.
        builder.setTarget(new PrincipalName(TGS, PrincipalName.KRB_NT_SRV_INST));
        return builder.action();
    }

    @Test
    void passwordGivesTgt() throws Exception {
        KrbAsReqBuilder builder = askTgt(new KrbAsReqBuilder(new PrincipalName("user"), "secret".toCharArray()));

        Credentials creds = builder.getCreds();
        assertEquals("user@" + REALM, creds.getClient().toString());
        assertEquals(TGS, creds.getServer().toString());
        int etype = creds.getSessionKey().getEType();
        // 17 and 18 are the only etypes in EType's default usable list.
        assertTrue(etype == 17 || etype == 18, "session key etype " + etype);
        assertTrue(creds.getEndTime().getTime() > System.currentTimeMillis());
        Credential ccreds = builder.getCCreds();
        assertNotNull(ccreds.ticket);
        assertEquals(TGS, ccreds.serverName.toString());
        EncryptionKey[] keys = builder.getKeys();
        // Every returned key must be present, and there must be at least one.
        assertTrue(keys.length > 0);
        for (EncryptionKey key : keys) {
            assertNotNull(key);
        }
    }

    @Test
    void wrongPasswordGivesKdcError() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("user"), "wrong".toCharArray());

        // after the PREAUTH_REQUIRED retry, Kerby answers a timestamp it cannot decrypt with
        // KRB_AP_ERR_BAD_INTEGRITY (31) rather than KDC_ERR_PREAUTH_FAILED (24)
        KrbException e = assertThrows(KrbException.class, () -> askTgt(builder));
        // Both the exception's return code and the enclosed KRB-ERROR must carry the same code.
        assertEquals(31, e.returnCode());
        assertEquals(31, e.getError().errorCode);
    }

    @Test
    void keytabGivesTgt() throws Exception {
        KeyTab keyTab = KeyTab.getInstance(dir.resolve("service.keytab").toFile());
        KrbAsReqBuilder builder = askTgt(new KrbAsReqBuilder(new PrincipalName("service/localhost"), keyTab));

        assertEquals("service/localhost@" + REALM, builder.getCreds().getClient().toString());
        assertEquals(TGS, builder.getCreds().getServer().toString());
    }

    @Test
    void udpLessKdcIsReachedOverTcp() throws Exception {
        try {
            // Only the TCP port is listed, so the request succeeds only if the KDC is reached over
            // TCP; finally restores the two-KDC setup.
            useKdcs(tcpPort);
            KrbAsReqBuilder builder = askTgt(new KrbAsReqBuilder(new PrincipalName("user"), "secret".toCharArray()));
            assertEquals(TGS, builder.getCreds().getServer().toString());
        } finally {
            useKdcs(deadPort, udpPort);
        }
    }

    @Test
    void cachedKeysAreHandedOutAsCopiesAndDroppedWhenUnused() throws Exception {
        File file = dir.resolve("cache.keytab").toFile(), other = dir.resolve("other.keytab").toFile();
        kdc.createAndExportPrincipals(file, "cache/localhost@" + REALM);
        // Deleting the principal and exporting it again gives the same name new random keys,
        // written to other.keytab.
        kdc.deletePrincipal("cache/localhost@" + REALM);
        kdc.createAndExportPrincipals(other, "cache/localhost@" + REALM);
        KeyTab keyTab = KeyTab.getInstance(file);
        PrincipalName name = new PrincipalName("cache/localhost@" + REALM);
        EncryptionKey[] first = Krb5Util.keysFromJavaxKeyTab(keyTab, name);
        // The bytes are copied before destroy, and the later comparison shows that destroying a
        // handed-out key leaves the cached one intact.
        byte[] firstBytes = first[0].getBytes().clone();
        first[0].destroy();
        // new keys in the file: the cache still gives the old ones until it goes unused
        Files.copy(other.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // The file now holds new keys, yet the cache still returns the old bytes.
        assertArrayEquals(firstBytes, Krb5Util.keysFromJavaxKeyTab(keyTab, name)[0].getBytes());
        // The wait gives the expiry thread, started with the interval set in startKdc, time to
        // drop the unused entry, so the next call reads the replaced file.
        Thread.sleep(3000);
        assertFalse(Arrays.equals(firstBytes, Krb5Util.keysFromJavaxKeyTab(keyTab, name)[0].getBytes()));
    }
}
