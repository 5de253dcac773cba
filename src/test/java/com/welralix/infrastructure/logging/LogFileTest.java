package com.welralix.infrastructure.logging;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LogFileTest {

    @Test
    void logFileInTheAppFolderGetsMessagesWithSecretsRedacted() throws Exception {
        LoggerFactory.getLogger(LogFileTest.class).info("connecting with password={} to host-7", "hunter2xyz");

        Path logFile = Paths.get(System.getenv("LOCALAPPDATA"), "WelraLix", "logs", "sync-daemon.log");
        String content = Files.readString(logFile);
        assertTrue(content.contains("connecting with [REDACTED] to host-7"));
        assertFalse(content.contains("hunter2xyz"));
    }
}
