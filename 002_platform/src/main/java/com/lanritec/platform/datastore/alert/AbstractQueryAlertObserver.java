package com.lanritec.platform.datastore.alert;

import com.google.common.base.Preconditions;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.Optional;

/**
 * Abstract specialization of {@link QueryAlertObserver} interface that provides error-safe handling of annotation.
 *
 * @param <T> defines generic type of the annotation that is applied to a method which extracts the message transmitted in the alert
 * @param <M> defines generic type of the message transmitted in the alert
 */
public abstract class AbstractQueryAlertObserver<T extends Annotation, M> implements QueryAlertObserver {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Class<T> annotationClass;
    private final Class<M> messageClass;

    protected final LogHelper oLog;

    protected AbstractQueryAlertObserver(Class<T> annotationClass, Class<M> messageClass, LogHelper oLog) {
        this.annotationClass = Objects.requireNonNull(annotationClass);
        this.messageClass = Objects.requireNonNull(messageClass);
        this.oLog = Objects.requireNonNull(oLog);
    }

    /**
     * Walks up from the given class and returns the first qualifying method found. Object itself
     * is never searched. Within one class the order of getDeclaredMethods is unspecified, so with
     * several annotated methods the choice is arbitrary.
     */
    private Optional<Method> getMethodAnnotatedWith(Class<?> type) {
        if (type == Object.class) {
            return Optional.empty();
        }

        for (Method method : type.getDeclaredMethods()) {
            if (isMethodAnnotated(method, annotationClass)) {
                return Optional.of(method);
            }
        }

        // Superclasses are checked only when the current class declares no qualifying method, so a
        // subclass method wins over an inherited one.
        return getMethodAnnotatedWith(type.getSuperclass());
    }

    private boolean isMethodAnnotated(Method method, Class<T> clazz) {
        if (method.isAnnotationPresent(clazz)) {
            // Non-public annotated methods are skipped, with a debug message, and the search goes
            // on.
            if (Modifier.isPublic(method.getModifiers())) {
                // This lets invoke succeed even when the method's declaring class is not public.
                method.setAccessible(true);
                return true;
            }
            if (oLog.isDebugEnabled()) {
                oLog.debug("Annotation %s cannot be applied to a non-public method: %s:%s",
                            clazz, method.getDeclaringClass().getName(), method.getName());
            }
        }
        return false;
    }

    /**
     * Tries to extract and return a message carried in a given alert.
     * @param alert The original alert.
     * @return A composite object that wraps original message together with additional information,
     *         or empty optional if message can't be extracted.
     */
    protected Optional<AbstractQueryAlertObserver<T, M>.AlertMessage> getMessage(QueryExecutionAlert alert) {
        // A null alert raises IllegalArgumentException before the try, so it is not turned into an
        // empty result like the failures below.
        Preconditions.checkArgument(alert != null, "Alert can't be null.");
        try {
            Optional<Method> method = getMethodAnnotatedWith(alert.getClass());
            // The method is invoked with no arguments. Its result must be non-null and castable to
            // M. Otherwise the ClassCastException or NullPointerException is caught below and
            // empty is returned.
            return method.isPresent()
                    ? Optional.of(new AlertMessage(this, method.get().getAnnotation(annotationClass), messageClass.cast(method.get().invoke(alert)), alert.isQueryOnlyMode()))
                    : Optional.empty();
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            // Reflective and runtime failures are logged as warnings and become an empty result,
            // so these exceptions do not reach the caller.
            oLog.warn("Unexpected alert resolution failure.", e);
            return Optional.empty();
        }
    }

    /**
     * Wrapper class holding the extracted message and additional information.
     */
    protected class AlertMessage {
        /**
         * The alert observer that handled the message.
         */
        public final AbstractQueryAlertObserver<T, M> observer;
        /**
         * The annotation applied to the method that extracted the message.
         */
        public final T alert;
        /**
         * The message of type [M] carried by the alert.
         */
        public final M message;
        /**
         * The flag indicating query-only mode of alert.
         */
        public final boolean isQueryOnlyMode;

        /**
         * Constructor.
         * @param observer The alert observer that handled the message.
         * @param alert The annotation applied to the method that extracted the message.
         * @param message The message of type [M] carried by the alert.
         * @param isQueryOnlyMode The flag indicating query-only mode of alert.
         */
        public AlertMessage(AbstractQueryAlertObserver<T, M> observer, T alert, M message, boolean isQueryOnlyMode) {
            this.observer = Objects.requireNonNull(observer);
            this.alert = Objects.requireNonNull(alert);
            this.message = Objects.requireNonNull(message);
            this.isQueryOnlyMode = Objects.requireNonNull(isQueryOnlyMode);
        }
    }
}
