package net.bravara.android.papumba.words.fragment.mainmenu;

/**
 * Interface to be implemented by parent activities to get notified about relevant menu events
 * 
 */
public interface OnMenuItemSelectionListener {

	/**
	 * There is one callback for each kind of selectable item, and each receives the item the user
	 * picked.
	 */
	public void onMemotestItemSelected(MenuListFragment.MenuItem item);
	public void onZooItemSelected(MenuListFragment.MenuItem item);
	public void onMuseumItemSelected(MenuListFragment.MenuItem item);
	/**
	 * This callback takes no item, unlike the premium-locked one.
	 */
	public void onLockedItemSelected();
	public void onPremiumLockedItemSelected(MenuListFragment.MenuItem item);

	/**
	 * Signals the end of a menu animation to the listening activity.
	 */
	public void onAnimationEnd();
	
	/**
	 * Signals that the user wants to go back in the app (functionality of system back button / menu)
	 */
	public void onUserBack();

	/**
	 * Signals that the user wants to open the in-app shop
	 */
	public void onShopOpen();
}
