/*
 * Stand-in for the device's key store: Android's "AndroidKeyStore" JCA provider with key attestation, which
 * Robolectric lacks. Runs and tests under Robolectric register it with
 * Security.addProvider(new AndroidKeyStoreStandIn()) (and remove it again with
 * Security.removeProvider(AndroidKeyStoreStandIn.NAME)). Keys live in memory, shared by every KeyStore instance.
 *
 * It offers KeyStore "AndroidKeyStore" (load(null), getKey, getCertificateChain, getCertificate, deleteEntry,
 * aliases, containsAlias, size) and KeyPairGenerator "EC", initialized with a KeyGenParameterSpec: the key is
 * generated on the curve of its algorithm parameter spec (secp256r1 when it has none) and kept under its
 * keystore alias.
 *
 * Attestation: each key gets the certificate chain [leaf, root]. The leaf holds the key's public key and is
 * signed by root(), a self-signed EC P-256 stand-in CA made once per JVM. A key generated with
 * KeyGenParameterSpec.Builder.setAttestationChallenge(c) has c, raw, as the value of the non-critical leaf
 * extension 1.3.6.1.4.1.11129.2.1.17 (the OID of Android's key attestation record): the extnValue OCTET STRING
 * holds exactly the bytes of c, nothing else. The driver passes SHA-256 of the challenge's UTF-8 bytes, so
 * X509Certificate.getExtensionValue("1.3.6.1.4.1.11129.2.1.17") returns the DER OCTET STRING 0x04 0x20
 * followed by those 32 bytes: drop the two header bytes (or read it as one ASN.1 OCTET STRING) and compare
 * with SHA-256(challenge). A key generated without a challenge has a leaf without that extension.
 */
package se.braveto.identityserver.stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreStandIn extends Provider {

    public static final String NAME = "AndroidKeyStore";
    public static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";

    private static final Provider BC = new BouncyCastleProvider();
    private static final Map<String, Certificate[]> CHAINS = new ConcurrentHashMap<>();
    private static final Map<String, PrivateKey> KEYS = new ConcurrentHashMap<>();
    private static final X500Name ROOT_NAME = new X500Name("CN=Stand-in attestation root");
    private static final KeyPair ROOT_KEY = ecKeyPair(null);
    private static final X509Certificate ROOT = certificate(ROOT_NAME, ROOT_KEY.getPublic(), null);

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Stand-in for the device's key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** The CA that signs every leaf, to be trusted as the attestation root. */
    public static X509Certificate root() {
        return ROOT;
    }

    private static KeyPair ecKeyPair(AlgorithmParameterSpec curve) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    private static X509Certificate certificate(X500Name subject, PublicKey key, byte[] challenge) {
        try {
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ROOT_NAME,
                    BigInteger.valueOf(now).shiftLeft(16).add(BigInteger.valueOf(CHAINS.size())),
                    new Date(now - 60_000L), new Date(now + 365L * 24 * 3600 * 1000), subject, key);
            if (challenge != null) {
                // Unlike Android, whose attestation extension holds a KeyDescription sequence with
                // the challenge as one field, this extension holds only the raw challenge bytes.
                builder.addExtension(new ASN1ObjectIdentifier(ATTESTATION_OID), false, challenge);
            }
            PrivateKey signer = ROOT_KEY.getPrivate();
            return new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(signer)));
        } catch (Exception e) {
            throw new ProviderException(e);
        }
    }

    /** KeyPairGenerator "EC" of the provider. */
    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec keyGenSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed");
            }
            spec = keyGenSpec;
        }

        @Override
        public KeyPair generateKeyPair() {
            // The spec's key size is ignored here, while Android chooses the curve from setKeySize
            // when no curve is given.
            KeyPair pair = ecKeyPair(spec.getAlgorithmParameterSpec());
            X509Certificate leaf = certificate(new X500Name("CN=Android Keystore Key"), pair.getPublic(),
                    spec.getAttestationChallenge());
            KEYS.put(spec.getKeystoreAlias(), pair.getPrivate());
            CHAINS.put(spec.getKeystoreAlias(), new Certificate[] {leaf, ROOT});
            return pair;
        }
    }

    /** KeyStore "AndroidKeyStore" of the provider: only reads and deletes what Generator made. */
    public static final class Store extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            // This returns an exportable key with its encoded form, unlike Android, whose key
            // store private keys give no encoding.
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate[] chain = CHAINS.get(alias);
            return chain == null ? null : chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = CHAINS.get(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : ((X509Certificate) certificate).getNotBefore();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Android accepts imported keys and certificate entries, but this stub throws instead.
            throw new UnsupportedOperationException("Keys come from the KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys come from the KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Keys come from the KeyPairGenerator");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            CHAINS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return CHAINS.entrySet().stream().filter(e -> e.getValue()[0].equals(cert))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The device's key store is not exported");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to load: the keys are in memory.
        }
    }
}
