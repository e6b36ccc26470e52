/*
 * Shows the installed app version and the loaded reference data version, and fetches a Firebase
 * messaging token in the background, showing a shortened form that copies the full token when
 * tapped. Image buttons open web pages in the browser, a checkbox reads and writes the sound
 * setting kept by the application's NotificationUtil, one button pushes SubscriptionFragment onto
 * the back stack, and another clears stored credentials and then tells the host through
 * AboutFragmentListener. onCreate fetches NotificationUtil before onViewCreated reads it, and the
 * host must call setListener before the clear-login button is pressed.
 */
package ch.solvitra.android.controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import ch.solvitra.android.R;
import ch.solvitra.android.SBAApplication;
import ch.solvitra.android.refdata.RefDataAccess;
import ch.solvitra.android.util.CredentialManager;
import ch.solvitra.android.util.NotificationUtil;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class AboutFragment extends RoboFragment {

    @InjectView(R.id.app_version)
    private TextView appVersion;

    @InjectView(R.id.refdata_version)
    private TextView refdataVersion;

    @InjectView(R.id.fcm_token)
    private TextView fcmTokenText;

    /**
     * Full token kept from onSuccess; the text view shows only a shortened form, and
     * copyFCMTokenToClipboard copies this field.
     */
    private String fcmToken;

    @InjectView(R.id.clear_login)
    private Button clearLoginDataButton;

    @InjectView(R.id.enable_sounds)
    private CheckBox enableSoundsCheckBox;

    @InjectView(R.id.show_subscription)
    private Button showSubscriptionButton;

    @Inject
    private CredentialManager credentialManager;

    @InjectView(R.id.sba_link)
    private ImageButton sbaButton;

    @InjectView(R.id.chclub300_link)
    private ImageButton chclub300Button;

    @InjectView(R.id.se_link)
    private ImageButton seButton;

    @Inject
    private RefDataAccess refData;

    /**
     * Taken from the application in onCreate rather than injected, so it is set before
     * onViewCreated wires the sound checkbox.
     */
    private NotificationUtil notificationUtil;

    /**
     * Called directly in onClearLogin with no null check, so the host must set it before the
     * clear-login button can be pressed.
     */
    private AboutFragmentListener listener;

    public interface AboutFragmentListener {
        void onClearLogin();
    }

    public void setListener(AboutFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        seButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
                launchBrowser.setData(Uri.parse("https://www.studio.example/"));
                startActivity(launchBrowser);
            }
        });

        sbaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
                launchBrowser.setData(Uri.parse("http://www.sightings.example/"));
                startActivity(launchBrowser);
            }
        });

        chclub300Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
                launchBrowser.setData(Uri.parse("http://www.partner.example/"));
                startActivity(launchBrowser);
            }
        });

        // The listener is attached before setChecked, so restoring a stored true value fires it
        // once and writes that same value back.
        enableSoundsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notificationUtil.setEnableSounds(isChecked);
            }
        });
        enableSoundsCheckBox.setChecked(notificationUtil.isEnableSounds());

        showSubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowSubscription();
            }
        });

        clearLoginDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearLogin();
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The cast requires the hosting application to be an SBAApplication.
        notificationUtil = ((SBAApplication)getActivity().getApplication()).getNotificationUtil();

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without this the fragment never receives the action bar home item in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // If the package lookup throws, the rest of the try block is skipped: neither version
            // text is set and no token is fetched.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

            appVersion.setText(getString(R.string.app_version_fmt, pInfo.versionName));
            refdataVersion.setText(getString(R.string.refdata_version_fmt, refData.getRefData().getVersion()));

            // call() runs away from the UI thread; its result then goes to onSuccess, or a thrown
            // exception to onException, and both of these update views.
            new RoboAsyncTask<String>(getActivity()) {
                @Override
                public String call() throws Exception {
                    return FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    // On failure no click listener is attached, so the placeholder text cannot be
                    // copied.
                    fcmTokenText.setText(R.string.fcm_no_token);
                }

                @Override
                protected void onSuccess(String fcmToken) throws Exception {
                    AboutFragment.this.fcmToken = fcmToken;

                    // The token is capped at 20 characters and "..." is always appended. A
                    // 150-character token shows its first 20 characters plus "...", a 12-character
                    // token shows all 12 plus "...", and an empty token shows just "...".
                    int numOfFCMTokenChars = fcmToken.length() <= 20 ? fcmToken.length() : 20;
                    String fcmTokenFirst20Chars = fcmToken.substring(0, numOfFCMTokenChars) + "...";
                    fcmTokenText.setText(fcmTokenFirst20Chars);
                    fcmTokenText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            copyFCMTokenToClipboard();
                        }
                    });
                }
            }.execute();
        } catch (PackageManager.NameNotFoundException e) {
            Ln.e(e, "Error determining app or refdata version");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow pops this fragment off the back stack instead of finishing the activity.
        switch(item.getItemId()) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stored credentials are cleared before the host is notified, so the host already sees them
     * gone when it reacts.
     */
    private void onClearLogin() {
        credentialManager.clearStoredCredentials();
        listener.onClearLogin();
    }

    private void onShowSubscription() {
        SubscriptionFragment subscriptionFragment = new SubscriptionFragment();
        // Added to the back stack under "about", so Back returns to this screen.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, subscriptionFragment)
                .addToBackStack("about")
                .commit();
    }

    /**
     * Copies the full token held in fcmToken, not the shortened text shown in the view.
     */
    private void copyFCMTokenToClipboard() {
        if (fcmTokenText != null) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip =  ClipData.newPlainText("FCM Token", fcmToken);
            clipboard.setPrimaryClip(clip);

           Toast.makeText(getActivity(), getString(R.string.fcm_token_copied_to_clipboard), Toast.LENGTH_SHORT).show();
        }
    }
}
