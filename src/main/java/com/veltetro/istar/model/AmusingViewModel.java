/*
 * Holds a list of AmusingLineModel entries and a version string, and builds an instance from text
 * through JsonMapper in the static parser.
 */
package com.veltetro.istar.model;

import com.veltetro.istar.util.JsonMapper;
import com.veltetro.istar.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AmusingViewModel {
    private static final String TAG = "AmusingViewModel";
    /**
     * Starts as an empty list. setLineLst replaces the reference itself, and getLineLst hands out
     * the live list.
     */
    List<AmusingLineModel> lineLst= new ArrayList<AmusingLineModel>();
    String version;

    public List<AmusingLineModel> getLineLst() {
        return this.lineLst;
    }

    public void setLineLst(List<AmusingLineModel> linelst) {
        this.lineLst = linelst;
    }

    @Override
    public String toString() {
        // Prints only the list size, not its entries.
        return "AmusingViewModel{" +
                "lineLst size=" + lineLst.size() +
                ", version='" + version + '\'' +
                '}';
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public static AmusingViewModel parser(String content) {
        AmusingViewModel model = null;
        // When parse throws IOException, the error is printed and logged, not rethrown, and the
        // method returns null.
        try {
            JsonMapper<AmusingViewModel> objectMapper = new JsonMapper<>(AmusingViewModel.class);
            model = objectMapper.parse(content);
            Logger.debug(TAG," objectMapper---> model size="+model);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.debug(TAG," objectMapper---> IOException="+e.getMessage());
        }
        return model;
    }
}
