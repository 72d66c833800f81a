package com.torrotix.devilfish.client;

import java.io.Serializable;

/**
 * Where a devilfish service is reached.
 */
public interface ServiceEndpoint extends Serializable {
}
