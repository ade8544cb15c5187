/*
 * Subclasses get a z0_2 superclass constructed with a null argument.
 */
package playservices;

import com.google.android.gms.common.api.internal.z0_2;

public abstract class BaseClientBuilder extends z0_2 {

    protected BaseClientBuilder() {
        super(null);
    }
}
