/*
 * Runs a consumer over a list one element at a time through its spliterator and lets the consumer
 * end the loop early by calling stop on the Breaker it receives, which is created fresh for each
 * call.
 */
package com.garravan.commons;

import java.util.List;
import java.util.Spliterator;
import java.util.function.BiConsumer;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ForEachImplementationWithBreakFeature {

    public static class Breaker {
        private boolean doBreak = false;

        public void stop() {
            doBreak = true;
        }

        public boolean getBreak() {
            return doBreak;
        }
    }

    public static <T> void forEach(List<T> list, BiConsumer<T, ForEachImplementationWithBreakFeature.Breaker> biConsumer) {
        Spliterator<T> spliterator = list.spliterator();
        boolean hadNext = true;

        Breaker breaker = new Breaker();

        // The flag is checked before each advance, so stop ends the loop only after the current
        // element's consumer has returned.
        while (hadNext && !breaker.getBreak()) {
            hadNext = spliterator.tryAdvance(elem -> {
                biConsumer.accept(elem, breaker);
            });
        }
    }
}
