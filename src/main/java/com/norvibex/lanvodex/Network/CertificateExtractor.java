/*
 * Reads one X.509 certificate from a stream and turns it into the pin string produced by OkHttp's
 * CertificatePinner.pin. Any failure is reported to ErrorReporter and then rethrown, and the
 * stream is closed on every path.
 */
package com.norvibex.lanvodex.Network;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.System.ErrorReporter;
import com.squareup.okhttp.CertificatePinner;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;

public class CertificateExtractor {
    public static String extract(@NonNull InputStream certificateInputStream) throws CertificateException {
        final String extractedCertificate;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            final X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(certificateInputStream);
            extractedCertificate = CertificatePinner.pin(x509Certificate);
        } catch (final Exception ex) {
            ErrorReporter.report(ex);
            throw ex;
        } finally {
            // The stream is closed on success and on failure alike, so the caller gives up
            // ownership of it and must not read from it afterwards.
            IOUtils.closeQuietly(certificateInputStream);
        }
        return extractedCertificate;
    }
}
