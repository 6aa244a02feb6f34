/*
 * Reads the server URL and platform name from Android string resources through the Context given
 * to the constructor. The constructor already calls getPlatform, so a null Context fails there.
 * getVersion returns a fixed string without using the Context.
 */
package com.zalrilio.config;

import android.content.Context;

import com.zalrilio.ProiTrader.R;

public class AppConfig
{
    private Context context = null;

    public AppConfig(Context context)
    {
        this.context = context;

        String imarketsTrader = "iMarketsTrader";

        if (imarketsTrader.equals(this.getPlatform()))
        {
            // The platform check has no effect.
        }
    }

    public String getServerUrl()
    {
        return this.context.getString(R.string.server_properties_url);
    }

    public String getPlatform()
    {
        return this.context.getString(R.string.platform);
    }

    public String getVersion()
    {
        return "3.0.1";
    }
}
