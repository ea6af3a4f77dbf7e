/*
 * Periodically decides whether the app's server-sent-events source needs to be started and starts
 * it when every condition holds. The class hands itself to its superclass as the Runnable through
 * getRunnable, and it supplies the next fire date from the smallest channel poll interval plus a
 * per-process random offset. Each run checks these in order: screen state, polling preference,
 * whether an event source exists, whether any channel is active, network, and finally the source
 * state. The first check that fails ends the run. A counter of "connecting" observations survives
 * between runs and is reset only when a start is issued.
 */
package de.welrilin.dpamobil.sse;

import android.content.Intent;
import android.net.Uri;

import de.welrilin.domain.sse.SseChannelCollector;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.services.PeriodicService;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodicWatchDogService extends PeriodicService implements Runnable {
    protected static final Logger log = LoggerFactory.getLogger( PeriodicWatchDogService.class );

    /**
     * Math.random() lies in [0,1), so after truncation the offset is 0 to 9999 ms. It is drawn
     * once when the class loads and then added unchanged to every fire date in this process.
     */
    protected static final long INDIVIDUAL_FIREDATE_OFFSET_MS = (long)(Math.random() * 10000);
    /**
     * With 3, the first three runs that see a connecting source skip the restart and the fourth
     * forces one. The count is the total since the last start, not consecutive runs, because an
     * open source does not reset it.
     */
    public static final int MAX_SKIP_IS_SOURCE_CONNECTING = 3;

    protected int sourceIsConnectingCounter = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android may deliver a null intent when it restarts the service. A replacement naming
        // this class, with its own intent URI as data, is built so the superclass always receives
        // a non-null intent.
        if( null == intent ) {
            intent = new Intent();
            intent.setClass(DPAMobileApplication.getInstance(), getClass());
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        }

        log.debug("Using individual #sse #polling time offset: {}", INDIVIDUAL_FIREDATE_OFFSET_MS);

        return super.onStartCommand(intent, flags, startId);
    }

    public long intervalSeconds() {
        long smallestIntervalSeconds = getChannelCollector().getSmallestPollIntervalSeconds( );
        // A non-positive interval, for example 0 when no channel has a valid interval, becomes 1
        // second so the schedule never fires at the same instant.
        long pollIntervalSeconds = ( smallestIntervalSeconds <= 0l ) ? 1l : smallestIntervalSeconds;

        log.debug("Current #sse #periodic #poll is set to every {} seconds. A value of 1l may indicate that there is no valid non-zero polling time interval.", pollIntervalSeconds);
        return pollIntervalSeconds;
    }

    public Date nextFireDate() {
        // The fire date is now plus the random offset plus the interval converted to milliseconds
        // through SECONDS_MS_FACTOR. For example, an offset of 2500 ms and an interval of 30 give
        // now + 2500 + 30 × factor.
        return new Date( new Date( ).getTime( ) + INDIVIDUAL_FIREDATE_OFFSET_MS + ( intervalSeconds( ) * DPAMobileApplication.SECONDS_MS_FACTOR ) );
    }

    protected boolean hasEventSource() {
        return DPAMobileApplication.getInstance( ).hasEventSource( );
    }

    protected AndroidEventSource getEventSource() {
        return DPAMobileApplication.getInstance( ).getEventSource( );
    }

    protected SseChannelCollector getChannelCollector() {
        return DPAMobileApplication.getInstance( ).getSsePolicy( ).getChannelCollector( );
    }

    /**
     * This always returns true, so run always consults the channel collector for active channels.
     */
    protected boolean hasChannelCollector() {
        return true;
    }

    protected boolean isNetworkOkay() {
        boolean isNetworkAvailable = DPAMobileApplication.getInstance( ).isNetworkAvailable( );

        if( !isNetworkAvailable ) {
            log.debug("No Internet #connection: no #sse updates.");
        }

        return isNetworkAvailable;
    }

    protected boolean isScreenStateOkayForRestart() {
        boolean isScreenOn = DPAMobileApplication.getInstance( ).getScreenState( ).isScreenOn( );

        if( isScreenOn ) {
            log.debug("#screen is #on. should run #sse updates.");
        } else {
            log.debug("#screen is #off. #skipping #sse updates.");
        }

        return isScreenOn;
    }

    /**
     * The states are tested in a fixed order: open means no start, closed means start, and
     * connecting consults the counter. A source in none of these states returns false.
     */
    protected boolean shouldStartEventSource() {
        AndroidEventSource source = getEventSource( );

        if( source.isOpen( ) ) {
            log.debug("#sse source is open. No restart.");
            return false;
        }

        if( source.isClosed( ) ) {
            log.debug("#sse source is closed. Should restart.");
            return true;
        }

        if( source.isConnecting( ) ){
            // The pre-increment counts this observation before the comparison. Values 1 to 3 skip
            // the restart, and 4 returns true.
            if( ++sourceIsConnectingCounter > MAX_SKIP_IS_SOURCE_CONNECTING ) {
                log.debug("#sse source: is connecting. Should restart.");
                return true;
            } else {
                log.debug("#sse source: is connecting. #skipping restart.");
                return false;
            }
        }

        return false;
    }

    protected boolean isPreferenceOkayForPolling() {
        return  DPAMobileApplication.getInstance( ).isPreferenceOkayForPolling( );
    }

    /**
     * Every guard returns early. The network check comes after the channel check, so its "no
     * connection" log appears only when there are active channels to poll.
     */
    @Override
    public final void run() {
        if( ! isScreenStateOkayForRestart( ) ) {
            return;
        }

        if( ! isPreferenceOkayForPolling( ) ) {
            return;
        }

        if( ! hasEventSource( ) ) {
            log.debug("No #sse source. No restart.");
            return;
        }

        if( hasChannelCollector( )
                && !getChannelCollector( ).hasActiveChannels( ) ) {
            log.debug("No #sse active #channel. No restart.");
            return;
        }

        if( ! isNetworkOkay( ) ) {
            return;
        }

        if( shouldStartEventSource( ) ) {
            // The counter is reset before starting so the next connecting phase gets the full
            // tolerance again.
            sourceIsConnectingCounter = 0;
            getEventSource( ).start( );
        }

        return;
    }

    @Override
    public final Runnable getRunnable() {
        return this;
    }
}
