package net.evnelix.mobile;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Runnable that carries a login request and its form widgets so a call to
 * PreviewActivity.requestLogin can be posted or scheduled later. Every argument is captured once
 * at construction and passed through unchanged.
 */
public final class PreviewLoginRunnable implements Runnable {
    public final PreviewActivity activity;
    public final String user, secret, host;
    public final int port;
    public final TextView statusView;
    public final Button loginButton;
    /**
     * The array reference is shared, not copied, so writes the activity makes to it stay visible
     * to whoever else holds it.
     */
    public final int[] values;
    public final PreviewActivity.LoginServer server;
    public final String label;
    public final boolean secure, remember;
    public final EditText hostField;
    public final FrameLayout container;
    public final Spinner spinner;
    public final EditText portField;
    public final CheckBox secureBox, rememberBox;
    public final int mode;
    public final LinearLayout formLayout;

    public PreviewLoginRunnable(PreviewActivity activity, String user, String secret, String host, int port, TextView statusView, Button loginButton, int[] values, PreviewActivity.LoginServer server, String label, boolean secure, boolean remember, EditText hostField, FrameLayout container, Spinner spinner, EditText portField, CheckBox secureBox, CheckBox rememberBox, int mode, LinearLayout formLayout) {
        this.activity = activity;
        this.user = user;
        this.secret = secret;
        this.host = host;
        this.port = port;
        this.statusView = statusView;
        this.loginButton = loginButton;
        this.values = values;
        this.server = server;
        this.label = label;
        this.secure = secure;
        this.remember = remember;
        this.hostField = hostField;
        this.container = container;
        this.spinner = spinner;
        this.portField = portField;
        this.secureBox = secureBox;
        this.rememberBox = rememberBox;
        this.mode = mode;
        this.formLayout = formLayout;
    }

    /**
     * Forwards every captured field in constructor order. A new parameter on requestLogin must be
     * added here and in the constructor in the same position.
     */
    @Override
    public void run() {
        activity.requestLogin(user, secret, host, port, statusView, loginButton, values, server, label, secure, remember, hostField, container, spinner, portField, secureBox, rememberBox, mode, formLayout);
    }
}
