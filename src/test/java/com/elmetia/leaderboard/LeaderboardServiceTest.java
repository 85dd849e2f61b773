/*
 * Checks score reporting and reading against the host: two users' scores come back ranked, a
 * report without a listener is still counted, and a signed-out user is refused a report but can
 * read the game board. report() sends to the "speed" board and waits on the shared result array;
 * accesses() counts the stats log lines.
 */
package com.elmetia.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elmetia.Host;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KTError;
import com.elmetia.open.KTLeaderboardPaginator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardServiceTest {
    /**
     * Slot 0 holds the success flag and slot 1 the error of the last report; report() resets only
     * slot 0.
     */
    private final Object[] result = new Object[2];

    @After
    public void tearDown() {
        Host.finish();
    }

    private void report(long score) {
        // Cleared first, so the wait is for this report's reply and not an earlier one.
        result[0] = null;
        LeaderboardService.reportScore("speed", score, (ok, id, s, error) -> {
            result[0] = ok;
            result[1] = error;
        });
        Host.waitFor(() -> result[0] != null);
    }

    private static long accesses() {
        // Counts the log lines under the StatsReporter tag whose message matches exactly.
        return ShadowLog.getLogsForTag("StatsReporter").stream().filter(log -> log.msg.equals("elmetia_leaderboard_access")).count();
    }

    @Test
    public void scoresOfTwoUsersComeBackRanked() throws Exception {
        Host.start();
        UserProfile first = Host.signIn("13900000011");
        report(120);
        // Without a listener the submit's reply still records an access.
        long seen = accesses();
        LeaderboardService.reportScore("speed", 90, null);
        Host.waitFor(() -> accesses() > seen);
        UserProfile second = Host.signIn("13900000012");
        report(300);

        final KTLeaderboardPaginator[] page = new KTLeaderboardPaginator[1];
        LeaderboardService.getLeaderboard("speed", 0, 10, (ok, id, paginator, error) -> page[0] = paginator);
        Host.waitFor(() -> page[0] != null);
        // The 90 the first user reports later does not replace its 120: the first user sits at
        // rank 2 with 120, behind the second user's 300.
        assertEquals(2, page[0].getTotalCount());
        assertEquals(second.userId, page[0].getItems().get(0).userId);
        assertEquals(first.userId, page[0].getItems().get(1).userId);
        assertEquals(120, page[0].getItems().get(1).score);
        assertEquals(2, page[0].getItems().get(1).rank);
    }

    @Test
    public void aSignedOutUserCannotReportAScoreButSeesTheGameBoard() throws Exception {
        Host.start();
        LoginManager.clearCurrentUser();
        report(50);
        // A signed-out report fails, and its error carries code 10401.
        assertFalse((Boolean) result[0]);
        assertEquals(10401, ((KTError) result[1]).code);

        result[0] = null;
        LeaderboardService.getGameLeaderboard("speed", 0, 10, (ok, id, page, error) -> result[0] = ok);
        Host.waitFor(() -> result[0] != null);
        // Reading the game board still succeeds while signed out.
        assertTrue((Boolean) result[0]);
    }
}
