/*
 * Collects a username, password and email, registers the account over HTTP on a background task,
 * and finishes with the new token, the profile and any requested tracking events as its result.
 * onCreate reads the optional tracking queries from the launching intent and binds the views. A
 * register click starts a single RegisterTask, which clears old warnings and then calls register,
 * the tracking reports and the profile, in that order, because the later calls need the returned
 * token. A taken username shows clickable suggestions and a taken email marks the email field;
 * taskRegister is cleared when a task ends so another attempt can start.
 */
package com.jaldatec.game.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldatec.game.sdk.core.data.SquarTrackingEvent;
import com.jaldatec.game.sdk.core.data.SquarUser;
import com.jaldatec.game.sdk.core.data.SquarUserToken;
import com.jaldatec.game.sdk.core.service.http.SquarGameHttpService;
import com.jaldatec.game.sdk.core.service.http.exception.TakenSquarException;
import com.jaldatec.game.sdk.core.service.tracking.SquarTrackingReportQuery;
import com.jaldatec.game.sdk.utils.IntentUtils;
import com.jaldatec.game.sdk.utils.LanguageUtils;
import com.jaldatec.game.sdk.utils.ToastUtils;
import com.jaldatec.game.sdk.utils.UserAwareAsyncTask;
import com.jaldatec.game.sdk.utils.UserValidation;

import java.util.ArrayList;

public class RegisterActivity extends BaseActivity {
    
    private static final String TAG = "squar.Register";

    // Service
    private SquarGameHttpService squarGameService;

    // Data
    private Parcelable[] trackingReportQueries;
    
    // UI
    private EditText editUsername, editPassword, editEmail;

    /**
     * The suggestion view currently marked selected, so a new pick can unselect it and only one
     * suggestion looks selected at a time.
     */
    private View previousSelectedUsername;

    // Tasks
    private RegisterTask taskRegister;

    private View viewTakenWarning;

    private LinearLayout viewUsernameSuggestionsContainer;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Null when the activity was started without queries; RegisterTask then skips the tracking
        // calls and returns no events.
        trackingReportQueries = getIntent() == null ? null : getIntent().getParcelableArrayExtra(SquarApp.EXTRA_TRACKING_REPORT_QUERIES);
        
        setContentView(R.layout.activity_register);
        
        // Services
        squarGameService = new SquarGameHttpService();
        
        // UI
        editUsername = (EditText) findViewById(R.id.register_username);
        editPassword = (EditText) findViewById(R.id.register_password);
        editEmail = (EditText) findViewById(R.id.register_email);
        viewTakenWarning = findViewById(R.id.register_username_taken);
        viewUsernameSuggestionsContainer = (LinearLayout) findViewById(R.id.register_username_suggestions);
    }
    
    @Override
    public boolean hideKeyboardByDefault() {
        return false;
    }
    
    public void onRegisterClicked(View v) {
        // The checks short-circuit from left to right, so validation stops at the first invalid
        // field. The running-task check comes last, so a second click during a registration still
        // validates the fields but starts nothing.
        if (UserValidation.isUsername(editUsername) && UserValidation.isPassword(editPassword, null) && UserValidation.isEmail(editEmail) && taskRegister == null) {
            taskRegister = new RegisterTask(this, editUsername.getText().toString(), editPassword.getText().toString(), editEmail.getText().toString());
            taskRegister.execute();
        }
    }
    
    void warningUsernameTaken(TakenSquarException e) {
        // Old suggestions are removed first so that repeated username failures don't stack lists.
        viewUsernameSuggestionsContainer.removeAllViews();
        
        viewTakenWarning.setVisibility(View.VISIBLE);
        // With no suggestions the container keeps the visibility it had; after
        // hideUsernameTakenWarnings that is GONE, so only the warning shows.
        if (e.getExtra() != null && !e.getExtra().isEmpty()) {
            viewUsernameSuggestionsContainer.setVisibility(View.VISIBLE);
            
            for (final String suggestion : e.getExtra()) {
                final View suggestionView = createSuggestionItemView(suggestion);
                viewUsernameSuggestionsContainer.addView(suggestionView);
                suggestionView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        editUsername.setText(suggestion);
                        UserValidation.isUsername(editUsername); // To clear warnings, nothing more
                        if (previousSelectedUsername != null) {
                            previousSelectedUsername.setSelected(false);
                        }
                        suggestionView.setSelected(true);
                        previousSelectedUsername = suggestionView;
                    }
                });
                
            }
            
        }
    }
    
    void hideUsernameTakenWarnings() {
        viewTakenWarning.setVisibility(View.GONE);
        viewUsernameSuggestionsContainer.setVisibility(View.GONE);
    }
    
    View createSuggestionItemView(String suggestion) {
        View suggestionView = getLayoutInflater().inflate(R.layout.suggested_username_item, null);
        TextView txtSuggested = (TextView) suggestionView.findViewById(R.id.suggested_text);
        txtSuggested.setText(suggestion);
        return LanguageUtils.supportBurmese(suggestionView);
    }
    
    class RegisterTask extends UserAwareAsyncTask<RegisterResult> {
        
        String username, password, email;
        
        public RegisterTask(Activity activity, String username, String password, String email) {
            // The strings come from the enclosing activity; null is passed as the third argument,
            // and the last argument is the generic failure text.
            super(activity, getString(R.string.register_progress), null, getString(R.string.global_failed));
            this.username = username;
            this.password = password;
            this.email = email;
        }
        
        @Override
        protected void onPreExecute() throws Exception {
            super.onPreExecute();
            // Hides the previous attempt's warning and suggestions before the new request, so
            // stale suggestions never sit beside a new result.
            hideUsernameTakenWarnings();
        }
        
        @Override
        public RegisterResult call() throws Exception {
            RegisterResult result = new RegisterResult();
            
            // A failure here ends the task before any tracking or profile call, and a
            // TakenSquarException reaches onThrowable.
            result.squarUserToken = squarGameService.register(username, password, null, email, null);
            if (trackingReportQueries != null) {
                ArrayList<SquarTrackingEvent> events = new ArrayList<SquarTrackingEvent>();
                for (Parcelable p : trackingReportQueries) {
                    // Only SquarTrackingReportQuery items are queried and any other Parcelable in
                    // the array is skipped; events from all queries go into one list in array
                    // order.
                    if (p instanceof SquarTrackingReportQuery) {
                        events.addAll(squarGameService.getTrackingReport(result.squarUserToken, (SquarTrackingReportQuery) p));
                    }
                }
                result.squarTrackingEvents = events;
                
            }
            result.squarUser = squarGameService.getProfile(result.squarUserToken);
            
            return result;
        }
        
        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
            // Clearing the reference here, after success or failure, is what lets
            // onRegisterClicked start another attempt.
            taskRegister = null;
        }
        
        @Override
        protected void onThrowable(Throwable error) throws RuntimeException {
            super.onThrowable(error);
            if (error instanceof TakenSquarException) {
                TakenSquarException takenEx = (TakenSquarException) error;
                // The field name is matched ignoring case; a taken value on any other field gets
                // only the base class handling.
                if ("username".equalsIgnoreCase(takenEx.getField())) {
                    warningUsernameTaken(takenEx);
                } else if ("email".equalsIgnoreCase(takenEx.getField())) {
                    ToastUtils.showLongToast(RegisterActivity.this, R.string.error_email_taken);
                    editEmail.setError(getString(R.string.error_email_taken));
                }
            }
            
        }
        
        @Override
        protected void onSuccess(RegisterResult data) throws Exception {
            super.onSuccess(data);
            // Returns RESULT_OK with the token, user and events under the SquarApp keys; the
            // events entry is null when no queries were passed.
            IntentUtils.finish(RegisterActivity.this, Activity.RESULT_OK, null, SquarApp.EXTRA_TOKEN, data.squarUserToken, SquarApp.EXTRA_USER, data.squarUser, SquarApp.EXTRA_TRACKING_EVENTS, data.squarTrackingEvents);
        }
    }
    
    /**
     * Carries the three results from the background call to onSuccess.
     */
    static class RegisterResult {
        SquarUserToken squarUserToken;
        SquarUser squarUser;
        ArrayList<SquarTrackingEvent> squarTrackingEvents;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a registration still running when the activity goes away and drops the
        // reference.
        if (taskRegister != null) {
            taskRegister.cancel(true);
            taskRegister = null;
        }
    }
    
}
