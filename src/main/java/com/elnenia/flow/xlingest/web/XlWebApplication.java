/*
 * Spring Boot configuration for the web layer: it registers XlGatewayPathFilter for every URL,
 * then WebServletService and MetricsServlet under their own patterns, and imports the shared
 * health controller.
 */
package com.elnenia.flow.xlingest.web;

import com.elnenia.flow.common.web.FlowHealthController;

import org.apache.tomcat.util.buf.EncodedSolidusHandling;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;

@SpringBootApplication
@Import(FlowHealthController.class)
public class XlWebApplication {

    @Bean
    public FilterRegistrationBean<XlGatewayPathFilter> xlGatewayPathFilter() {
        FilterRegistrationBean<XlGatewayPathFilter> reg = new FilterRegistrationBean<>(new XlGatewayPathFilter());
        reg.addUrlPatterns("/*");
        // Highest precedence places this filter ahead of every other registered filter on all
        // paths.
        reg.setOrder(Ordered.HIGHEST_PRECEDENCE);
        return reg;
    }

    @Bean
    public ServletRegistrationBean<WebServletService> xlCommandServlet() {
        ServletRegistrationBean<WebServletService> reg = new ServletRegistrationBean<>(new WebServletService(),
                WebServletService.URL_PATTERNS);
        // The servlet's name and patterns come from its own constants, so changing them there
        // changes the registration.
        reg.setName(WebServletService.NAME);
        return reg;
    }

    @Bean
    public ServletRegistrationBean<MetricsServlet> xlMetricsServlet() {
        ServletRegistrationBean<MetricsServlet> reg = new ServletRegistrationBean<>(new MetricsServlet(),
                MetricsServlet.URL_PATTERN);
        reg.setName(MetricsServlet.NAME);
        return reg;
    }

    @Bean
    public WebServerFactoryCustomizer<TomcatServletWebServerFactory> encodedSlashCustomizer() {
        // Tomcat rejects encoded slashes (%2F) in paths by default; DECODE turns them into "/" so
        // such requests reach the filters and servlets instead of being refused.
        return factory -> factory.addConnectorCustomizers((TomcatConnectorCustomizer) connector ->
                connector.setEncodedSolidusHandling(EncodedSolidusHandling.DECODE.getValue()));
    }
}
