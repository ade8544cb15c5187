package app.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class AuthServiceClient extends GmsClient {

	private final Bundle extras ;

	public AuthServiceClient(Context paramContext, Looper paramLooper, ClientSettings paramClientSettings, GoogleApiClient.OnConnectionFailedListener paramOnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks paramConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener paramOnConnectionFailedListener2) {
		super(paramContext, paramLooper, 16, paramClientSettings, paramConnectionCallbacks, paramOnConnectionFailedListener2);
		// The same empty Bundle is returned on every getGetServiceRequestExtraArgs() call.
		this.extras = new Bundle() ;
	}

	@Override
	protected final Bundle getGetServiceRequestExtraArgs() {
		return this.extras ;
	}

	@Override
	protected final String getServiceDescriptor() {
		// This must match the descriptor used for queryLocalInterface in createServiceInterface.
		return "com.google.android.gms.auth.api.internal.IAuthService";
	}

	@Override
	protected final String getStartServiceAction() {
		return "com.google.android.gms.auth.service.START";
	}

	@Override
	public final int getMinApkVersion() {
		return 12451000;
	}

	@Override
	public final boolean requiresSignIn() {
		ClientSettings localClientSettings = getClientSettings();
		// Sign-in is required only when an account name is set and at least one AUTH_API scope
		// applies.
		return (!TextUtils.isEmpty(localClientSettings.getAccountName())) && (!localClientSettings.getApplicableScopes(Auth.PROXY_API).isEmpty());
	}

	@Override
	protected final IInterface createServiceInterface(IBinder paramIBinder) {
		// A null binder yields no interface. A same-process implementation is returned directly;
		// otherwise calls go through AuthServiceProxy.
		if (paramIBinder == null)
			return null;
		IInterface localIInterface = paramIBinder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
		if ((localIInterface instanceof IAuthService))
			return (IAuthService)localIInterface;
		return new AuthServiceProxy(paramIBinder);
	}
}
