// Stand-in for Google Play games services (not served by any registry): achievements, unlocked or stepped per player in this process.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps unlocks and steps in this object's maps, keyed by account name and id joined with a
 * newline, rather than on the Play games servers. Each update returns an already finished
 * PendingResult, and a null account name answers STATUS_CLIENT_RECONNECT_REQUIRED.
 */
public class Achievements {
    public interface UpdateAchievementResult extends Result {}

    private final Map<String, Integer> totals = new HashMap<>();
    private final Map<String, Integer> steps = new HashMap<>();
    private final Set<String> unlocked = new HashSet<>();

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    // The service's configuration: the steps that unlock an incremental achievement.
    public synchronized void setTotalSteps(String achievementId, int total) { totals.put(achievementId, total); }

    public synchronized PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        String player = client.getAccountName();
        if (player == null) return result(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
        unlocked.add(player + '\n' + id);
        return result(GamesStatusCodes.STATUS_OK);
    }

    // Steps never go down; an unlocked achievement keeps answering STATUS_ACHIEVEMENT_UNLOCKED.
    public synchronized PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps) {
        String player = client.getAccountName();
        if (player == null) return result(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
        String key = player + '\n' + id;
        int reached = steps.merge(key, numSteps, Math::max);
        Integer total = totals.get(id);
        if (total != null && reached >= total) unlocked.add(key);
        return result(unlocked.contains(key) ? GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED : GamesStatusCodes.STATUS_OK);
    }

    private static PendingResult<UpdateAchievementResult> result(int statusCode) {
        Status status = new Status(statusCode);
        return new PendingResult<UpdateAchievementResult>(() -> status);
    }
}
