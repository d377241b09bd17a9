/*
 * Static fallbacks for a manifest's settings; each takes the manifest but ignores it.
 */
package ru.ok.tracer.manifest;

// Default implementations of BaseTracerManifest's interface methods.
public final class BaseTracerManifest$_CC {

    public static String $default$environment(BaseTracerManifest manifest) {
        // Null means no environment is set.
        return null;
    }

    public static boolean $default$isDisabled(BaseTracerManifest manifest) {
        // A manifest counts as enabled by default.
        return false;
    }
}
