/*
 * Runs one of five static MainActivity routines on the stored activity, chosen by kind.
 */
package org.teldeto.app;

// Runnable lambdas of MainActivity, selected by kind.
public final class DispatchRunnable implements Runnable {
    /**
     * Values 0 to 3 select loading, install, permission and keyboard routines. Any other value,
     * negative ones included, runs the online version check.
     */
    public final int kind;
    public final MainActivity activity;

    public DispatchRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.onStreamsLoaded(activity);
                break;
            case 1:
                MainActivity.downloadAndInstall(activity);
                break;
            case 2:
                MainActivity.requestInstallPermission(activity);
                break;
            case 3:
                MainActivity.showSearchKeyboard(activity);
                break;
            default:
                MainActivity.checkVersionOnline(activity);
                break;
        }
    }
}
