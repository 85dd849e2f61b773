/*
 * Picks which controller this route shows from the login state: the user's own profile when logged
 * in, otherwise a login controller. From construction on it observes the logout and
 * login-or-register-finish notifications. Either one calls startRoute, so the shown controller is
 * rebuilt whenever the login state changes.
 */
package com.elmetia.profile;

import android.content.Intent;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ControllerLifecycle;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.widget.ControllerManager;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class AccountRouteController extends ControllerLifecycle implements Observer {
    public AccountRouteController( ControllerManager controller ) {
        super( controller );
        NotificationCenter.addObserver( this, "elmetia.notification.account.logout" );
        NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
    }
    
	@Override
    protected void onStart() {
        
        if( LoginManager.isLoggedIn() ) {
        	Intent data = new Intent();
        	// The "is_myprofile" flag and the "model" entry are the same keys that
        	// UserListController reads from its intent and map.
        	data.putExtra( "is_myprofile", true );
        	HashMap< String,Object > userInfo = new HashMap< String,Object >(); 
            userInfo.put( "model", LoginManager.getCurrentUser() );
            UserProfileController  controller = new UserProfileController( AppContext.getContext(), data, userInfo );
            setController( controller, null, null );
        } else {
            LoginSettings settings = new LoginSettings();
            settings.fromDirect = false;
            settings.host = this;
            BaseController controller = ErrorHandler.createLoginController( settings );
            
            setController( controller, null, null );
        }
	}

	@Override
	public void update(Observable observable, Object data) {
	    // The instanceof test already rejects null, and both notification names lead to the same
	    // action.
	    if(data != null && data instanceof Notification) {
	        Notification notification = ( Notification )data;
	        if( notification.isNamed( "com.elmetia.notification.account.loginorregister.finish" ) ) {
	            startRoute();
	        } else if(notification.isNamed( "elmetia.notification.account.logout" ) ) {
	            startRoute();
	        }
	    }
    }
}
