package com.telvator.bfglib.bfgGdpr;

import com.telvator.bfglib.bfgActivity;

/**
 * Activity that bfgGdprManager starts to show a progress spinner and then the consent policy
 * dialogs.
 */
public class bfgGdprDialogHost extends bfgActivity {
}
