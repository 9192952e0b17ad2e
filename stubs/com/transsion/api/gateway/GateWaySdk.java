// Stand-in for the maker's gateway SDK, which no registry serves: it keeps what it is given and does nothing else.
package com.transsion.api.gateway;

import android.content.Context;

import com.transsion.api.gateway.config.WorkMode;

public class GateWaySdk {
    private static Context context;
    private static String appKey;
    private static WorkMode workMode = WorkMode.MODE_ONLINE;

    public static void init(Context c, String key) {
        context = c.getApplicationContext();
        appKey = key;
    }

    public static void setWorkMode(WorkMode mode) {
        workMode = mode;
    }
}
