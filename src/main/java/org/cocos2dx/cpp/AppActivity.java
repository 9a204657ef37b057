/*
 * Hosts the game activity: onCreate builds the Play Games, multiplayer, billing and ad services
 * and sets up the ads, and the lifecycle methods pass each event on to the matching service.
 * Requests from the game arrive as messages whose what is a MESSAGE ordinal and are dispatched on
 * the main thread by sendHandler. Replies travel back through the listener methods, each of which
 * forwards a MESSAGE ordinal, plus any value, through JNIManager. Both directions share the
 * MESSAGE numbering, so the game and this class must agree on it.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;

import com.evvolia.googleinappv2.GoogleInapp;
import com.evvolia.googleinappv2.GooglePurchaseCallback;
import com.evvolia.plugins.Reward;
import com.evvolia.plugins.RewardCallback;
import com.evvolia.plugins.Share;
import com.evvolia.plugins.Zendesk;
import com.evvolia.utils.Admob;
import com.evvolia.utils.GPGSMultiListener;
import com.evvolia.utils.GPGSMultiplay;
import com.evvolia.utils.GooglePlayService;
import com.evvolia.utils.JNIManager;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.Room;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

// The app's start: creates the services and passes messages between the game and them.
public class AppActivity extends Cocos2dxActivity implements GPGSMultiListener,
		GooglePurchaseCallback, Admob.adRewardListenerCallback {

	/**
	 * Static handle set to this activity in onCreate.
	 */
	public static AppActivity Instance = null;
	/**
	 * Passed to GoogleInapp when it is created.
	 */
	public static boolean DEBUG = false;

	// Bundle keys of the messages that JNIManager.send posts
	public static final String INT0 = "INT0";
	public static final String INT1 = "INT1";
	public static final String STR0 = "STR0";
	public static final String STR1 = "STR1";
	public static final String STR2 = "STR2";
	public static final String BYTEARR0 = "BYTEARR0";

	/**
	 * Game identity and product list handed to GoogleInapp in onCreate.
	 */
	public static final String GAME_ID = "eightblock";
	public static final String GAME_TYPE = "android";
	public static final String[] PRODUCT_IDS = { "coin_pack_1", "coin_pack_2", "coin_pack_3" };

	// No Ad Exchange units: Admob falls back to the AdMob units (Google's sample ad units).
	public static final String BANNER_EXCHANGE_ID = "";
	public static final String BANNER_ADMOB_ID = "ca-app-pub-3940256099942544/6300978111";
	public static final String MIDDLE_EXCHANGE_ID = "";
	public static final String MIDDLE_ADMOB_ID = "ca-app-pub-3940256099942544/6300978111";
	public static final String FULL_EXCHANGE_ID = "";
	public static final String FULL_ADMOB_ID = "ca-app-pub-3940256099942544/1033173712";
	public static final String REWARD_ADMOB_ID = "ca-app-pub-3940256099942544/5224354917";
	// The game's design height, and the part of it that the banner may take
	public static final int DESIGN_HEIGHT = 1280;
	public static final int BANNER_LIMIT_HEIGHT = 160;

	// Messages between the game and the Java side: the ordinal is the number that crosses JNI.
	public enum MESSAGE {
		/**
		 * handleMessage indexes values() by msg.what, so any number outside this range throws
		 * instead of being ignored; add values only where the game side uses the same ordinals.
		 */
		TOUCH_RESTORE, SIGNIN, SIGNOUT, SHOW_ACHIEVEMENTS, SHOW_LEADERBOARDS,
		MULTIPLAY, SHOW_INVITE, SHOW_INVITE_INBOX, SAVE_SAVEDGAME, LOAD_SAVEDGAME,
		SHOW_LEADERBOARD, UNLOCK_ACHIEVEMENT, SET_STEPS_ACHIEVEMENT, SUBMIT_LEADERBOARD, SUBMIT_EVENT,
		ACCEPT_INVITE, DECLINE_INVITE, LEFT_GAME, GIVEUP, CLEAR_GAME, FAIL_GAME, READY_FOR_START,
		START_GAME_WITH_CACHE, SEND_MY_INFO, REMATCH, SEND_DATA,
		INVITATION_RECEIVED, RECEIVE_DATA, PING_TIME, SHOW_TOAST, NEED_MY_INFO,
		PEER_JOINED, PEER_LEFT, PEERS_DISCONNECTED, LEFT_ROOM,
		PURCHASE, PURCHASE_FINISHED, PURCHASE_FAILED, PURCHASE_CONSUMED, CONSUME_FAILED, INAPP_PRICE,
		SHOW_BANNER, SHOW_MIDDLE_AD, SHOW_FULL_AD, SHOW_REWARD_AD, REWARD_AD_LOADED, REWARD_AD_REWARDED,
		CHECK_REWARD, SHARE, OPEN_HELP
	}

	/**
	 * Public fields, reached directly by the tests to inspect the service state.
	 */
	public GooglePlayService _gpgs = null;
	public GPGSMultiplay _gpgsMulti = null;
	public GoogleInapp _inapp = null;
	public Admob _admob = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Instance is set before the services are built.
		Instance = this;
		_gpgs = new GooglePlayService(this);
		// Built after _gpgs, which it takes, and reports to this activity through
		// GPGSMultiListener.
		_gpgsMulti = new GPGSMultiplay(this, _gpgs, this);
		_inapp = new GoogleInapp(this, GAME_ID, GAME_TYPE, PRODUCT_IDS, this, DEBUG);
		_admob = new Admob(this);
		// The banner gets a height limit in design units together with the design height; AdsTest
		// shows that a limit too small for either size means no banner is created.
		_admob.createBannerAd(AdSize.SMART_BANNER, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
				BANNER_EXCHANGE_ID, BANNER_ADMOB_ID, BANNER_LIMIT_HEIGHT, DESIGN_HEIGHT);
		_admob.createMiddleAd(AdSize.MEDIUM_RECTANGLE, Gravity.CENTER, MIDDLE_EXCHANGE_ID, MIDDLE_ADMOB_ID);
		_admob.createFullAd(FULL_EXCHANGE_ID, FULL_ADMOB_ID);
		_admob.createRewardAd(REWARD_ADMOB_ID, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		_gpgs.onStart(this);
	}

	@Override
	protected void onStop() {
		// The Play Games service stops before the activity itself does; onStart runs in the
		// reverse order.
		_gpgs.onStop();
		super.onStop();
	}

	@Override
	protected void onPause() {
		_admob.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		_admob.resume();
	}

	@Override
	protected void onDestroy() {
		// Ads and billing are released before the activity is torn down.
		_admob.destroy();
		_inapp.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to all three services in turn, and none of the calls stops the others.
		_gpgs.onActivityResult(requestCode, resultCode, data);
		_gpgsMulti.onActivityResult(requestCode, resultCode, data);
		_inapp.onActivityResult(requestCode, resultCode, data);
	}

	// Runs each message that JNIManager.send posts, on the main thread.
	public Handler sendHandler = new Handler(Looper.getMainLooper()) {
		// Runs on the main thread, because the handler uses the main looper.
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// Read for every message and null when the sender attached no bytes; only the
			// multiplayer cases use it.
			byte[] bytes = data.getByteArray(BYTEARR0);
			switch (MESSAGE.values()[msg.what]) {
			case SIGNIN:
				// Passes the SIGNIN ordinal, and the gated cases below pass their own ordinal and
				// bytes, so that, as PlayGamesTest shows, the waiting request runs once sign-in
				// succeeds.
				_gpgs.signIn(MESSAGE.SIGNIN.ordinal(), null);
				break;
			case SIGNOUT:
				_gpgs.signOut();
				break;
			case SHOW_ACHIEVEMENTS:
				if (_gpgs.checkConnect()) _gpgs.showAchievements();
				else _gpgs.signIn(msg.what, null);
				break;
			case SHOW_LEADERBOARDS:
				if (_gpgs.checkConnect()) _gpgs.showLeaderboards();
				else _gpgs.signIn(msg.what, null);
				break;
			case SHOW_LEADERBOARD:
				_gpgs.showLeaderboard(data.getString(STR0));
				break;
			case UNLOCK_ACHIEVEMENT:
				_gpgs.unlockAchievement(data.getString(STR0));
				break;
			case SET_STEPS_ACHIEVEMENT:
				_gpgs.setStepsAchievement(data.getString(STR0), data.getInt(INT0));
				break;
			case SUBMIT_LEADERBOARD:
				_gpgs.submitLeaderboard(data.getString(STR0), data.getInt(INT0));
				break;
			case SUBMIT_EVENT:
				_gpgs.submitEvent(data.getString(STR0), data.getInt(INT0));
				break;
			case SAVE_SAVEDGAME:
				_gpgs.saveSnapshot(data.getString(STR0));
				break;
			case LOAD_SAVEDGAME:
				_gpgs.loadFromSnapshot();
				break;
			case MULTIPLAY:
				// Quick game, invite and inbox need a connection; without one, the request and its
				// bytes go to signIn instead.
				if (_gpgs.checkConnect()) _gpgsMulti.startQuickGame(bytes);
				else _gpgs.signIn(msg.what, bytes);
				break;
			case SHOW_INVITE:
				if (_gpgs.checkConnect()) _gpgsMulti.showInvite(bytes);
				else _gpgs.signIn(msg.what, bytes);
				break;
			case SHOW_INVITE_INBOX:
				if (_gpgs.checkConnect()) _gpgsMulti.showInviteInbox(bytes);
				else _gpgs.signIn(msg.what, bytes);
				break;
			case ACCEPT_INVITE:
				_gpgsMulti.acceptInvite();
				break;
			case DECLINE_INVITE:
				_gpgsMulti.declineInvite();
				break;
			case LEFT_GAME:
				_gpgsMulti.leftGame();
				break;
			case GIVEUP:
				_gpgsMulti.giveup();
				break;
			case CLEAR_GAME:
				_gpgsMulti.clearGame();
				break;
			case FAIL_GAME:
				_gpgsMulti.failGame();
				break;
			case READY_FOR_START:
				_gpgsMulti.readyForStart();
				break;
			case START_GAME_WITH_CACHE:
				_gpgsMulti.StartGameWithCache();
				break;
			case SEND_MY_INFO:
				_gpgsMulti.sendMyInfoWithPush(bytes);
				break;
			case REMATCH:
				_gpgsMulti.rematch(bytes);
				break;
			case SEND_DATA:
				_gpgsMulti.sendData(bytes);
				break;
			case PURCHASE:
				// INT0 carries the product index chosen on the game side.
				_inapp.purchase(data.getInt(INT0));
				break;
			case SHOW_BANNER:
				// INT0 must be exactly 1 to show; any other value hides.
				_admob.bannerOnlyView(data.getInt(INT0) == 1);
				break;
			case SHOW_MIDDLE_AD:
				_admob.middleOnlyView(data.getInt(INT0) == 1);
				break;
			case SHOW_FULL_AD:
				_admob.fullOnlyView();
				break;
			case SHOW_REWARD_AD:
				_admob.showRewardAd();
				break;
			case CHECK_REWARD:
				// The server's answer is sent back to the game as a string under CHECK_REWARD, so
				// the game sees "-1" on failure.
				Reward.checkReward(data.getString(STR0), data.getString(STR1), new RewardCallback() {
					@Override
					public void rewarded(String value) {
						JNIManager.receiveChar(MESSAGE.CHECK_REWARD.ordinal(), value);
					}
				});
				break;
			case SHARE:
				// Share builds the intent from the STR0 and STR1 texts, and the activity starts
				// it.
				startActivity(Share.showShareList(data.getString(STR0), data.getString(STR1)));
				break;
			case OPEN_HELP:
				Zendesk.openZendesk(AppActivity.this);
				break;
			// Messages that only travel toward the game, and any other value without a case, do
			// nothing here.
			default:
				break;
			}
		}
	};

	// GPGSMultiListener: the multiplayer events, to the game
	@Override
	public void onPeerJoined(Room room, List<String> peers) {
		// Only the event number is sent; the room and peer ids stay on this side.
		JNIManager.receive(MESSAGE.PEER_JOINED.ordinal());
	}

	@Override
	public void onPeerLeft(Room room, List<String> peersWhoLeft) {
		JNIManager.receive(MESSAGE.PEER_LEFT.ordinal());
	}

	@Override
	public void onLeftRoom(int statusCode, String roomId) {
		JNIManager.receive(MESSAGE.LEFT_ROOM.ordinal());
	}

	@Override
	public void onInvitationReceived(Invitation invitation) {
		// The game receives the inviter's display name rather than the invitation.
		JNIManager.receiveChar(MESSAGE.INVITATION_RECEIVED.ordinal(), invitation.getInviter().getDisplayName());
	}

	@Override
	public void onRealTimeReceive(byte[] data) {
		JNIManager.receiveByte(MESSAGE.RECEIVE_DATA.ordinal(), data);
	}

	@Override
	public void onPeersDisconnected(Room room, List<String> peers) {
		JNIManager.receive(MESSAGE.PEERS_DISCONNECTED.ordinal());
	}

	@Override
	public void needMyInfo() {
		JNIManager.receive(MESSAGE.NEED_MY_INFO.ordinal());
	}

	@Override
	public void gameStart(boolean isHost, byte[] me, byte[] other) {
		// Uses a separate JNI call that carries the host flag and both players' data.
		JNIManager.gameStart(isHost, me, other);
	}

	@Override
	public void showToast(GPGSMultiplay.TOAST_TYPE type) {
		// The toast type crosses JNI as its enum ordinal.
		JNIManager.receiveInt(MESSAGE.SHOW_TOAST.ordinal(), type.ordinal());
	}

	@Override
	public void gameFailed() {
		JNIManager.receive(MESSAGE.FAIL_GAME.ordinal());
	}

	@Override
	public void gameClear() {
		JNIManager.receive(MESSAGE.CLEAR_GAME.ordinal());
	}

	@Override
	public void giveup() {
		JNIManager.receive(MESSAGE.GIVEUP.ordinal());
	}

	@Override
	public void touchRestore() {
		JNIManager.receive(MESSAGE.TOUCH_RESTORE.ordinal());
	}

	@Override
	public void pingDisconnectTime(int time) {
		JNIManager.receiveInt(MESSAGE.PING_TIME.ordinal(), time);
	}

	@Override
	public void readyForStart() {
		JNIManager.receive(MESSAGE.READY_FOR_START.ordinal());
	}

	// GooglePurchaseCallback: the purchase results, to the game
	@Override
	public void purchaseFinished(int idx) {
		// Reports the purchased item's index as given by GoogleInapp.
		JNIManager.receiveInt(MESSAGE.PURCHASE_FINISHED.ordinal(), idx);
	}

	@Override
	public void inappFinishFailed() {
		JNIManager.receive(MESSAGE.PURCHASE_FAILED.ordinal());
	}

	@Override
	public void purchaseConsumed(int idx) {
		JNIManager.receiveInt(MESSAGE.PURCHASE_CONSUMED.ordinal(), idx);
	}

	@Override
	public void inappConsumeFailed() {
		JNIManager.receive(MESSAGE.CONSUME_FAILED.ordinal());
	}

	@Override
	public void inappPriceInfo(String strPrices) {
		JNIManager.receiveChar(MESSAGE.INAPP_PRICE.ordinal(), strPrices);
	}

	// Admob.adRewardListenerCallback: the rewarded video, to the game
	@Override
	public void onRewarded(int amount) {
		// The reward amount goes to the game as an int; AdsTest expects 10.
		JNIManager.receiveInt(MESSAGE.REWARD_AD_REWARDED.ordinal(), amount);
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		JNIManager.receive(MESSAGE.REWARD_AD_LOADED.ordinal());
	}
}
