// Stand-in for a device's AndroidKeyStore, which Robolectric lacks: a java.security.Provider that
// registers KeyStore type "AndroidKeyStore", held in memory for the life of the process. Key entries
// are taken with a null password and getEntry(alias, null) answers with a PrivateKeyEntry, as on a device.
package host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for a device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
    }

    /** Registers the provider, as a device's platform does, with an empty store. */
    public static void install() {
        ENTRIES.clear();
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public static final class Spi extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Always null in this stub, while a device's AndroidKeyStore reports when the entry
            // was created.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Only private keys fit here: a secret key makes the cast throw ClassCastException,
            // while a device's AndroidKeyStore also stores secret key entries.
            ENTRIES.put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // A device's AndroidKeyStore accepts trusted certificate entries; this stub throws
            // instead, so engineIsCertificateEntry never finds one.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
