package com.norvibex.lanvodex.LanvodexSignal;

import android.os.Build;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * The Android PRNG fix: on Android 4.1 to 4.3 (API 16 to 18) the OpenSSL PRNG is not seeded
 * properly and SecureRandom may come from it, which would weaken every key made for private chats.
 * apply() seeds OpenSSL from /dev/urandom and puts a /dev/urandom-backed SecureRandom first. Later
 * releases seed it themselves, so there it does nothing. Call it before any key is generated.
 */
public final class PRNGFixes {
    private static final int VERSION_CODE_JELLY_BEAN = 16;
    private static final int VERSION_CODE_JELLY_BEAN_MR2 = 18;
    private static final File URANDOM_FILE = new File("/dev/urandom");

    private PRNGFixes() {}

    public static synchronized void apply() {
        if (Build.VERSION.SDK_INT < VERSION_CODE_JELLY_BEAN || Build.VERSION.SDK_INT > VERSION_CODE_JELLY_BEAN_MR2) {
            return;
        }
        applyOpenSSLFix();
        installLinuxPRNGSecureRandom();
    }

    private static void applyOpenSSLFix() {
        try {
            byte[] seed = new byte[1024];
            try (DataInputStream in = new DataInputStream(new FileInputStream(URANDOM_FILE))) {
                in.readFully(seed);
            }
            Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) seed);
            int bytesRead = (Integer) nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
                    .invoke(null, URANDOM_FILE.getPath(), 1024L);
            if (bytesRead != 1024) {
                throw new IOException("Unexpected number of bytes read from Linux PRNG: " + bytesRead);
            }
        } catch (Exception e) {
            throw new SecurityException("Failed to seed OpenSSL PRNG", e);
        }
    }

    private static void installLinuxPRNGSecureRandom() {
        Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
        if (providers == null || providers.length < 1 || !LinuxPRNGSecureRandomProvider.class.equals(providers[0].getClass())) {
            Security.insertProviderAt(new LinuxPRNGSecureRandomProvider(), 1);
        }
    }

    private static class LinuxPRNGSecureRandomProvider extends Provider {
        LinuxPRNGSecureRandomProvider() {
            super("LinuxPRNG", 1.0, "A Linux-specific random number provider that uses /dev/urandom");
            put("SecureRandom.SHA1PRNG", LinuxPRNGSecureRandom.class.getName());
            put("SecureRandom.SHA1PRNG ImplementationType", "Software");
        }
    }

    /**
     * Reads from /dev/urandom; seeds given to it are mixed into the kernel pool.
     */
    public static class LinuxPRNGSecureRandom extends SecureRandomSpi {
        private static final Object LOCK = new Object();
        private static DataInputStream sUrandomIn;
        private static OutputStream sUrandomOut;

        @Override
        protected void engineSetSeed(byte[] bytes) {
            try {
                synchronized (LOCK) {
                    if (sUrandomOut == null) {
                        sUrandomOut = new FileOutputStream(URANDOM_FILE);
                    }
                    sUrandomOut.write(bytes);
                    sUrandomOut.flush();
                }
            } catch (IOException ignored) {
                // The kernel pool is seeded anyway; a failed write only skips the extra entropy.
            }
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            try {
                synchronized (LOCK) {
                    if (sUrandomIn == null) {
                        sUrandomIn = new DataInputStream(new FileInputStream(URANDOM_FILE));
                    }
                    sUrandomIn.readFully(bytes);
                }
            } catch (IOException e) {
                throw new SecurityException("Failed to read from " + URANDOM_FILE, e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int size) {
            byte[] seed = new byte[size];
            engineNextBytes(seed);
            return seed;
        }
    }
}
