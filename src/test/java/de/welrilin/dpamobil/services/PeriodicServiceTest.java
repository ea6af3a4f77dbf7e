package de.welrilin.dpamobil.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.welrilin.dpamobil.FeedServerTestSupport;
import de.welrilin.dpamobil.sse.PeriodicWatchDogService;

import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The watchdog's timer: each run schedules the next one, until the service is destroyed. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicServiceTest extends FeedServerTestSupport {
    @Test
    public void aRunThatEndsAfterTheServiceWasDestroyedSchedulesNoOther() {
        ServiceController<PeriodicWatchDogService> watchdog = Robolectric.buildService(PeriodicWatchDogService.class).create().startCommand(0, 1);
        PeriodicService service = watchdog.get();
        TimerTask run = service.getTimerTask();
        run.run();
        assertTrue(service.hasTimer());
        watchdog.destroy();
        run.run(); // a run under way while the service was destroyed
        assertFalse(service.hasTimer());
    }
}
