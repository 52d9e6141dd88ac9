/*
 * Delegates to FileLogger.reopen, which binds the "ingestxl" appender to the path XlPaths.log
 * gives at that moment.
 */
package com.elnenia.flow.xlingest.config;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;

/**
 * Runs early in the Boot lifecycle, once the environment is prepared,
 * and reinstalls the main file log appender.
 */
public final class FlowLogInstaller
        implements ApplicationListener<ApplicationEnvironmentPreparedEvent>, Ordered {

    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        FileLogger.reopen();
    }

    /**
     * Lower order values run earlier, so this listener runs among the first, after any ordered
     * nearer HIGHEST_PRECEDENCE.
     */
    @Override public int getOrder() { return Ordered.HIGHEST_PRECEDENCE + 21; }
}
