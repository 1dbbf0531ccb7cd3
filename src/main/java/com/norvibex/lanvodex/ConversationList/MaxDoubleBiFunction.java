/*
 * Merges two activation times by returning the larger one. A null argument throws
 * NullPointerException on unboxing.
 */
package com.norvibex.lanvodex.ConversationList;

import java.util.function.BiFunction;

public final class MaxDoubleBiFunction implements BiFunction<Double, Double, Double> {

    @Override
    public final Double apply(Double requestActivationTime, Double notificationActivationTime) {
        return Math.max(requestActivationTime, notificationActivationTime);
    }
}
