/*
 * Sorts a page reference into the app area that owns it: "shared", "ops", "platform", or the empty
 * string for rejected, admin or unknown routes. The reference is first resolved to an absolute
 * URI. It is then filtered on scheme, host, user info and port, normalised, and tested against
 * path patterns in order, with the first match winning.
 */
package com.calnefen.jishiyu.shell;

import java.net.URI;
import java.util.Locale;

final class AppPageOwners {
    static String owner(String reference) {
        try {
            URI u = new URI("https://business-one.example").resolve(reference);
            if (!"https".equals(u.getScheme()) || !SiteDomains.isBusinessHost(u.getHost()) || u.getUserInfo() != null ||
                (u.getPort() != -1 && u.getPort() != 443)) {
                return "";
            }
            String path = u.getRawPath();
            if (path == null || path.isEmpty()) {
                path = "/";
            }
            // The patterns run on the raw path, so a percent-encoded slash, backslash or dot gives
            // an empty owner instead of being matched in its encoded form.
            if (path.toLowerCase(Locale.ROOT).matches(".*%(2f|5c|2e).*")) {
                return "";
            }
            // Strips trailing slashes so "/user/orders//" matches like "/user/orders". A bare "/"
            // becomes empty here and is set back to "/" below.
            path = path.replaceAll("/+$", "");
            if (path.isEmpty()) {
                path = "/";
            }
            if (path.matches("^/(?:login|logout|auth/domain-return|app-entry|ops/app-entry|ops/logout|agreement/(?:user|privacy)|wechat/[^/]+)$")) {
                return "shared";
            }
            if (path.matches("^/ops(?:/(?:login|choose|members|member/[0-9]+|messages|me|scan|nfc-write|invite/qr|orgs|org/[0-9]+|certs|cert/[0-9]+|inquiries|inquiry/[0-9]+|ai-pilots))?$")) {
                return "ops";
            }
            if (path.matches("^/user/demand-support(?:/desk)?$")) {
                return "platform";
            }
            // "/ops/demands" and the other work routes here are not in the ops list above, so they
            // fall through to the platform owner.
            if (path.matches("^/ops/(?:demands|demand/[0-9]+|work-orders|work-order/[0-9]+|repair-support)$")) {
                return "platform";
            }
            if (path.matches("^/user/(?:workflow(?:/demands|/demand/[0-9]+)?|repair-support/desk|messages/thread/(?:system|work|org|result|ops|repair|demand))$")) {
                return "platform";
            }
            if (path.matches("^/$")) {
                return "platform";
            }
            if (path.matches("^/user(?:/(?:security|favorites|orders|commission|inquiries|demands|services|entry/supply|card(?:/(?:create|edit/[0-9]+|[0-9]+))?|business-card|org(?:/(?:create|edit/[0-9]+|join|members|invite(?:/qr)?))?|qr|share(?:/qr)?|repair-support|messages|about|skills))?$")) {
                return "platform";
            }
            if (path.matches("^/m/(?:t/TAG[A-Za-z0-9]+|device/[A-Za-z0-9][A-Za-z0-9._-]*(?:/repairs(?:/[0-9]+)?)?|ticket/[0-9]+|work-orders|work-order/[0-9]+|scan|demand(?:/record/[0-9]+)?|login/confirm)$")) {
                return "platform";
            }
            if (path.matches("^/(?:mp|help(?:/[0-9]+)?|about|more|yellow-pages|company/[0-9]+|industry-map|complaint|supplier-recruit|operation-center|share|onboarding|services|service/[0-9]+|products|product/[0-9]+|solutions|solution/[0-9]+|policies|policy/[0-9]+|cases|case/[0-9]+|news(?:/[0-9]+)?|opc(?:/(?:about|capabilities|join|roster|toolkit|guide))?|ai-pilot(?:/(?:scenes|process|resources|cases|apply|applications(?:/[0-9]+)?|guide|report/[0-9]+))?|auth/(?:personal|enterprise)|bind-qrcode)$")) {
                return "platform";
            }
            // Admin and unknown routes belong to no app page.
            return "";
        } catch (Exception ignored) {
            return "";
        }
    }
}
