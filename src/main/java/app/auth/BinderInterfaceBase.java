/*
 * Base for binder-backed interfaces: it keeps the IBinder and descriptor string given at
 * construction and hands back that same binder from asBinder.
 */
package app.auth;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BinderInterfaceBase implements IInterface {
    private final IBinder binder;
    private final String interfaceDescriptor;

    protected BinderInterfaceBase(IBinder binder, String interfaceDescriptor) {
        this.binder = binder;
        this.interfaceDescriptor = interfaceDescriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.binder;
    }
}
