package de.welrilin.domain.sse;

import static org.junit.Assert.assertEquals;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.loadable.FeedPage;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.FeedServerTestSupport;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventRulesTest extends FeedServerTestSupport {

    static class Task implements EventSourceTaskInterface {
        final List<String> dispatched = new ArrayList<>();
        String lastEventId;
        int retry = -1;

        public int getReconnectionTimeMs() { return retry; }
        public void setReconnectionTimeMs(int ms) { retry = ms; }
        public void setLastEventId(String id) { lastEventId = id; }
        public String getLastEventId() { return lastEventId; }
        public void dispatchEvent(Event e) { dispatched.add(e.eventType + "|" + e.getData() + "|" + e.getEventId()); }
    }

    @Test
    public void theStreamParserReadsTheFieldsOfTheEventStream() {
        Task task = new Task();
        EventStreamParser parser = new EventStreamParser(task);
        for (String line : new String[] {": a comment", "retry: 1500", "retry: 2s", "event:  Delete-Many ", "id: 0000000007",
                "data: {\"a\":", "data:  1}", "", "", "event: add", "", "data", "data:x", ""})
            parser.line(line);
        assertEquals(List.of("DELETE_MANY|{\"a\":\n 1}|0000000007", "MESSAGE|\nx|0000000007"), task.dispatched);
        assertEquals(1500, task.retry);
    }

    @Test
    public void anEventAppliesToAFeedOnlyWhenItsIdIsGreaterThanThePagesLastId() {
        Feed home = Feed.fromStore(server.url("/app/home.json"));
        home.ensureLoading();
        waitFor("the home feed", () -> home.hasContent() && reported(home.firstFeedPage()));
        EventProcessor processor = new EventProcessor(SsePolicy.POLL);
        List<Integer> applicable = new ArrayList<>();
        for (String id : new String[] {"0000000001", "0000000000", "000000000", "1"})
            applicable.add(processor.applicableFeedsFor(new Event(EventType.ADD, "{\"channel\":\"home\"}", id)).size());
        applicable.add(processor.applicableFeedsFor(new Event(EventType.ADD, "{\"channel\":\"sport\"}", "0000000001")).size());
        home.firstFeedPage().setLastEventId("0000000005"); // after an applied event the page's own id counts
        applicable.add(processor.applicableFeedsFor(new Event(EventType.ADD, "{\"channel\":\"home\"}", "0000000003")).size());
        assertEquals(List.of(1, 0, 0, 1, 0, 0), applicable); // ids compare as strings
    }

    @Test
    public void eventsApplyOneAfterAnotherAndARestartWithoutAnIdResumesFromTheFeeds() throws Exception {
        forgetFeeds();
        Feed home = Feed.fromStore(server.url("/app/home.json"));
        home.ensureLoading();
        waitFor("the home feed", () -> home.hasContent() && reported(home.firstFeedPage()));
        FeedPage before = home.firstFeedPage();
        EventProcessor processor = new EventProcessor(SsePolicy.POLL);
        Event add = new Event(EventType.ADD, "{\"channel\":\"home\",\"item\":{\"id\":\"live9\",\"title\":\"Neu\"}}", "0000000003");
        List<Object> finished = new ArrayList<>();
        Observer watcher = (o, arg) -> finished.add(arg);
        add.addObserver(watcher);
        processor.consumeEvent(new Event(EventType.ADD, "{\"channel\":\"nowhere\"}", "0000000001")); // for no feed
        processor.consumeEvent(new Event(EventType.RESET, "{\"channel\":\"home\"}", "0000000002")); // reloads the page
        processor.consumeEvent(add); // comes while the reset loads
        waitFor("the reset and then the add", () -> finished.contains(Event.NOTIFICATION_EVENT_FINISHED_PROCESSING) && home.firstFeedPage() != before);
        assertEquals("0000000003", home.firstFeedPage().getLastEventId());
        add.deleteObserver(watcher);

        EventSource source = new EventSource(null, DPAMobileApplication.getInstance().getConnectionVisitor(), SsePolicy.POLL);
        source.restart(new URL(server.url("/app/sse")), null);
        assertEquals("0000000003", source.getLastEventId());
        source.stop();
    }
}
