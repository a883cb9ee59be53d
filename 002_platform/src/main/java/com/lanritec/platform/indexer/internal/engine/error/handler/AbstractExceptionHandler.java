package com.lanritec.platform.indexer.internal.engine.error.handler;

import com.google.common.base.Throwables;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.internal.engine.error.ErrorCategorySaver;

/**
 * Base of the indexer's exception handlers: each handles the exceptions of one type (and of its
 * subtypes that have no handler of their own), logs them, records their error category in the
 * progress of the entity the context names, and may propagate them.
 *
 * @param <T> the handled exception type
 */
public abstract class AbstractExceptionHandler<T extends Exception> {

  private final ErrorCategorySaver errorCategorySaver;
  private final LogHelper injectedHelper;

  protected AbstractExceptionHandler(ErrorCategorySaver errorCategorySaver, LogHelper injectedHelper) {
    this.errorCategorySaver = errorCategorySaver;
    this.injectedHelper = injectedHelper;
  }

  public abstract Class<T> getExceptionType();

  public abstract void handle(T exception, ExceptionContext context);

  /** The helper a test injected, else the handler's own. */
  protected LogHelper log(LogHelper handlerLog) {
    return null != injectedHelper ? injectedHelper : handlerLog;
  }

  /** The message with the tracking id and the entity of the context in front. */
  protected String generateLogMessage(Exception exception, ExceptionContext context, String message) {
    StringBuilder log = new StringBuilder("[Indexer]");
    context.getTrackingId().ifPresent(id -> log.append("[Track: '").append(id).append("']"));
    context.getIndexableEntity().ifPresent(entity -> log.append("[Entity: '").append(entity.getKey()).append("']"));
    return log.append(' ').append(message).toString();
  }

  /** Records the category in the progress of the context's entity; work of no entity records none. */
  protected void saveErrorCategory(ExceptionContext context, ErrorCategory errorCategory) {
    context.getIndexableEntity().ifPresent(entity -> errorCategorySaver.save(errorCategory, entity));
  }

  /**
   * Rethrows an unchecked exception (an indexer exception with the context's tracking id when it has
   * none); a checked one cannot be, and ends here.
   */
  protected void propagateIfPossible(Exception exception, ExceptionContext context) {
    if (exception instanceof IndexerException && null == ((IndexerException) exception).getTrackingId()) {
      context.getTrackingId().ifPresent(((IndexerException) exception)::setTrackingId);
    }
    Throwables.throwIfUnchecked(exception);
  }
}
