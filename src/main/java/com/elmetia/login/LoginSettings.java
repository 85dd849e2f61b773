package com.elmetia.login;

import com.elmetia.core.ui.ControllerLifecycle;
import com.elmetia.widget.Controller;

/**
 * How a sign-in flow shows and where it returns.
 */
public class LoginSettings {
    /**
     * 1 asks for the plain sign-in screens even in a game's own login.
     */
    public int mode;
    /**
     * The tab router that shows the sign-in, if any.
     */
    public ControllerLifecycle host;
    public int skin;
    public boolean showClose;
    /**
     * 0 lets the back key leave the account picker.
     */
    public int backPolicy;
    public int layoutMode;
    /**
     * The screen that the flow returns to when it gives up.
     */
    public Controller entryController;
    public boolean fromDirect;
}
