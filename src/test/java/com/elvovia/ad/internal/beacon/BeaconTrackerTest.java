/*
 * Drives a BeaconTrackerGroup with movie-time, real-time, succession-end and movie-position
 * reports and checks which beacons fire, in what order and with what measured time. Each tracker's
 * callback appends "name@timeMs" to a shared list, so order and values are asserted together. The
 * Logger's tag is read back through ShadowLog to check the error logged when a position beacon
 * fires early.
 */
package com.elvovia.ad.internal.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.elvovia.ad.internal.Ccid;
import com.elvovia.ad.internal.ad.CachedAd;
import com.elvovia.ad.internal.ad.beacon.Beacon;
import com.elvovia.ad.internal.ad.beacon.EventClock;
import com.elvovia.ad.internal.ad.beacon.MeasurementStrategy;
import com.elvovia.ad.internal.logger.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeaconTrackerTest {
    private final List<String> fired = new ArrayList<>();
    private final Logger logger = new Logger("beacon");

    private BeaconTracker tracker(String name, EventClock clock, MeasurementStrategy strategy,
                                  long offset, double ratio) {
        // The CachedAd's Ccid "c-1" is what appears in the error log checked later.
        return new BeaconTracker(logger, new Beacon(clock, strategy, offset, ratio),
                (timeMs, beacon) -> fired.add(name + "@" + timeMs), new CachedAd(new Ccid("c-1")));
    }

    @Test
    public void groupFiresEachBeaconOnceWhenItsConditionIsMet() {
        BeaconTrackerGroup group = new BeaconTrackerGroup(Arrays.asList(
                tracker("succ", EventClock.MOVIE, MeasurementStrategy.SUCCESSION, 1000, 0),
                tracker("acc", EventClock.MOVIE, MeasurementStrategy.ACCUMULATION, 1000, 0),
                tracker("real", EventClock.REAL, MeasurementStrategy.SUCCESSION, 500, 0.5),
                tracker("pos", EventClock.MOVIE, MeasurementStrategy.MOVIE_POSITION, 2000, 0),
                tracker("end", EventClock.MOVIE, MeasurementStrategy.MOVIE_POSITION, 9000, 0)));

        group.onMovieTime(0);
        group.onMovieTime(600);
        // After the reset the next report only re-anchors: 1000 adds nothing, 1500 adds 500, so
        // acc reaches 600+500=1100 and fires with that total.
        group.onSuccessionEnd();      // SUCCESSION starts over, ACCUMULATION keeps its 600
        group.onMovieTime(1000);
        group.onMovieTime(1500);
        // succ restarted at 1000, so 2000 gives exactly 1000 and fires; pos fires once movie time
        // reaches 2000.
        group.onMovieTime(2000);
        group.onMovieTime(2600);
        group.onRealTime(0, 0.6);
        group.onRealTime(300, 0.4);   // below the ratio: the visible run breaks
        group.onRealTime(400, 0.6);
        // The run restarted at 400, so 900 gives 500 of visible time at ratio 0.6 and real fires.
        group.onRealTime(900, 0.6);
        group.onRealTime(1500, 0.6);
        // end has not reached 9000, yet this report fires it with 3000 and logs exactly one error
        // naming the ccid and threshold; pos, already fired, is not fired again.
        group.onMoviePosition(3000);

        assertEquals(Arrays.asList("acc@1100", "succ@1000", "pos@2000", "real@500", "end@3000"),
                fired);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("beacon");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertTrue(logs.get(0).msg, logs.get(0).msg.contains("ccid = c-1, thresholdMs = 9000"));
    }

    @Test
    public void timeRulesAndThresholds() {
        BeaconTrackerGroup group = new BeaconTrackerGroup(Arrays.asList(
                tracker("movie", EventClock.MOVIE, MeasurementStrategy.ACCUMULATION, 1000, 0),
                tracker("any", EventClock.REAL, MeasurementStrategy.ACCUMULATION, 300, 0),
                tracker("full", EventClock.REAL, MeasurementStrategy.ACCUMULATION, 200, 1.0)));
        // a backward jump re-anchors and adds nothing
        group.onMovieTime(800);
        // Going back from 800 to 100 re-anchors, so 900 adds 800 and the total stays below 1000.
        group.onMovieTime(100);
        group.onMovieTime(900);
        // ratio 0: any visible part counts, and ACCUMULATION keeps its total over a break;
        // ratio 1.0 is met at 0.99
        group.onRealTime(0, 0.99);
        group.onRealTime(200, 0.99);
        // A zero ratio does not count as visible even with a threshold ratio of 0: the 200 to 250
        // span is dropped, and 400 to 500 adds 100 for a total of 300.
        group.onRealTime(250, 0);
        group.onRealTime(400, 0.01);
        group.onRealTime(500, 0.01);
        assertEquals(Arrays.asList("full@200", "any@300"), fired);
        // a movie-position report leaves other conditions alone
        group.onMoviePosition(5000);
        group.onMovieTime(1200);
        // The movie anchor at 900 survives the position report, so 1200 adds 300 to reach 1100.
        assertEquals("movie@1100", fired.get(2));
    }
}
