/*
 * Bound service that exposes the native simulator check over Binder, so clients in other processes
 * can ask this one. Each bind returns a new binder whose detectSimulator calls the native check.
 * Starting the service with an intent does nothing beyond returning a start mode.
 */
package com.norvabex.sspsdk.remote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.norvabex.sspsdk.jni.SimulatorDetectorJni;

public class SimulatorDetectService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new SimulatorDetectBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service on its own if it is killed after such a start.
        return START_NOT_STICKY;
    }

    class SimulatorDetectBinder extends ISimulatorDetector.SimulatorDetectorStub{

        @Override
        public boolean detectSimulator() throws RemoteException {
            // Treated as a simulator when the native check is unavailable or fails
            boolean rst = true;
            try {
                rst = SimulatorDetectorJni.isSimulator();
            } catch (UnsatisfiedLinkError e) {
            } catch (Exception e) {
            }
            return rst;
        }
    }
}
