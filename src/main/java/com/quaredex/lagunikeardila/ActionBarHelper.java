/*
 * Static helpers that give every playlist screen the same action bar: standard navigation with the
 * title shown, up navigation as the caller asks, no subtitle, and the shared about item opening
 * dialog 0. getPlayerType returns 0 for every context, so applyPlayerType, updatePlayerType and
 * getPlayerName give the same result whatever type they are handed.
 */
package com.quaredex.lagunikeardila;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar chores shared by the playlist screens. The app has a single player type, 0 (the
 * built-in player), so nothing in the action bar changes with it.
 */
final class ActionBarHelper {
	/** The built-in player; the only type this app has. */
	static final int PLAYER_TYPE_DEFAULT = 0;

	/**
	 * Private so the class is used only through its static methods.
	 */
	private ActionBarHelper() {
	}

	/**
	 * The context is not read; every caller gets 0.
	 */
	static int getPlayerType(Context context) {
		return PLAYER_TYPE_DEFAULT;
	}

	/**
	 * Sets up a screen's action bar: the home-as-up affordance as asked, the title shown and
	 * standard navigation. style is the screen style ThemeHelper resolved; "list" is the only one
	 * in this app and needs nothing more.
	 */
	static void setup(ActionBar actionBar, boolean homeAsUp, String style) {
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		// The home button is enabled only together with the up arrow, so a screen without up
		// navigation has no clickable home icon.
		actionBar.setHomeButtonEnabled(homeAsUp);
	}

	/** Shows the player type in the action bar; the default player shows no subtitle. */
	static void applyPlayerType(Context context, ActionBar actionBar, int playerType) {
		actionBar.setSubtitle(null);
	}

	/** Called again on each start; a null action bar is ignored. */
	static void updatePlayerType(ActionBar actionBar, int playerType) {
		if (actionBar != null) {
			actionBar.setSubtitle(null);
		}
	}

	/** The name used in "listening to" texts: the app's name for the built-in player. */
	static String getPlayerName(Context context, int playerType) {
		// playerType is not read, so every type gets the app name.
		return context.getString(R.string.app_name);
	}

	/**
	 * Handles the options items every screen shares: "about" opens dialog 0 (the about dialog).
	 * Home and anything else are left to the caller.
	 */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
