package com.torrotix.ubuild.domain.source;

/**
 * Marker interface for configurations that cleanup source
 */
public interface CleanupStepConfig {
}
