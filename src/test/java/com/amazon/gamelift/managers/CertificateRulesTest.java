/*
 * Generates the local TLS files and checks their structure. The chain file must hold a self-signed
 * CA followed by a non-CA end certificate that the CA signed. The certificate file must repeat
 * that end certificate. Generated serial numbers must always be positive.
 */
package com.amazon.gamelift.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.gamelift.pojos.TLSCredentialsPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CertificateRulesTest {

    /**
     * Removes the three PEM files written to the working directory. File.delete just returns false
     * when a file is absent, so this can run after any test, including from SdkEventsTest.
     */
    static void deleteFiles() {
        for (String name : new String[] {"gameLiftLocalCertificate.pem", "gameLiftLocalCertificateChain.pem",
                "gameLiftLocalPrivateKey.pem"}) {
            new File(name).delete();
        }
    }

    @AfterEach
    void delete() {
        deleteFiles();
    }

    @Test
    void theChainVerifiesFromTheCaToTheEndCertificate() throws Exception {
        // An empty Optional makes orElseThrow fail the test at once.
        TLSCredentialsPaths paths = new CertificateManager().generateTLSCredentials().orElseThrow();
        List<X509Certificate> chain = new ArrayList<>();
        try (InputStream in = new FileInputStream(paths.getCertificateChainPath())) {
            CertificateFactory.getInstance("X.509").generateCertificates(in).forEach(c -> chain.add((X509Certificate) c));
        }
        // The assertions rely on the chain's order: index 0 is the CA and index 1 the end
        // certificate.
        X509Certificate ca = chain.get(0);
        X509Certificate end = chain.get(1);
        ca.verify(ca.getPublicKey());
        end.verify(ca.getPublicKey());
        assertEquals(ca.getSubjectX500Principal(), end.getIssuerX500Principal());
        // -1 from getBasicConstraints means the certificate is not a CA.
        assertEquals(-1, end.getBasicConstraints());
        try (InputStream in = new FileInputStream(paths.getCertificatePath())) {
            assertEquals(end, CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
    }

    @Test
    void serialNumbersArePositive() throws Exception {
        CertificateManager manager = new CertificateManager();
        KeyPair keys = manager.generateKeyPair();
        // The loop repeats so that a serial whose sign varied between calls would very likely come
        // out non-positive at least once.
        for (int i = 0; i < 32; i++) {
            assertTrue(manager.generateMasterCertificate(keys).getSerialNumber().signum() > 0);
            assertTrue(manager.generateEndCertificate(keys, keys).getSerialNumber().signum() > 0);
        }
    }
}
