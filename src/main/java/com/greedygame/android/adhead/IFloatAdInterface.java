package com.greedygame.android.adhead;

import com.greedygame.android.exceptions.AgentInitNotCalledException;

/**
 * A float ad the game places: fetched by its unit id once the agent is started, and removed.
 */
public interface IFloatAdInterface {
    void fetchHeadAd(String unitId) throws AgentInitNotCalledException;

    void fetchHeadAd(String unitId, boolean isOverride) throws AgentInitNotCalledException;

    void remove();
}
