/*
 * Unchecked exception reporting that native units were not added in the init call; all instances
 * share one static Throwable as cause.
 */
package com.greedygame.android.exceptions;

@SuppressWarnings ("SameParameterValue")
public class UnitIDNotFoundException extends RuntimeException
{
    static Throwable throwable = new Throwable ("Native units should be added in the init call");
    
    public UnitIDNotFoundException ()
    {
        super ("Native units has not been added.", throwable);
    }
}
