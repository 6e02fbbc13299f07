/*
 * Shows a modal form that creates an account through an HTTP JSON service. On open it fetches the
 * registration config on a worker thread. The passwordMode it gets back decides whether the
 * password fields are shown and sent. Submitting checks the fields on the UI thread, then posts
 * them from another worker thread and reports back through OnRegistered. Each worker hands its
 * result to the UI thread, which first checks alive(), so a closed dialog or finished activity
 * ignores late replies.
 */
package net.evnelix.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.evnelix.mobile.preview.R;

import org.json.JSONException;
import org.json.JSONObject;

/** Dialog for creating an account on the login server. */
final class RegistrationView {
    /**
     * Receives the normalised account name, plus the typed password in mode 2 or an empty string
     * in mode 1.
     */
    interface OnRegistered { void complete(String username, String password); }
    final Activity activity;
    final Dialog dialog;
    final LinearLayout form;
    final EditText account, email, password, confirm;
    final TextView status;
    final Button submit;
    final OnRegistered callback;
    /** 0 until the server config is loaded; 1 = password is mailed, 2 = user picks the password. */
    int mode;

    /**
     * Each call builds a fresh dialog, so no form state carries over from an earlier registration.
     */
    static void show(Activity activity, OnRegistered callback) { new RegistrationView(activity, callback).open(); }

    RegistrationView(Activity activity, OnRegistered callback) {
        this.callback = callback;
        mode = 0;
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(26), dp(18), dp(26), dp(20));
        form.setBackground(LoginTheme.shape(form, 0xf21a3033, 0xf509151b, 0xff8f8157, 16));
        TextView title = new TextView(activity);
        title.setText("Đăng ký tài khoản");
        title.setTextColor(0xffe5c783);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        title.setShadowLayer(5, 0, 2, 0xff000000);
        title.setPadding(0, 0, 0, dp(8));
        form.addView(title);
        account = field("Tên tài khoản (ít nhất 6 chữ hoặc số)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        email = field("Gmail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = field("Mật khẩu (ít nhất 6 chữ hoặc số)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirm = field("Nhập lại mật khẩu", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(KeyboardDialogs.controls(account, email, password, confirm));
        status = new TextView(activity);
        status.setTextColor(0xffeee8dc);
        status.setTextSize(13);
        status.setLineSpacing(dp(3), 1);
        status.setPadding(0, dp(12), 0, dp(14));
        status.setText("Đang tải cấu hình đăng ký…");
        form.addView(status);
        LinearLayout actions = new LinearLayout(activity);
        Button cancel = new Button(activity);
        cancel.setText("Quay lại");
        LoginTheme.button(cancel, false);
        cancel.setOnClickListener(v -> dialog.dismiss());
        submit = new Button(activity);
        submit.setText("Đăng ký");
        LoginTheme.button(submit, true);
        // Stays disabled until loadConfig succeeds or fails, so register() cannot run before mode
        // is known.
        submit.setEnabled(false);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        cancelParams.rightMargin = dp(10);
        actions.addView(cancel, cancelParams);
        actions.addView(submit, new LinearLayout.LayoutParams(0, dp(48), 1));
        form.addView(actions);
        // While mode is still 0 the button acts as a retry for the config load, matching the "Thử
        // lại" label set on failure.
        submit.setOnClickListener(v -> { if (mode == 0) loadConfig(); else register(); });
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(form);
        dialog.setContentView(scroll);
    }

    /**
     * Converts dp to pixels for the current screen; at density 2.625, dp(48) = round(126.0) = 126
     * px.
     */
    int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    EditText field(String hint, int type) {
        EditText value = new EditText(activity);
        value.setHint(hint);
        value.setTextSize(15);
        value.setInputType(type);
        value.setSingleLine(true);
        LoginTheme.field(value);
        value.setPadding(dp(14), dp(10), dp(14), dp(10));
        value.setGravity(Gravity.CENTER_VERTICAL);
        // Masks only a field whose input type has the password variation bit and not the email
        // variation bit.
        if ((type & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 && (type & InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) == 0) value.setTransformationMethod(PasswordTransformationMethod.getInstance());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48));
        params.topMargin = dp(10);
        form.addView(value, params);
        return value;
    }

    void open() {
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Width is the smaller of 480 dp and the screen width less 24 dp; on a 1080 px screen at
        // density 3 that is min(1440, 1008) = 1008 px.
        dialog.getWindow().setLayout(Math.min(dp(480), activity.getResources().getDisplayMetrics().widthPixels - dp(24)), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        loadConfig();
    }

    /**
     * Guards every UI-thread callback, since a worker may finish after the dialog is dismissed or
     * the activity is destroyed.
     */
    boolean alive() { return dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed(); }

    void loadConfig() {
        submit.setEnabled(false);
        new Thread(() -> {
            try {
                // A missing passwordMode makes getInt throw, and any value other than 1 or 2 is
                // rejected. Both land in the catch below and leave mode at 0.
                int result = request("registration-config", null).getInt("passwordMode");
                if (result != 1 && result != 2) throw new java.io.IOException("Cấu hình đăng ký không hợp lệ");
                activity.runOnUiThread(() -> {
                    if (!alive()) return;
                    // mode is written only here on the UI thread, after the liveness check.
                    mode = result;
                    password.setVisibility(result == 2 ? View.VISIBLE : View.GONE);
                    confirm.setVisibility(result == 2 ? View.VISIBLE : View.GONE);
                    status.setText(result == 1 ? "Mật khẩu sẽ được gửi về Gmail của bạn." : "Chỉ dùng chữ và số cho tài khoản, mật khẩu.");
                    submit.setText("Đăng ký"); submit.setEnabled(true);
                });
            } catch (Exception e) {
                // mode stays 0, so the next press of the button reloads the config instead of
                // registering.
                activity.runOnUiThread(() -> { if (!alive()) return; status.setText("Không tải được cấu hình. Hãy kiểm tra kết nối và thử lại."); submit.setText("Thử lại"); submit.setEnabled(true); });
            }
        }, "registration-config").start();
    }

    void register() {
        // Trims and lowercases before validating, so "  Player01 " becomes "player01" and passes
        // the check below.
        String user = account.getText().toString().trim().toLowerCase(Locale.ROOT);
        String address = email.getText().toString().trim();
        String secret = password.getText().toString();
        if (!user.matches("[a-z0-9]{6,}")) { account.setError("Nhập ít nhất 6 ký tự chữ hoặc số"); return; }
        // The address must match Android's email pattern and end in @gmail.com in any letter case.
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches() || !address.toLowerCase(Locale.ROOT).endsWith("@gmail.com")) { email.setError("Vui lòng nhập địa chỉ Gmail"); return; }
        if (mode == 2 && !secret.matches("[a-zA-Z0-9]{6,}")) { password.setError("Mật khẩu phải có ít nhất 6 chữ hoặc số"); return; }
        if (mode == 2 && !secret.equals(confirm.getText().toString())) { confirm.setError("Mật khẩu nhập lại không khớp"); return; }
        submit.setEnabled(false); status.setText("Đang tạo tài khoản…");
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                // The password goes into the body only in mode 2; in mode 1 the server is left to
                // choose it.
                body.put("accName", user); body.put("email", address); if (mode == 2) body.put("password", secret); request("register", body);
                // Clears the password fields before dismissing, then passes the account name and
                // password (empty in mode 1) to the callback.
                activity.runOnUiThread(() -> { if (!alive()) return; password.setText(""); confirm.setText(""); dialog.dismiss(); callback.complete(user, mode == 2 ? secret : ""); Toast.makeText(activity, mode == 2 ? "Đăng ký thành công. Bạn có thể đăng nhập ngay." : "Đăng ký thành công. Hãy kiểm tra Gmail để lấy mật khẩu.", Toast.LENGTH_LONG).show(); });
            } catch (Exception e) {
                // The message is read on the worker thread. Messages raised by request() are shown
                // as they are, and a null message falls back to the generic text.
                String message = e.getMessage();
                activity.runOnUiThread(() -> { if (!alive()) return; status.setText(message == null ? "Không kết nối được máy chủ. Nếu đã gửi yêu cầu, hãy thử đăng nhập trước khi đăng ký lại." : message); submit.setEnabled(true); });
            }
        }, "registration-submit").start();
    }

    JSONObject request(String path, JSONObject body) throws Exception {
        URL base = new URL(System.getProperty("login.register.url", activity.getString(R.string.login_register_url)));
        HttpURLConnection connection = (HttpURLConnection) new URL(base, "/api/mobile/" + path).openConnection();
        // Redirects are not followed, so a 3xx reply is handled as a failure below.
        connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false);
        try {
            // With no body the connection keeps its default GET method.
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = connection.getResponseCode();
            // For a non-2xx code the error stream may be null; the body is then empty and fails
            // JSON parsing below.
            java.io.InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder response = new StringBuilder();
            // The limit is checked after each whole line is appended, and line breaks are dropped
            // when the lines are joined.
            if (stream != null) try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) { String line; while ((line = reader.readLine()) != null) { response.append(line); if (response.length() > 65536) throw new java.io.IOException("Phản hồi máy chủ không hợp lệ"); } }
            JSONObject result;
            // A reply that is not a JSON object, such as an HTML error page, becomes a message
            // carrying the HTTP code.
            try { result = new JSONObject(response.toString()); } catch (JSONException ex) { throw new java.io.IOException("Máy chủ chưa hỗ trợ đăng ký trong app hoặc đang bảo trì (" + code + ")."); }
            // For 4xx codes the server's "message" is used, then "detail", then a fallback
            // carrying the code. A 409 with {"message":"taken"} shows "taken", and any 5xx shows
            // the fixed retry text.
            if (code < 200 || code >= 300) { String message = result.optString("message", result.optString("detail", "Đăng ký thất bại (" + code + ")")); throw new java.io.IOException(code >= 500 ? "Máy chủ chưa xử lý được yêu cầu. Hãy thử đăng nhập hoặc thử lại sau." : message); }
            return result;
        } catch (SocketTimeoutException e) {
            throw new java.io.IOException("Kết nối quá thời gian. Nếu đã gửi đăng ký, hãy thử đăng nhập trước khi gửi lại.");
        } finally { connection.disconnect(); }
    }
}
