/*
 * Drives a single-screen editor for one account attribute, chosen by the intent's "type" extra: 0
 * changes the password, 1 the nickname, 2 binds an email and 3 sets a password. initViews hides
 * every widget. setupMode then runs the matching setup method, which reveals the needed fields and
 * attaches a submit handler, and afterwards calls applyInputRules to tie field rules to the submit
 * button. Each submit handler validates the input with toasts, sends the request through
 * AccountApi and registers its tag. On success it writes the returned values into the logged-in
 * user, saves it and closes the screen.
 */
package com.elmetia.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.DensityUtils;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KTError;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.Tools;
import com.elmetia.validation.ConditionHandler;
import com.elmetia.validation.FieldCondition;
import com.elmetia.validation.InputRules;
import com.elmetia.validation.LengthRule;

public class AccountEditController extends BaseController {

    /**
     * The current user, captured at construction. The nickname, email and set-password handlers
     * copy it as the base of each update request.
     */
    private UserProfile loginUser;

    private EditText inputField,  confirmField;

    private TextView submitButton;

    private TextView statusView;

    private int editMode;

    private View dividerView;

    public AccountEditController( Context context, Intent data ) {
        super( context, true );
        // A missing extra gives 0, which is the change-password mode.
        editMode = data.getIntExtra( "type", 0 );
        loginUser = LoginManager.getCurrentUser();
    }

    @Override
    protected int getLayoutId() {
    	return R.layout.account_edit;
    }

    @Override
    protected void onViewCreated( Context context, View view ) {
        super.onViewCreated( context, view );
        // initViews must run first, because setupMode and applyInputRules use the fields it looks
        // up and rely on everything starting hidden.
        initViews(view);
        setupMode();
    }

    @Override
    public void onDestroy( Context context ) {
        super.onDestroy( context );
    }

    public void initViews(View view) {
    	inputField = (EditText) view.findViewById( R.id.account_edit_input );
    	confirmField = (EditText) view.findViewById( R.id.account_edit_confirm );
    	submitButton = (TextView) view.findViewById( R.id.account_edit_submit );
    	statusView = (TextView) view.findViewById( R.id.account_edit_tip );
    	dividerView = view.findViewById( R.id.account_edit_divider );
    	// Every widget starts GONE so each mode shows only its own. applyInputRules later reads
    	// confirmField's visibility to decide whether that field needs a rule.
    	submitButton.setVisibility( View.GONE );
    	dividerView.setVisibility(View.GONE);
        statusView.setVisibility( View.GONE );
        inputField.setVisibility(View.GONE);
        confirmField.setVisibility(View.GONE);
    }

    public void setupNicknameMode() {
    	final Context context = getContext();
    	    inputField.setVisibility( View.VISIBLE );
    	    statusView.setVisibility( View.VISIBLE );
			statusView.setText( R.string.nickname_tip );
			setTitle( context.getString( R.string.change_nickname ) );
			String nickHintTemp = context.getString( R.string.nickname_hint );
			// The bounds 1 and 128 shown in the hint match the LengthRule that applyInputRules
			// adds for this mode.
			String nickHint = String.format( ToastUtil.toFormatString( nickHintTemp ), 1, 128 );
			inputField.setHint( nickHint );
			inputField.setText( loginUser.nickname );
			submitButton.setVisibility( View.VISIBLE );
			submitButton.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					DensityUtils.hideSoftInput( inputField );
					// Only emptiness is checked here; the 1 to 128 length limit comes from the
					// rule wired to the submit button.
					if ( isValidNickname( inputField.getText().toString() ) ) {
						// A copy is edited, so the held profile changes only inside the success
						// branch.
						UserProfile updatedUser = loginUser.copy();
						updatedUser.nickname = inputField.getText().toString();
						// Paired with the hideLoading at the start of the callback, which runs on
						// both success and failure.
						showLoading();
						int tag = AccountApi.updateProfile( updatedUser, new KTNetRequestListener() {
							
							@Override
							public void onNetRequestComplete( KTNetRequest request,
									boolean success, Object result, Object attch ) {
								hideLoading();
							    if ( success ) {
							        UserProfile user = (UserProfile) result;
							    	// This updates the field captured at construction. The local
							    	// variable on the next line shadows it and refers to the
							    	// LoginManager's current user, which is the one saved and
							    	// announced.
							    	loginUser.nickname = user.nickname;
							        UserProfile loginUser = LoginManager.getCurrentUser();
									if (loginUser != null) {
										loginUser.nickname = user.nickname;
										LoginManager.save(getContext());
										NotificationCenter.post("com.elmetia.notification.account.nickname.changed");
									}
							        ToastUtil.show( R.string.modify_success );
						            close( AppContext.getContext(), null, null );
							    }else {
							        ErrorHandler.handleError( attch );
							    }
							}
						});
						addRequestTag( tag );
					}
				}
			});
    }
 
    public void setupChangePasswordMode() {
    	final Activity context = (Activity)getContext();
    	setTitle( context.getString( R.string.change_password ) );
    	    inputField.setVisibility(View.VISIBLE);
        	confirmField.setVisibility(View.VISIBLE);
        	dividerView.setVisibility(View.VISIBLE); 
    		inputField.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
		    // The 18-character filter matches the upper bound that isValidPassword enforces. It is
		    // set on the old-password field only, so the new password's length is checked only on
		    // submit.
		    inputField.setFilters( new InputFilter[] { new InputFilter.LengthFilter( 18 ) } );
        	inputField.setHint( context.getString( R.string.old_password_hint ) );
        	confirmField.setHint( context.getString( R.string.new_password_hint ) );
        	submitButton.setVisibility( View.VISIBLE );
        	submitButton.setOnClickListener( new View.OnClickListener() {
        		
        		@Override
        		public void onClick( View v ) {
        			DensityUtils.hideSoftInput( getView() );
        			String oldPassword = inputField.getText().toString();
        			String newPassword = confirmField.getText().toString();
        			
        			// Each call toasts on failure. Because of &&, the new password is not checked
        			// when the old one already failed.
        			if ( isValidPassword(oldPassword)
        					&& isValidPassword(newPassword) ) {
                        // Identical passwords stop here with a toast and no request.
                        if (newPassword.equals(oldPassword)) {
                            ToastUtil.show( R.string.password_unchanged );
                            return;
                        }

        				int tag = AccountApi.changePassword( oldPassword, newPassword, new KTNetRequestListener() {
        					
        					@Override
        					public void onNetRequestComplete( KTNetRequest request, boolean success,
        							Object result, Object attch ) {
        						if ( success ) {
        							ToastUtil.show( R.string.modify_success );
        				            close( AppContext.getContext(), null, null );
        						}else {
        							ErrorHandler.handleError( attch );
        						}
        					}
        				});
        				addRequestTag( tag );
        			}
        		}
        	});
    }

    public void setupBindEmailMode() {
    	final Activity context = (Activity) getContext();
    	    setTitle( context.getString( R.string.email_title ) );
			inputField.setVisibility(View.VISIBLE);
			statusView.setVisibility( View.VISIBLE );
			// The notice shown depends on whether Tools.getPhoneNumber returns a value.
			if ( Tools.getPhoneNumber() != null ) {
				statusView.setText( R.string.email_notice );
			}else {
			  statusView.setText( R.string.email_tip );
			}
        	inputField.setHint( context.getString( R.string.email_hint ) );
        	// When passwordState is 0, the second field is shown as a password input, and its
        	// value is later sent along with the email; otherwise the password stays null.
        	if ( loginUser.passwordState == 0 ) {
        		confirmField.setVisibility( View.VISIBLE );
        		dividerView.setVisibility( View.VISIBLE );
        		String passHint = context.getString( R.string.password_hint );
        		confirmField.setHint( passHint );
        	}
        	submitButton.setVisibility( View.VISIBLE );
        	submitButton.setOnClickListener( new View.OnClickListener() {
        		
        		@Override
        		public void onClick( View v ) {
        			// The keyboard is hidden only if some view in the activity has focus.
        			if ( context.getCurrentFocus() != null ) 
        				DensityUtils.hideSoftInput( inputField );
        			if ( isValidEmail( inputField.getText().toString() ) ) {
        				String password = null;
        				if ( loginUser.passwordState == 0 ) {
        					// The password is checked only after the email passed, so a click
        					// produces at most one validation toast.
        					if ( !isValidPassword( confirmField.getText().toString() ) ) {
        						return ;
        					}
        					password = confirmField.getText().toString();
        				} 
    			        UserProfile updatedUser = loginUser.copy();
    			        updatedUser.email = inputField.getText().toString();
        				int tag = AccountApi.updateAccount( updatedUser, password, null, new KTNetRequestListener() {
        					
        					@Override
        					public void onNetRequestComplete( KTNetRequest request,
        							boolean success, Object result, Object attch ) {
        					    if ( success ) {
        					        UserProfile user = (UserProfile) result;
        					        
        					        UserProfile loginUser = LoginManager.getCurrentUser();
        					        // Email and passwordState are taken from the server's
        					        // response, not from the typed values, before the user is
        					        // saved.
        					        loginUser.email = user.email;
        					        loginUser.passwordState = user.passwordState;
        			                LoginManager.save( context );
        			                ToastUtil.show( R.string.modify_success );
        			                NotificationCenter.post(new Notification("elmetia.notification.account.email.bind"));
        			                close( AppContext.getContext(), null, null );
        					    }else {
        					        ErrorHandler.handleError(attch);
        					    }
        					}
        				});
        				addRequestTag( tag );
        			}
        		}
        		
        	});
      
    }

    
    public void setupSetPasswordMode() {
    	final Activity context = (Activity) this.getContext();
			setTitle( context.getString( R.string.change_password ) );
			inputField.setVisibility(View.VISIBLE);
			inputField.setHint( context.getString(R.string.new_password_hint ) );
			inputField.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
		    inputField.setFilters( new InputFilter[] { new InputFilter.LengthFilter( 18 ) } );
			submitButton.setVisibility( View.VISIBLE );
			submitButton.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					if ( context.getCurrentFocus() != null )
						DensityUtils.hideSoftInput( inputField );
					if ( isValidPassword( inputField.getText().toString() ) ) {
				        // The profile is sent unchanged; the new password travels as the separate
				        // password argument.
				        UserProfile updatedUser = loginUser.copy();
						int tag = AccountApi.updateAccount( updatedUser, inputField.getText().toString(), null, new KTNetRequestListener() {
							
							@Override
							public void onNetRequestComplete( KTNetRequest request, boolean success,
									Object result, Object attch ) {
							    if ( success ) {
							    	UserProfile user = (UserProfile) result;
							    	// As in nickname mode, both the field and the LoginManager's
							    	// current user are updated, but only the latter is saved and
							    	// announced.
							    	loginUser.passwordState = user.passwordState;
							        UserProfile loginUser = LoginManager.getCurrentUser();
									if (loginUser != null) {
										loginUser.passwordState = user.passwordState;
										LoginManager.save(getContext());
										NotificationCenter.post("com.elmetia.notification.account.password.set");
									}

							        ToastUtil.show( R.string.modify_success );
				                    close( AppContext.getContext(), null, null );
							    } else {
							        ErrorHandler.handleError( attch );
							    }
							}
						});
						addRequestTag( tag );
					}
				}
			});
    }
    
    private void setupMode() {
        // Unknown modes set up nothing and leave every widget hidden, but applyInputRules still
        // runs.
        if ( editMode == 0 ) {
            setupChangePasswordMode();
        } else if ( editMode == 1 ) {
            setupNicknameMode();
        } else if ( editMode == 2 ) {
            setupBindEmailMode();
        } else if ( editMode == 3 ) {
        	setupSetPasswordMode();
        }
        // Must follow the setup call, because it reads confirmField's visibility, which the chosen
        // mode has just set.
        applyInputRules( editMode );
    }
    
    private void applyInputRules( int state ) {
        // The handler wraps the submit button, and the conditions added below feed it.
        final ConditionHandler mConditionHandler = new ConditionHandler( submitButton );
        final FieldCondition condition = new FieldCondition( inputField );
        FieldCondition passwordCondition = null;
        // confirmField is visible in mode 0, and in mode 2 only when passwordState is 0, so
        // passwordCondition is null in every other case.
        if ( confirmField.getVisibility() == View.VISIBLE ) {
            passwordCondition = new FieldCondition( confirmField );
        }

        switch( state ) {
            case 0: {
            	ErrorHandler.addPasswordRule( condition );
            	// passwordCondition is non-null here because change-password mode always shows
            	// confirmField.
            	ErrorHandler.addPasswordRule( passwordCondition );
                mConditionHandler.addCondition( passwordCondition );
                break;
            }
            case 1: {
            	// Nickname length is 1 to 128, matching the hint built in setupNicknameMode.
            	LengthRule lengthRule = new LengthRule( 1, 128 );
                condition.addRule(lengthRule);
                break;
            }
            case 2: {
            	condition.addRule( InputRules.emailRule() );
                if ( passwordCondition != null ) {
                	ErrorHandler.addPasswordRule( passwordCondition );
                    mConditionHandler.addCondition( passwordCondition );
                }
                break;
            }
            case 3: {
            	// Set-password mode shows only the main field, so the password rule goes on it.
            	ErrorHandler.addPasswordRule( condition );
                break;
            }
            default: {
                break;
            }
        }

        // The main input is always a condition; refresh() sets the submit button's initial state
        // from current text.
        mConditionHandler.addCondition( condition );
        mConditionHandler.refresh();
    }

    private boolean isValidEmail( String email ) {
        boolean pass = false;
        if ( ToastUtil.isEmpty( email ) ) {
            ToastUtil.show( R.string.email_hint );
        } else if ( !email.matches( "^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$" ) ) {
            ToastUtil.show( R.string.email_invalid );
        } else {
            pass = true;
        }
        return pass;
    }
    
    private boolean isValidNickname(String nickname) {
        boolean pass = true;
        // Only empty input is rejected here; other limits come from the input rules.
        if ( ToastUtil.isEmpty( nickname ) ) {
            ToastUtil.show( R.string.nickname_hint );
            pass = false;
        }
         
        return pass;
    }

    private boolean isValidPassword( String password ) {
        boolean pass = false;
        Context context = this.getContext();
        // The outer test passes when the second field is shown or the text is non-empty; otherwise
        // the length message appears straight away. With the second field shown, even empty input
        // goes on to the length check.
        if ( ( confirmField != null && confirmField.getVisibility() != View.GONE ) || ( password != null && password.length() >= 1 ) ) {
            // The length, as measured by Tools.getTextLength, must be 6 to 18 inclusive, and then
            // only ASCII letters, digits and '_' are allowed. Example: "abc12" (5) fails on
            // length, "abc-123" fails on characters, and "abc_123" passes.
            if ( Tools.getTextLength( password ) <= 18 && Tools.getTextLength( password ) >= 6 ) {
                if ( !password.matches( "^[a-zA-Z0-9_]+$" ) ) {
                    ToastUtil.show( R.string.password_invalid_chars );
                } else {
                    pass = true;
                }
            } else {
                String temp = context.getString( R.string.password_length );
                ToastUtil.show( String.format( ToastUtil.toFormatString( temp ), 6, 18 ) );
            }
        } else {
            String temp = context.getString( R.string.password_length );
            ToastUtil.show( String.format( ToastUtil.toFormatString( temp ), 6, 18 ) );
        }
        return pass;
    }

    private void setTitle( String title ) {
	}
    
    @Override
    public void close( Context context, Animation inAnimation, Animation outAnimation ) {
        // Every success path closes through here, so the keyboard is hidden before the base close.
        DensityUtils.hideSoftInput( inputField );
        super.close( context, inAnimation, outAnimation );
    }

    @Override
    protected View createTitlebar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.showBack = true;
		
        // Modes 0 and 3 share the change-password title; any other mode leaves the title unset.
        if( editMode == 0 ) {
        	options.title = context.getString( R.string.change_password );
        } else if( editMode == 1 ) {
        	options.title = context.getString( R.string.change_nickname );
        } else if ( editMode == 2 ) {
        	options.title = context.getString( R.string.bind_email ); 
        } else if( editMode == 3 ) {
        	options.title = context.getString( R.string.change_password );
        }
        return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public int[] viewsHasClickEvent() {
		// No ids are listed because each setup method gives the submit button its own listener,
		// and onClick above is empty.
		return new int [] {};
	}
}
