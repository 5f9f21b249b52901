package com.adjust.sdk;

/** Adjust (attribution) stand-in (stubs/sdk): log levels. */
public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, SUPPRESS
}
