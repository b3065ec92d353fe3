package com.greedygame.android.agent;

/**
 * Told how the init request ended.
 */
public interface InitListener {
    void onSuccess();

    void onError();
}
