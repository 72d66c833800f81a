/*
 * Serializable marker for whatever applied a status; also serves as the status-applied event
 * source.
 */
package com.torrotix.ubuild.domain.buildlife;

import java.io.Serializable;

public interface BuildLifeStatusOrigin extends Serializable {
    @Override
    String toString();
}
