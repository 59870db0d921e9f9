/*
 * Creates a default ScopeOptions(0) and, on class load, profile and email Scope objects.
 */
package unnamed;

import com.google.android.gms.common.api.Scope;

public abstract class ScopeConstants {
    public static final ScopeOptions defaultOptions = new ScopeOptions(0);

    static {
        new Scope("profile", 1);
        new Scope("email", 1);
    }
}
