package com.elmetia.redeem.ui;

import com.elmetia.open.KTAccountManager;

/**
 * How the redemption dialog shows, and who hears of a sign-in that its close cancels.
 */
public class DialogSettings {
	public boolean closable;
	public boolean modal;
	public int skin;
	public RedemptionDialog dialog;
	public KTAccountManager.KTLoginListener loginListener;
}
