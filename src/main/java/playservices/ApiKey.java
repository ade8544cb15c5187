/*
 * Identifies an Api, optionally together with its options, as a hash key. A key made without
 * options uses its identity hash and equals nothing but itself. A key made with options hashes
 * from both the api and the options, and equals another option-bearing key when both parts are
 * equal, so two of() calls with equal arguments find the same entry.
 */
package playservices;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class ApiKey {
    private final int hash;
    private final Api api;
    private final Api.ApiOptions options;
    private final boolean hasNoOptions;

    private ApiKey(Api api) {
        hasNoOptions = true;
        this.api = api;
        options = null;
        hash = System.identityHashCode(this);
    }

    private ApiKey(Api api, Api.ApiOptions options) {
        hasNoOptions = false;
        this.api = api;
        this.options = options;
        hash = Objects.hashCode(this.api, this.options);
    }

    /**
     * Factory method to create an ApiKey.
     */
    public static ApiKey of(Api api) {
        return new ApiKey(api);
    }

    /**
     * Factory method to create an ApiKey.
     */
    public static ApiKey of(Api api, Api.ApiOptions options) {
        return new ApiKey(api, options);
    }

    public final String getName() {
        return api.zad();
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof ApiKey)) {
            return false;
        }

        ApiKey other = (ApiKey) o;
        // The identity check above is the only way a key without options can match. Two such keys
        // for the same api still differ.
        return !hasNoOptions && !other.hasNoOptions && Objects.equal(this.api, other.api)
                && Objects.equal(this.options, other.options);
    }

    @Override
    public final int hashCode() {
        return hash;
    }
}
