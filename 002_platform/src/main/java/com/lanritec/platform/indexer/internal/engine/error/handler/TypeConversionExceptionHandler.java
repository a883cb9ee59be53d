/*
 * Handles TypeConversionException. handle logs a message naming the instance key and the property
 * that failed, then saves the INTERNAL error category for the context. Like QueueExceptionHandler,
 * it never calls propagateIfPossible, so handling ends here.
 */
package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.engine.error.exception.TypeConversionException;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;

import javax.inject.Inject;

/**
 * Handler for {@link TypeConversionException}.
 */
public class TypeConversionExceptionHandler extends AbstractExceptionHandler<TypeConversionException> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOG = new LogHelper(TypeConversionExceptionHandler.class);
  /**
   * Format template with two %s slots, filled in order with the instance key and then the property
   * name.
   */
  private static final String ERROR_MSG = "Type conversion failed. pzInsKey: '%s', property: '%s'";

  @Inject
  public TypeConversionExceptionHandler(ErrorCategorySaver errorCategorySaver) {
    super(errorCategorySaver, null);
  }

  @VisibleForTesting
  TypeConversionExceptionHandler(ErrorCategorySaver errorCategorySaver, LogHelper injectedHelper) {
    super(errorCategorySaver, injectedHelper);
  }

  @Override
  public Class<TypeConversionException> getExceptionType() {
    return TypeConversionException.class;
  }

  @Override
  public void handle(TypeConversionException exception, ExceptionContext context) {
    // The text returned by generateLogMessage is used as a format string, so it must still hold
    // both %s markers from ERROR_MSG, and any other % in it is read as a format specifier.
    log(LOG).error(exception,
        String.format(generateLogMessage(exception, context, ERROR_MSG), exception.getPzInsKey(), exception.getProperty())
    );

    // INTERNAL is saved, and no propagation step follows it.
    saveErrorCategory(context, ErrorCategory.INTERNAL);
  }
}
