/*
 * Declares MainActivity as a BrowserActivity subclass with no added state or behavior.
 */
package net.renvifen.hamiapps.am;

public class MainActivity extends BrowserActivity {
}
