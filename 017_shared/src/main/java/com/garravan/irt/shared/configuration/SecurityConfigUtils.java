/*
 * Builds Spring Security request matcher arrays from path patterns or regular expressions, with
 * one matcher per input string, kept in the same order.
 */
package com.garravan.irt.shared.configuration;

import org.springframework.http.HttpMethod;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RegexRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class SecurityConfigUtils {

    public static RequestMatcher[] pathMatchers(HttpMethod method, String... antPatterns) {
        return pathMatchersAsArray(method, antPatterns);
    }

    public static RequestMatcher[] pathMatchers(String... antPatterns) {
        // Passing a null method makes every resulting matcher accept requests of any HTTP method.
        return pathMatchers(null, antPatterns);
    }

    public static RequestMatcher[] pathMatchersAsArray(HttpMethod method, String... antPatterns) {
        // The result has the same length and order as the input, so zero patterns give an empty
        // array.
        RequestMatcher[] requestMatchers = new RequestMatcher[antPatterns.length];
        for (int i = 0; i < antPatterns.length; i++) {
            String pattern = antPatterns[i];
            requestMatchers[i] = PathPatternRequestMatcher.withDefaults().matcher(method, pattern);
        }
        return requestMatchers;
    }

    public static RequestMatcher[] regexMatchers(String... regex) {
        RequestMatcher[] requestMatchers = new RequestMatcher[regex.length];
        for (int i = 0; i < regex.length; i++) {
            // The null method argument lets each regex match requests of any HTTP method.
            requestMatchers[i] = new RegexRequestMatcher(regex[i], null);
        }
        return requestMatchers;
    }
}
