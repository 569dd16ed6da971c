/*
 * Passes each timing event on to every BeaconTracker in its list, in list order, so one call
 * updates all of an ad's beacons together.
 */
package com.elvovia.ad.internal.beacon;

import java.util.List;

public final class BeaconTrackerGroup {
    /**
     * The caller's list is stored without copying, so later changes made through that reference
     * show up in the next event loop.
     */
    private List<BeaconTracker> trackers;

    public BeaconTrackerGroup(List<BeaconTracker> trackers) {
        this.trackers = trackers;
    }

    public final void onSuccessionEnd() {
        for (BeaconTracker tracker : this.trackers) {
            tracker.onSuccessionEnd();
        }
    }

    public final void onMovieTime(long timeMs) {
        for (BeaconTracker tracker : this.trackers) {
            tracker.onMovieTime(timeMs);
        }
    }

    public final void onRealTime(long timeMs, double viewability) {
        for (BeaconTracker tracker : this.trackers) {
            tracker.onRealTime(timeMs, viewability);
        }
    }

    public final void onMoviePosition(long moviePositionMs) {
        for (BeaconTracker tracker : this.trackers) {
            tracker.onMoviePosition(moviePositionMs);
        }
    }
}
