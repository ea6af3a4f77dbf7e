/*
 * Formats time differences given in milliseconds with the German resource forms, once with the
 * application's default formatter and once with seconds turned on.
 */
package de.welrilin.dpamobil.util;

import static org.junit.Assert.assertEquals;

import de.welrilin.dpamobil.FeedServerTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelativeDateFormatterTest extends FeedServerTestSupport {
    /**
     * Unit lengths in milliseconds, so 90 * S is 90,000.
     */
    static final long S = 1000, M = 60 * S, H = 60 * M, D = 24 * H;

    @Test
    public void differencesReadAsTheNearestUnitInTheResourcesForms() {
        RelativeDateFormatter formatter = new RelativeDateFormatter(); // the application turned seconds off
        List<String> forms = new ArrayList<>();
        for (long difference : new long[] {0, 30 * S, 90 * S, 5 * M, 50 * M, 3 * H, 30 * H, 3 * D, 60 * D, 800 * D, -2 * H})
            forms.add(formatter.formatTime(difference));
        // Without seconds, differences under a minute read as 1 minute, and 90 s also reads as 1
        // minute. 50 minutes reads as 1 hour and 30 hours as 1 day. A negative difference reads as
        // "in".
        assertEquals(List.of("vor 1 Minute", "vor 1 Minute", "vor 1 Minute", "vor 5 Minuten", "vor 1 Stunde", "vor 3 Stunden",
                "vor 1 Tag", "vor 3 Tagen", "vor 2 Monaten", "vor 2 Jahren", "in 2 Stunden"), forms);

        RelativeDateFormatter withSeconds = new RelativeDateFormatter(true);
        // 1500 ms reads as 1 second, the nearest whole unit.
        assertEquals("vor 1 Sekunde", withSeconds.formatTime(1500));
        assertEquals("in 20 Sekunden", withSeconds.formatTime(-20 * S));
    }
}
