/*
 * Unchecked exception whose message asks for 'greedy_game_profile' in strings.xml; all instances
 * share one static cause.
 */
package com.greedygame.android.exceptions;

public class GameIDNotFoundException extends RuntimeException
{
    static Throwable mThrowable = new Throwable ("Greedy : Could not find greedy_id");
    
    public GameIDNotFoundException ()
    {
        super ("Define 'greedy_game_profile' in strings.xml", mThrowable);
    }
    
}
