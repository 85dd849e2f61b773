/*
 * Exercises the request layer end to end. send builds a paged request for a path, attaches an
 * optional success object, and waits until the listener has written into the shared outcome array.
 * One test checks that a list reply fills the supplied Pagination of GameItems; the other checks
 * that an unknown path fails with a KTError of code 404 and that a cancelled request never reaches
 * its listener.
 */
package com.elmetia.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kryptanium.net.KTNetRequest;
import com.elmetia.Host;
import com.elmetia.core.UrlBuilder;
import com.elmetia.model.GameItem;
import com.elmetia.model.Pagination;
import com.elmetia.network.request.NetRequests;
import com.elmetia.open.KTError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplyParsingTest {
    /**
     * Filled by the listeners: index 0 holds the success flag, 1 the result and 2 the error. Index
     * 0 stays null until a reply arrives, and that is what send waits on.
     */
    private final Object[] outcome = new Object[3];

    private void send(String path, Object successObject) throws Exception {
        Host.server();
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl(path), false,
                (r, success, result, error) -> {
                    outcome[0] = success;
                    outcome[1] = result;
                    outcome[2] = error;
                });
        request.addParameter("pageindex", 1);
        request.addParameter("pagesize", 4);
        request.setSuccessObject(successObject);
        NetRequests.send(request);
        Host.waitFor(() -> outcome[0] != null);
    }

    @Test
    public void aReplyFillsTheSuccessObject() throws Exception {
        send("game/store/list", new Pagination("games", GameItem.class));
        assertTrue((Boolean) outcome[0]);
        Pagination page = (Pagination) outcome[1];
        assertEquals(4, page.getItems().size());
        assertEquals("g5", ((GameItem) page.getItems().get(0)).gameId);
        assertEquals(18, page.getTotalCount());
    }

    @Test
    public void anErrorBecomesAKTErrorAndACancelledRequestIsNotHeard() throws Exception {
        send("no/such/endpoint", null);
        assertFalse((Boolean) outcome[0]);
        assertEquals(404, ((KTError) outcome[2]).code);

        // Reset so that the null check below passes only if the cancelled request's listener never
        // ran.
        outcome[0] = null;
        int tag = NetRequests.send(NetRequests.createRequest(UrlBuilder.buildUrl("game/store/list"), false,
                (r, success, result, error) -> outcome[0] = success));
        NetRequests.cancel(tag);
        // The pause and the idle give any reply that got past the cancel time to be delivered
        // before the check.
        Thread.sleep(300);
        Host.idle();
        assertEquals(null, outcome[0]);
    }
}
