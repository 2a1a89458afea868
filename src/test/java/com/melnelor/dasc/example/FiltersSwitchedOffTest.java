/*
 * Starts the example application with both filter groups switched off. It checks that the context
 * holds no `WebFilter` from the `com.melnelor.dasc.http.filter` package and that a redirect comes
 * back untouched.
 */
package com.melnelor.dasc.example;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.server.WebFilter;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = { "dasc.http.filters.security.enabled=false", "dasc.http.filters.rewrite.enabled=false" })
class FiltersSwitchedOffTest {

    @Autowired
    WebTestClient client;

    @Autowired
    ApplicationContext context;

    @Test
    void neitherFilterIsThere() {
        // Matches each `WebFilter` bean on the package name of its class.
        assertThat(context.getBeansOfType(WebFilter.class).values())
                .noneMatch(filter -> filter.getClass().getPackageName().equals("com.melnelor.dasc.http.filter"));
        // With rewriting on, this Location would become an absolute URL with `ticket` appended.
        // Here it stays `/hello`, and neither the security header nor the added response header
        // appears.
        client.get().uri("/redirect?ticket=a").exchange().expectHeader().valueEquals("Location", "/hello")
                .expectHeader().doesNotExist("X-Frame-Options").expectHeader().doesNotExist("X-Served-By");
    }
}
