/*
 * Decides once per process whether the app was signed for development and caches the answer in a
 * static field. It reads the package's signing signatures. Having none at all counts as
 * development, as does any signature with a fixed hash code or whose X.509 certificate subject
 * equals the Android debug certificate's name. Otherwise, or when the package cannot be looked up,
 * the build counts as release.
 */
package com.aldero.toolkit.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils
{

    public static boolean isDevelopmentBuild(Context context)
    {
        // Only the first call inspects the package; later calls return the cached value, whatever
        // context they pass.
        if (_isDevelopmentBuild == null)
        {
            try
            {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] signatures = info.signatures;
                if (signatures == null || signatures.length == 0)
                {
                    _isDevelopmentBuild = true;
                }
                else
                {
                    for (Signature signature : signatures)
                    {
                        // The cheap hash check runs before the certificate is parsed.
                        if (signature.hashCode() == 348984625)
                        {
                            _isDevelopmentBuild = true;
                            break;
                        }

                        // A signature that cannot be parsed as a certificate is skipped, and the
                        // next one is checked.
                        try
                        {
                            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                            if (cert.getSubjectX500Principal().equals(DEBUG_DN))
                            {
                                _isDevelopmentBuild = true;
                                break;
                            }
                        }
                        catch (CertificateException ignored)
                        {
                            // ignore
                        }

                    }

                    // Still null here means the loop ended without a match, since every match sets
                    // true before breaking.
                    if (_isDevelopmentBuild == null)
                    {
                        _isDevelopmentBuild = false;
                    }
                }
            }
            catch (PackageManager.NameNotFoundException me)
            {
                _isDevelopmentBuild = false;
            }
        }
        return _isDevelopmentBuild;
    }

    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    private static Boolean _isDevelopmentBuild = null;
}
