/*
 * Base activity that binds CloudTalkService with BIND_AUTO_CREATE in onCreate and unbinds it in
 * onDestroy. It hands the bound instance to subclasses through onServiceAttached and
 * onServiceDetached. cloudService is assigned only when the connection callback arrives, which is
 * after onCreate returns, so subclasses should wait for onServiceAttached before using it.
 */
package com.VelreRel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.VelreRel.android.service.CloudTalkService;

public abstract class CloudTalkActivity extends BaseActivity {
    protected CloudTalkService cloudService;

    private final CloudServiceConnection cloudServiceConnection = new CloudServiceConnection();

    /**
     * Guards unbindService so that it runs at most once per bind, since unbinding a connection
     * that isn't bound throws IllegalArgumentException.
     */
    private boolean cloudServiceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (cloudService == null) {
            doBindCloudService();
        }
    }

    @Override
    protected void onDestroy() {
        doUnbindCloudService();
        super.onDestroy();
    }

    private void doBindCloudService() {
        log.info("Binding cloud service.");

        bindService(new Intent(this, CloudTalkService.class), cloudServiceConnection,
                    Context.BIND_AUTO_CREATE);

        cloudServiceBound = true;
    }

    private void doUnbindCloudService() {
        if (cloudServiceBound) {
            log.info("Detaching cloud service.");

            unbindService(cloudServiceConnection);
            cloudServiceBound = false;
        }
    }

    protected abstract void onServiceAttached(CloudTalkService service);

    protected abstract void onServiceDetached(CloudTalkService service);

    private class CloudServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            log.info("Service connected: "+className);
            // The cast holds only for the service's in-process LocalBinder.
            cloudService = ((CloudTalkService.LocalBinder) service).getService();
            onServiceAttached(cloudService);
        }

        public void onServiceDisconnected(ComponentName className) {
            log.info("Service disconnected: "+className);
            onServiceDetached(cloudService);
            cloudService = null;
        }

    }
}
