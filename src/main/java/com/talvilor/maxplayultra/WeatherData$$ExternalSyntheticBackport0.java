package com.talvilor.maxplayultra;

/**
 * Declares no members, so it carries no state or behavior.
 */
public final class WeatherData$$ExternalSyntheticBackport0 {
}
