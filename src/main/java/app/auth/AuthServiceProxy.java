package app.auth;

import android.os.IBinder;

/**
 * Reaches the Auth Proxy service in another process through its binder.
 */
public class AuthServiceProxy extends BinderInterfaceBase implements IAuthService {

    AuthServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.internal.IAuthService");
    }
}
