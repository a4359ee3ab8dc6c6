package cc.evrofen.agent;

import java.net.URI;
import java.net.URISyntaxException;

abstract class UriMerger {
    private static URI parseUri(String uriStr) {
        try {
            return new URI(uriStr);
        } catch (URISyntaxException e) {
            // Parse errors become unchecked so callers need not declare them.
            throw new RuntimeException("buildMessage exception: " + e);
        }
    }

    /*
     * merge $uriStr and $additionStr, $additionStr can contain username/path/hash, we use
     * the value in $additionStr if exists; its query is appended to the query of $uriStr.
     * $uriStr and $additionStr must match in scheme/host/port if $additionStr has them.
     */
    static URI mergeUri(String uriStr, String additionStr) {
        // A null addition returns the base as parsed, skipping the scheme, host and port checks.
        URI baseUri = parseUri(uriStr);
        if (additionStr == null) {
            return baseUri;
        }

        if (baseUri.getScheme() == null) {
            throw new RuntimeException("url scheme not configured");
        }
        if (baseUri.getHost() == null) {
            throw new RuntimeException("url host not configured");
        }
        if (baseUri.getPort() == -1) {
            throw new RuntimeException("url port not configured");
        }

        URI additionUri = parseUri(additionStr);
        if (additionUri.getScheme() != null) {
            if (!additionUri.getScheme().equals(baseUri.getScheme())) {
                throw new RuntimeException("addition schema mismatch");
            }
        }

        if (additionUri.getHost() != null) {
            if (!additionUri.getHost().equals(baseUri.getHost())) {
                throw new RuntimeException("addition host mismatch");
            }
        }

        if (additionUri.getPort() != -1) {
            if (additionUri.getPort() != baseUri.getPort()) {
                throw new RuntimeException("addition port mismatch");
            }
        }

        // The parts stay in their raw, still encoded form, so an encoded "&" or "=" stays data. An
        // addition with only a query or fragment has an empty path and keeps the base path.
        String userInfo = (additionUri.getRawUserInfo() != null) ? additionUri.getRawUserInfo() : baseUri.getRawUserInfo();
        String path = (additionUri.getRawPath() != null && !additionUri.getRawPath().isEmpty()) ? additionUri.getRawPath() : baseUri.getRawPath();
        String fragment = (additionUri.getRawFragment() != null) ? additionUri.getRawFragment() : baseUri.getRawFragment();
        String query = baseUri.getRawQuery();
        if (additionUri.getRawQuery() != null) {
            if (query == null) {
                query = additionUri.getRawQuery();
            } else {
                // Queries are joined, not merged: "a=1" plus "b=2" gives "a=1&b=2", and a key
                // present in both appears twice.
                query = query + "&" + additionUri.getRawQuery();
            }
        }

        try {
            // Scheme, host and port always come from the base; the addition can only match them or
            // leave them out.
            return new URI(baseUri.getScheme() + "://" + (userInfo != null ? userInfo + "@" : "")
                    + baseUri.getHost() + ":" + baseUri.getPort() + (path != null ? path : "")
                    + (query != null ? "?" + query : "") + (fragment != null ? "#" + fragment : ""));
        } catch (URISyntaxException e) {
            throw new RuntimeException("rebuildMessage exception: " + e);
        }
    }
}
