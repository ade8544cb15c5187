/*
 * Holds a single fixed integer resource identifier as a public constant.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int resourceId = 2131230838;
}
