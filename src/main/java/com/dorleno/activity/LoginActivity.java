/*
 * Runs the login screen: it shows a captcha image, checks the username, password and captcha
 * fields, sends the login request and reacts to the result event. A click on the login button runs
 * the validator; on success submitLogin shows a loading dialog and calls UserApi.login. The
 * outcome arrives later as a ResultEvent or LogoutEvent on the main thread, and each handler
 * dismisses that dialog. A successful login stores the username and token and moves on to
 * gesture-lock setup, while a failure reloads the captcha and marks the field that matches the
 * server error. The last username used is filled in from preferences.
 */
package com.dorleno.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorleno.R;
import com.dorleno.entity.ErrorResponseObject;
import com.dorleno.entity.ImageObject;
import com.dorleno.event.LogoutEvent;
import com.dorleno.event.ResultEvent;
import com.dorleno.fragment.ForgetPasswordFirstFragment;
import com.dorleno.fragment.RegisterFirstFragment;
import com.dorleno.fragment.base.LoadingDialogFragment;
import com.dorleno.guesturelock.LockSetupActivity;
import com.dorleno.init.AppApi;
import com.dorleno.init.UserApi;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.ImageCallback;
import com.dorleno.utils.ImageLoadTask;
import com.dorleno.utils.NetworkUtils;
import com.dorleno.utils.PrefUtils;
import com.dorleno.utils.ToastUtils;
import com.dorleno.utils.validation.ValidationRules;
import com.dorleno.view.TitleBar;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;

import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity implements View.OnClickListener, ImageCallback, Validator.ValidationListener {


    private static final Pattern USERNAME_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{4,12}");
    /**
     * Rules run by order: the password must be present, then pass the Password rule, then be 6 to
     * 16 characters long.
     */
    @Required(order = 1, messageResId = R.string.hint_edit_password)
    @TextRule(order = 3, minLength = 6, maxLength = 16, messageResId = R.string.hint_wrong_format)
    @Password(order = 2, messageResId= R.string.hint_edit_password)
    private EditText passwordEdit;

    private EditText usernameEdit;
    private TextView forgetPasswordView;
    private Button loginButton;
    private ImageView captchaImage;
    /**
     * The captcha must be present and exactly 5 characters long.
     */
    @Required(order = 4, messageResId = R.string.hint_edit_captcha)
    @TextRule(order = 5, minLength = 5, maxLength = 5, messageResId = R.string.hint_edit_captcha_length)
    private TextView captchaEdit;
    private Validator validator;
    public LoadingDialogFragment loadingFragment;
    private TitleBar mTitleBar;

    /**
     * Lets only one captcha load run at a time; it is cleared when a load starts and set again in
     * onImageLoaded.
     */
    private Boolean captchaReady = true;


    private void refreshCaptcha() {
        // A refresh asked for while a load is in flight is dropped, not queued, so two quick taps
        // on the image start only one load.
        if (captchaImage != null && captchaReady) {
            captchaReady = false;
            String captchaUrl = CommonUtils.getCaptchaUrl();
            captchaImage.setTag(captchaUrl);
            new ImageLoadTask(getApplicationContext(), this)
                    .execute(captchaUrl);
        }
    }


    private void initViews() {
        mTitleBar = (TitleBar) findViewById(R.id.title_bar);
        mTitleBar.showLeftRightTitle(R.string.cancel, R.string.login, R.string.register);
        mTitleBar.setLeftLayoutClickListener(this);
        mTitleBar.setRightLayoutClickListener(this);

        usernameEdit = (EditText) findViewById(R.id.edit_username);

        passwordEdit = (EditText) findViewById(R.id.edit_password);

        captchaEdit = (EditText) findViewById(R.id.edit_captcha);
        captchaImage = (ImageView) findViewById(R.id.img_captcha);
        // Starts the first captcha load as soon as the image view is found.
        this.refreshCaptcha();
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCaptcha();
            }
        });

        forgetPasswordView = (TextView) findViewById(R.id.forget_password);
        forgetPasswordView.setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.button_login);
        loginButton.setOnClickListener(this);


        // 读取用户名
        if (PrefUtils.getString(this, "pref_username") != null) {
            usernameEdit.setText(PrefUtils.getString(this, "pref_username"));
        }


        validator = new Validator(this);
        validator.setValidationListener(this);
        // Username rules are set in code rather than by annotation: any rules already held for the
        // field are cleared, then "required" and the email-or-phone format rule are added in that
        // order.
        validator.removeRulesFor(usernameEdit);
        validator.put(usernameEdit, Rules.required(getString(R.string.hint_edit_username), true));
        validator.put(usernameEdit, ValidationRules.emailOrPhoneRule(getResources().getString(R.string.hint_wrong_format)));

        AppApi appApi = new AppApi();
        appApi.checkSignature(getApplicationContext());


    }

    @Override
    public void onImageLoaded(ImageObject imageObject) {
        // Runs when ImageLoadTask finishes; setting captchaReady back to true lets the next
        // refresh start.
        captchaImage.setImageBitmap(imageObject.getBitmap());
        this.captchaReady = true;
    }

    public void submitLogin() {
        // With no network only a toast is shown; no dialog is opened, so there is none to dismiss.
        if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
            ToastUtils.showToast(getBaseContext(), R.string.network_error);
        } else {
            // Kept in a field so that both event handlers can dismiss this dialog when the result
            // arrives.
            loadingFragment = new LoadingDialogFragment();
            loadingFragment.show(getFragmentManager(), "LoadingFragment");
            new UserApi().login(getApplicationContext(), getUsername(), getPassword(), getCaptcha());
        }
    }

    /**
     * Each getter trims the field text, so "  abc " is sent as "abc".
     */
    public String getPassword() {
        return passwordEdit.getText().toString().trim();
    }

    public String getUsername() {
        return usernameEdit.getText().toString().trim();
    }

    public String getCaptcha() {
        return captchaEdit.getText().toString().trim();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The left title button returns to the main screen and closes login; the right title
            // button opens registration.
            case R.id.frame_title_left:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case R.id.button_login:
                // Results come back through onValidationFailed or onValidationSucceeded, and only
                // the latter sends the request.
                validator.validate();
                break;
            case R.id.forget_password:
                SharedFragmentActivity.startFragment(LoginActivity.this, ForgetPasswordFirstFragment.class, null);
                break;
            case R.id.frame_title_right:
                SharedFragmentActivity.startFragment(LoginActivity.this, RegisterFirstFragment.class, null);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.enableEventBus();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }


    /**
     * A logout event only closes the loading dialog.
     */
    public void onEventMainThread(LogoutEvent event) {
        CommonUtils.dismissDialog(this.loadingFragment);
    }

    public void onEventMainThread(ResultEvent event) {
        CommonUtils.dismissDialog(this.loadingFragment);
        if (event.getSuccess()) {
            // The username is read again from the field, so the trimmed text that was submitted is
            // stored. The event message is saved as the mobile token, and the gesture-lock
            // preference is cleared before opening LockSetupActivity with a "login" extra.
            PrefUtils.putString(this, "pref_username", getUsername());
            PrefUtils.putString(this, "pref_mobile_token", event.getMessage());
            PrefUtils.putString(this, "haoli_gusture_lock", null);
            Intent intent = new Intent(LoginActivity.this, LockSetupActivity.class);
            intent.putExtra("login", "login");
            startActivity(intent);
            finish();
        } else {
            // Every failure loads a new captcha. A missing error becomes an empty
            // ErrorResponseObject, so that the checks below still run.
            refreshCaptcha();
            ErrorResponseObject errorResponseObject = event.getError() != null ? event.getError() : new ErrorResponseObject(null);
            // Only the first matching error is shown, checked in this order: captcha, unknown
            // account, locked account, few tries left, then a generic password error (also shown
            // when the failure has no readable errors).
            if (errorResponseObject.getCaptcha() != null) {
                CommonUtils.showError(getApplicationContext(), captchaEdit, R.string.hint_error_captcha);
            } else if (errorResponseObject.getUid() != null && errorResponseObject.getUid().equals("noexist")) {
                CommonUtils.showError(getApplicationContext(), usernameEdit, R.string.hint_error_uid_not_exist);
            } else if (errorResponseObject.getUid() != null && errorResponseObject.getUid().equals("islocked")) {
                CommonUtils.showError(getApplicationContext(), usernameEdit, R.string.hint_error_uid_is_locked);
            } else if (errorResponseObject.getPwdLeftTimes() != null && ((Integer) errorResponseObject.getPwdLeftTimes()) <= 3) {
                CommonUtils.showError(getApplicationContext(), passwordEdit, String.format(getString(R.string.hint_left_times), errorResponseObject.getPwdLeftTimes()));
            } else {
                CommonUtils.showError(getApplicationContext(), passwordEdit, R.string.hint_error_password);
            }
        }
    }


    @Override
    public void onValidationFailed(View view, Rule<?> rule) {
        String message = rule.getFailureMessage();
        // An EditText that fails gets focus and an inline error; any other view gets a short
        // toast.
        if (view instanceof EditText) {
            view.requestFocus();
            CommonUtils.showError(getApplicationContext(), view, message);
        } else {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onValidationSucceeded() {
        submitLogin();
    }


}
