// Stand-in for the maker's com.melnelor.bdf utility library (served by no registry): only the members this project calls.
package com.melnelor.bdf.util.webflux;

import java.nio.charset.StandardCharsets;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.util.UriUtils;

import reactor.core.publisher.Mono;

public class WebFluxUtil {

    public static Mono<Void> writeErrorToResponse(ServerHttpResponse response, HttpStatus status, String message) {
        response.setStatusCode(status);
        response.getHeaders().setContentType(new MediaType(MediaType.TEXT_PLAIN, StandardCharsets.UTF_8));
        DataBuffer buffer = response.bufferFactory().wrap(message.getBytes(StandardCharsets.UTF_8));
        return response.writeWith(Mono.just(buffer));
    }

    public static String appendLastParamToUrl(String url, String name, String value) {
        return url + (url.contains("?") ? "&" : "?") + name + "=" + UriUtils.encode(value, StandardCharsets.UTF_8);
    }
}
