/*
 * Holds one beacon setting as an immutable value of clock, strategy, offset and ratio, with equals
 * and hashCode built on the same fields and the ratio compared in whole millionths.
 */
package com.elvovia.ad.internal.ad.beacon;

import androidx.annotation.NonNull;

public final class Beacon {

    @NonNull
    public final EventClock clock;
    @NonNull
    public final MeasurementStrategy strategy;
    public final long offset;
    public final double ratio;
    private final int ratioMicros;  // ratio in millionths, used for equals and hashCode

    public Beacon(
            @NonNull EventClock clock,
            @NonNull MeasurementStrategy strategy,
            long offset,
            double ratio) {
        this.clock = clock;
        this.strategy = strategy;
        this.offset = offset;
        this.ratio = ratio;
        // The cast truncates, so 0.25 gives 250000 and ratios agreeing to six decimal places count
        // as equal.
        this.ratioMicros = (int)(ratio * 1E06);
    }

    @Override
    public boolean equals(Object other) {
        if ( !(other instanceof Beacon)) {
            return false;
        }
        Beacon o = (Beacon)other;
        return (this.clock == o.clock) && (this.strategy == o.strategy) && (this.offset == o.offset) && (this.ratioMicros == o.ratioMicros);
    }

    @Override
    public int hashCode() {
        final int prime = 2969;
        int result = 1;
        result = prime * result + clock.value;
        result = prime * result + strategy.value;
        // Only the low 32 bits of offset reach the hash; equals still compares the full long.
        result = prime * result + (int)offset;
        result = prime * result + ratioMicros;
        return result;
    }
}
