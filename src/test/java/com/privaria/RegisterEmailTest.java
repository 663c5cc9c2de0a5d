package com.privaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.testing.StandInCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The mail-account API (HTTPS, stand-in HttpServices) from the e-mail login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterEmailTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void newAccountRegisteredByEmailLogsIn() throws Exception {
        // The two flows that end in a cloud login start the app first; the refusal tests build the
        // address screen on its own.
        cloud.startApp();
        LoginEmailActivity login = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();
        login.findViewById(R.id.login_email_register).performClick();
        RegisterEmailActivity register = next(login, RegisterEmailActivity.class);
        // Agrees to the policy dialog that the register flow shows when it opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_policy_agree).performClick();

        RegisterConfirmActivity confirm = submitEmail(register, "carl@home.example");
        // The code-and-password screen ends by reopening login, which confirm() checks has the
        // address filled in.
        LoginEmailActivity loginAgain = confirm(confirm, "carl@home.example", "carl-secret");

        logIn(loginAgain, "carl-secret");
    }

    @Test
    public void resetPasswordLogsInWithTheNewOne() throws Exception {
        cloud.startApp();
        LoginEmailActivity login = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();
        // The forgotten-password link opens the same address screen, but here no policy dialog is
        // answered.
        login.findViewById(R.id.login_email_forget).performClick();
        RegisterEmailActivity register = next(login, RegisterEmailActivity.class);

        RegisterConfirmActivity confirm = submitEmail(register, "ben@home.example");
        LoginEmailActivity loginAgain = confirm(confirm, "ben@home.example", "ben-new-secret");

        logIn(loginAgain, "ben-new-secret");
    }

    @Test
    public void registeredEmailCannotRegisterAndUnknownEmailCannotReset() throws Exception {
        RegisterEmailActivity register = registerScreen(1);
        submit(register, "anna@home.example");
        waitForAlert(register.getString(R.string.email_is_already_exist));

        RegisterEmailActivity reset = registerScreen(2);
        submit(reset, "nobody@home.example");
        waitForAlert(reset.getString(R.string.email_not_exist));
    }

    @Test
    public void malformedEmailIsRefusedOnTheScreen() throws Exception {
        RegisterEmailActivity reset = registerScreen(2);
        // Has no "@", so the screen's own check refuses it before any request.
        submit(reset, "ben.home.example");
        // Runs the posted work so the toast exists when getLatestToast() is read.
        ShadowLooper.idleMainLooper();

        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(reset.getString(R.string.email_is_wrong), toast.getText().toString());
        // A local refusal keeps the screen open and starts nothing.
        assertFalse(reset.isFinishing());
        assertNull(Shadows.shadowOf(reset).getNextStartedActivity());
    }

    /** As LoginEmailActivity opens it. */
    private static RegisterEmailActivity registerScreen(int actionType) {
        // The action_type extra picks register or reset, as the tests above use it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterEmailActivity.class);
        intent.putExtra("action_type", actionType);
        return Robolectric.buildActivity(RegisterEmailActivity.class, intent).setup().get();
    }

    private static void submit(RegisterEmailActivity register, String email) {
        ((EditText) register.findViewById(R.id.register_ed_email_address)).setText(email);
        // The identify button submits the typed address.
        register.findViewById(R.id.register_tv_identify).performClick();
    }

    private RegisterConfirmActivity submitEmail(RegisterEmailActivity register, String email) throws Exception {
        submit(register, email);
        return next(register, RegisterConfirmActivity.class);
    }

    /** Enters the code the stand-in mailed and the new password. */
    private LoginEmailActivity confirm(RegisterConfirmActivity confirm, String email, String password) throws Exception {
        ((EditText) confirm.findViewById(R.id.register_confirm_code))
                .setText(cloud.server.httpServices.verificationCode(email));
        ((EditText) confirm.findViewById(R.id.register_confirm_password)).setText(password);
        // Submitting the code and password must lead back to the login screen.
        confirm.findViewById(R.id.register_confirm_submit).performClick();
        LoginEmailActivity login = next(confirm, LoginEmailActivity.class);
        // The login screen comes back with the confirmed address already typed in.
        assertEquals(email, ((EditText) login.findViewById(R.id.login_email_address)).getText().toString());
        return login;
    }

    /** The screen closes once the cloud accepts the login. */
    private static void logIn(LoginEmailActivity login, String password) throws Exception {
        ((EditText) login.findViewById(R.id.login_email_password)).setText(password);
        login.findViewById(R.id.login_email_submit).performClick();
        // isFinishing() turns true only once the cloud has accepted the login; waitFor gives up
        // after its limit of 20.
        StandInCloud.waitFor("the cloud login", 20, login::isFinishing);
    }

    private static void waitForAlert(String message) throws Exception {
        // Polls until the latest alert is showing with exactly this message; a hidden dialog or
        // one with other text does not count.
        StandInCloud.waitFor("the alert " + message, 10, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing()
                    && message.equals(Shadows.shadowOf(dialog).getMessage().toString());
        });
    }

    /** Waits for from to start an activity of the type, then starts it as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // A one-element array lets the lambda hand the matching intent out, since a local it
        // captures must be effectively final.
        Intent[] started = new Intent[1];
        StandInCloud.waitFor(type.getSimpleName(), 10, () -> {
            // Each call takes the next recorded intent off the queue, so intents for other screens
            // are dropped while polling.
            started[0] = Shadows.shadowOf(from).getNextStartedActivity();
            return started[0] != null && started[0].getComponent() != null
                    && type.getName().equals(started[0].getComponent().getClassName());
        });
        // Built from the exact recorded intent, so its extras (such as the address) reach the new
        // screen.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }
}
