package de.welrilin.domain.loadable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.dpamobil.FeedServerTestSupport;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a load reports: a missing page fails, an unchanged one (304) keeps what it had. */
@RunWith(RobolectricTestRunner.class)
public class LoadingRulesTest extends FeedServerTestSupport {
    @Test
    public void aMissingPageFailsAndAnUnchangedOneKeepsItsContent() throws Exception {
        String url = server.url("/app/sections/missing.json");
        FeedPage missing = new FeedPage(url, new Feed(url));
        assertFalse(missing.load());
        assertTrue(missing.hasLoadingFailure());

        // A server that answers a known ETag with 304 Not Modified.
        HttpServer etags = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        etags.createContext("/", exchange -> {
            boolean known = "\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
            byte[] body = "{\"entries\":[{\"id\":\"a\",\"title\":\"Erste\"}]}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(known ? 304 : 200, known ? -1 : body.length);
            if (!known)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        etags.start();
        try {
            String plain = "http://localhost:" + etags.getAddress().getPort() + "/feed.json";
            FeedPage page = new FeedPage(plain, new Feed(plain));
            page.setRewriteProtocolToHttps(false);
            assertTrue(page.load());
            assertTrue(page.load());
            assertEquals("\"v1\"", page.getETag());
            assertEquals("Erste", page.getContent().getJSONArray("entries").getJSONObject(0).getString("title"));
        } finally {
            etags.stop(0);
        }
    }
}
