package com.torrotix.ubuild.metrics;

/**
 * The Metrics class is a place holder used by the <MetricsFactory> to dynamically invoke methods.
 * @see MetricsFactory
 */
public class Metrics {
	
}
