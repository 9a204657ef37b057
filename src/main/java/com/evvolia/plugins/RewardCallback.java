/*
 * Declares the single callback through which a reward check reports its answer.
 */
package com.evvolia.plugins;

// Receives the reward server's answer: the first line of its response, or "-1" on failure.
public interface RewardCallback {
    void rewarded(String value);
}
