/*
 * Provides a static scrub that replaces text matching several secret patterns with a redaction
 * marker, applying them in array order so later patterns see earlier replacements. As a Logback
 * filter it neither accepts nor denies events, always answering neutral.
 */
package com.welralix.infrastructure.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.regex.Pattern;

public class SecretFilter extends Filter<ILoggingEvent> {

    /**
     * Each whole match is replaced, including the key name, so "token: abc123" becomes
     * "[REDACTED]".
     */
    private static final Pattern[] SENSITIVE_PATTERNS = {
        Pattern.compile("(password|passwd|pass|token|secret|apikey|api_key|access_key|secret_key|private_key)\\s*[=:]\\s*\\S+", Pattern.CASE_INSENSITIVE),
        Pattern.compile("(Authorization|Bearer|Basic)\\s*[=:]?\\s*((Bearer|Basic|Digest)\\s+)?\\S+", Pattern.CASE_INSENSITIVE),
        Pattern.compile("(id_rsa|id_ed25519|id_ecdsa|id_dsa)\\S*", Pattern.CASE_INSENSITIVE),
        Pattern.compile("RCLONE_CONFIG_\\w+\\s*=\\s*\\S+", Pattern.CASE_INSENSITIVE),
        Pattern.compile("--(password|pass|token|secret|key|config-pass)\\s+\\S+", Pattern.CASE_INSENSITIVE)
    };

    private static final String REDACTED = "[REDACTED]";

    @Override
    public FilterReply decide(ILoggingEvent event) {
        return FilterReply.NEUTRAL;
    }

    public static String scrub(String message) {
        // Null passes through unchanged rather than becoming a string.
        if (message == null) return null;
        String scrubbed = message;
        for (Pattern pattern : SENSITIVE_PATTERNS) {
            scrubbed = pattern.matcher(scrubbed).replaceAll(REDACTED);
        }
        return scrubbed;
    }
}
