package com.amazon.gamelift.managers;

import com.amazon.gamelift.pojos.TLSCredentialsPaths;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.Optional;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate generator manager. This manager generates self-signed TLS certificate for the Fleet API.
 */
@Singleton
@ThreadSafe
public class CertificateManager {

    private static final Logger log = LoggerFactory.getLogger(CertificateManager.class);

    private static final String ISSUER_C = "US";
    private static final String ISSUER_O = "GameLiftLocal";
    private static final String ROOT_CA_FRIENDLY_NAME = "GameLiftLocal Primary Certificate";
    private static final String END_CERTIFICATE_FRIENDLY_NAME = "GameLiftLocal End Certificate";

    private static final X500Name ISSUER_NAME = new X500NameBuilder()
            .addRDN(BCStyle.C, ISSUER_C)
            .addRDN(BCStyle.O, ISSUER_O)
            .addRDN(BCStyle.OU, "Root CA")
            .addRDN(BCStyle.CN, ISSUER_O + " Root CA").build();
    private static final X500Name SUBJECT_NAME = new X500NameBuilder()
            .addRDN(BCStyle.C, ISSUER_C)
            .addRDN(BCStyle.O, ISSUER_O)
            .addRDN(BCStyle.L, "Seattle")
            .addRDN(BCStyle.CN, ISSUER_O).build();

    private static final String LOCAL_CERTIFICATE_FILE_NAME = "gameLiftLocalCertificate.pem";
    private static final String LOCAL_CERTIFICATE_CHAIN_FILE_NAME = "gameLiftLocalCertificateChain.pem";
    private static final String LOCAL_PRIVATE_KEY_FILE_NAME = "gameLiftLocalPrivateKey.pem";
    private static final String SIGNATURE_ALGORITHM = "SHA256WithRSA";
    private static final String LOCALHOST = "127.0.0.1";
    private static final int KEY_LENGTH = 2048;
    private static final Duration CERTIFICATE_DURATION = Duration.ofDays(30);

    private static final BouncyCastleProvider BC_PROVIDER = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Object tlsCredentialsLock = new Object();

    @GuardedBy("tlsCredentialsLock")
    private TLSCredentialsPaths tlsCredentialsPaths;

    /**
     * Retrieves the TLS credentials file paths. This method tries to:
     * 1. Get the cached credentials path
     * 2. Get the credentials path from files in the local folder
     * 3. Generate the credentials file to the local folder and return the path of the generated files
     *
     * @return an optional object of TLSCredentialsPaths
     */
    public Optional<TLSCredentialsPaths> getTLSCredentials() {
        // The whole cache, disk and generate sequence runs under one lock. Two concurrent first
        // callers therefore cannot both generate keys and overwrite each other's files.
        synchronized (tlsCredentialsLock) {
            if (null != tlsCredentialsPaths) {
                return Optional.of(tlsCredentialsPaths);
            }

            // Existing files are reused if all three exist. Their contents and validity period are
            // not read, so files left in the working directory from an earlier run are returned as
            // they are.
            Optional<TLSCredentialsPaths> files = getLocalFiles();
            if (files.isPresent()) {
                return files;
            }

            // A failed generation leaves the cached paths null, so the next call tries again.
            return generateTLSCredentials();
        }
    }

    @VisibleForTesting
    /* package */ Optional<TLSCredentialsPaths> generateTLSCredentials() {
        try {
            /* Generate keys */
            KeyPair caCertKeys = generateKeyPair();
            // There are two independent key pairs. The CA pair only signs the end certificate, and
            // its private key is never written to disk. The end pair's private key is the one
            // saved for the server.
            KeyPair endCertKeys = generateKeyPair();

            /* Generate certificates */
            X509Certificate masterCertificate = generateMasterCertificate(caCertKeys);
            // The end certificate is signed with the CA private key, not its own key.
            X509Certificate certificate = generateEndCertificate(endCertKeys, caCertKeys);

            // Write failures are only logged here. The result is decided by getLocalFiles, which
            // returns empty unless all three files exist afterwards.
            saveToLocalFiles(certificate, masterCertificate, endCertKeys.getPrivate());
            return getLocalFiles();
        } catch (OperatorCreationException | GeneralSecurityException | IOException ex) {
            log.warn("Could not generate TLS credentials.");
            return Optional.empty();
        }
    }

    /**
     * Randomly generate a key pair to be used in a certificate.
     * Please note that the keys are only for local use.
     *
     * @return the generated public/private keys
     */
    @VisibleForTesting
    /* package */ KeyPair generateKeyPair() throws NoSuchProviderException, NoSuchAlgorithmException {
        // The BouncyCastle provider must be registered under the name "BC" before the lookups by
        // name below and in the signing code. Adding an already installed provider has no effect,
        // so repeated calls do no harm.
        Security.addProvider(BC_PROVIDER);
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
        // A fresh SecureRandom is created per key pair.
        keyPairGenerator.initialize(KEY_LENGTH, new SecureRandom());
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * Generate the master certificate with the public key and private key
     *
     * @param keyPair Public key and private key of the master certificate
     * @return an X509Certificate object
     * @throws OperatorCreationException if the signature generation fails
     * @throws CertificateException if the certificate cannot be created
     * @throws NoSuchProviderException if BC provider cannot be found
     * @throws NoSuchAlgorithmException if the algorithm is not supported
     * @throws InvalidKeyException if the public key is invalid
     * @throws SignatureException if there is failure in signing the certificate
     * @throws CertIOException if there is failure in using CertificateBuilder
     */
    @VisibleForTesting
    /* package */ X509Certificate generateMasterCertificate(KeyPair keyPair)
            throws OperatorCreationException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException, CertIOException {
        Instant notBefore = Instant.now();
        // Both certificates are valid from the moment of creation for 30 days. For example, one
        // created at noon on day 0 expires at noon on day 30.
        Instant notAfter = notBefore.plus(CERTIFICATE_DURATION);

        BigInteger certSerialNumber = BigInteger.valueOf(RANDOM.nextLong() & Long.MAX_VALUE);

        /* Generate a new certificate */
        X509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(
                ISSUER_NAME,
                certSerialNumber,
                Date.from(notBefore),
                Date.from(notAfter),
                ISSUER_NAME,
                keyPair.getPublic());

        // This is critical with cA=true, so clients accept this certificate as the issuer of the
        // end certificate.
        certificateBuilder.addExtension(
                Extension.basicConstraints,
                true,
                new BasicConstraints(true));
        // The CA may sign certificates and CRLs.
        certificateBuilder.addExtension(
                Extension.keyUsage,
                true,
                new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));

        JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
        // The authority key identifier on the end certificate is built from the same public key,
        // so the two identifiers match and link the chain.
        certificateBuilder.addExtension(
                Extension.subjectKeyIdentifier,
                false,
                extensionUtils.createSubjectKeyIdentifier(keyPair.getPublic()));

        // The certificate is signed with its own private key and verified against its own public
        // key, as a self-signed certificate must be.
        X509Certificate cert = generateX509Certificate(keyPair, certificateBuilder);
        validateCertificate(keyPair, cert);

        // This cast holds only because the converter uses the BC provider. Bag attributes are not
        // part of the certificate encoding, so the PEM files do not carry them.
        PKCS12BagAttributeCarrier bagAttr = (PKCS12BagAttributeCarrier) cert;
        bagAttr.setBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(ROOT_CA_FRIENDLY_NAME));

        return cert;
    }

    /**
     * Generate the end certificate with the corresponding public key and private key
     *
     * @param certKeys Public key and private key of the end certificate
     * @param caCertKeys Public key and private key of the master certificate
     * @return an X509Certificate object
     * @throws OperatorCreationException if the signature generation fails
     * @throws IOException if there is failure in using CertificateBuilder
     * @throws CertificateException if the certificate cannot be created
     * @throws NoSuchAlgorithmException if the algorithm is not supported
     * @throws InvalidKeyException if the public key is invalid
     * @throws NoSuchProviderException if BC provider cannot be found
     * @throws SignatureException if there is failure in signing the certificate
     */
    @VisibleForTesting
    /* package */ X509Certificate generateEndCertificate(KeyPair certKeys, KeyPair caCertKeys)
            throws OperatorCreationException, IOException, CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        Instant notBefore = Instant.now();
        Instant notAfter = notBefore.plus(CERTIFICATE_DURATION);

        BigInteger certSerialNumber = BigInteger.valueOf(RANDOM.nextLong() & Long.MAX_VALUE);

        /* Generate a new certificate */
        X509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(
                ISSUER_NAME,
                certSerialNumber,
                Date.from(notBefore),
                Date.from(notAfter),
                SUBJECT_NAME,
                certKeys.getPublic());

        JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
        certificateBuilder.addExtension(
                Extension.subjectKeyIdentifier,
                false,
                extUtils.createSubjectKeyIdentifier(certKeys.getPublic()));
        certificateBuilder.addExtension(
                Extension.authorityKeyIdentifier,
                false,
                extUtils.createAuthorityKeyIdentifier(caCertKeys.getPublic()));
        // The only subject alternative name is the IP address 127.0.0.1. Hostname verification
        // matches a client that connects to that address. A client connecting by a host name such
        // as "localhost" finds no DNS name entry to match.
        certificateBuilder.addExtension(
                Extension.subjectAlternativeName,
                false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, LOCALHOST)));
        // This is critical and limited to server authentication, so the certificate cannot serve
        // as a TLS client certificate.
        certificateBuilder.addExtension(
                Extension.extendedKeyUsage,
                true,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        // With cA=false, this certificate cannot sign other certificates.
        certificateBuilder.addExtension(Extension.basicConstraints,
                true,
                new BasicConstraints(false));

        // This signs with the CA private key and verifies with the CA public key. Passing the end
        // keys here instead would produce a self-signed leaf that fails the chain check.
        X509Certificate cert = generateX509Certificate(caCertKeys, certificateBuilder);
        validateCertificate(caCertKeys, cert);

        PKCS12BagAttributeCarrier bagAttr = (PKCS12BagAttributeCarrier) cert;
        bagAttr.setBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(END_CERTIFICATE_FRIENDLY_NAME));
        // localKeyId is the end key's identifier, which pairs the certificate with its private key
        // if they are placed in a PKCS#12 store.
        bagAttr.setBagAttribute(
                PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
                extUtils.createSubjectKeyIdentifier(certKeys.getPublic()));

        return cert;
    }


    /**
     * keyPair is the signer's key pair. For the end certificate this is the CA pair, not the
     * subject's pair.
     */
    private X509Certificate generateX509Certificate(KeyPair keyPair, X509v3CertificateBuilder certificateBuilder)
            throws OperatorCreationException, CertificateException {
        X509CertificateHolder certificateHolder =
                certificateBuilder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
                        .setProvider("BC")
                        .build(keyPair.getPrivate()));

        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(certificateHolder);
    }

    private void validateCertificate(KeyPair keyPair, X509Certificate cert)
            throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
            SignatureException {
        // checkValidity throws if the current time is outside notBefore and notAfter. verify
        // throws if the signature was not made by the matching private key.
        cert.checkValidity(new Date());
        cert.verify(keyPair.getPublic());
    }

    /**
     * Get the TLS credentials files from the local folder
     *
     * @return TLSCredentialsPaths if all the needed credentials is present
     * Optional.empty otherwise
     */
    @VisibleForTesting
    /* package */ Optional<TLSCredentialsPaths> getLocalFiles() {
        Optional<String> certificatePath = getFilePath(LOCAL_CERTIFICATE_FILE_NAME);
        Optional<String> certificateChainPath = getFilePath(LOCAL_CERTIFICATE_CHAIN_FILE_NAME);
        Optional<String> privateKeyPath = getFilePath(LOCAL_PRIVATE_KEY_FILE_NAME);

        // A partial set counts as missing. Generation then overwrites all three files.
        if (!certificatePath.isPresent() || !certificateChainPath.isPresent() || !privateKeyPath.isPresent()) {
            return Optional.empty();
        }

        TLSCredentialsPaths credentials =
                TLSCredentialsPaths.builder()
                        .certificatePath(certificatePath.get())
                        .certificateChainPath(certificateChainPath.get())
                        .privateKeyPath(privateKeyPath.get())
                        .build();


        // This is the only place the cache is set. It is set under the lock held by
        // getTLSCredentials, and once set it is returned for the life of the singleton.
        tlsCredentialsPaths = credentials;
        return Optional.of(credentials);
    }

    /**
     * Get file path based on the file name in the local folder
     *
     * @param fileName file name of the given file
     * @return Optional.of(file absolute path) if the file exists
     * Optional.empty if the file does not exist in the folder
     */
    @VisibleForTesting
    /* package */ Optional<String> getFilePath(String fileName) {
        // The name is relative, so it resolves against the process working directory. A directory
        // with that name is rejected by isFile.
        File file = new File(fileName);
        if (file.exists() && file.isFile()) {
            return Optional.of(file.getAbsolutePath());
        }
        return Optional.empty();
    }

    /**
     * Save the generated certificate data into the local folder
     *
     * @param certificate certificate object
     * @param masterCertificate master certificate object
     * @param privateKey private key object
     */
    @VisibleForTesting
    /* package */ void saveToLocalFiles(
            X509Certificate certificate,
            X509Certificate masterCertificate,
            PrivateKey privateKey) {
        saveCertificateToPEMFile(certificate, LOCAL_CERTIFICATE_FILE_NAME);
        // The chain file holds the CA certificate first, then the end certificate, in list order.
        saveCertificateChainToPEMFile(ImmutableList.of(masterCertificate, certificate), LOCAL_CERTIFICATE_CHAIN_FILE_NAME);
        savePrivateKeyToPEMFile(privateKey);
    }

    private void savePrivateKeyToPEMFile(PrivateKey privateKey) {
        // FileOutputStream truncates any existing file. The key is written as unencrypted PEM.
        try (JcaPEMWriter pw = new JcaPEMWriter(new OutputStreamWriter(new FileOutputStream(LOCAL_PRIVATE_KEY_FILE_NAME), StandardCharsets.UTF_8))) {
            pw.writeObject(privateKey);
            pw.flush();
        } catch (FileNotFoundException e) {
            log.warn("Could not save {} to working directory.", LOCAL_PRIVATE_KEY_FILE_NAME);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void saveCertificateToPEMFile(X509Certificate certificate, String filePath) {
        try (JcaPEMWriter pw = new JcaPEMWriter(new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8))) {
            pw.writeObject(certificate);
            pw.flush();
        } catch (IOException e) {
            log.warn("Could not save {} to working directory.", filePath);
        }
    }

    private void saveCertificateChainToPEMFile(Collection<X509Certificate> certificates, String filePath) {
        try (JcaPEMWriter pw = new JcaPEMWriter(new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8))) {
            // A certificate that fails to write is only logged and the loop continues. The chain
            // file can therefore exist while holding fewer than two certificates.
            certificates.forEach(certificate -> {
                try {
                    pw.writeObject(certificate);
                } catch (IOException ex) {
                    log.warn("Could not save {} to working directory.", filePath);
                }
            });
            pw.flush();
        } catch (IOException e) {
            log.warn("Could not save {} to working directory.", filePath);
        }
    }

    @Inject
    public CertificateManager() {

    }

}
