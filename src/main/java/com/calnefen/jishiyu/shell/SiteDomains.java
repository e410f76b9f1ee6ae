/*
 * Holds the business host allow-list, matched case-insensitively, and a strict NFC tag URL check.
 */
package com.calnefen.jishiyu.shell;

import java.net.URI;

final class SiteDomains {
    static boolean isBusinessHost(String host) {
        return host != null && ("business-one.example".equalsIgnoreCase(host) ||
            "business-two.example".equalsIgnoreCase(host));
    }

    /**
     * Unlike NfcEntry, the scheme must be lowercase "https" and any query is rejected. Only a bare
     * "/m/t/TAG" URL with 8 to 32 uppercase letters or digits passes.
     */
    static boolean validNfcUrl(String value) {
        try {
            URI u = new URI(value);
            return "https".equals(u.getScheme()) && isBusinessHost(u.getHost()) &&
                u.getRawUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443) &&
                u.getRawQuery() == null && u.getRawFragment() == null &&
                u.getRawPath() != null && u.getRawPath().matches("/m/t/TAG[A-Z0-9]{8,32}");
        } catch (Exception ignored) {
            return false;
        }
    }
}
