/*
 * Saves the API key and secret key from each completed registration into a secret key store under
 * the endpoint ID fixed at construction.
 */
package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.air.devilfish.jms.secure.APIKeyPair;
import com.torrotix.air.devilfish.jms.secure.SecretKeyStore;

import org.apache.log4j.Logger;

class SecretKeySaveListener implements AgentRegistrationClient.RegistrationListener {
  private static final Logger log = Logger.getLogger(AgentRegistrationClient.class);

  private final SecretKeyStore store;

  private final String endpointId;

  public SecretKeySaveListener(SecretKeyStore store, String endpointId) {
    // getClass() throws NullPointerException on a null argument, failing at construction instead
    // of on registration.
    store.getClass();
    endpointId.getClass();

    this.store = store;
    this.endpointId = endpointId;
  }

  @Override
  public void registered(APIKeyPair keyPair) {
    log.debug(String.format("Saving secretkey: %s", keyPair.getAPIKey()));

    store.addSecretKey(endpointId, keyPair.getAPIKey(), keyPair.getSecretKey());
  }
}
