package com.lanritec.platform.executor.internal.util;

import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;

import java.util.function.Supplier;

/**
 * Supplies the tools of a requestor's thread for one piece of work. The thread stays its
 * requestor's, so closing the SafeApi has nothing to hand back.
 */
public class SafeApiSupplier implements Supplier<SafeApiSupplier.SafeApi> {

  private final Supplier<IPRThread> threadSupplier;

  public SafeApiSupplier(Supplier<IPRThread> aThreadSupplier, PRSessionProviderForModules aSessionProvider) {
    threadSupplier = aThreadSupplier;
  }

  @Override
  public SafeApi get() {
    return new SafeApi(threadSupplier.get());
  }

  public static class SafeApi implements AutoCloseable {
    private final IPRThread thread;

    SafeApi(IPRThread aThread) {
      thread = aThread;
    }

    public PublicAPI getTools() {
      return thread.getPublicAPI();
    }

    @Override
    public void close() {
    }
  }
}
