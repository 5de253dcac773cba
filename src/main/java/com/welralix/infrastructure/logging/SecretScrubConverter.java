/*
 * Logback message converter that formats the event message as usual, then passes it through
 * SecretFilter.scrub before output.
 */
package com.welralix.infrastructure.logging;

import ch.qos.logback.classic.pattern.MessageConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

public class SecretScrubConverter extends MessageConverter {

    @Override
    public String convert(ILoggingEvent event) {
        String msg = super.convert(event);
        return SecretFilter.scrub(msg);
    }
}
