package com.elmetia.leaderboard;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.AppContext;
import com.elmetia.data.parser.ResultParser;
import com.elmetia.leaderboard.net.LeaderboardRequests;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTLeaderboard;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.stats.StatsReporter;

/**
 * Leaderboard service
 */
public class LeaderboardService {

	/**
	 * Query user leaderboard data
	 * @param listener callback listener
	 * @param leaderboardId user leaderboard id
	 * @param cursor start index
	 * @param count number of entries
	 */
	public static void getLeaderboard(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetLeaderboardListener listener) {
		// Access is recorded before the request is sent, so it counts even when the query later
		// fails.
		StatsReporter.recordLeaderboardAccess(AppContext.getContext());
		// A logged-out caller sends no user id; the request then omits the user_id parameter
		// entirely.
		String userId = LoginManager.isLoggedIn() ? LoginManager.getCurrentUser().userId : null;
		LeaderboardRequests.queryUserLeaderboard(userId, leaderboardId, null, cursor, count, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(final KTNetRequest sender, boolean success, Object result, Object errorInfo) {
				if (success) {
					if (listener != null) {
						// The result is cast without a check; the request registers a ResultParser
						// as its success object, which is what arrives here on success.
						ResultParser parser = (ResultParser) result;
						KTLeaderboardPaginator leads = parser.toPaginator();
						listener.onGetLeaderboardResult(success, leaderboardId, leads, null);
					}
				} else {
					if (listener != null) {
						// On failure the listener receives a null paginator and the error cast to
						// KTError.
						listener.onGetLeaderboardResult(false, leaderboardId, null, (KTError) errorInfo);
					}
				}
			}
		});
	}

	/**
	 * Query friends leaderboard data
	 * @param listener callback listener
	 * @param leaderboardId leaderboard id
	 * @param cursor start index
	 * @param count number of entries
	 */
	public static final void getFriendsLeaderboard(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetFriendsLeaderboardListener listener) {
		StatsReporter.recordLeaderboardAccess(AppContext.getContext());
		// Unlike the user query, the logged-in user id is resolved inside the request builder, not
		// passed in.
		LeaderboardRequests.queryFriendsLeaderboardLast(leaderboardId, cursor, count, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(final KTNetRequest sender, boolean success, Object result, Object errorInfo) {
				if (success) {
					if (listener != null) {
						ResultParser parser = (ResultParser) result;
						KTLeaderboardPaginator leads = parser.toPaginator();
						listener.onGetFriendsLeaderboardResult(success, leaderboardId, leads, null);
					}
				} else {
					if (listener != null) {
						listener.onGetFriendsLeaderboardResult(false, leaderboardId, null, (KTError) errorInfo);
					}
				}
			}
		});
	}

	/**
	 * Query user leaderboard data
	 * @param listener callback listener
	 * @param leaderboardId user leaderboard id
	 * @param cursor page index
	 * @param count page size
	 */
	@Deprecated
	public static final void getGameLeaderboard(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetGameLeaderboardListener listener) {
		StatsReporter.recordLeaderboardAccess(AppContext.getContext());
		// As in getLeaderboard, a logged-out caller sends no user id.
		String userId = LoginManager.isLoggedIn() ? LoginManager.getCurrentUser().userId : null;
		// Cursor and count are sent as the legacy pageindex and pagesize parameters.
		LeaderboardRequests.queryUserLeaderboardLegacy(userId, leaderboardId, cursor, count, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(final KTNetRequest sender, boolean success, Object result, Object errorInfo) {
				if (success) {
					if (listener != null) {
						ResultParser parser = (ResultParser) result;
						KTLeaderboardPaginator leads = parser.toPaginator();
						listener.onGetGameLeaderboardResult(success, leaderboardId, leads, null);
					}
				} else {
					if (listener != null) {
						listener.onGetGameLeaderboardResult(false, leaderboardId, null, (KTError) errorInfo);
					}
				}
			}
		});
	}

	/**
	 * Query user leaderboard page data
	 * @param leaderboardId Leaderboard id
	 * @param cursor Start index
	 * @param count Number of entries
	 * @param listener Callback listener
	 */
	public static final void getLeaderboardPage(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetLeaderboardListener listener) {
		StatsReporter.recordLeaderboardAccess(AppContext.getContext());
		// The user id is added by the request builder only when a user is logged in.
		LeaderboardRequests.queryUserLeaderboardPage(leaderboardId, cursor, count, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(final KTNetRequest sender, boolean success, Object result, Object errorInfo) {
				if (success) {
					if (listener != null) {
						ResultParser parser = (ResultParser) result;
						KTLeaderboardPaginator leads = parser.toPaginator();
						listener.onGetLeaderboardResult(success, leaderboardId, leads, null);
					}
				} else {
					if (listener != null) {
						listener.onGetLeaderboardResult(false, leaderboardId, null, (KTError) errorInfo);
					}
				}
			}
		});
	}

	/**
	 * Query friends leaderboard data by page
	 * @param leaderboardId Leaderboard id
	 * @param cursor Cursor
	 * @param count Number of entries
	 * @param listener Callback
	 */
	public static void getFriendsLeaderboardPage(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetFriendsLeaderboardListener listener) {
		StatsReporter.recordLeaderboardAccess(AppContext.getContext());
		// Cursor and count are passed as strings here, for example cursor 20 and count 10 become
		// "20" and "10".
		LeaderboardRequests.queryFriendsLeaderboard(leaderboardId, null, cursor + "", count + "", new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(final KTNetRequest sender, boolean success, Object result, Object errorInfo) {
				if (success) {
					if (listener != null) {
						ResultParser parser = (ResultParser) result;
						KTLeaderboardPaginator leads = parser.toPaginator();
						listener.onGetFriendsLeaderboardResult(success, leaderboardId, leads, null);
					}
				} else if (listener != null) {
					listener.onGetFriendsLeaderboardResult(false, leaderboardId, null, (KTError) errorInfo);
				}
			}
		});
	}

	/**
	 * Query user leaderboard data by page
	 * @param leaderboardId Leaderboard id
	 * @param cursor Cursor
	 * @param count Number of entries
	 * @param listener Callback
	 */
	public static void getGameLeaderboardPage(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetGameLeaderboardListener listener) {
		StatsReporter.recordLeaderboardAccess(AppContext.getContext());
		// This goes to the same endpoint as getLeaderboard but sends paging as pageindex and
		// pagesize.
		LeaderboardRequests.queryUserLeaderboardPaged(leaderboardId, null, cursor + "", count + "", new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(final KTNetRequest sender, boolean success, Object result, Object errorInfo) {
				if (success) {
					if (listener != null) {
						ResultParser parser = (ResultParser) result;
						KTLeaderboardPaginator leads = parser.toPaginator();
						listener.onGetGameLeaderboardResult(true, leaderboardId, leads, null);
					}
				} else if (listener != null) {
					listener.onGetGameLeaderboardResult(false, leaderboardId, null, (KTError) errorInfo);
				}
			}
		});
	}

	/**
	 * Submit score to leaderboard
	 * @param listener callback listener
	 * @param leaderboardId user leaderboard id
	 * @param score score to submit
	 */
	public static void reportScore(final String leaderboardId, final long score, final KTLeaderboard.OnReportScoreListener listener) {
		// The score travels as its decimal string, for example 1500 becomes "1500".
		LeaderboardRequests.submitScore(leaderboardId, String.valueOf(score), new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(final KTNetRequest sender, boolean success, Object result, Object errorInfo) {
				if (success) {
					// Only a successful submit is recorded as leaderboard access.
					StatsReporter.recordLeaderboardAccess(AppContext.getContext());
					if (listener != null) {
						listener.onReportScoreResult(success, leaderboardId, score, null);
					}
				} else if (listener != null) {
					listener.onReportScoreResult(success, leaderboardId, score, (KTError) errorInfo);
				}
			}
		});
	}
}
