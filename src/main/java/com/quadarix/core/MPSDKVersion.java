/*
 * Static holder of the SDK's version name and version code; the private constructor keeps it from
 * being instantiated.
 */
package com.quadarix.core;

/**
 * The version of this SDK.
 */
public final class MPSDKVersion
{
    private MPSDKVersion()
    {
    }

    public static String getSDKVersion()
    {
        return "1.0.0";
    }

    /**
     * A number that rises with every version.
     */
    public static int getSDKVersionCode()
    {
        return 1;
    }
}
