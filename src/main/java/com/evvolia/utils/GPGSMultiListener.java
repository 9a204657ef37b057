/*
 * Declares the callbacks a real-time multiplayer session delivers to its listener: room membership
 * and disconnection changes, received invitations, raw bytes from peers, and game-flow signals
 * such as start, clear, failure, give-up, touch restore and ping disconnect time.
 */
package com.evvolia.utils;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.Room;

import java.util.List;

public interface GPGSMultiListener {
	public void onPeerJoined(Room room, List<String> peers);
	public void onPeerLeft(Room room, List<String> peersWhoLeft);
	public void onLeftRoom(int statusCode, String roomId);
	public void onInvitationReceived(Invitation invitation);
	public void onRealTimeReceive(byte[] data);
	public void onPeersDisconnected(Room room, List<String> peers);
	public void needMyInfo();
	public void gameStart(boolean isHost, byte[] me, byte[] other);
	public void showToast(final GPGSMultiplay.TOAST_TYPE type);
	public void gameFailed();
	public void gameClear();
	public void giveup();
	public void touchRestore();
	public void pingDisconnectTime(final int time);
	public void readyForStart();
}
