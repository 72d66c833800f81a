/*
 * Callable base holding a fixed name from construction, which getName returns; subclasses supply
 * call().
 */
package com.torrotix.integration.origami.concurrent;

import java.util.concurrent.Callable;

@Deprecated public abstract class NamedCallable<V> implements Callable<V> {

  private final String name;

  /**
   * Constructor
   *
   * @param aName the name
   */
  public NamedCallable(String aName) {
    name = aName;
  }

  public String getName() {
    return name;
  }

}
