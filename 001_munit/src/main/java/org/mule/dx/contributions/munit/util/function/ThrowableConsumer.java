/*
 * Consumer whose body may throw checked exceptions; accept runs throwableAccept and rethrows any
 * Throwable, errors included, wrapped in RuntimeException.
 */
package org.mule.dx.contributions.munit.util.function;

import java.util.function.Consumer;

@FunctionalInterface
public interface ThrowableConsumer<T> extends Consumer<T> {

    @Override
    default void accept(T t) {
        try {
            throwableAccept(t);
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    void throwableAccept(T t) throws Throwable;
}
