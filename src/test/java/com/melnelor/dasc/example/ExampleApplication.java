/*
 * Runs a WebFlux application whose endpoints give the tests one response of each kind the filters
 * act on: a plain body, the echoed request headers, two kinds of redirect and a Set-Cookie. No
 * filter is declared here, so whatever the tests see comes from configuration applied to the
 * context.
 */
package com.melnelor.dasc.example;

import java.net.URI;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.ResponseCookie;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.reactive.result.view.Rendering;

/**
 * Example host: a WebFlux application that takes the filters in through the auto-configuration alone.
 */
@SpringBootApplication
@Controller
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/hello")
    @ResponseBody
    public String hello() {
        return "hello";
    }

    @GetMapping("/headers")
    @ResponseBody
    public Map<String, String> headers(@RequestHeader HttpHeaders headers) {
        // `toSingleValueMap` keeps only the first value of each header. This lets tests read a
        // header, as rewritten by the request rules, as one JSON field.
        return headers.toSingleValueMap();
    }

    @GetMapping("/redirect")
    public Rendering redirect() {
        // The redirect is produced by the view, not by a status set in the handler, and carries
        // Location `/hello`.
        return Rendering.redirectTo("/hello").build();
    }

    @GetMapping("/moved")
    public ResponseEntity<String> moved() {
        // An explicit 302 with Location `/hello` and a body, used to check Location rewriting on a
        // redirect that is not built by a view.
        return ResponseEntity.status(HttpStatus.FOUND).location(URI.create("/hello")).body("moved to /hello");
    }

    @GetMapping("/login")
    @ResponseBody
    public String login(ServerHttpResponse response) {
        // The cookie is built without HttpOnly, so any HttpOnly flag on the response comes from
        // outside this handler.
        response.addCookie(ResponseCookie.from("SESSION", "example").path("/").build());
        return "logged in";
    }
}
