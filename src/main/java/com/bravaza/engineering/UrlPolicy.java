/*
 * Classifies URL strings for navigation. The internal method accepts only https URLs with no user
 * info, on the default or 443 port, and with one of five fixed hosts. The sameOrigin method
 * additionally requires both hosts to match, ignoring case. The external method checks only the
 * scheme. Any parse failure yields false.
 */
package com.bravaza.engineering;

import java.net.URI;

public final class UrlPolicy {
	public static boolean internal(String value) {
		try {
			URI url = new URI(value);
			String host = url.getHost();
			// getPort returns -1 when no port is written. getHost is null for URIs without a
			// parsable server part.
			return "https".equalsIgnoreCase(url.getScheme()) && url.getRawUserInfo() == null && (url.getPort() == -1 || url.getPort() == 443)
				&& host != null && (host.equalsIgnoreCase("primary.example") || host.equalsIgnoreCase("www.primary.example")
				|| host.equalsIgnoreCase("fallback.example") || host.equalsIgnoreCase("www.fallback.example")
				|| host.equalsIgnoreCase("preview.example"));
		} catch (Exception ignored) {return false;}
	}
	public static boolean sameOrigin(String left, String right) {
		if (!internal(left) || !internal(right)) return false;
		// Both hosts are non-null here because internal already required them.
		try {return new URI(left).getHost().equalsIgnoreCase(new URI(right).getHost());} catch (Exception ignored) {return false;}
	}
	public static boolean external(String value) {
		// Any host passes; only https, mailto and tel schemes are allowed.
		try {String scheme = new URI(value).getScheme(); return "https".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme);} catch (Exception ignored) {return false;}
	}
}
