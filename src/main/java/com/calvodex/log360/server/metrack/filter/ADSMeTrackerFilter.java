/*
 * Servlet filter that gets the shared Tracker when the container starts it, offers every request
 * to it before passing the request down the chain, and writes the trackers' buffered counts when
 * the container destroys the filter.
 */
package com.calvodex.log360.server.metrack.filter;

import com.calvodex.log360.server.metrack.Tracker;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * ADSMeTrackerFilter.java : ADS filter that hands each request to the usage tracker.
 *
 */

public class ADSMeTrackerFilter implements Filter {

    Logger logger = Logger.getLogger(ADSMeTrackerFilter.class.getName());
    private static Tracker tracker;

    public void init(FilterConfig filterConfig) {
        tracker = Tracker.getInstance();
    }

    public void destroy() {
        tracker.destroy();
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        // Tracking runs on the request thread before the rest of the chain; Tracker.track catches
        // its own exceptions, so the request continues either way.
        tracker.track((HttpServletRequest) servletRequest);

        filterChain.doFilter(servletRequest, servletResponse);
    }
}
