/*
 * Hosts the hot page: on start it builds a HotPage with the application context and installs it as
 * the controller.
 */
package com.elmetia.ui.hot;

import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ControllerLifecycle;
import com.elmetia.widget.ControllerManager;

public class HotPageController extends ControllerLifecycle {

    public HotPageController(ControllerManager backHandler) {
		super(backHandler);
	}

    @Override
    protected void onStart() {
        HotPage page = new HotPage(AppContext.getContext());

        setController(page, null, null);
    }
}
