/*
 * On start, installs a new TopicMainController built from the app context with a null intent and
 * params. On pause, clears the pending PublishRequest before the base pause runs.
 */
package com.elmetia.report.ui;

import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ControllerLifecycle;
import com.elmetia.widget.ControllerManager;

public class TopicPublishPanel extends ControllerLifecycle {
	
	public TopicPublishPanel(ControllerManager controllerManager) {
		super(controllerManager);
	}

	@Override
	protected void onStart() {
        TopicMainController controller = new TopicMainController(AppContext.getContext(), null, null);

        setController(controller, null, null);
	}

	@Override
	public void onPause() {
		PublishRequest.clear();
		super.onPause();
	}

}
