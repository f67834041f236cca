/*
 * Store screen that reuses all BrowserActivity behavior and adds no members.
 */
package net.renvifen.hamiapps.am.store;

import net.renvifen.hamiapps.am.BrowserActivity;

public class StoreActivity
		extends BrowserActivity {
	
}
