package net.evnelix.mobile;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

/**
 * Deferred call to PreviewActivity.submitLogin with the server list and the form widgets it fills
 * in.
 */
public final class PreviewServerRunnable implements Runnable {
    public final PreviewActivity activity;
    /**
     * Raw List kept by reference. Changes made to it before run() executes are seen by
     * submitLogin.
     */
    public final List servers;
    public final Spinner spinner;
    public final EditText hostField, portField;
    public final TextView statusView;
    public final int[] values;
    public final CheckBox secureBox, rememberBox;
    public final LinearLayout formLayout;
    public final Button loginButton;
    public final int mode;
    public final FrameLayout container;

    public PreviewServerRunnable(PreviewActivity activity, List servers, Spinner spinner, EditText hostField, EditText portField, TextView statusView, int[] values, CheckBox secureBox, CheckBox rememberBox, LinearLayout formLayout, Button loginButton, int mode, FrameLayout container) {
        this.activity = activity;
        this.servers = servers;
        this.spinner = spinner;
        this.hostField = hostField;
        this.portField = portField;
        this.statusView = statusView;
        this.values = values;
        this.secureBox = secureBox;
        this.rememberBox = rememberBox;
        this.formLayout = formLayout;
        this.loginButton = loginButton;
        this.mode = mode;
        this.container = container;
    }

    /**
     * Passes the fields straight through. The two EditText fields and the two CheckBox fields are
     * easy to swap without a compile error.
     */
    @Override
    public void run() {
        activity.submitLogin(servers, spinner, hostField, portField, statusView, values, secureBox, rememberBox, formLayout, loginButton, mode, container);
    }
}
