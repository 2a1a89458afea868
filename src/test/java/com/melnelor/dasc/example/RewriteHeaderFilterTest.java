/*
 * Checks the rewrite rules configured for the example application. Request rules change what
 * `/headers` echoes, response rules add a header and make Location absolute, a named query
 * parameter is appended to redirects, and rule parsing refuses malformed strings.
 */
package com.melnelor.dasc.example;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;

import com.melnelor.dasc.http.common.NamedRewriteRule;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RewriteHeaderFilterTest {

    @Autowired
    WebTestClient client;

    @Test
    void requestRulesChangeWhatTheHandlerSees() {
        // The filter adds X-Source and cuts User-Agent "curl/8.0" down to "curl" before the
        // handler reads the headers.
        client.get().uri("/headers").header("User-Agent", "curl/8.0").exchange().expectBody()
                .jsonPath("$.X-Source").isEqualTo("dasc")
                .jsonPath("$.User-Agent").isEqualTo("curl");
    }

    @Test
    void responseRulesAddHeaderAndRewriteLocation() {
        client.get().uri("/hello").exchange().expectHeader().valueEquals("X-Served-By", "dasc");
        client.get().uri("/redirect").exchange().expectStatus().is3xxRedirection()
                .expectHeader().valueEquals("Location", "https://example.com/hello");
        // The appended parameter applies to a `ResponseEntity` redirect as well as to a view
        // redirect.
        client.get().uri("/moved?ticket=a").exchange().expectStatus().isFound()
                .expectHeader().valueEquals("Location", "https://example.com/hello?ticket=a");
    }

    @Test
    void presentParametersAreAppendedToRedirect() {
        // Only `ticket` is carried over and `other` is dropped. The value "a b" is percent-encoded
        // as "a%20b".
        client.get().uri("/redirect?ticket=a b&other=1").exchange()
                .expectHeader().valueEquals("Location", "https://example.com/hello?ticket=a%20b");
    }

    @Test
    void ruleWithoutTwoCommasIsRefused() {
        // A single comma gives only two parts, so `of` throws with the raw string in brackets.
        assertThatThrownBy(() -> NamedRewriteRule.of(List.of("X-Bad,value")))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("[X-Bad,value]");
    }
}
