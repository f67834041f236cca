/*
 * Declares a login screen that inherits all its behaviour from BrowserActivity.
 */
package net.renvifen.hamiapps.am.user;

import net.renvifen.hamiapps.am.BrowserActivity;

public class LoginActivity extends BrowserActivity {
}
