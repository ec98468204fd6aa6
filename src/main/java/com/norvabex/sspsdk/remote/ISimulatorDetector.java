/*
 * Defines a one-method Binder interface that reports whether the device is a simulator, with a
 * hand-written stub and proxy. A service subclasses the stub, which registers itself under a
 * descriptor string and decodes incoming transactions. asInterface gives a caller either that
 * local object or a proxy that marshals the call across processes. Both sides must agree on the
 * descriptor and the transaction code. The boolean result travels as an int, 1 for true and 0 for
 * false.
 */
package com.norvabex.sspsdk.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISimulatorDetector extends IInterface {
    boolean detectSimulator() throws RemoteException;

    abstract class SimulatorDetectorStub extends Binder implements ISimulatorDetector {
        private static final String DESCRIPTOR = "com.norvabex.sspsdk.remote.ISimulatorDetectorInterface";
        static final int TRANSACTION_detectSimulator = (IBinder.FIRST_CALL_TRANSACTION + 0);
        public SimulatorDetectorStub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Returns the stub itself when the binder lives in this process and otherwise wraps it in
         * a proxy; a null binder gives null.
         */
        public static ISimulatorDetector asInterface(android.os.IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.norvabex.sspsdk.remote.ISimulatorDetector)))
            {
                return ((com.norvabex.sspsdk.remote.ISimulatorDetector)iin);
            }
            return new SimulatorDetectorProxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_detectSimulator: {
                    // Rejects any parcel whose leading interface token does not match the
                    // descriptor, which the proxy writes first.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.detectSimulator();
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
            }
            // Any other code goes to Binder's default handling, which answers for unknown
            // transactions.
            return super.onTransact(code, data, reply, flags);
        }

        private static class SimulatorDetectorProxy implements ISimulatorDetector {
            private android.os.IBinder binder;
            SimulatorDetectorProxy(android.os.IBinder binder)
            {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            public boolean detectSimulator() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean rst;
                try {
                    data.writeInterfaceToken(SimulatorDetectorStub.DESCRIPTOR);
                    this.binder.transact(SimulatorDetectorStub.TRANSACTION_detectSimulator, data, reply, 0);
                    // Rethrows any exception the remote side wrote before the result is read; both
                    // parcels are recycled in finally even when transact itself throws.
                    reply.readException();
                    rst = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return rst;
            }
        }
    }
}
