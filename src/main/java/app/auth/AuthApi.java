package app.auth;

import com.google.android.gms.common.api.Api;

/**
 * The Auth API's options: it has none of its own.
 */
public final class AuthApi implements Api.ApiOptions.Optional {
}
