/*
 * Plain data holder for a configuration payload: a server time, an Update object, a raw config
 * string, and lists of Advert grouped by string key, each exposed through a getter and setter
 * pair.
 */
package com.evvemex.jsbridge.bean;

import java.util.List;
import java.util.Map;

public class Config {

    private long servertime;
    private Update update;
    private String config;
    /**
     * Each string key maps to its own list; the field stays null until setAdvs is called.
     */
    private Map<String, List<Advert>> advs;

    public long getServertime() {
        return servertime;
    }

    public void setServertime(long servertime) {
        this.servertime = servertime;
    }

    public Update getUpdate() {
        return update;
    }

    public void setUpdate(Update update) {
        this.update = update;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public Map<String, List<Advert>> getAdvs() {
        return advs;
    }

    public void setAdvs(Map<String, List<Advert>> advs) {
        this.advs = advs;
    }
}
