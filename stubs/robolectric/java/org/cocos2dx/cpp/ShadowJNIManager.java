// Stand-in for the native game (the cocos2d-x C++ side, not rebuilt): a Robolectric shadow of the
// JNIManager natives that the project calls; it records every call and prints it with the message's name.
package org.cocos2dx.cpp;

import com.evvolia.utils.JNIManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNIManager.class)
public class ShadowJNIManager {
    // What the game received, one line a call, e.g. "SIGNIN" or "INAPP_PRICE $1|$2|$3"
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void record(String call) {
        calls.add(call);
        System.out.println("game <- " + call);
    }

    private static String name(int message) {
        return AppActivity.MESSAGE.values()[message].name();
    }

    private static String text(byte[] bytes) {
        return bytes == null ? "null" : new String(bytes, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static void receive(int message) {
        record(name(message));
    }

    @Implementation
    protected static void receiveInt(int message, int value) {
        record(name(message) + " " + value);
    }

    @Implementation
    protected static void receiveChar(int message, String value) {
        record(name(message) + " " + value);
    }

    @Implementation
    protected static void receiveByte(int message, byte[] value) {
        record(name(message) + " " + text(value));
    }

    @Implementation
    protected static void callbackAchievement(String achiId) {
        record("callbackAchievement " + achiId);
    }

    @Implementation
    protected static void gameStart(boolean isHost, byte[] roomId, byte[] participantsId) {
        record("gameStart " + (isHost ? "host " : "guest ") + text(roomId) + " vs " + text(participantsId));
    }
}
