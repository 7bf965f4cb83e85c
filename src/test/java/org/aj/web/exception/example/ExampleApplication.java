package org.aj.web.exception.example;

import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example app: the starter on its classpath and no code of its own beyond these two endpoints.
 * Started with {@code mvn spring-boot:test-run}; the tests use it too.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/boom/{name}")
    public String boom(@PathVariable String name) {
        // Every GET under /boom throws, so each test can use its own URI. /boom/answer fails with
        // "boom answer".
        throw new IllegalStateException("boom " + name);
    }

    @GetMapping("/attributes")
    public Map<String, Object> attributes(HttpServletRequest request) {
        // These names must match the starter's reqParamsKey and requestStartTimeKey. Map.of throws
        // on a null value, so the endpoint fails if the filter didn't run.
        return Map.of("REQUEST_PARAMS", request.getAttribute("REQUEST_PARAMS"),
                "REQUEST_START_TIME", request.getAttribute("REQUEST_START_TIME"));
    }
}
