/*
 * Unchecked exception raised when the agent is used before its init; every instance shares one
 * static cause holding the hint.
 */
package com.greedygame.android.exceptions;

public class AgentInitNotCalledException extends RuntimeException
{
    private static final Throwable mThrowable = new Throwable ("Call this function after GreedyGameAgent's init method");
    
    public AgentInitNotCalledException ()
    {
        super ("GreedyGameAgent's init is not called", mThrowable);
    }
}
