/*
 * Base activity that binds to IStartService with itself as the ServiceConnection. It keeps the
 * service from the LocalBinder and a bound flag, then calls hook methods that subclasses override.
 * onCreate must run before bindBoundService or stopBoundService, because it builds the shared
 * serviceIntent. On each resume it forces the font scale back to normal and reports resume and
 * pause to Analytics. It also maps request error codes to toast messages.
 */
package com.veltetro.istar.ui.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.veltetro.istar.navigation.Analytics;
import com.veltetro.istar.service.ConfigCallback;
import com.veltetro.istar.service.IStartService;
import com.veltetro.istar.util.NetworkUtil;
import com.veltetro.zaerrstrear.R;

/**
 * 服务基础类
 */
public class ServiceActivity extends FragmentActivity implements ServiceConnection {
    public IStartService service;
    public boolean bound = false;
    public Intent serviceIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // serviceIntent stays null until this point, and bindBoundService and stopBoundService
        // both use it.
        serviceIntent = new Intent(getApplicationContext(), IStartService.class);
    }

    public void stopBoundService() {
        stopService(serviceIntent);
    }

    public void bindBoundService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the connection result arrives
        // later in onServiceConnected, not before this call returns.
        bindService(serviceIntent, this, BIND_AUTO_CREATE);
    }

    public void unbindBoundService() {
        // Android throws IllegalArgumentException when unbinding a connection that is not
        // registered, so this needs an earlier bindBoundService.
        unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        bound = true;
        // The cast requires that the service returns an IStartService.LocalBinder. bound and
        // service are set before onServiceReady so that the hook can use them.
        this.service = ((IStartService.LocalBinder) service).getService();
        onServiceReady();
    }

    /**
     * 服务绑定之后回调方法
     */
    public void onServiceReady() {
    }

    /**
     * service is dead or disconnected
     */
    public void onServiceLost() {
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // onServiceLost runs before the fields are cleared, so an override can still read service.
        onServiceLost();
        bound = false;
        service = null;
    }

    /**
     * show error toast
     */
    public void showErrorToast(int state, int errorNo) {
        //操作提示
        if (3 == state && !isFinishing() && 200 != errorNo) {
            // A toast appears only when state is 3, errorNo is not 200 and the activity is not
            // finishing. A missing network takes priority over the error codes, and unmatched
            // codes keep the generic failed_bad text.
            String message = getString(R.string.failed_bad);
            if (!NetworkUtil.isNetworkAvailable(this)) {
                message = getString(R.string.connect_error_1);
            } else if (405 == errorNo) { //未知错误
                message = getString(R.string.connect_failed);
            } else if (4006 == errorNo) { //请求超时
                message = getString(R.string.connect_timeout);
            }
            Toast.makeText(ServiceActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 初始化
     */
    public void onSetup() {
    }

    /**
     * 服务状态回调方法
     */
    public void onMessage(int messageType, ConfigCallback callback) {
    }

    /**
     * 恢复实例
     */
    public void onRestore(Bundle instanceState) {
    }


    @Override
    protected void onResume() {
        super.onResume();
        resetFontScale();
        Analytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPause(this);
    }

    protected void resetFontScale() {
        Resources resources = getResources();
        Configuration configuration= resources.getConfiguration();
        // Resetting on every resume overrides the system font size each time the activity comes to
        // the front.
        configuration.fontScale=1; //1 - 正常size, 0.85 - 偏小size ， 1.15 - 偏大size
        resources.updateConfiguration(configuration,resources.getDisplayMetrics());
    }
}
