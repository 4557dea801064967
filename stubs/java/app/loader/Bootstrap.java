// Stand-in for an outside loader's bootstrap: nothing is known of it beyond MainActivity's call to
// runInitializers(), so this stand-in runs no initializer at all.
package app.loader;

public final class Bootstrap {

    private Bootstrap() {
    }

    /** Does nothing: there is no known initializer to run. */
    public static void runInitializers() {
    }
}
