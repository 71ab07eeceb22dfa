// Stand-in for the sign-in service's client library: checks each request's bearer token with the
// service's JwtConsumer and sets the AuthorizationContext for that request.
package io.taltenor.auth.domainv2;

import io.taltenor.auth.clientv2.AuthorizationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashSet;
import java.util.List;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpHeaders;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

public interface AuthorizationStrategy {

    @Configuration
    class AutoConfig implements WebMvcConfigurer, HandlerInterceptor {

        private static final String BEARER = "Bearer ";

        private final JwtConsumer jwtConsumer;

        public AutoConfig(JwtConsumer jwtConsumer) {
            this.jwtConsumer = jwtConsumer;
        }

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            registry.addInterceptor(this);
        }

        /**
         * A request without a bearer token gets no context; a token that fails the check throws
         * InvalidJwtException.
         */
        @Override
        public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
            AuthorizationContext.setContext(null);
            String header = request.getHeader(HttpHeaders.AUTHORIZATION);
            if (header != null && header.startsWith(BEARER)) {
                JwtClaims claims = jwtConsumer.processToClaims(header.substring(BEARER.length()));
                var permissions = claims.hasClaim("permissions") ? claims.getStringListClaimValue("permissions") : List.<String>of();
                AuthorizationContext.setContext(new AuthorizationContext(new HashSet<>(permissions)));
            }
            return true;
        }

        @Override
        public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
            AuthorizationContext.setContext(null);
        }
    }
}
