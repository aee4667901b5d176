package app.ui2;

// The host of the pages that have a bottom navigation: opens the page of the item chosen
public interface NavigationListener extends BaseAudioFragment.MenuSelectListener {
}
