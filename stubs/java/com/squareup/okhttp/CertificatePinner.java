// Stand-in for the OkHttp 2 fork's CertificatePinner (not served): only pin(Certificate), computed by okhttp3.
package com.squareup.okhttp;

import java.security.cert.Certificate;

public final class CertificatePinner {
    private CertificatePinner() {
    }

    /** The pin of the certificate's public key, e.g. "sha256/AAAA...=". */
    public static String pin(Certificate certificate) {
        return okhttp3.CertificatePinner.pin(certificate);
    }
}
