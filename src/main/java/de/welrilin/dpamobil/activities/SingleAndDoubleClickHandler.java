/*
 * Tells single clicks on a view from double clicks by timing. A first click records its time and
 * posts a delayed check on the view; if no second click comes within the timeout, the single-click
 * runnable runs then. A second click inside the timeout runs the double-click runnable at once and
 * marks the pending check void. clicked and the posted check share the time and flag fields.
 */
package de.welrilin.dpamobil.activities;

import android.os.SystemClock;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleAndDoubleClickHandler {
    
    protected static final Logger log = LoggerFactory.getLogger(SingleAndDoubleClickHandler.class);
    
    final View view;
    
    final int timeout;
    
    Runnable singleClickRunnable;
    
    Runnable doubleClickRunnable;
    
    /**
     * Zero means no click is pending; other values are elapsedRealtime milliseconds.
     */
    long timeOfLastClick = 0;
    
    boolean doubleClick = false;
    
    public SingleAndDoubleClickHandler(View view, int timeout) {
        super();
    
        log.debug("Creating double #click handler.");
        
        this.view = view;
        this.timeout = timeout;
    }
    
    public View getView() {
        return this.view;
    }
    
    public Runnable getSingleClickRunnable() {
        return this.singleClickRunnable;
    }
    
    public void setSingleClickRunnable(Runnable singleClickRunnable) {
        this.singleClickRunnable = singleClickRunnable;
    }
    
    public Runnable getDoubleClickRunnable() {
        return this.doubleClickRunnable;
    }
    
    public void setDoubleClickRunnable(Runnable doubleClickRunnable) {
        this.doubleClickRunnable = doubleClickRunnable;
    }
    
    public int getTimeout() {
        return this.timeout;
    }
    
    public void reset() {
        log.debug("Resetting double #click handler.");
        
        this.timeOfLastClick = 0L;
        this.doubleClick = false;
        this.setSingleClickRunnable(null);
        this.setDoubleClickRunnable(null);
    }
    
    public void clicked() {
        long time = SystemClock.elapsedRealtime();
        long deltaTime = time - timeOfLastClick;
        
        // With a timeout of 300, clicks at 1000 and 1200 give a delta of 200, a double click; a
        // click at 1400 then starts over because the time was reset to 0.
        if((0 == timeOfLastClick) || (deltaTime > getTimeout())) {
            log.debug("Posting single #click now.");
            
            this.timeOfLastClick = time;
            this.doubleClick = false;
    
            if(! getView().postDelayed(() -> {
                Runnable singleClick = getSingleClickRunnable();
                // A later click that started a new single click supersedes this one.
                if(! doubleClick && timeOfLastClick == time && singleClick != null) {
                    log.debug("Running single #click now.");
                    singleClick.run();
                }
            }, getTimeout())) {
                // A false result means the check was not queued, so the handler clears its state
                // and both runnables.
                this.reset();
            }
            
        } else {
            timeOfLastClick = 0;
            
            if(deltaTime <= getTimeout()) {
                log.debug("Running double #click now.");
                
                this.doubleClick = true;
    
                Runnable doubleClick = getDoubleClickRunnable();
                if(doubleClick != null) {
                    doubleClick.run();
                }
            }
        }
    }
}
