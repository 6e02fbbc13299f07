/*
 * Packages a call to PreviewActivity.submitLogin so it can run later, for example when posted to a
 * handler or the UI thread. The constructor stores each argument in a public final field, and
 * run() hands them back in the same order, so the call works on the server list, widgets and login
 * generation captured at construction.
 */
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
    public final EditText account, password;
    public final TextView status;
    public final int[] roleSession;
    public final CheckBox remember, automatic;
    public final LinearLayout roleBox;
    public final Button enter;
    public final int loginGeneration;
    public final FrameLayout root;

    public PreviewServerRunnable(PreviewActivity activity, List servers, Spinner spinner, EditText account, EditText password, TextView status, int[] roleSession, CheckBox remember, CheckBox automatic, LinearLayout roleBox, Button enter, int loginGeneration, FrameLayout root) {
        this.activity = activity;
        this.servers = servers;
        this.spinner = spinner;
        this.account = account;
        this.password = password;
        this.status = status;
        this.roleSession = roleSession;
        this.remember = remember;
        this.automatic = automatic;
        this.roleBox = roleBox;
        this.enter = enter;
        this.loginGeneration = loginGeneration;
        this.root = root;
    }

    @Override
    public void run() {
        // The account and password fields are both EditText, and remember and automatic are both
        // CheckBox, so swapping either pair here would still compile but would send values to the
        // wrong widgets.
        activity.submitLogin(servers, spinner, account, password, status, roleSession, remember, automatic, roleBox, enter, loginGeneration, root);
    }
}
