/*
 * Exercises the security filter under the example application's default configuration. It covers
 * the written header values, the method whitelist, the Referer check, HSTS only on https, HttpOnly
 * cookies, and the helper that cuts a URL before its context path.
 */
package com.melnelor.dasc.example;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;

import com.melnelor.dasc.http.filter.HttpSecurityFilter;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class HttpSecurityFilterTest {

    @Autowired
    WebTestClient client;

    @Test
    void securityHeadersAreWritten() {
        client.get().uri("/hello").exchange().expectStatus().isOk().expectHeader()
                .valueEquals("Content-Security-Policy", "default-src 'self'").expectHeader()
                .valueEquals("X-Content-Type-Options", "nosniff").expectHeader()
                .valueEquals("X-Frame-Options", "sameorigin").expectHeader()
                .valueEquals("X-XSS-Protection", "1;mode=block;");
    }

    @Test
    void methodOutsideTheWhitelistIsRefused() {
        // A method outside the whitelist gets 405 and a plain-text body naming the method in
        // brackets.
        client.delete().uri("/hello").exchange().expectStatus().isEqualTo(405)
                .expectBody(String.class).isEqualTo("不允许的请求方法[DELETE]");
    }

    @Test
    void refererFromElsewhereIsRefused() {
        // Both referers contain "example.com", one in the path and one as a prefix of another
        // host. Both are expected to be refused, so a plain substring match on the Referer would
        // fail this test.
        client.get().uri("/hello").header("Referer", "https://evil.com/example.com").exchange()
                .expectStatus().isForbidden();
        client.get().uri("/hello").header("Referer", "https://example.com.evil.net/").exchange()
                .expectStatus().isForbidden();
        // A matching host with a different path passes.
        client.get().uri("/hello").header("Referer", "http://localhost:8080/page").exchange().expectStatus().isOk();
        client.get().uri("/hello").header("Referer", "https://example.com/page").exchange().expectStatus().isOk();
        // A request with no Referer at all passes.
        client.get().uri("/hello").exchange().expectStatus().isOk();
    }

    @Test
    void strictTransportSecurityOnlyOnHttps() {
        // The forwarded proto header alone makes the request count as https here, and that brings
        // in the one-year max-age.
        client.get().uri("/hello").header("X-Forwarded-Proto", "https").exchange().expectHeader()
                .valueEquals("Strict-Transport-Security", "max-age=31536000");
        client.get().uri("/hello").exchange().expectHeader().doesNotExist("Strict-Transport-Security");
    }

    @Test
    void cookiesAreMadeHttpOnly() {
        // `/login` sets its cookie without HttpOnly, so a true here comes from the filter.
        client.get().uri("/login").exchange().expectCookie().httpOnly("SESSION", true);
    }

    @Test
    void urlBeforeContextPath() {
        assertThat(new HttpSecurityFilter().getUrlBeforeContextPath("http://host:8080/ctx/page"))
                .isEqualTo("http://host:8080");
    }
}
