package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.CachedAd;
import com.elvovia.ad.internal.ad.beacon.Beacon;
import com.elvovia.ad.internal.ad.beacon.EventClock;
import com.elvovia.ad.internal.ad.beacon.MeasurementStrategy;
import com.elvovia.ad.internal.logger.Logger;

/**
 * Decides once per beacon when its condition is met, then fires the listener at most one time;
 * fired is never reset.
 */
public final class BeaconTracker {
    public interface Listener {
        void onBeacon(long timeMs, @NonNull Beacon adBeacon);
    }

    @NonNull
    private final Logger logger;
    @NonNull
    private final Beacon adBeacon;
    @NonNull
    private final BeaconTracker.Listener listener;
    @NonNull
    private final CachedAd ad;
    private long lastTime;
    private long accumulatedTime;
    private boolean hasLastTime;
    private boolean fired;

    public BeaconTracker(@NonNull Logger logger, @NonNull Beacon adBeacon, @NonNull Listener listener,
                         @NonNull CachedAd ad) {
        this.logger = logger;
        this.adBeacon = adBeacon;
        this.listener = listener;
        this.ad = ad;
        this.lastTime = 0;
        this.accumulatedTime = 0;
        this.hasLastTime = false;
        this.fired = false;
    }

    private void fire(long timeMs) {
        this.fired = true;
        this.listener.onBeacon(timeMs, this.adBeacon);
    }

    /**
     * Ends a continuous viewing run. Under SUCCESSION the accumulated time restarts, while other
     * conditions keep their total. The next sample then starts a fresh interval.
     */
    public final void onSuccessionEnd() {
        // if the tracker has fired already, do nothing
        if (this.fired) { return; }
        // only do something when the beacon is based on movie time
        if (this.adBeacon.clock != EventClock.MOVIE) { return; }
        if (!this.hasLastTime) { return; }
        if (this.adBeacon.strategy == MeasurementStrategy.SUCCESSION) {
            this.accumulatedTime = 0;
        }
        this.hasLastTime = false;
    }

    public final void onMovieTime(long movieTimeMs) {
        // if the tracker has fired already, do nothing
        if (this.fired) { return; }
        // only do something when the beacon is based on movie time
        if (this.adBeacon.clock != EventClock.MOVIE) { return; }
        // For MOVIE_POSITION the playback position itself is compared, with no accumulation, and
        // the tracker never reaches the time-sum logic below.
        if (this.adBeacon.strategy == MeasurementStrategy.MOVIE_POSITION) {
            // if the movie time is larger than the threshold position, fire the beacon.
            if (movieTimeMs >= this.adBeacon.offset) {
                this.fire(movieTimeMs);
            }
            return;
        }
        // A backward jump (seek or replay) or the first sample only re-anchors and adds no time.
        // For example, samples 1000 then 1500 add 500 ms, but 1500 then 200 adds nothing.
        if (this.hasLastTime && movieTimeMs >= this.lastTime) {
            long elapsed = movieTimeMs - this.lastTime;
            this.accumulatedTime += elapsed;
        } else {
            this.hasLastTime = true;
        }
        // if the accumulated time is larger than the threshold, fire the beacon
        if (this.accumulatedTime >= this.adBeacon.offset) {
            // The reported time is the accumulated total, not the movie position.
            this.fire(this.accumulatedTime);
        }
        this.lastTime = movieTimeMs;
    }

    public final void onRealTime(long timeMs, double viewability) {
        // if the tracker has fired already, do nothing
        if (this.fired) { return; }
        // only do something when the beacon is based on real time
        if (this.adBeacon.clock != EventClock.REAL) { return; }
        // Time counts only between consecutive visible samples. The first visible sample just
        // anchors, so samples at 0, 100 and 250 add 250 ms.
        if (ThresholdChecker.isThresholdReached(viewability, this.adBeacon.ratio)) {
            if (this.hasLastTime) {
                long elapsed = timeMs - this.lastTime;
                this.accumulatedTime += elapsed;
            } else {
                this.hasLastTime = true;
            }
            if (this.accumulatedTime >= this.adBeacon.offset) {
                this.fire(this.accumulatedTime);
            }
        } else {
            // Losing visibility breaks the run. Only SUCCESSION discards what was accumulated.
            if (this.hasLastTime) {
                if (this.adBeacon.strategy == MeasurementStrategy.SUCCESSION) {
                    this.accumulatedTime = 0;
                }
                this.hasLastTime = false;
            }
        }
        // The anchor is updated even when not visible, but hasLastTime decides whether it is used.
        this.lastTime = timeMs;
    }

    /**
     * Reports the final or estimated position and always fires MOVIE_POSITION beacons that haven't
     * fired yet, even when the threshold was never reached; that case is only logged.
     */
    public final void onMoviePosition(long moviePositionMs) {
        // if the tracker has fired already, do nothing
        if (this.fired) { return; }
        // only do something when the beacon is based on movie time
        if (this.adBeacon.clock != EventClock.MOVIE) { return; }
        // only do something when the beacon condition is MOVIE_POSITION
        if (this.adBeacon.strategy != MeasurementStrategy.MOVIE_POSITION) { return; }
        // warn if the viewer doesn't seem to have viewed the specified position
        if (moviePositionMs < this.adBeacon.offset) {
            this.logger.error(
                    String.format("eventThresholdMs is larger than movie duration. ccid = %s, thresholdMs = %d, (estimated) movie duration = %d",
                            ad.getCcid(), this.adBeacon.offset, moviePositionMs));
        }
        this.fire(moviePositionMs);
    }
}
