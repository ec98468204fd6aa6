/*
 * Asks a bound remote service once whether the device is an emulator and records the answer. On
 * the first activity resume after this callback is registered, onActivityResumed binds
 * SimulatorDetectService and unregisters itself. The singleton's ServiceConnection then calls
 * detectSimulator over the binder, stores the result and a timestamp in AppPrefs, and unbinds.
 */
package com.norvabex.sspsdk.network;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norvabex.sspsdk.download2.ActivityLifecycleAdapter;
import com.norvabex.sspsdk.remote.ISimulatorDetector;
import com.norvabex.sspsdk.remote.SimulatorDetectService;
import com.norvabex.sspsdk.storage.AppPrefs;
import com.norvabex.sspsdk.util.AppContext;

/**
 * @hidden
 */
public class SimulatorDetector extends ActivityLifecycleAdapter {

    /**
     * Stays false until the service answers; it is not read back from AppPrefs here.
     */
    private boolean isSimulator = false;

    private ServiceConnection serviceConnection;
    static private SimulatorDetector instance;
    private SimulatorDetector() { }

    public static SimulatorDetector getInstance() {
        if (instance == null) {
            synchronized (SimulatorDetector.class) {
                if (instance == null) {
                    instance = new SimulatorDetector();
                    // The connection is created together with the instance, so it exists before
                    // any bind.
                    instance.serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            ISimulatorDetector isd = ISimulatorDetector.SimulatorDetectorStub.asInterface(service);
                            try {
                                // Any failure of the remote call is recorded as false.
                                instance.isSimulator = isd.detectSimulator();
                            } catch (Exception e) {
                                instance.isSimulator = false;
                                e.printStackTrace();
                            } finally {
                                AppPrefs.getInstance(AppContext.getAppContext()).putDevString("isim", String.valueOf(instance.isSimulator));
                                AppPrefs.getInstance(AppContext.getAppContext()).putDevString("simlt", String.valueOf(System.currentTimeMillis()));
                                // Unbinding in finally makes the connection one-shot, whether or
                                // not detection succeeded.
                                AppContext.getAppContext().unbindService(instance.serviceConnection);
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) { }
                    };
                }
            }
        }
        return instance;
    }

    public boolean isSimulator() {
        return isSimulator;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Intent intent = new Intent(AppContext.getAppContext(), SimulatorDetectService.class);
        // The cast on the next line requires the application context to be an Application;
        // removing the callback stops later resumes from binding again.
        AppContext.getAppContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        ((Application) AppContext.getAppContext()).unregisterActivityLifecycleCallbacks(this);
    }
}
