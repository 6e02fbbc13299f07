package net.evnelix.mobile;

import android.widget.EditText;

import java.util.function.Consumer;

/**
 * Deferred call to PreviewActivity.createRole, holding the arguments as they were when
 * the runnable was built.
 */
public final class PreviewRegisterRunnable implements Runnable {
    public final PreviewActivity activity;
    public final String roleName;
    public final int faction;
    public final int gender;
    public final int nativePlace;
    public final int loginGeneration;
    public final String host;
    public final PreviewActivity.LoginServer server;
    public final String user;
    public final String pass;
    public final boolean keep;
    public final boolean auto;
    public final EditText password;
    /**
     * Raw Consumer, so the value type handed to it is whatever createRole supplies.
     */
    public final Consumer callback;

    public PreviewRegisterRunnable(PreviewActivity activity, String roleName, int faction, int gender, int nativePlace, int loginGeneration, String host, PreviewActivity.LoginServer server, String user, String pass, boolean keep, boolean auto, EditText password, Consumer callback) {
        this.activity = activity;
        this.roleName = roleName;
        this.faction = faction;
        this.gender = gender;
        this.nativePlace = nativePlace;
        this.loginGeneration = loginGeneration;
        this.host = host;
        this.server = server;
        this.user = user;
        this.pass = pass;
        this.keep = keep;
        this.auto = auto;
        this.password = password;
        this.callback = callback;
    }

    /**
     * Argument order must match createRole exactly, since several neighbouring parameters
     * share a type and a swap would still compile.
     */
    @Override
    public void run() {
        activity.createRole(roleName, faction, gender, nativePlace, loginGeneration, host, server, user, pass, keep, auto, password, callback);
    }
}
