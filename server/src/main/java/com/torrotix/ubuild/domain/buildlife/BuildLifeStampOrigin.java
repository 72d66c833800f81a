/*
 * Marks what created a stamp; Serializable because each stamp stores its origin.
 */
package com.torrotix.ubuild.domain.buildlife;

import java.io.Serializable;

public interface BuildLifeStampOrigin 
        extends Serializable {
}
