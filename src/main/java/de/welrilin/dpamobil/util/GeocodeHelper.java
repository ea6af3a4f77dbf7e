/*
 * Turns either a "latitude,longitude" text or a free-form address into an android Location. Both
 * methods name the Location's provider after the app_name resource. Both return null instead of
 * throwing when the input cannot be used. Address lookup relies on the platform Geocoder and gives
 * up when no geocoder is present.
 */
package de.welrilin.dpamobil.util;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.gallery.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeocodeHelper
{
    protected static final Logger log = LoggerFactory.getLogger(GeocodeHelper.class);

    // ======================================================================

    private GeocodeHelper() {}

    public static Location parseLatitudeLongitude(String latitudeLongitude)
    {
        // Verify string format "lat,long"
        String[] latitudeLongitudeArray = latitudeLongitude.split(",");

        // The value stays null unless exactly two comma-separated parts parse as doubles. For
        // example, "52.5,13.4" yields a Location, while "52.5" or "1,2,3" yields null.
        Location locationEntry = null;
        if(2 == latitudeLongitudeArray.length)
        {
            // Create location provider with provider name = app name
            String providerName = DPAMobileApplication.getInstance().getResources().getString(R.string.app_name);
            try
            {
                // The Location is created before parsing, so a parse failure has to reset it to
                // null below.
                locationEntry = new Location(providerName);
                double latitude = Double.parseDouble(latitudeLongitudeArray[0]);
                double longitude = Double.parseDouble(latitudeLongitudeArray[1]);
                locationEntry.setLatitude(latitude);
                locationEntry.setLongitude(longitude);
            }
            catch (NumberFormatException numberFormatException)
            {
                // A part such as "abc" throws during parsing. The partly filled Location is then
                // dropped, and null is returned.
                locationEntry = null;
                log.info("#number format #exception parsing #latitude/#longitude");
            }
        }

        return locationEntry;
    }

    public static Location parseAndGeocodeAddress(String addressString)
    {
        Location locationEntry = null;
        // Without a geocoder backend, no lookup is attempted and null is returned.
        if(Geocoder.isPresent())
        {
            Geocoder geoCoder = new Geocoder(DPAMobileApplication.getInstance());
            List<Address> addresses;
            try
            {
                // At most one result is requested, so the size check below tells a match from no
                // match.
                addresses = geoCoder.getFromLocationName(addressString, 1);
                if (addresses.size() == 1)
                {
                    // Create location provider with provider name = app name
                    String providerName = DPAMobileApplication.getInstance().getResources().getString(R.string.app_name);
                    locationEntry = new Location(providerName);
                    locationEntry.setLatitude(addresses.get(0).getLatitude());
                    locationEntry.setLongitude(addresses.get(0).getLongitude());
                }
                else
                {
                    // No match leaves the result null, and the address is logged.
                    log.info("Could not #geocode #address: {}", addressString);
                }
            }
            catch (Exception exc)
            {
                // Any failure during lookup, such as a service or I/O error, is logged and yields
                // null instead of propagating.
                log.info("Exception with #geocode #address: {}", addressString);
            }
        }
        else
        {
            log.info("No #geocode service.");
        }

        return locationEntry;

    }
}
