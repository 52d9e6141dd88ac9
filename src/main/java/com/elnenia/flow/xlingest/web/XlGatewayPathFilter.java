/*
 * Gateway path rewriting for every request: when XlPathPrefixes maps the request URI to another
 * path, the request is forwarded there, since the servlet was already chosen from the original
 * path; otherwise the chain goes on.
 */
package com.elnenia.flow.xlingest.web;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

public class XlGatewayPathFilter implements Filter {

	public XlGatewayPathFilter() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		if (req instanceof HttpServletRequest) {
			HttpServletRequest http = (HttpServletRequest) req;
			String uri = http.getRequestURI();
			String target = XlPathPrefixes.rewriteIncomingUri(uri, http.getMethod());
			if (target != null && !target.equals(uri)) {
				req.getRequestDispatcher(target).forward(req, res);
				return;
			}
		}
		chain.doFilter(req, res);
	}

}
