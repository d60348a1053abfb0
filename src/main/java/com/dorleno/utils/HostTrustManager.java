package com.dorleno.utils;

import com.dorleno.config.DeviceParams;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Pins one host: the server's leaf certificate must carry the public key that
 * DeviceParams.certificates holds for the host, or for "default" when the host has none. The key
 * is compared as lower-case hex of its encoded form. Client certificates are never trusted.
 */
public class HostTrustManager implements X509TrustManager {

    private final String host;

    public HostTrustManager(String host) {
        this.host = host;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not trusted");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        String pin = DeviceParams.certificates.get(host);
        if (pin == null) {
            pin = DeviceParams.certificates.get("default");
        }
        if (chain == null || chain.length == 0) {
            throw new CertificateException("No server certificate for " + host);
        }
        String key = new String(Md5Utils.toHex(chain[0].getPublicKey().getEncoded()));
        if (!key.equals(pin)) {
            throw new CertificateException("Unpinned public key for " + host);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
