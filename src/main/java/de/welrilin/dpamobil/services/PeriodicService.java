package de.welrilin.dpamobil.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.welrilin.dpamobil.DPAMobileApplication;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs getRunnable() repeatedly. A one-shot timer is scheduled again after each run, so runs never
 * overlap and the interval counts from the end of one run.
 */
public abstract class PeriodicService extends Service {
    private static final Logger log = LoggerFactory.getLogger(PeriodicService.class);

    protected Timer timer;

    /**
     * Each start command replaces any running timer. START_STICKY lets the system recreate the
     * service after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (hasTimer()) {
            log.debug("#stopping existing #timer.");
            stopTimer();
        }
        createTimerAndTimerTask();
        return Service.START_STICKY;
    }

    protected boolean hasTimer() {
        return timer != null;
    }

    protected synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onDestroy() {
        stopTimer();
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * Defines what should happen each period of time.
     */
    public abstract Runnable getRunnable();

    /** To override.
     * Default value is 1 second.
     */
    public long intervalSeconds() {
        log.debug("Using the default #timer #interval #seconds (value is1l).");
        return 1l;
    }

    /** To override if needed - in the case you want fire the first event for a different time (from now)
     */
    public Date nextFireDate() {
        // Example: an interval of 30 seconds fires the first run 30000 ms after now.
        return new Date(new Date().getTime()+ intervalSeconds() * DPAMobileApplication.SECONDS_MS_FACTOR );
    }

    protected synchronized void createTimerAndTimerTask() {
        stopTimer();
        Date fireDate = nextFireDate();
        // A fresh Timer is needed each time because a cancelled Timer cannot schedule new tasks.
        timer = new Timer();
        timer.schedule(getTimerTask(), fireDate);
        log.debug("Scheduling #periodic #timer for: {}", fireDate);
    }

    protected TimerTask getTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                log.debug("Starting #periodic #task");
                getRunnable().run();
                log.debug("#periodic #task finished.");
                // This is reached only when the runnable returns normally. If it throws, no
                // further run is scheduled. Nor is one after the timer was stopped meanwhile.
                synchronized (PeriodicService.this) {
                    if (hasTimer()) {
                        createTimerAndTimerTask();
                    }
                }
            }
        };
    }
}
