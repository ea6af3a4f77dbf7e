package de.welrilin.domain.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the list rows rest on: the thumbnail's pick and the parsed dates. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonRulesTest {
    static JSONObject json(String json) throws Exception {
        return new JSONObject(json.replace('\'', '"'));
    }

    @Test
    public void theImageIsTheSmallestOfThoseLargeEnough() throws Exception {
        JSONEntry entry = new JSONEntry(json("{'id':'a','media_groups':[{'medium':'image','is_main':true,'contents':["
                + "{'url':'s.png','size':60},{'url':'l.png','width':800,'height':600},{'url':'m.png','size':160},{'url':'n.png'}]}]}"));
        assertEquals("m.png", entry.getImageContentDescription(true, 120, 120).getUrlString());
        JSONMediaGroupContentDescription unsized = new JSONMediaGroupContentDescription(json("{'url':'n.png','width':800}"), true, null, null, null);
        assertFalse(unsized.hasWidthAndHeight());
        assertFalse(unsized.getImageSize().isValidSize());
    }

    @Test
    public void theDateCacheKeepsToItsSize() throws Exception {
        int size = ParsedDatesCache.ParsedDateCache.getMaxSize();
        ParsedDatesCache.setMaxSize(2);
        try {
            for (int day = 10; day < 20; day++)
                ParsedDatesCache.get("2026-12-" + day + "T10:00:00Z");
            assertEquals(3, ParsedDatesCache.ParsedDateCache.size()); // trimmed to the size before each new date
        } finally {
            ParsedDatesCache.setMaxSize(size);
        }
    }
}
