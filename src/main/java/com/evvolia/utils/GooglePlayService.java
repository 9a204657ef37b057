/*
 * Drives Google Play Games sign-in through GameHelper and exposes achievements, leaderboards,
 * events and a cloud save, reporting outcomes to native code through JNIManager with
 * AppActivity.MESSAGE ordinals. signIn records a pending action and its data, and the sign-in
 * listener runs that action once connected, right after starting a load of the save. The
 * achievement, leaderboard, event, save and load calls first check checkConnect and return
 * silently when it fails. Saving is allowed only after a load in the current session has read a
 * snapshot, and onStop withdraws that permission. Both save and load open the snapshot named by
 * currentSaveName on a background thread and resolve conflicts there before reading or writing.
 */
package com.evvolia.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.GameHelper;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Random;

import org.cocos2dx.cpp.AppActivity;

public class GooglePlayService {
	private final String TAG = "GooglePlayService";
	public GameHelper _gameHelper = null;
	Activity _activity = null;

	/**
	 * Request codes passed to startActivityForResult, so onActivityResult can tell which Games
	 * screen returned.
	 */
	private final int RC_ACHIEVEMENT = 1;
	private final int RC_LEADERBOARD = 2;
	private final int RC_LEADERBOARDS = 3;
	private final int RC_SAVEDGAMES = 4;
	/**
	 * Bounds the recursion in processSnapshotOpenResult: with 3, at most two resolveConflict calls
	 * are made before the last result is used as is.
	 */
	static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

	/**
	 * Name of the snapshot opened by both save and load; onActivityResult can replace it with a
	 * picked or newly generated name.
	 */
	public String currentSaveName = "snapshotTemp";

	/**
	 * JSON given to saveSnapshot, kept in a field because writeSnapshot reads it later on the UI
	 * thread, after the background open finishes; a second save issued before the first writes
	 * replaces what both will write.
	 */
	private String _json = null;

	/**
	 * Set only by the sign-in listener and cleared on sign-in failure or setDisconnect;
	 * checkConnect needs it as well as a connected client.
	 */
	private boolean _isConnect = false;

	/**
	 * Gate for saveSnapshot: true once readSavedGame has run in this session, false again after
	 * onStop, so a save waits until the cloud copy has been read.
	 */
	private boolean _isSavedGameSaveAble = false;
	
	/**
	 * AppActivity.MESSAGE ordinal of the action to run after sign-in succeeds; both listener
	 * outcomes reset it to 0, so a pending action runs at most once.
	 */
	public int _signinWith = 0;
	/**
	 * Payload for the pending action, handed to the multiplayer calls; only the MULTIPLAY path
	 * clears it after use.
	 */
	byte[] _gameData = null;


	public GooglePlayService(Activity activity) {

		_activity = activity;

		_gameHelper = new GameHelper(activity, 9);
		// Error dialogs and GameHelper debug logging both follow AppActivity.DEBUG.
		_gameHelper.setShowErrorDialogs(AppActivity.DEBUG);
		_gameHelper.enableDebugLog(AppActivity.DEBUG);
		GameHelper.GameHelperListener listener = new GameHelper.GameHelperListener() {

			@Override
			public void onSignInSucceeded() {
				Log("Google Sign in success");
				// Set before the steps below, because loadFromSnapshot and the show calls return
				// early unless checkConnect sees this flag.
				_isConnect = true;
				// Native code gets TOUCH_RESTORE on both outcomes, followed by SIGNIN here or
				// SIGNOUT on failure.
				JNIManager.receive(AppActivity.MESSAGE.TOUCH_RESTORE.ordinal());
				JNIManager.receive(AppActivity.MESSAGE.SIGNIN.ordinal());
				AppActivity.Instance._gpgsMulti.onSigninSuccess();
				// The load runs on its own background task, so the deferred action below does not
				// wait for it, and saving stays blocked until it has read the snapshot.
				loadFromSnapshot();
				// Runs the action recorded by signIn; for example, a MULTIPLAY sign-in with game
				// data starts a quick game with those bytes and then drops them.
				if(_signinWith == AppActivity.MESSAGE.SHOW_ACHIEVEMENTS.ordinal()) {
					showAchievements();
				}else if(_signinWith == AppActivity.MESSAGE.SHOW_LEADERBOARDS.ordinal()) {
					showLeaderboards();
				}else if(_signinWith == AppActivity.MESSAGE.MULTIPLAY.ordinal()) {
					if(_gameData != null) {
						AppActivity.Instance._gpgsMulti.startQuickGame(_gameData);
						_gameData = null;
					}
				}else if(_signinWith == AppActivity.MESSAGE.SHOW_INVITE.ordinal()) {
					AppActivity.Instance._gpgsMulti.showInvite(_gameData);
				}else if(_signinWith == AppActivity.MESSAGE.SHOW_INVITE_INBOX.ordinal()) {
					AppActivity.Instance._gpgsMulti.showInviteInbox(_gameData);
				}
				_signinWith = 0;
			}

			@Override
			public void onSignInFailed() {
				Log("Sign in failed");
				JNIManager.receive(AppActivity.MESSAGE.TOUCH_RESTORE.ordinal());
				JNIManager.receive(AppActivity.MESSAGE.SIGNOUT.ordinal());
				_isConnect = false;
				_signinWith = 0;
			}

		};

		_gameHelper.setup(listener);

	}

	public void onStop() {
		// Saving stays blocked after a stop until a later load has read the snapshot again.
		_isSavedGameSaveAble = false;
		if (_gameHelper != null)
			_gameHelper.onStop();
	}

	public void onStart(Activity activity) {
		if (_gameHelper != null && activity != null)
			_gameHelper.onStart(activity);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (_gameHelper != null) {
			// Every result goes to GameHelper first, whatever its request code, before the codes
			// handled here are checked.
			_gameHelper.onActivityResult(requestCode, resultCode, data);
		}

		if (requestCode == RC_SAVEDGAMES) {

			if (data != null) {
				// Picking an existing save switches to its unique name; asking for a new save
				// builds a random one instead.
				if (data.hasExtra(Snapshots.EXTRA_SNAPSHOT_METADATA)) {

					SnapshotMetadata snapshotMetadata = data
							.getParcelableExtra(Snapshots.EXTRA_SNAPSHOT_METADATA);
					currentSaveName = snapshotMetadata.getUniqueName();

				} else if (data.hasExtra(Snapshots.EXTRA_SNAPSHOT_NEW)) {

					// A random BigInteger rendered with toString(13) is appended to the prefix, so
					// a new save is unlikely to reuse an existing name.
					String uniqueName = new BigInteger(281, new Random())
							.toString(13);
					currentSaveName = "snapshotTemp-" + uniqueName;

				}
			}

		} else if (requestCode == RC_LEADERBOARD
				|| requestCode == RC_ACHIEVEMENT
				|| requestCode == RC_LEADERBOARDS) {// 게임 내 유저 요청에 의해 disconnect
														// 되었을 경우
			if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
				// Clearing the flag, disconnecting the client and sending SIGNOUT keeps the local
				// state, the client and native code in step.
				setDisconnect();
			}
		}

	}

	public void signIn(int signinType, byte[] gameData) {
		// Stored before sign-in starts because the outcome arrives later in the listener, which
		// reads both fields and then resets the action.
		_signinWith = signinType;
		_gameData = gameData;
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted to the UI thread, so signIn can be called from any thread.
				_gameHelper.beginUserInitiatedSignIn();
			}
		});
	}

	public void signOut() {
		_gameHelper.signOut();
		JNIManager.receive(AppActivity.MESSAGE.SIGNOUT.ordinal());
	}

	public void setDisconnect() {
		_isConnect = false;
		_gameHelper.getApiClient().disconnect();
		JNIManager.receive(AppActivity.MESSAGE.SIGNOUT.ordinal());
	}

	public boolean checkConnect() {
		// True only when the client reports connected and the listener has confirmed sign-in;
		// either one alone is not enough.
		return (_gameHelper.getApiClient().isConnected() == true && _isConnect == true);
	}

	public void showAchievements() {
		
		if(checkConnect() == false) {
			return;
		}
		
		_activity.startActivityForResult(Games.Achievements
				.getAchievementsIntent(_gameHelper.getApiClient()),
				RC_ACHIEVEMENT);
	}

	public void unlockAchievement(final String achiID) {
		
		if(checkConnect() == false) {
			return;
		}
		
		final PendingResult<Achievements.UpdateAchievementResult> pendingResult = Games.Achievements
				.unlockImmediate(_gameHelper.getApiClient(), achiID);
		pendingResult
				.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
					@Override
					public void onResult(
							final Achievements.UpdateAchievementResult result) {

						// Native code hears about the unlock when the status is
						// STATUS_ACHIEVEMENT_UNLOCKED or STATUS_OK; the two checks cannot both
						// match, so it is told at most once, and other statuses are ignored.
						if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED)
							JNIManager.callbackAchievement(achiID);
						if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
							JNIManager.callbackAchievement(achiID);
						}

					}

				});

	}

	public void setStepsAchievement(final String achiID, int step) {
		
		if(checkConnect() == false) {
			return;
		}

		// Steps of zero or less are ignored; native code is told only on
		// STATUS_ACHIEVEMENT_UNLOCKED, not on STATUS_OK.
		if (step > 0) {
			final PendingResult<Achievements.UpdateAchievementResult> pendingResult = Games.Achievements
					.setStepsImmediate(_gameHelper.getApiClient(), achiID, step);

			pendingResult
					.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
						@Override
						public void onResult(
								final Achievements.UpdateAchievementResult result) {

							if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED)
								JNIManager.callbackAchievement(achiID);

						}

					});
		}

	}

	public void showLeaderboard(String leaderBoardID) {
		
		if(checkConnect() == false) {
			return;
		}
		
		_activity.startActivityForResult(
				Games.Leaderboards.getLeaderboardIntent(
						_gameHelper.getApiClient(), leaderBoardID),
				RC_LEADERBOARD);
	}

	public void showLeaderboards() {
		
		if(checkConnect() == false) {
			return;
		}
		
		_activity.startActivityForResult(Games.Leaderboards
				.getAllLeaderboardsIntent(_gameHelper.getApiClient()),
				RC_LEADERBOARDS);
	}

	public void submitLeaderboard(String leaderID, long score) {
		
		if(checkConnect() == false) {
			return;
		}
		
		// Submitted without a result callback, so a failed submission is not reported anywhere.
		Games.Leaderboards.submitScore(_gameHelper.getApiClient(), leaderID,
				score);
	}

	public void showQuest() {
		if (checkConnect() == false) {
		}
	}

	public void submitEvent(String eventID, int increment) {
		
		if(checkConnect() == false) {
			return;
		}
		
		Games.Events.increment(_gameHelper.getApiClient(), eventID, increment);
	}

	public void saveSnapshot(String jsonData) {

		// Each precondition (data present, connected, snapshot already read in this session)
		// returns with only a log line.
		if (jsonData == null) {
			Log("json data is null");
			return;
		}
		
		if(checkConnect() == false) {
			Log("GPGS is disconnected");
			return;
		}

		if (_isSavedGameSaveAble == false) {
			Log("can not save able, load not finished");
			return;
		}

		_json = jsonData;

		AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> saveAsyncTask = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {

			Snapshot snapshotToWrite = null;

			@Override
			protected Snapshots.OpenSnapshotResult doInBackground(
					Void... params) {

				// Stays null if open throws, which onPostExecute treats as failure; if open
				// succeeds but conflict resolution throws, snapshotToWrite stays null and the
				// error branch logs instead.
				Snapshots.OpenSnapshotResult open = null;
				
				try {
					open = Games.Snapshots.open(
							_gameHelper.getApiClient(), currentSaveName, true)
							.await();
					// Resolving a conflict waits for the service too, so it also runs here.
					snapshotToWrite = processSnapshotOpenResult(open, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return open;
			}

			@Override
			protected void onPostExecute(Snapshots.OpenSnapshotResult result) {

				if (result == null) {
					Log("Error snapshot open result is null");
					return;
				}

				// Writing happens on the UI thread; commitAndClose reports through a callback, so
				// nothing here blocks.
				if (snapshotToWrite != null) {
					String share = writeSnapshot(snapshotToWrite);
					Log(share);
				} else {
					Log("Error opening shnapshot: " + result.toString());
				}

			}

		};
		saveAsyncTask.execute();

	}

	public String writeSnapshot(Snapshot snapshot) {

		// Returns an empty string without writing when there is no JSON or no snapshot; otherwise
		// returns the snapshot's toString, even if writing threw.
		if (_json == null) {
			return "";
		}

		if (snapshot == null) {
			return "";
		}

		try {

			Log("write snapshot : " + _json);
			// Encoded with the platform default charset, the same one readSavedGame decodes with.
			snapshot.getSnapshotContents().writeBytes(_json.getBytes());

			// 메타정보 설정
			SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
					.setDescription(
							"Modified data at: " + Calendar.getInstance().getTime()).build();

			// The commit also closes the snapshot; native code receives SAVE_SAVEDGAME only when
			// it reports STATUS_OK.
			PendingResult<Snapshots.CommitSnapshotResult> commitRequest = Games.Snapshots
					.commitAndClose(_gameHelper.getApiClient(), snapshot, metadataChange);

			commitRequest
					.setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>() {

						@Override
						public void onResult(Snapshots.CommitSnapshotResult result) {
							Log("commit result : "
									+ result.getStatus().getStatusCode());
							if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
								JNIManager.receive(AppActivity.MESSAGE.SAVE_SAVEDGAME.ordinal());
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return snapshot.toString();
	}

	public void loadFromSnapshot() {

		if (checkConnect() == false) {
			Log("loadFromSnapshot disconnect gamehelper");
			return;
		}

		AsyncTask<Void, Void, Integer> loadAsyncTask = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(
					Void... params) {

				// Ends up as the status of the first open, or STATUS_SNAPSHOT_NOT_FOUND when
				// anything in the block throws; a conflict that was resolved still reports
				// STATUS_SNAPSHOT_CONFLICT.
				Integer statusCode = 0;

				try {
					final Snapshots.OpenSnapshotResult open = Games.Snapshots
							.open(_gameHelper.getApiClient(),
									currentSaveName, true).await();

					Snapshot snapshotToRead = processSnapshotOpenResult(open, 0);

					// A null snapshot means the open status was not usable, so nothing is read and
					// saving stays blocked.
					if (snapshotToRead != null) {
						try {
							readSavedGame(snapshotToRead);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Only read, so it is closed without a commit.
						Games.Snapshots.discardAndClose(_gameHelper.getApiClient(), snapshotToRead);
					}

					statusCode = open.getStatus().getStatusCode();

				} catch (Exception e) {
					e.printStackTrace();
					statusCode = GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND;
				}

				return statusCode;
			}

			@Override
			protected void onPostExecute(Integer statusCode) {

				// Only these three statuses are logged; the saved data and the save gate were
				// already handled in the background.
				if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
					Log("Error: snapshot not found");
					return;
				} else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
					Log("Error: Snapshot contents unvailable");
					return;
				} else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE) {
					Log("Error: Snapshot folder unvaliable");
					return;
				}

			}

		};

		loadAsyncTask.execute();

	}

	private void readSavedGame(Snapshot snapshot) throws IOException {
		try {
			// The whole contents are decoded as text and passed to native code under
			// LOAD_SAVEDGAME.
			byte[] data = snapshot.getSnapshotContents().readFully();
			String json = new String(data);
			Log("Read data: " + json);
			JNIManager.receiveChar(AppActivity.MESSAGE.LOAD_SAVEDGAME.ordinal(), json);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Set outside the try, so saving unlocks even when reading or the native call failed.
		_isSavedGameSaveAble = true;
	}

	Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount) {

		// Counted before the check: the first call (0) resolves at 1, the recursive call resolves
		// at 2, and the next stops at 3 and returns the newer snapshot unresolved.
		retryCount++;

		int status = result.getStatus().getStatusCode();

		Log("Save Result status: " + status);

		Snapshot snapshot = null;

		// STATUS_OK and CONTENTS_UNAVAILABLE both return the opened snapshot. A conflict is
		// resolved with the newer of the two and the result processed again; once the retries
		// run out, the newer one is returned. Any other status returns null.
		if (status == GamesStatusCodes.STATUS_OK) {
			return result.getSnapshot();
		} else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
			return result.getSnapshot();
		} else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {

			Log("Conflict !!");

			snapshot = result.getSnapshot();
			Snapshot conflictSnapshot = result.getConflictingSnapshot();

			// Keeps whichever copy has the later last-modified timestamp; on a tie the opened
			// snapshot wins.
			if (snapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot
					.getMetadata().getLastModifiedTimestamp()) {
				snapshot = conflictSnapshot;
			}

			if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
				// The resolved result goes through this method again because it can report another
				// conflict.
				return processSnapshotOpenResult(Games.Snapshots.resolveConflict(
						_gameHelper.getApiClient(), result.getConflictId(), snapshot).await(), retryCount);
			}
		}

		return snapshot;

	}

	public GoogleApiClient getApiClient() {
		return _gameHelper.getApiClient();
	}

	public String getInvitationId() {
		return _gameHelper.getInvitationId();
	}

	private void Log(String msg) {
		// Messages are written only when AppActivity.DEBUG is set.
		if (AppActivity.DEBUG)
			Log.d(TAG, msg);
	}

	private void toast(String msg) {
		Toast.makeText(_activity, msg, Toast.LENGTH_SHORT).show();
	}

	private void debugToast(String msg) {
	}
}
