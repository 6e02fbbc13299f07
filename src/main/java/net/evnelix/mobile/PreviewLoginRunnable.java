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
    public final String host, user, digest;
    public final int loginGeneration;
    public final TextView status;
    public final Button enter;
    /**
     * The array reference is shared, not copied, so writes the activity makes to it stay visible
     * to whoever else holds it.
     */
    public final int[] roleSession;
    public final PreviewActivity.LoginServer server;
    public final String pass;
    public final boolean keep, auto;
    public final EditText password;
    public final FrameLayout root;
    public final Spinner spinner;
    public final EditText account;
    public final CheckBox remember, automatic;
    public final int session;
    public final LinearLayout roleBox;

    public PreviewLoginRunnable(PreviewActivity activity, String host, String user, String digest, int loginGeneration, TextView status, Button enter, int[] roleSession, PreviewActivity.LoginServer server, String pass, boolean keep, boolean auto, EditText password, FrameLayout root, Spinner spinner, EditText account, CheckBox remember, CheckBox automatic, int session, LinearLayout roleBox) {
        this.activity = activity;
        this.host = host;
        this.user = user;
        this.digest = digest;
        this.loginGeneration = loginGeneration;
        this.status = status;
        this.enter = enter;
        this.roleSession = roleSession;
        this.server = server;
        this.pass = pass;
        this.keep = keep;
        this.auto = auto;
        this.password = password;
        this.root = root;
        this.spinner = spinner;
        this.account = account;
        this.remember = remember;
        this.automatic = automatic;
        this.session = session;
        this.roleBox = roleBox;
    }

    /**
     * Forwards every captured field in constructor order. A new parameter on requestLogin must be
     * added here and in the constructor in the same position.
     */
    @Override
    public void run() {
        activity.requestLogin(host, user, digest, loginGeneration, status, enter, roleSession, server, pass, keep, auto, password, root, spinner, account, remember, automatic, session, roleBox);
    }
}
