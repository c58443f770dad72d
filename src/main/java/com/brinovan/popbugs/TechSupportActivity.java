/*
 * Collects an email address and an issue description, checks that neither is empty, and posts them
 * as JSON with device and app details to a support endpoint on a background thread. onStart hides
 * the progress bar and routes the issue field's editor action to sendReport. sendReport validates
 * the fields, builds the request body on the UI thread, and starts a thread that opens the
 * connection, writes the body, logs the reply and closes the activity. The intent extras isDebug,
 * protocolVersion, appVersion, userid and appVersionName feed the request, and each has a fallback
 * when it is absent. Any failure on that thread returns early and leaves the form open.
 */
package com.brinovan.popbugs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for sending a support report. Device and app details come from the launching intent's
 * extras, and the activity closes itself once a response below 400 has been read.
 */
public class TechSupportActivity extends Activity
{   
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every findViewById call in onStart and sendReport reads from this layout, and onCreate
        // always runs before onStart.
        setContentView(R.layout.techsupport);
    }

    /**
     * onStart runs each time the activity becomes visible, so the progress bar is hidden and the
     * listener reattached again after returning from another screen.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        // Don't show the progress bar until a report is being sent
        final ProgressBar pg = (ProgressBar) findViewById(R.id.progressBarSend);
        // INVISIBLE keeps the bar's space in the layout, unlike GONE, so showing it later does not
        // shift the fields.
        pg.setVisibility(ProgressBar.INVISIBLE);

        final EditText issue = (EditText) findViewById(R.id.editTextIssue);
        
        // Set editText listener for ime options
        issue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent keyEvent) {
                // Any editor action on the issue field submits the report, whatever its actionId;
                // a hardware Enter reports its key up as well, which is not sent again. Returning
                // true consumes the event.
                if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_UP)
                    sendReport();
                return true;
            }
        });
    }

    /**
     * Runs on the UI thread: validation and the error dialog happen here, and only the network
     * exchange is moved to a new thread.
     */
    private void sendReport()
    {
        final EditText email = (EditText) findViewById(R.id.editTextEmail);
        final EditText issue = (EditText) findViewById(R.id.editTextIssue);
        
        // Validate entry fields
        String emailStr = email.getText().toString();
        String issueStr = issue.getText().toString();

        Resources res = getResources();
        EditText text = null;
        String messageText = null;
        
        // Email is checked first, so when both fields are empty only the missing-email message
        // appears and focus returns to the email field.
        if(emailStr.contentEquals("")) {
            text = email;
            messageText = res.getString(R.string.ts_missing_email);
        }
        else if(issueStr.contentEquals("")) {
            text = issue;
            messageText = res.getString(R.string.ts_missing_issue);
        }
        
        // A non-null text means a check failed; it is copied into the final local t because the
        // anonymous click listener can only capture final locals.
        if(text != null) {
            final EditText t = text;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(messageText)
                   .setTitle(R.string.ts_title)
                   .setPositiveButton(R.string.ts_continue, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           t.requestFocus();
                           return;
                      }
                  });
            builder.create().show();
            // Returns before the progress bar is shown, so nothing is sent until both fields hold
            // text.
            return;
        }
        
        final ProgressBar pg = (ProgressBar) findViewById(R.id.progressBarSend);
        // Missing extras fall back to false here, then "v0", 0, "0" and "<null>" for the values
        // below.
        final boolean isDebug = getIntent().getBooleanExtra("isDebug",false);
        String pv = getIntent().getStringExtra("protocolVersion");
        final String protocolVersion = (pv != null) ? pv : "v0";
        final int appVersion = getIntent().getIntExtra("appVersion",0);
        
        String uid = getIntent().getStringExtra("userid");
        final String userid = (uid != null) ? uid : "0";
        
        String avn = getIntent().getStringExtra("appVersionName");
        final String appVersionName = (avn != null) ? avn : "<null>";

        pg.setVisibility(ProgressBar.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY hides the keyboard only when the user did not open it explicitly.
        imm.hideSoftInputFromWindow(issue.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

        // Encode the request body data
        Util.logd("PopBugs", "Email address: " + email.getText());
        Util.logd("PopBugs", "Issue: " + issue.getText());
        // The body is built on the UI thread and captured as a final local by the sender thread.
        // If a put throws, the fields added before it stay in place and the partial body is still
        // sent.
        final JSONObject body = new JSONObject();
        try {
            body.put("platform", "android");
            body.put("userid", userid);
            body.put("appVersion", appVersion);
            body.put("appVersionName", appVersionName);
            body.put("appVersion", appVersion);
            
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("version.release", Build.VERSION.RELEASE);
            body.put("deviceInfo", deviceInfo);
            
            body.put("email", email.getText());
            body.put("issue", issue.getText());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                // isDebug chooses between the development and production endpoints.
                final String uri = isDebug ? "https://dev-api.support-host.example/techsupport" : "https://api.support-host.example/techsupport";
                URL url;
                HttpURLConnection con;

                // Create a new HTTP connection
                try {
                    // Each setup step that can throw logs the error and returns, so no request
                    // goes out and the form stays open.
                    url = new URL(uri);
                } catch (MalformedURLException e) {
                    Util.logd("PopBugs", "Malformed URL Exception", e);
                    return;
                }

                try {
                    con = (HttpURLConnection) url.openConnection();
                } catch (IOException e) {
                    Util.logd("PopBugs", "IOException", e);
                    return;
                }

                try {
                    con.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    Util.logd("PopBugs", "Invalid HTTP method POST", e);
                    return;
                }

                // Request negotiated JSON
                con.setRequestProperty("Accept", "application/vnd.henchmen-"+
                                               protocolVersion+"+json");
                // The Accept header above embeds protocolVersion, for example "v0" when the extra
                // is missing, while the body itself is always declared as JSON.
                con.setRequestProperty("Content-Type", "application/json");
                // Connecting may take up to 5 seconds and each read up to 20. When either limit
                // expires, a SocketTimeoutException is raised and handled by the catch blocks
                // below.
                con.setConnectTimeout(5000);
                con.setReadTimeout(20000);
                // Without setDoOutput(true), HttpURLConnection refuses getOutputStream, so the
                // POST body could not be written.
                con.setDoOutput(true);

                // Send POST data
                OutputStream out = null;
                try {
                    out = con.getOutputStream();
                    // getBytes() uses the platform default charset, which is UTF-8 on Android.
                    out.write(body.toString().getBytes());
                } catch (IOException e) {
                    // A failed write is printed and, like the failures below, leaves the form open.
                    e.printStackTrace();
                    return;
                } finally {
                    // close the output stream
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Process the response data

                try {
                    // getResponseCode sends the request if needed and reads the status line. An
                    // IOException here, such as no valid HTTP reply, falls to the outer catch.
                    int statusCode = con.getResponseCode();
                    String statusText = con.getResponseMessage();

                // Logs response headers by index until the first null key or value; field 0 may
                // be the status line, which has no key.
                for(int i = 0; ; i++) {
                    String headerName = con.getHeaderFieldKey(i);
                    if (headerName == null && i == 0) {
                        continue;
                    }
                    if (headerName == null) {
                        break;
                    }
                    
                        String headerValue = con.getHeaderField(i);
                        if (headerValue == null) {
                            break;
                        }
                
                        Util.logd("PopBugs", headerName + " = " + headerValue);
                    }

                    StringBuilder sb = new StringBuilder(); 
                    char buffer[] = new char [4069];
                    // getInputStream throws for error statuses, so the body of a 4xx or 5xx reply
                    // is read from getErrorStream instead. getErrorStream may return null when
                    // there is no body, and the null check below skips that case.
                    InputStream in = null;
                    try {
                        in = con.getInputStream();
                    } catch (IOException e) {
                        in = con.getErrorStream();
                    }
                    if (in != null) {
                        try {
                            // A single read call fills at most the 4069-char buffer; it returns -1
                            // at end of stream, which the nread check skips.
                            int nread = new InputStreamReader(in, "UTF-8").read(buffer);
                            if (nread > 0) {
                                sb.append(buffer, 0, nread);
                            }

                        } catch (SocketTimeoutException e) {
                            Util.logd("PopBugs", "SocketTimeoutException", e);
                            return;
                        } catch (IOException e) {
                            Util.logd("PopBugs", "SocketTimeoutException", e);
                            return;
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                Util.logd("CoWebRequest", "Error closing HttpURLConnection input (or error) stream", e);
                            }
                        }
                    }

                    // The status and body are logged before the status decides whether the
                    // activity closes.
                    Util.logd("PopBugs","statusCode: " + statusCode);
                    Util.logd("PopBugs","statusText: " + statusText);
                    Util.logd("PopBugs","Message: " + sb.toString());
                    
                    // A 4xx or 5xx status means the report was not taken, so the form stays open.
                    if (statusCode >= 400) {
                        return;
                    }
                } catch (SocketTimeoutException e) {
                    Util.logd("PopBugs", "SocketTimeoutException", e);
                    return;
                } catch (IOException e) {
                    Util.logd("PopBugs", "IOException", e);
                    return;
                }
                // Reached when a status below 400 was received without an I/O error. Calling
                // finish() here closes the form.
                finish();
            }
        }).start();
    }
}
