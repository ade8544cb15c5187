/*
 * Connects to the Play services auth service as a GmsClient. The base class binds using the start
 * action and service descriptor returned here, then turns the returned binder into an interface
 * through createServiceInterface. The client also reports a minimum Play services version, and it
 * asks for sign-in only when the client settings carry both an account and proxy scopes.
 */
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

	public AuthServiceClient(Context context, Looper looper, ClientSettings clientSettings, GoogleApiClient.OnConnectionFailedListener unusedFailedListener, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
		super(context, looper, 16, clientSettings, connectionCallbacks, connectionFailedListener);
		// The same empty Bundle is returned on every getGetServiceRequestExtraArgs() call.
		this.extras = new Bundle() ;
	}

	@Override
	protected final Bundle getGetServiceRequestExtraArgs() {
		return this.extras ;
	}

	@Override
	protected final String getServiceDescriptor() {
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

	/**
	 * This is true only when both parts hold: the account name is non-empty and the scopes for
	 * Auth.PROXY_API are non-empty. For example, an account name with no proxy scopes gives false.
	 */
	@Override
	public final boolean requiresSignIn() {
		ClientSettings clientSettings = getClientSettings();
		return (!TextUtils.isEmpty(clientSettings.getAccountName())) && (!clientSettings.getApplicableScopes(Auth.PROXY_API).isEmpty());
	}

	/**
	 * A null binder yields null. A binder in this process that already implements IAuthService is
	 * used directly, and any other binder is wrapped in an AuthServiceProxy.
	 */
	@Override
	protected final IInterface createServiceInterface(IBinder binder) {
		if (binder == null)
			return null;
		IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
		if (localInterface instanceof IAuthService)
			return localInterface;
		return new AuthServiceProxy(binder);
	}
}
