/*
 * Finds the parent page path for an https URL on a business host, for use as a back target. The
 * raw path, with trailing slashes removed, is tested against RULES in order. The first rule whose
 * pattern matches and whose query condition holds supplies the parent, with $1 groups filled in
 * from the path. A null result means either a top-level page or a URL that was rejected or failed
 * to parse.
 */
package com.calnefen.jishiyu.shell;

import java.net.URI;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PageHierarchy {
    /**
     * Order matters because patterns overlap: "/user/org/invite/qr" must reach its own rule before
     * "^/user/org/.+$", and the catch-all "^/.*$" must stay last. A null parent marks a top-level
     * page. Query-gated rules only apply with their parameter: "/user/demands?action=publish"
     * gives "/user/demands", but plain "/user/demands" skips that rule and lands on "^/user/.+$",
     * giving "/user".
     */
    private static final Rule[] RULES = {
        r("^/user/demand-support/desk$","/user/messages/thread/demand",null,null),
        r("^/user/demand-support$","/user/messages/thread/demand",null,null),
        r("^/user/workflow/demand/[0-9]+$","/m/work-orders?panel=demand",null,null),
        r("^/user/workflow/demands$","/m/work-orders",null,null),
        r("^/user/repair-support/desk$","/user/messages/thread/repair",null,null),
        r("^/user/workflow$","/m/work-orders",null,null),
        r("^/ops/login$","/login",null,null), r("^/ops/choose$","/user",null,null),
        r("^/admin/login$","/login",null,null), r("^/apps/[^/]+$","/apps/",null,null),
        r("^/$",null,null,null),
        // Top-level pages have no parent.
        r("^/services$",null,null,null), r("^/user/messages$",null,null,null),
        r("^/user$",null,null,null),
        r("^/m/device/([A-Za-z0-9._-]+)/repairs/[0-9]+$","/m/device/$1/repairs",null,null),
        r("^/m/device/([A-Za-z0-9._-]+)/repairs$","/m/device/$1",null,null),
        r("^/m/device/[A-Za-z0-9._-]+$","/",null,null),
        // Pages opened with the given query parameter return to the same page without it.
        r("^/user/demands$","/user/demands","action","publish"),
        r("^/user/services$","/user/services","action","publish"),
        r("^/user/(?:business-card|card)$","/user/card","action","*"),
        r("^/m/work-order/[0-9]+$","/m/work-orders",null,null),
        r("^/m/work-orders$","/user",null,null),
        r("^/m/ticket/[0-9]+$","/m/work-orders",null,null),
        r("^/m/demand/record/[0-9]+$","/m/demand",null,null),
        r("^/m/(?:scan|login/confirm)$","/",null,null), r("^/m/demand$","/",null,null),
        r("^/user/repair-support$","/user/messages/thread/repair",null,null),
        r("^/user/messages/.+$","/user/messages",null,null),
        r("^/(service)/[0-9]+$","/services",null,null), r("^/product/[0-9]+$","/products",null,null),
        r("^/solution/[0-9]+$","/solutions",null,null), r("^/demand/[0-9]+$","/demands",null,null), r("^/policy/[0-9]+$","/policies",null,null),
        r("^/case/[0-9]+$","/cases",null,null), r("^/news/[0-9]+$","/news",null,null),
        r("^/(?:products|solutions|demands|yellow-pages)$","/services",null,null),
        r("^/opc/[^/]+$","/opc",null,null), r("^/ai-pilot/report/([0-9]+)$","/ai-pilot/applications/$1",null,null),
        r("^/ai-pilot/applications/[0-9]+$","/ai-pilot/applications",null,null),
        r("^/ai-pilot/[^/]+$","/ai-pilot",null,null), r("^/help/[0-9]+$","/help",null,null),
        r("^/company/[0-9]+$","/yellow-pages",null,null), r("^/user/org/rules-doc$","/user/org/create",null,null),
        r("^/user/org/invite/qr$","/user/org/invite",null,null), r("^/user/org/invite$","/user/org/members",null,null),
        r("^/user/org/.+$","/user/org",null,null),
        r("^/user/card/(?:edit/)?[0-9]+$","/user/card",null,null), r("^/user/card/create$","/user/card",null,null),
        r("^/user/share/qr$","/user/share",null,null),
        r("^/user/(orders|inquiries|demands|services|favorites|commission|skills)/.+$","/user/$1",null,null),
        r("^/user/.+$","/user",null,null), r("^/auth/personal$","/user",null,null),
        r("^/auth/enterprise$","/user/org",null,null), r("^/ops$","/user",null,null),
        r("^/ops/work-order/[0-9]+$","/ops/work-orders",null,null),
        r("^/ops/repair-support$","/ops/repair-support","id","*"),
        r("^/ops/org/[0-9]+$","/ops/orgs",null,null), r("^/ops/demand/[0-9]+$","/ops/demands",null,null), r("^/ops/cert/[0-9]+$","/ops/certs",null,null),
        r("^/ops/inquiry/[0-9]+$","/ops/inquiries",null,null), r("^/ops/member/[0-9]+$","/ops/members",null,null),
        r("^/ops/.+$","/ops",null,null),
        r("^/admin/dashboard$","/user",null,null),
        r("^/admin/work-order/[0-9]+$","/admin/work-orders",null,null),
        r("^/admin/org/(?:audit|members|edit)/[0-9]+$","/admin/orgs",null,null),
        r("^/admin/demand/detail/[0-9]+$","/admin/demands",null,null),
        r("^/admin/inquiry/detail/[0-9]+$","/admin/inquiries",null,null),
        r("^/admin/complaint/detail/[0-9]+$","/admin/complaints",null,null),
        r("^/admin/service/(?:add|edit(?:/[0-9]+)?)$","/admin/services",null,null),
        r("^/admin/product/(?:add|edit(?:/[0-9]+)?)$","/admin/products",null,null),
        r("^/admin/solution/(?:add|edit(?:/[0-9]+)?)$","/admin/solutions",null,null),
        r("^/admin/policy/(?:add|edit(?:/[0-9]+)?)$","/admin/policies",null,null),
        r("^/admin/case/(?:add|edit(?:/[0-9]+)?)$","/admin/cases",null,null),
        r("^/admin/kb/.+$","/admin/kb",null,null),
        r("^/admin/commission/order/edit(?:/[0-9]+)?$","/admin/commission/orders",null,null), r("^/admin/commission/[^/]+$","/admin/dashboard",null,null),
        r("^/admin/nfc-(device|tag)/.+$","/admin/nfc-$1s",null,null),
        r("^/admin/user/[0-9]+$","/admin/users",null,null), r("^/admin/([^/]+)/.+$","/admin/$1",null,null),
        r("^/admin/[^/]+$","/admin/dashboard",null,null),
        r("^/(?:register|login/bind-mobile)$","/login",null,null), r("^/agreement/(?:user|privacy)$","/user/about",null,null),
        r("^/app/[^/]+$","/apps/",null,null),
        // Other top-level pages return Home.
        r("^/(?:opc|ai-pilot|help|about|more|navigation|operation-center|industry-map|policies|cases|news|search|complaint|share|supplier-recruit|login|apps|apps/|bind-qrcode|c/[^/]+)$","/",null,null),
        // Unknown routes fall back to Home.
        r("^/.*$","/",null,null)
    };
    static String parent(String value) {
        try {
            URI u = new URI(value);
            if (!"https".equalsIgnoreCase(u.getScheme()) || !SiteDomains.isBusinessHost(u.getHost()) || u.getUserInfo() != null ||
                (u.getPort() != -1 && u.getPort() != 443)) return null;
            String path = u.getRawPath();
            if (path == null || path.isEmpty()) path = "/";
            // Only non-root paths are trimmed, so "/user/" becomes "/user" and matches as a
            // top-level page, while "/" stays intact.
            if (path.length() > 1) path = path.replaceAll("/+$", "");
            for (Rule r : RULES) {
                Matcher m = r.pattern.matcher(path);
                if (!m.matches()) continue;
                if (r.key != null) {
                    // "*" accepts any non-empty value; otherwise the value must match exactly.
                    String actual = query(u.getRawQuery(), r.key);
                    // A missing parameter (null) fails both forms, so the rule is skipped and
                    // later rules are tried.
                    if ("*".equals(r.value) ? actual == null || actual.isEmpty() : !r.value.equals(actual)) continue;
                }
                // replaceFirst on the whole-path match puts captured groups into the parent, so
                // "/ai-pilot/report/12" gives "/ai-pilot/applications/12" and "/admin/nfc-tag/5"
                // gives "/admin/nfc-tags".
                return r.parent == null ? null : m.replaceFirst(r.parent);
            }
            return "/";
        } catch (Exception ignored) {
            return null;
        }
    }
    private static Rule r(String p, String t, String k, String v) { return new Rule(p,t,k,v); }
    /**
     * Returns the decoded value of the first parameter whose decoded name equals key. It returns
     * "" when that parameter has no "=", and null when it is absent or there is no query. For
     * "id=7&id=8" and key "id" it returns "7". URLDecoder also turns "+" into a space.
     */
    private static String query(String q, String key) throws Exception {
        if (q == null) return null;
        for (String part : q.split("&")) {
            String[] kv = part.split("=", 2);
            if (URLDecoder.decode(kv[0], "UTF-8").equals(key)) return kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
        }
        return null;
    }
    /**
     * Patterns compile once when the class loads. parent may hold $n group references and is null
     * for top-level pages. key is null for rules with no query condition.
     */
    private static class Rule {
        final Pattern pattern; final String parent, key, value;
        Rule(String p, String t, String k, String v) { pattern = Pattern.compile(p); parent = t; key = k; value = v; }
    }
}
