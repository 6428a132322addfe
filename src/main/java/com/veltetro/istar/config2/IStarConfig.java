/*
 * Holds weather attributes per code and turns a code into a display name or color; a missing code
 * or key yields "" for the name and the weather_00 color resource for the color. loadConfig parses
 * the JSON that PluginConfig builds into an AmusingViewModel.
 */
package com.veltetro.istar.config2;

import android.content.Context;
import android.graphics.Color;

import com.veltetro.istar.model.AmusingViewModel;
import com.veltetro.istar.util.Logger;
import com.veltetro.zaerrstrear.R;

import java.util.HashMap;
import java.util.Map;

public class IStarConfig {

    private static IStarConfig instance;
    /**
     * Each code maps to a raw map read through its "name" and "color" keys; it starts empty and is
     * public, so callers must fill it before lookups return anything but the fallbacks.
     */
    public Map<String, Map> infoMap;

    public IStarConfig() {
        infoMap = new HashMap<String, Map>();
    }

    public static IStarConfig getInstance() {
        if (instance == null) {
            instance = new IStarConfig();
        }
        return instance;
    }

    public String getWeatherName(String code) {
        if (infoMap.containsKey(code)) {
            Map wInfo = infoMap.get(code);
            if (wInfo.containsKey("name")) {
                return (String) wInfo.get("name");
            }
        }
        return "";
    }

    public int getWeatherColor(Context context, String code) {
        if (infoMap.containsKey(code)) {
            Map wInfo = infoMap.get(code);
            if (wInfo.containsKey("color")) {
                if (!"".equals(wInfo.get("color"))) {
                    return Color.parseColor((String) wInfo.get("color"));
                }
            }
        }

        return context.getResources().getColor(R.color.weather_00);
    }

    public AmusingViewModel loadConfig() {
        String content = PluginConfig.getConfigJson();
        Logger.debug("IStarConfig"," objectMapper---> json str ="+content);
        return AmusingViewModel.parser(content);
    }
}
