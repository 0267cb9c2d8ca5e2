/*
 * Turns a button click into a call to one static handler on MainActivity, passing it the stored
 * activity and the clicked view. The kind is fixed when the listener is built, so a single
 * listener class can serve eleven different buttons.
 */
package org.teldeto.app;

// OnClickListener lambdas of MainActivity, selected by kind.
public final class DispatchClickListener
        implements android.view.View.OnClickListener {
    /**
     * Chooses the handler: 0 to 9 each select a named handler, and any other value, negative ones
     * included, selects the refresh handler.
     */
    public final int kind;
    public final MainActivity activity;

    public DispatchClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        // A kind added without a matching case falls through to refresh instead of failing, so a
        // wrong value shows up as an unexpected refresh.
        switch (kind) {
            case 0:
                MainActivity.onFavoritesClicked(activity, view);
                break;
            case 1:
                MainActivity.onAddFavoriteClicked(activity, view);
                break;
            case 2:
                MainActivity.onStopClicked(activity, view);
                break;
            case 3:
                MainActivity.onSearchClearClicked(activity, view);
                break;
            case 4:
                MainActivity.onExitClicked(activity, view);
                break;
            case 5:
                MainActivity.onHomeClicked(activity, view);
                break;
            case 6:
                MainActivity.onPreviousClicked(activity, view);
                break;
            case 7:
                MainActivity.onNextClicked(activity, view);
                break;
            case 8:
                MainActivity.onRemoveFavoriteClicked(activity, view);
                break;
            case 9:
                MainActivity.onSearchToggleClicked(activity, view);
                break;
            default:
                MainActivity.onRefreshClicked(activity, view);
                break;
        }
    }
}
