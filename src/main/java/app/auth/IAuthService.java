package app.auth;

import android.os.IInterface;

/**
 * The Auth Proxy service's interface, as its binder is known by descriptor.
 */
public interface IAuthService extends IInterface {
}
