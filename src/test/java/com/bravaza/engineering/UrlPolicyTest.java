/*
 * Pins down UrlPolicy's three checks: internal accepts only HTTPS on the listed hosts, sameOrigin
 * needs both URLs on one internal host, and external looks only at the scheme.
 */
package com.bravaza.engineering;

import static org.junit.Assert.*;

import org.junit.Test;

public class UrlPolicyTest {
  @Test public void internalTakesHttpsOnTheFiveHostsOnly() {
    for (String url : new String[]{"https://primary.example/a", "https://www.primary.example", "https://fallback.example/", "https://WWW.Fallback.example/b?c", "https://preview.example:443/"}) assertTrue(url, UrlPolicy.internal(url));
    // An explicit port 443 passes, but plain http, port 8443, user info, a look-alike suffix host,
    // the host in the path, the opaque https: form, free text and null all fail.
    for (String url : new String[]{"http://primary.example/", "https://primary.example:8443/", "https://user@primary.example/", "https://primary.example.elsewhere.example/", "https://elsewhere.example/primary.example", "https:primary.example", "not a url", null}) assertFalse(url, UrlPolicy.internal(url));
  }

  @Test public void sameOriginNeedsOneInternalHost() {
    assertTrue(UrlPolicy.sameOrigin("https://primary.example/", "https://PRIMARY.example/en/plant"));
    assertFalse(UrlPolicy.sameOrigin("https://primary.example/", "https://www.primary.example/"));
    assertFalse(UrlPolicy.sameOrigin("https://elsewhere.example/", "https://elsewhere.example/"));
    assertFalse(UrlPolicy.sameOrigin("https://primary.example/", null));
  }

  @Test public void externalChecksTheSchemeOnly() {
    for (String url : new String[]{"https://elsewhere.example/", "MAILTO:team@elsewhere.example", "tel:+33123"}) assertTrue(url, UrlPolicy.external(url));
    // http, javascript, intent and file schemes are refused, as is text with no scheme or text
    // that cannot be parsed.
    for (String url : new String[]{"http://elsewhere.example/", "javascript:alert(1)", "intent://scan/#Intent;end", "file:///etc/hosts", "relative/path", "%%"}) assertFalse(url, UrlPolicy.external(url));
  }
}
