package com.elnenia.flow.common.log;

import ch.qos.logback.core.PropertyDefinerBase;

import com.elnenia.flow.common.util.AppHome;

/**
 * Logback property definer that supplies the application home directory as resolved by
 * {@link AppHome}.
 */
public final class AppHomeDefiner extends PropertyDefinerBase {

    @Override
    public String getPropertyValue() {
        return AppHome.resolve(".");
    }
}
