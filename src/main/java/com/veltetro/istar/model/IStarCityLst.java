/*
 * Serializable so the history can be stored with PreferenceStore and read back by
 * SearchLocationActivity under "cities"; citys can be null, which callers check before use.
 */
package com.veltetro.istar.model;

import java.io.Serializable;
import java.util.List;

/**
 * A list of cities: the search history, and the server's search answer
 * ({"status":0,"citys":[{"cityID","name","label"}]}).
 */
public class IStarCityLst implements Serializable {
    private List<IStarCity> citys;
    private int status;

    public List<IStarCity> getCitys() {
        return citys;
    }

    public void setCitys(List<IStarCity> citys) {
        this.citys = citys;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
