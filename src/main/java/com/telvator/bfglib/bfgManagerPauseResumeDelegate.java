package com.telvator.bfglib;

/**
 * Implemented by the game to hear when bfgManager.pauseApp and resumeApp ask it to pause or resume.
 */
public interface bfgManagerPauseResumeDelegate
{
    void bfgManagerShouldPauseGame();

    void bfgManagerShouldResumeGame();
}
