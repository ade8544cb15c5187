package playservices;

import com.google.android.gms.common.api.a_2;

public final class ApiKey {
    private final int hash;
    private final a_2 api;
    private final a_2.d_2 options;
    private final boolean hasNoOptions;

    /**
     * A key made without options gets an identity hash and is equal only to itself.
     */
    private ApiKey(a_2 api) {
        hasNoOptions = true;
        this.api = api;
        options = null;
        hash = System.identityHashCode(this);
    }

    private ApiKey(a_2 api, a_2.d_2 options) {
        hasNoOptions = false;
        this.api = api;
        this.options = options;
        // The hash comes from api and options together, which keeps it consistent with equals for
        // keys that have options.
        hash = z4.q_2.b(this.api, this.options);
    }

    /**
     * Factory method to create an ApiKey.
     */
    public static ApiKey of(a_2 api) {
        return new ApiKey(api);
    }

    /**
     * Factory method to create an ApiKey.
     */
    public static ApiKey of(a_2 api, a_2.d_2 options) {
        return new ApiKey(api, options);
    }

    public final String getName() {
        return api.b();
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof ApiKey)) {
            return false;
        }

        ApiKey other = (ApiKey) o;
        // Two keys with options are equal when both api and options match. A key without options
        // matches only itself, through the identity check above.
        return !hasNoOptions && !other.hasNoOptions && z4.q_2.a(this.api, other.api)
                && z4.q_2.a(this.options, other.options);
    }

    @Override
    public final int hashCode() {
        return hash;
    }
}
