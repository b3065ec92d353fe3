/*
 * Instance methods that only write fixed messages to the Android log under the tag "Unity"; the
 * last one also returns the constant 5.
 */
package com.telnodor.jaywifidemo;

import android.util.Log;

public class DemoClass
{
    public void DemoMethod()
    {
        Log.d("Unity", "DemoMethod called");
    }

    public void DemoMethodWithArgument(String msg)
    {
        Log.d("Unity", "DemoMethodWithArgument called "+msg);
    }

    public int DemoMethodWithReturnType()
    {
        Log.d("Unity", "DemoMethodWithReturnType called and return 5");
        return 5;
    }

}
