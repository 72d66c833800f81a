package com.torrotix.commons.xml.marshall;

/**
 * Converts the objects a plug-in runtime exchanges with plug-in processes to and from XML. The
 * runtime only holds the engine and passes it on to the runnables it creates; implementations
 * provide the conversions those runnables call.
 */
public interface MarshallingEngine {
}
