/*
 * Makes RuleGenFactory available as an injectable singleton, handing the injected PRThread
 * supplier unchanged to its constructor.
 */
package com.lanritec.platform.newappapi.internal.generate.datamgmt;

import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.newappapi.datamgmt.RuleGenFactory;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.function.Supplier;

@Singleton
public class RuleGenFactoryAdapter extends RuleGenFactory {

  @Inject
  public RuleGenFactoryAdapter(Supplier<PRThread> prThreadSupplier)
  {
    super(prThreadSupplier);
  }
}
