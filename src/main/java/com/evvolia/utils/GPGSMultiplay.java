/*
 * Runs a two-player real-time match over the Google Play Games real-time multiplayer API and
 * reports its events to a GPGSMultiListener. Rooms come from quick match or invitations, and a
 * waiting-room screen is shown for each. When that screen returns OK, both sides exchange a
 * SYNCHRO message carrying four random bytes plus the game's own payload. A background workThread
 * polls shared flags every 100 ms and, once both messages have passed, decides which side is
 * server. It then switches to in-game mode, where it sends a ping each second and reports the time
 * since the last message. Room callbacks, activity results and the thread all read and write the
 * same fields.
 */
package com.evvolia.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.cocos2dx.cpp.AppActivity;

public class GPGSMultiplay {

	private final String TAG = "GPGSMultiplay";
	
	GooglePlayService _gpgs = null;	
	Activity _activity = null;
	GPGSMultiListener _gpgsmListener = null;
	ProgressDialog _waitDialog = null;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell the
	 * waiting room, the opponent picker and the invitation inbox apart.
	 */
	private final int RC_WAITROOM = 5;
	private final int RC_INVITE = 6;
	private final int RC_INVITE_INBOX = 7;
	
	/**
	 * Filled in by onConnectedToRoom, and the room ID also by onRoomCreated and onJoinedRoom;
	 * every send loop targets each participant except _myParticipantId.
	 */
	private String _roomID = null;
	private List<String> _participantIDs = null;
	private String _myParticipantId = null;
	private String _inviteID = null;
	
	/**
	 * Four random bytes drawn anew on each send of our info, then compared against the opponent's
	 * copy to pick the server side.
	 */
	private byte[] _myUserLevel = new byte[4];
	private byte[] _enemyUserLevel = new byte[4];
	
	/**
	 * _myData is the game payload handed in by the start, invite, rematch or push calls.
	 * _enemyData first holds the whole SYNCHRO message and, after checkGameStart, only the
	 * opponent's payload.
	 */
	private byte[] _myData = null;
	private byte[] _enemyData = null;
	
	/**
	 * Handshake flags: _isSendInfo and _isReceivedInfo must both be true before the worker thread
	 * calls checkGameStart; _playing marks a started match.
	 */
	boolean _playing = false;
	boolean _isSendInfo = false;
	boolean _isReceivedInfo = false;
	
	/**
	 * Worker thread modes: NONE ends the loop, MAPSELECT waits for the info exchange, INGAME
	 * counts silence and sends pings.
	 */
	final int THREAD_NONE = 0;
	final int THREAD_MAPSELECT = 1;
	final int THREAD_INGAME = 2;
	
	boolean _threadEnd = false;
	public int _threadType = THREAD_NONE;
	
	/**
	 * Counts 100 ms worker ticks since the last received message; the receive listener zeroes it.
	 */
	int _pingTimer = 0;
	/**
	 * Outcome of the last checkGameStart, kept so StartGameWithCache can call gameStart again
	 * once.
	 */
	private boolean _hasMultiInfo = false;
	private int _result = 0;
	
	public enum TOAST_TYPE {
		USER_CANCEL,
		EXIT_WAITING_ROOM,
		ROOM_CREATE_FAIL,
		ROOM_CONNECT_FAIL,
		CONNECTED,
		DISCONNECTED,
		ENEMY_LEFT_ROOM,
		INVITED_FRIEND,
		WAIT_RESPONSE
	};
	
	/**
	 * The first byte of every message sent here gives its kind. SYNCHRO is followed by four level
	 * bytes and the payload, and DATA by the payload; the other kinds are one byte long.
	 */
	private byte SYNCHRO = 0;
	private byte PING = 1;
	private byte DATA = 2;
	private byte GIVEUP = 3;
	private byte CLEAR = 4;
	private byte FAIL = 5;
	
	private byte READY_FOR_START = 6;
	
	public GPGSMultiplay(Activity activity, GooglePlayService gpgs, GPGSMultiListener gpgsmListener){		
		_activity = activity;
		_gpgs = gpgs;
		_gpgsmListener = gpgsmListener;
	}
	
	/**
	 * Handles results of the three screens started here. Only RC_WAITROOM with OK starts the info
	 * exchange; cancelling or leaving the waiting room stops the worker and leaves the room.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if( requestCode == RC_WAITROOM ){
			if( resultCode == Activity.RESULT_OK ){
				if(checkConnect()){
					debugToast("sendMyInfo onActivityResult");
					Log("onActivityResult match finish");
					// Sending sets _isSendInfo; the worker thread starts the game once the
					// opponent's SYNCHRO has also arrived.
					sendMyInfo(_myData);
				}
			}else if (resultCode == Activity.RESULT_CANCELED) {
				// Stopping the worker before leaving keeps it from acting on a handshake that will
				// not finish.
				_threadEnd = true;
				if(checkConnect()){
					leftGame();
					if(_gpgsmListener!=null) _gpgsmListener.showToast(TOAST_TYPE.USER_CANCEL);
					debugToast("leave room with back button");
					DismissWaitDialog();
					if(_gpgsmListener!=null) _gpgsmListener.touchRestore();
				}
			}else if(resultCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
				_threadEnd = true;
				if(checkConnect()){
					leftGame();
					if(_gpgsmListener!=null) _gpgsmListener.showToast(TOAST_TYPE.EXIT_WAITING_ROOM);
					if(_gpgsmListener!=null) _gpgsmListener.touchRestore();
					DismissWaitDialog();
				}
			}
		}else if(requestCode == RC_INVITE_INBOX){			
			if(resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED){
				// RESULT_RECONNECT_REQUIRED is not OK, so after the service is marked disconnected
				// the next check also restores touch and returns.
				_gpgs.setDisconnect();
			}
			if (resultCode != Activity.RESULT_OK) {
				if(_gpgsmListener!=null) _gpgsmListener.touchRestore();
				return;
			}
			
			// Joining leads to onJoinedRoom on roomUpdateListener, which opens the waiting room.
			Invitation invite = data.getExtras().getParcelable(Multiplayer.EXTRA_INVITATION);

			RoomConfig roomConfig = makeBasicRoomConfigBuilder()
					.setInvitationIdToAccept(invite.getInvitationId())
					.build();
			Games.RealTimeMultiplayer.join(_gpgs.getApiClient(), roomConfig);
			showWaitDialog();
		}else if(requestCode == RC_INVITE){
			
			if(resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED){
				_gpgs.setDisconnect();
			}
			
			if (resultCode != Activity.RESULT_OK) {
				if(_gpgsmListener!=null) _gpgsmListener.touchRestore();
				return;
			}
			
			final ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
			// A zero minimum from the picker means no automatch slots, so no criteria are set and
			// only the chosen invitees are asked.
			final int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
			final int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

			Bundle autoMatchCriteria = null;
			if (minAutoMatchPlayers > 0)
				autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);

			

			RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
			roomConfigBuilder.addPlayersToInvite(invitees);
			if (autoMatchCriteria != null)
				roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
			RoomConfig roomConfig = roomConfigBuilder.build();
			// The outcome arrives in onRoomCreated.
			Games.RealTimeMultiplayer.create(_gpgs.getApiClient(), roomConfig);
			showWaitDialog();
		}
	}
	
	/**
	 * Room lifecycle callbacks for every create, join and leave call made here.
	 */
	private RoomUpdateListener roomUpdateListener = new RoomUpdateListener() {
		@Override
		public void onRoomCreated(int statusCode, Room room) {
			if (statusCode != GamesStatusCodes.STATUS_OK) {
				if(_gpgsmListener!=null) _gpgsmListener.touchRestore();
				if(_gpgsmListener!=null) _gpgsmListener.showToast(TOAST_TYPE.ROOM_CREATE_FAIL);
				debugToast("roomCreate fail : "+statusCode);
				DismissWaitDialog();
				return;
			}
			_roomID = room.getRoomId();
			debugToast("room create success");
			// On success the handshake state is cleared, a fresh worker starts in map-select mode
			// and the waiting room is shown. The cancelable dialog appears only when a payload is
			// already set.
			resetData();
			_threadEnd = false;
			_threadType = THREAD_MAPSELECT;
			workThread workThread = new workThread();
			workThread.start();
			Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(_gpgs.getApiClient(), room, 0);
			_activity.startActivityForResult(i, RC_WAITROOM);
			DismissWaitDialog();
			if(_myData!=null) showWaitDialogCancelable();
		}
		
		@Override
		public void onRoomConnected(int statusCode, Room room) {
			if (statusCode != GamesStatusCodes.STATUS_OK) {
				// A failed connection stops the worker loop; the room is not left here.
				_threadEnd = true;
				if(_gpgsmListener!=null) _gpgsmListener.showToast(TOAST_TYPE.ROOM_CONNECT_FAIL);
				debugToast("room connect fail : "+statusCode);
				return;
			}
			if(_gpgsmListener!=null) _gpgsmListener.showToast(TOAST_TYPE.CONNECTED);
			debugToast("room connect success");
			Log("onRoomConnected");
		}
		
		@Override
		public void onLeftRoom(int statusCode, String roomId) {
			// The worker is stopped even when leaving failed.
			_threadEnd = true;	
			if (statusCode != GamesStatusCodes.STATUS_OK) {
				debugToast("room left fail : "+statusCode);
				return;
			}
			if(_gpgsmListener!=null) _gpgsmListener.showToast(TOAST_TYPE.DISCONNECTED);
			if(_gpgsmListener!=null) _gpgsmListener.onLeftRoom(statusCode, roomId);
			debugToast("room left success");
			_playing = false;
		}
		
		@Override
		public void onJoinedRoom(int statusCode, Room room) {
			if (statusCode != GamesStatusCodes.STATUS_OK) {
				debugToast("room join fail");
				// Closing the wait dialog also restores touch.
				DismissWaitDialog();
				return;
			}
			resetData();
			_roomID = room.getRoomId();
			_threadEnd = false;
			_threadType = THREAD_MAPSELECT;
			workThread workThread = new workThread();
			workThread.start();
			Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(_gpgs.getApiClient(), room, 0);
			_activity.startActivityForResult(i, RC_WAITROOM);
			DismissWaitDialog();
			if(_myData!=null) showWaitDialogCancelable();
		}
	};		

	private RealTimeMessageReceivedListener realtimeMessageReceivedListener = new RealTimeMessageReceivedListener() {
		@Override
		public void onRealTimeMessageReceived(RealTimeMessage rtm) {
			// Any message, pings included, zeroes _pingTimer, so the in-game counter measures
			// silence from the peer.
			byte[] buf = rtm.getMessageData();
			if(buf == null || buf.length == 0) return;
			if(AppActivity.DEBUG){
				String name = "received message : ";
				for(int i=0; i<buf.length; i++)
				{
				    // Masking prints each byte as 0..255 rather than as a signed value.
				    int value = buf[i] & 0xFF;
				    name = name+"["+value+"] ";
				}
				Log(name);
			}
			
			_pingTimer = 0;
			if( buf[0] == SYNCHRO ){
				// Shorter messages lack the four level bytes and are ignored. For example, a
				// SYNCHRO with level bytes 10,20,30,40 and payload 7,8 is seven bytes long.
				if(buf.length < 5) return;
				_enemyData = buf;
				_enemyUserLevel[0] = _enemyData[1];
				_enemyUserLevel[1] = _enemyData[2];
				_enemyUserLevel[2] = _enemyData[3];
				_enemyUserLevel[3] = _enemyData[4];
				_isReceivedInfo = true;
			}else if( buf[0] == PING ){
			}else if( buf[0] == GIVEUP ){
				if(_gpgsmListener!=null) _gpgsmListener.giveup();
			}else if( buf[0] == CLEAR ){
				if(_gpgsmListener!=null) _gpgsmListener.gameClear();
			}else if( buf[0] == FAIL ){
				if(_gpgsmListener!=null) _gpgsmListener.gameFailed();
			}else if( buf[0] == READY_FOR_START ){
				if(_gpgsmListener!=null) _gpgsmListener.readyForStart();
			}else {
				// DATA has no branch of its own and ends here, as does any unknown kind: the kind
				// byte is dropped and the rest goes to the listener.
				byte[] content = new byte[buf.length-1];
				for(int i=0; i<content.length; i++){
					content[i] = buf[i+1];
				}
				if(_gpgsmListener!=null) _gpgsmListener.onRealTimeReceive(content);
			}			
		}
	};
	
	private void checkGameStart()
	{	
		// Called from the worker thread once both info messages have passed. A nonzero comparison
		// starts the game; a tie clears both flags and resends with freshly drawn levels.
		int result = checkUserLevel();
		if( result > 0 || result < 0 )
		{
			// This drops the 5-byte SYNCHRO header so only the opponent's payload reaches
			// gameStart. A 5-byte message leaves an empty array. resetData runs before the game
			// state is set, so _playing and the payload kept for StartGameWithCache stay.
			byte[] temp = _enemyData;
			resetData();
			_enemyData = new byte[temp.length-5];
			System.arraycopy(temp, 5, _enemyData, 0, _enemyData.length);
			
			_playing = true;
			_threadType = THREAD_INGAME;
			_isReceivedInfo = false;
			_isSendInfo = false;
			_hasMultiInfo = true;
			_result = result;
			// Result 1 means our level is lower, so the lower side plays as server.
			boolean isServer = result > 0 ? true : false;
			Log("gamestart checkgamestart");
			if(_gpgsmListener!=null) _gpgsmListener.gameStart(isServer, _myData, _enemyData);
			DismissWaitDialog();
		}else {
			_isReceivedInfo = false;
			_isSendInfo = false;
			Log("checkgamestart sendmyinfo");
			sendMyInfo(_myData);
		}	
	}
	
	/**
	 * Clears the handshake state and the opponent's data but keeps _myData and our own level
	 * bytes.
	 */
	private void resetData()
	{
		_isSendInfo = false;
		_isReceivedInfo = false;
		_playing = false;
		_enemyData = null;
		for( int i = 0; i < 4; i++ )
		{
			_enemyUserLevel[i] = 0;
		}
	}
		
	private void createUserLevel()
	{
		Random rnd = new Random();
		// nextInt(127) gives 0..126, which fits a byte as a non-negative value, so the signed
		// comparisons in checkUserLevel order levels correctly.
		_myUserLevel[0] = (byte) rnd.nextInt(127);
		_myUserLevel[1] = (byte) rnd.nextInt(127);
		_myUserLevel[2] = (byte) rnd.nextInt(127);
		_myUserLevel[3] = (byte) rnd.nextInt(127);
		
		
	}
	
	// Compares the random levels byte by byte: 1 if ours is lower, -1 if higher, 0 on a tie.
	private int checkUserLevel()
	{
		
		// Example: ours 12,40,3,9 against theirs 12,55,0,0 ties on the first byte and is lower on
		// the second, giving 1. Only four equal bytes give 0.
		int result = -1;
		if( _myUserLevel[0] > _enemyUserLevel[0] )
		{
			// myUserLevel이 큼
			result = -1;
		}
		else if( _myUserLevel[0] < _enemyUserLevel[0] )
		{
			// myUserLevel이 작음
			result = 1;
		}
		else {
			if( _myUserLevel[1] > _enemyUserLevel[1] )
			{
				result = -1;
			}
			else if( _myUserLevel[1] < _enemyUserLevel[1] )
			{
				result = 1;
			}
			else {
				if( _myUserLevel[2] > _enemyUserLevel[2] )
				{
					result = -1;
				}
				else if( _myUserLevel[2] < _enemyUserLevel[2] )
				{
					result = 1;
				}
				else {
					if( _myUserLevel[3] > _enemyUserLevel[3] )
					{
						result = -1;
					}
					else if( _myUserLevel[3] < _enemyUserLevel[3] )
					{
						result = 1;
					}
					else {
						result = 0;
					}
				}				
			}			
		}
		
		return result;
	}
	
	/**
	 * Resends our info with new random levels and tells the player a response is awaited.
	 */
	public void rematch(byte[] buf) {
		_myData = buf;
		sendMyInfo(_myData);
		if(_gpgsmListener!=null) _gpgsmListener.showToast(TOAST_TYPE.WAIT_RESPONSE);
	}
	public void sendMyInfoWithPush(byte[] buf) {
		_myData = buf;
		sendMyInfo(_myData);
	}
	
	private void sendMyInfo(byte[] buf){
		
		// Needs a connected room, because _participantIDs and _roomID come from onConnectedToRoom.
		// A null payload asks the listener to supply one instead of sending.
		if(!checkConnect()) return;
		if( null == buf )
		{
			Log("myData is null");
			if(_gpgsmListener!=null) _gpgsmListener.needMyInfo();
			return;
		}
		
		// New levels are drawn on every send, so a tie is unlikely to repeat.
		createUserLevel();
		
		// Example: a 3-byte payload becomes an 8-byte message: the kind byte, four level bytes,
		// then the payload at offset 5.
		byte[] data = new byte[buf.length+5];
		data[0] = SYNCHRO;
		data[1] = _myUserLevel[0];
		data[2] = _myUserLevel[1];
		data[3] = _myUserLevel[2];
		data[4] = _myUserLevel[3];
		
		System.arraycopy(buf, 0, data, 5, buf.length);
		Log("send myinfo");
		debugToast("send myinfo");
		for (String p : _participantIDs) {
			if (p.equals(_myParticipantId)) continue;
			Games.RealTimeMultiplayer.sendReliableMessage(_gpgs.getApiClient(), null, data, _roomID, p);
		}
		
		_isSendInfo = true;
		// Puts the worker back in map-select so it waits for the reply, including after a finished
		// match when rematching.
		_threadType = THREAD_MAPSELECT;
	}
	
	public void startQuickGame(byte[] buf){
		if(!checkConnect()) return;
		
		_myData = buf;
		showWaitDialog();
		// Automatch for exactly one opponent; the result arrives in onRoomCreated.
		Bundle am = RoomConfig.createAutoMatchCriteria(1, 1, 0);

		RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
		roomConfigBuilder.setAutoMatchCriteria(am);
		RoomConfig roomConfig = roomConfigBuilder.build();
		Games.RealTimeMultiplayer.create(_gpgs.getApiClient(), roomConfig);
	}
	
	/**
	 * Every room created or joined here sends its room, message and status callbacks to the three
	 * listeners in this class.
	 */
	private RoomConfig.Builder makeBasicRoomConfigBuilder() {
		return RoomConfig.builder(roomUpdateListener)
				.setMessageReceivedListener(realtimeMessageReceivedListener)
				.setRoomStatusUpdateListener(roomStatusUpdateListener);
	}
	
	public void leftGame(){
		
		// The leave result arrives in onLeftRoom; the worker is stopped at once without waiting
		// for it.
		if(!checkConnect() || _roomID==null ) return;
		Games.RealTimeMultiplayer.leave(_gpgs.getApiClient(), roomUpdateListener, _roomID);

		_threadType = THREAD_NONE;
		_threadEnd = true;
	}
	/**
	 * Tells each other participant that the player gave up, and the peer's listener gets giveup.
	 * Does nothing before a room is connected.
	 */
	public void giveup()
	{
		if( !checkConnect() || _participantIDs==null ||_roomID==null ) return;
		
		byte[] data = { GIVEUP };
		
		for (String p : _participantIDs) {
			if (p.equals(_myParticipantId)) continue;
			Games.RealTimeMultiplayer.sendReliableMessage(_gpgs.getApiClient(), null, data, _roomID, p);
		}
	}
	/**
	 * Same one-byte broadcast as giveup; the peer's listener receives it as gameClear.
	 */
	public void clearGame()
	{
		if( !checkConnect() || _participantIDs==null ||_roomID==null ) return;
		
		byte[] data = { CLEAR };
		
		for (String p : _participantIDs) {
			if (p.equals(_myParticipantId)) continue;
			Games.RealTimeMultiplayer.sendReliableMessage(_gpgs.getApiClient(), null, data, _roomID, p);
		}
	}
	/**
	 * Same one-byte broadcast; the peer's listener receives it as gameFailed.
	 */
	public void failGame()
	{
		if( !checkConnect() || _participantIDs==null ||_roomID==null ) return;
		
		byte[] data = { FAIL };
		
		for (String p : _participantIDs) {
			if (p.equals(_myParticipantId)) continue;
			Games.RealTimeMultiplayer.sendReliableMessage(_gpgs.getApiClient(), null, data, _roomID, p);
		}
	}
	
	/**
	 * Same one-byte broadcast; the peer's listener receives it as readyForStart.
	 */
	public void readyForStart()
	{
		if( !checkConnect() || _participantIDs==null ||_roomID==null ) return;
		
		byte[] data = { READY_FOR_START };
		
		for (String p : _participantIDs) {
			if (p.equals(_myParticipantId)) continue;
			Games.RealTimeMultiplayer.sendReliableMessage(_gpgs.getApiClient(), null, data, _roomID, p);
		}
	}
	

	/**
	 * Stores the payload for the later info exchange and opens the picker for exactly one
	 * opponent; the choice returns as RC_INVITE.
	 */
	public void showInvite(byte[] buf){
		if(!checkConnect()) return;

		_myData = buf;
		final int minOpponents = 1, maxOpponents = 1;
		Intent i = Games.RealTimeMultiplayer.getSelectOpponentsIntent(_gpgs.getApiClient(), minOpponents, maxOpponents);
		_activity.startActivityForResult(i, RC_INVITE);
	}
	
	/**
	 * The chosen invitation returns as RC_INVITE_INBOX and is joined there.
	 */
	public void showInviteInbox(byte[] buf){
		if(!checkConnect()) return;
		
		_myData = buf;
		Intent i = Games.Invitations.getInvitationInboxIntent(_gpgs.getApiClient());
		_activity.startActivityForResult(i, RC_INVITE_INBOX);
	}
	
	public void acceptInvite(){
		// Accepts the last invitation seen by onInvitationReceived; the call is ignored while a
		// match is running.
		if(!checkConnect() || _playing || _inviteID==null ) return;
		
		resetData();
		
		RoomConfig.Builder builder = makeBasicRoomConfigBuilder();
		
		builder.setInvitationIdToAccept(_inviteID);
		RoomConfig config = builder.build();
		
		Games.RealTimeMultiplayer.join(_gpgs.getApiClient(), config);
		
		showWaitDialog();
	}
	
	public void declineInvite(){
		if(!checkConnect() || _inviteID==null ) return;
		
		Games.RealTimeMultiplayer.declineInvitation(_gpgs.getApiClient(), _inviteID);
		// Clearing the ID makes a second decline, or an accept, do nothing until a new invitation
		// arrives.
		_inviteID = null;
	}
	
	/**
	 * Registers for invitations after sign-in and joins at once if sign-in carried an invitation
	 * ID.
	 */
	public void onSigninSuccess()
	{
		if(_gpgs==null || _gpgs._gameHelper==null ) return;
		
		if( !checkConnect() ) return;
		
		Games.Invitations.registerInvitationListener(_gpgs.getApiClient(), onInvitationReceivedListener);
		
		if (_gpgs.getInvitationId()!=null) {
			RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder()
					.setInvitationIdToAccept(_gpgs.getInvitationId());
			Games.RealTimeMultiplayer.join(_gpgs.getApiClient(), roomConfigBuilder.build());
		}
	}
	
	/**
	 * Puts the DATA kind byte in front of the payload; the receiver strips it in its fallback
	 * branch. Nothing is sent before the participants are known.
	 */
	public void sendData(byte[] buf)
	{
		if(!checkConnect()) return ;
		
		byte[] data = new byte[buf.length+1];
		data[0] = DATA;
		System.arraycopy(buf, 0, data, 1, buf.length);
		
		if (_participantIDs != null) {
			for (String p : _participantIDs) {
				if (p.equals(_myParticipantId)) continue;
				Games.RealTimeMultiplayer.sendReliableMessage(_gpgs.getApiClient(), null, data, _roomID, p);
			}
		}
	}
	
	private OnInvitationReceivedListener onInvitationReceivedListener = new OnInvitationReceivedListener() {
		@Override
		public void onInvitationRemoved(String invitationId) {}
		
		@Override
		public void onInvitationReceived(Invitation invite) {
			if(!checkConnect()) return ;
			
			_inviteID = invite.getInvitationId();
			invite.getInviter().getDisplayName();
			
			// During a match the invitation is only announced by a toast, but its ID is still kept
			// for acceptInvite.
			if(_playing){
				if(_gpgsmListener!=null) _gpgsmListener.showToast(TOAST_TYPE.INVITED_FRIEND);
			}else{				
				if(_gpgsmListener!=null) _gpgsmListener.onInvitationReceived(invite);
			}
		}
	};
	
	
	
	private RoomStatusUpdateListener roomStatusUpdateListener = new RoomStatusUpdateListener() {
		final int MIN_PLAYERS = 2;
		
		// Counts the participants currently connected to the room; two are needed.
		boolean shouldStartGame(Room room){
			int connectedPlayers = 0;
			for(Participant p : room.getParticipants()){
				if(p.isConnectedToRoom()) ++connectedPlayers;
			}
			return connectedPlayers >= MIN_PLAYERS;
		}
		
		@Override
		public void onRoomConnecting(Room room) {}
		
		@Override
		public void onRoomAutoMatching(Room room) {}
		
		@Override
		public void onPeersDisconnected(Room room, List<String> peers) {
			// Any peer disconnect ends the match and leaves the room.
			if(_gpgsmListener!=null) _gpgsmListener.onPeersDisconnected(room, peers);
			_playing = false;
			
			if(!_playing){
				Games.RealTimeMultiplayer.leave(_gpgs.getApiClient(), roomUpdateListener, _roomID);
			}
		}
		
		@Override
		public void onPeersConnected(Room room, List<String> peers) {
			debugToast("peer connected");
			if (_playing) {
				return;
			}
			if (shouldStartGame(room)) {
				//game start
			}
		}
		
		@Override
		public void onPeerLeft(Room room, List<String> peers) {
			// An opponent leaving stops both the worker and the match.
			_threadEnd = true;
			_playing = false;
			
			if(_gpgsmListener!=null) _gpgsmListener.showToast(TOAST_TYPE.ENEMY_LEFT_ROOM);
			debugToast("enemy left : "+peers.get(0));
			if(_gpgsmListener!=null) _gpgsmListener.onPeerLeft(room, peers);
		}
		
		@Override
		public void onPeerJoined(Room room, List<String> peers) {
			if(_gpgsmListener!=null) _gpgsmListener.onPeerJoined(room, peers);
		}
		
		@Override
		public void onPeerInvitedToRoom(Room room, List<String> peers) {
			
		}
		
		@Override
		public void onPeerDeclined(Room room, List<String> peers) {
			if(!_playing){
				Games.RealTimeMultiplayer.leave(_gpgs.getApiClient(), roomUpdateListener, _roomID);
			}
			
			debugToast("onPeerDeclined");
		}
		
		@Override
		public void onP2PDisconnected(String participantId) {

		}
		
		@Override
		public void onP2PConnected(String participantId) {
			debugToast("onP2PConnected");
			Log("onP2PConnected");
		}
		
		@Override
		public void onDisconnectedFromRoom(Room room) {			
			_threadEnd = true;
			_playing = false;
			debugToast("disConnected From Room");
			
			Games.RealTimeMultiplayer.leave(_gpgs.getApiClient(), roomUpdateListener, _roomID);
		}
		
		@Override
		public void onConnectedToRoom(Room room) {
			// Every send loop relies on these three values; until this runs, the senders that
			// check _participantIDs return without sending.
			_roomID = room.getRoomId();
			_participantIDs = room.getParticipantIds();
			_myParticipantId = room.getParticipantId(Games.Players.getCurrentPlayerId(_gpgs.getApiClient()));
			
			for(int i=0; i<_participantIDs.size(); i++){
				debugToast("p id : "+_participantIDs.get(i));
			}
		}
	};
	

	
	/**
	 * Polls the shared flags every 100 ms until _threadEnd is set. A new instance is started for
	 * each created or joined room.
	 */
	class workThread extends Thread{
		
		private int pingSendTimer = 0;

		@Override
		public void run() {
			while(!_threadEnd){
				try {
					Thread.sleep(100);
					
					if(_threadType == THREAD_MAPSELECT){						

						_pingTimer = 0;
						if(_isReceivedInfo && _isSendInfo){
							
							checkGameStart();							
						}
					}else if(_threadType == THREAD_INGAME){
						// Ten ticks make about one second, so pingDisconnectTime gets whole
						// seconds since the last message; for example, 25 ticks report 2.
						_pingTimer = _pingTimer + 1;

						if(_gpgsmListener!=null) _gpgsmListener.pingDisconnectTime(_pingTimer/10);
						
						pingSendTimer++;
						// A ping on every tenth tick keeps the peer's counter near zero while both
						// sides are alive.
						if(pingSendTimer>=10){
							pingSendTimer=0;
							sendPing();
						}						
					}else{
						// Any other mode, THREAD_NONE included, ends the loop.
						_threadType = THREAD_NONE;
						_threadEnd = true;
					}
					
					
				} catch (Exception e) {
					// Any exception, including an interrupted sleep, also ends the loop.
					e.printStackTrace();
					_threadType = THREAD_NONE;
					_threadEnd = true;
				}
			}
		}
	}
	
	/**
	 * Sent from the worker thread once a second during a match; the receiver uses it only to reset
	 * its silence counter.
	 */
	public void sendPing(){
		if(!checkConnect()) return;
		byte[] data = { PING };
		
		for (String p : _participantIDs) {
			if (p.equals(_myParticipantId)) continue;
			Games.RealTimeMultiplayer.sendReliableMessage(_gpgs.getApiClient(), null, data, _roomID, p);
		}
	}
	
	public void StartGameWithCache(){
		// Replays the last gameStart once, with the cached role and both payloads; later calls do
		// nothing until checkGameStart caches a new result.
		if( _hasMultiInfo)
		{
			boolean isServer = _result > 0 ? true : false;
			if(_gpgsmListener!=null) _gpgsmListener.gameStart(isServer, _myData, _enemyData);
			_hasMultiInfo = false;
			_result = 0;
		}
	}
	private boolean checkConnect(){
		return _gpgs.checkConnect();
	}
	
	private void showWaitDialog()
	{
		// Shows at most one dialog; the field is set on the UI thread when the runnable runs.
		if( null == _waitDialog  )
		{
			_activity.runOnUiThread(new Runnable(){
				
				public void run(){
					_waitDialog = ProgressDialog.show(_activity, "","please wait", true);
				}
			});
		}
	}
	private void showWaitDialogCancelable()
	{
		if( null == _waitDialog  )
		{
			_activity.runOnUiThread(new Runnable(){
				
				public void run(){
					_waitDialog = ProgressDialog.show(_activity, "","please wait", true);
					_waitDialog.setCancelable(true);
					_waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling is ignored once the exchange has completed or a match is
							// running; otherwise the handshake is dropped, the worker stopped and
							// the room left.
							if ((!checkConnect() || _isSendInfo && _isReceivedInfo || _playing)) return;
							resetData();
							_threadEnd = true;
							Games.RealTimeMultiplayer.leave(_gpgs.getApiClient(), roomUpdateListener, _roomID);
						}
					});
				}
			});
		}
	}
	
	public void DismissWaitDialog()
	{
		// Touch is restored only when a dialog that is showing is dismissed; the field is cleared
		// either way.
		if( null != _waitDialog  )
		{
			_activity.runOnUiThread(new Runnable(){
				
				public void run(){
					if( null != _waitDialog && _waitDialog.isShowing() )
					{
						_waitDialog.dismiss();
						if(_gpgsmListener!=null) _gpgsmListener.touchRestore();
					}
					
					_waitDialog = null;
				}
			});
		}
	}
	
	private int byteArray2int(byte[] value){
		// Reads four bytes as a big-endian int; for example, 0,0,1,0 gives 256. A longer array
		// overflows the buffer and a shorter one leaves too few bytes for getInt, so both throw.
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.put(value);
		bb.flip();
		return bb.getInt();
	}
	
	private byte[] int2byteArray(int value){
		// Inverse of byteArray2int: 256 gives 0,0,1,0.
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putInt(value);
		return bb.array();
	}
	
	private void toast(String msg){
		Toast.makeText(_activity, msg, Toast.LENGTH_SHORT).show();
	}
	private void debugToast(String msg)
	{
	}
	
	private void Log(String msg){
		// Writes to logcat only when AppActivity.DEBUG is true.
		if(AppActivity.DEBUG){
			Log.d(TAG, msg);
		}
	}
}
