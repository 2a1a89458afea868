/*
 * Switches off only the XSS header and the HttpOnly cookie flag, then checks that those two change
 * and the rest stays as it is.
 */
package com.melnelor.dasc.example;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = { "dasc.http.filters.security.xss.enabled=false", "dasc.http.filters.security.cookie-http-only=false" })
class HttpSecuritySwitchesTest {

    @Autowired
    WebTestClient client;

    @Test
    void headerSwitchedOffIsAbsent() {
        // `nosniff` is still sent, so switching off one header leaves the others alone.
        client.get().uri("/hello").exchange().expectHeader().doesNotExist("X-XSS-Protection")
                .expectHeader().valueEquals("X-Content-Type-Options", "nosniff");
    }

    @Test
    void cookiesGoOutAsSetWhenHttpOnlyIsOff() {
        // With the switch off, the cookie keeps the flags the handler gave it.
        client.get().uri("/login").exchange().expectCookie().httpOnly("SESSION", false);
    }
}
