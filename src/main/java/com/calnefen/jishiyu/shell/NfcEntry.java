/*
 * Returns the path of an NFC entry URL on a business host over https, or the empty string for
 * anything else. Tag paths come back without their query. Device paths keep a query only when it
 * is exactly one tag parameter, as in "/m/device/d1?tag=TAG12345678".
 */
package com.calnefen.jishiyu.shell;

import java.net.URI;

final class NfcEntry {
    static String path(String url) {
        try {
            URI u = new URI(url);
            if (!"https".equalsIgnoreCase(u.getScheme()) || !SiteDomains.isBusinessHost(u.getHost()) ||
                u.getRawUserInfo() != null || (u.getPort() != -1 && u.getPort() != 443) || u.getRawFragment() != null) {
                return "";
            }
            String path = u.getRawPath();
            String query = u.getRawQuery();
            if (path == null) {
                return "";
            }
            if (path.matches("/m/t/TAG[A-Z0-9]{8,32}")) {
                return path;
            }
            if (path.matches("/m/device/[A-Za-z0-9_-]{1,80}")) {
                if (query == null || query.isEmpty()) {
                    return path;
                }
                return query.matches("tag=TAG[A-Z0-9]{8,32}") ? path + "?" + query : "";
            }
            return "";
        } catch (Exception ignored) {
            return "";
        }
    }
}
