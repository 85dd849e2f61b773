package com.elmetia.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elmetia.Host;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel2;
import com.elmetia.open.KTError;
import com.elmetia.open.KTLeaderboardPaginator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardServiceTest {
    private final Object[] result = new Object[2];

    @After
    public void tearDown() {
        Host.finish();
    }

    private void report(long score) {
        result[0] = null;
        LeaderboardService.reportScore("speed", score, (ok, id, s, error) -> {
            result[0] = ok;
            result[1] = error;
        });
        Host.waitFor(() -> result[0] != null);
    }

    @Test
    public void scoresOfTwoUsersComeBackRanked() throws Exception {
        Host.start();
        UserModel2 first = Host.signIn("13900000011");
        report(120);
        report(90);
        UserModel2 second = Host.signIn("13900000012");
        report(300);

        final KTLeaderboardPaginator[] page = new KTLeaderboardPaginator[1];
        LeaderboardService.getLeaderboard("speed", 0, 10, (ok, id, paginator, error) -> page[0] = paginator);
        Host.waitFor(() -> page[0] != null);
        assertEquals(2, page[0].getTotalCount());
        assertEquals(second.userId, page[0].getItems().get(0).userId);
        assertEquals(first.userId, page[0].getItems().get(1).userId);
        assertEquals(120, page[0].getItems().get(1).score);
        assertEquals(2, page[0].getItems().get(1).rank);
    }

    @Test
    public void aSignedOutUserCannotReportAScore() throws Exception {
        Host.start();
        LoginManager.clearCurrentUser();
        report(50);
        assertFalse((Boolean) result[0]);
        assertEquals(10401, ((KTError) result[1]).code);
    }
}
