package net.renvifen.hamiapps.am.license;

import net.renvifen.hamiapps.am.BrowserActivity;

/**
 * Browser activity used to let the user purchase an order.
 */
public class PurchaseActivity extends BrowserActivity {}
