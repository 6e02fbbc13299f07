package net.evnelix.mobile;

import android.widget.EditText;

import java.util.function.Consumer;

/**
 * Deferred call to PreviewActivity.createRole, holding the arguments as they were when
 * the runnable was built.
 */
public final class PreviewRegisterRunnable implements Runnable {
    public final PreviewActivity activity;
    public final String name;
    public final int first;
    public final int second;
    public final int third;
    public final int fourth;
    public final String label;
    public final PreviewActivity.LoginServer server;
    public final String host;
    public final String token;
    public final boolean secure;
    public final boolean remember;
    public final EditText field;
    /**
     * Raw Consumer, so the value type handed to it is whatever createRole supplies.
     */
    public final Consumer callback;

    public PreviewRegisterRunnable(PreviewActivity activity, String name, int first, int second, int third, int fourth, String label, PreviewActivity.LoginServer server, String host, String token, boolean secure, boolean remember, EditText field, Consumer callback) {
        this.activity = activity;
        this.name = name;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.label = label;
        this.server = server;
        this.host = host;
        this.token = token;
        this.secure = secure;
        this.remember = remember;
        this.field = field;
        this.callback = callback;
    }

    /**
     * Argument order must match createRole exactly, since several neighbouring parameters
     * share a type and a swap would still compile.
     */
    @Override
    public void run() {
        activity.createRole(name, first, second, third, fourth, label, server, host, token, secure, remember, field, callback);
    }
}
