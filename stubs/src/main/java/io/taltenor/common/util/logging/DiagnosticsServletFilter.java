// Stand-in for the maker's common library: the diagnostics filter; it passes every request on.
package io.taltenor.common.util.logging;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

public class DiagnosticsServletFilter extends OncePerRequestFilter {

    public DiagnosticsServletFilter(String applicationName, String buildVersion, String buildTimestamp,
            String excludedPathPattern) {
    }

    public void setAcceptNfHeaders(boolean acceptNfHeaders) {
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        chain.doFilter(request, response);
    }
}
