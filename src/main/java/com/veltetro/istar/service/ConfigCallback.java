package com.veltetro.istar.service;

/**
 * Result of a background request.
 */
public interface ConfigCallback {
    /**
     * @param state       1 before the request, 3 when it has ended
     * @param stateCode   200 on success, else the ApiException code
     * @param requestCode the code the request was started with
     * @param data        the answer, on success
     * @param tag         a free label, may be null
     */
    void onServiceResult(int state, int stateCode, int requestCode, Object data, String tag);
}
