package com.torrotix.air.mw.worker;

import java.util.List;

/**
 * A program run by {@link WorkerImplLauncher} on its main thread. It needs a public nullary
 * constructor.
 */
public interface Worker extends Runnable {

    /**
     * @param arguments the launcher's arguments after the worker class name
     */
    void setArguments(List<String> arguments);
}
