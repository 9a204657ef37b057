/*
 * Checks the reward lookup against a RewardServer that is started before each test and stopped
 * after it, with 300 registered for one app and user id. The game sends CHECK_REWARD with the app,
 * the user id and an empty third argument. The amount comes back in a CHECK_REWARD call: 0 for an
 * unregistered user and -1 when the server is down.
 */
package org.cocos2dx.cpp;

import com.evvolia.utils.JNIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RewardTest extends GameTestBase {
    private final RewardServer server = new RewardServer();

    @Before
    public void startServer() throws Exception {
        server.start();
        server.register("eightblock", "user-7", "300");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void check(String id) {
        startApp();
        JNIManager.send(AppActivity.MESSAGE.CHECK_REWARD.ordinal(), "eightblock", id, "");
    }

    @Test
    public void aRegisteredRewardReachesTheGame() {
        check("user-7");
        waitFor("CHECK_REWARD 300");
    }

    @Test
    public void nothingRegisteredAnswersZero() {
        check("user-8");
        waitFor("CHECK_REWARD 0");
    }

    @Test
    public void theServerDownAnswersMinusOne() {
        // Stopped before the app starts, so the lookup finds no server at all.
        server.stop();
        check("user-7");
        waitFor("CHECK_REWARD -1");
    }
}
