/*
 * Wakes all threads waiting on a shared monitor once registration reports a key pair, which is
 * ignored.
 */
package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.air.devilfish.jms.secure.APIKeyPair;

import org.apache.log4j.Logger;

@SuppressWarnings("unqualified-field-access")
class LockListener implements AgentRegistrationClient.RegistrationListener {
  private static final Logger log = Logger.getLogger(AgentRegistrationClient.class);

  private final Object lock;

  LockListener(Object lock) {
    // getClass() throws NullPointerException on a null lock, failing at construction.
    lock.getClass();

    this.lock = lock;
  }

  @Override
  public void registered(APIKeyPair keyPair) {
    synchronized (lock) {
      log.trace("notifying");
      lock.notifyAll();
    }
  }
}
