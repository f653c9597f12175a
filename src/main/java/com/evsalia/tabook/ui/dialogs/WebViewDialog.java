package com.evsalia.tabook.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.evsalia.tabook.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebViewDialog extends DialogFragment {


    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The fragment must carry an arguments bundle with a "url" string before it is shown,
        // since it is read here unguarded.
        final String url = getArguments().getString("url");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.web_view_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        WebView wv = (WebView) view.findViewById(R.id.web_view_dialog_web_view);
        EditText edit = (EditText) view.findViewById(R.id.web_view_dialog_edit_text);
        edit.setFocusable(true);

        edit.requestFocus();

        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);


        wv.loadUrl(url);
        wv.requestFocus(View.FOCUS_DOWN);
        wv.getSettings().setUserAgentString("taBookAndroid");
        Log.d(getClass().getSimpleName(), wv.getSettings().getUserAgentString());
        // On each press or release the WebView takes focus if it lacks it. Returning false still
        // lets the WebView handle the touch itself, for scrolling and link taps.
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }

                return false;
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning false for a null address leaves loading to the WebView's default
                // handling.
                if (url == null) {
                    Log.d(getClass().getSimpleName(), "url = NULL " + url);
                    return false;
                } else {
                    Log.d(getClass().getSimpleName(), "shouldOverrideUrlLoading = " + url);
                    if (url.contains("ciao://view")) {
                        Log.d(getClass().getSimpleName(), "ciao:view entered");

                        WebViewDialog.this.dismiss();

                        // The tag the dialog was shown with picks the follow-up; "showAccount" and
                        // any other tag do nothing beyond the dismiss.
                        if (WebViewDialog.this.getTag().equals("createAccount")) {
                            // An open login dialog under the same tag is closed first, so the new
                            // one does not stack on top of it.
                            if ((LoginDialog) getFragmentManager().findFragmentByTag("MAIN_ACTIVITY_LOGIN_TAG") != null) {
                                ((LoginDialog) getFragmentManager().findFragmentByTag("MAIN_ACTIVITY_LOGIN_TAG")).getDialog().dismiss();
                            }

                            DialogFragment newFragment = new LoginDialog();
                            newFragment.show(getFragmentManager(), "MAIN_ACTIVITY_LOGIN_TAG");
                        } else if (WebViewDialog.this.getTag().equals("showAccount")) {

                        }
                        return true;
                    } else if (url.contains("openbrowser://")) {
                        Log.d(getClass().getSimpleName(), "openbrowser");

                        String trimmedUrl = url.replace("openbrowser://", "");
                        trimmedUrl = trimmedUrl.replace("%3A%2F%2F", "://");
                        Log.d(getClass().getSimpleName(), "trimmedUrl =" + trimmedUrl);

                        // A view intent with the browsable category and no fixed component lets
                        // the system choose the app; unlike the other two markers, this branch
                        // leaves the dialog open.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.setComponent(null);
                        i.setData(Uri.parse(trimmedUrl));
                        startActivity(i);
                        return true;
                    } else if (url.contains("openmail://")) {
                        Log.d(getClass().getSimpleName(), "openmail");

                        WebViewDialog.this.dismiss();
                        sendSupportEmail(url);
                        return true;
                    } else {
                        // Returning true after loading here keeps every ordinary link inside this
                        // WebView instead of handing it to another app.
                        view.loadUrl(url);
                        return true;
                    }
                }

            }

        });

        final AlertDialog dialog = builder.create();
        // Resize mode shrinks the dialog window when the keyboard opens, so the keyboard does not
        // cover the text field or page inputs.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    private void sendSupportEmail(String url) {
        // call external application to send email

        Log.d(getClass().getSimpleName(), "url = " + url);
        String mailData = url.replace("openmail://", "");

        try {

            // If decoding fails, the still-encoded text is split as it is.
            mailData = URLDecoder.decode(mailData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        List<String> strings = new ArrayList<String>(Arrays.asList(mailData.replace("[", "").replace("]", "").replace("\"", "").split("\\s*,\\s*")));
        // Fields the page leaves out (split also drops empty last ones) are empty.
        while (strings.size() < 4) {
            strings.add("");
        }

        Log.d(getClass().getSimpleName(), "string 1 = " + strings.get(0));
        Log.d(getClass().getSimpleName(), "string 2 = " + strings.get(1));
        Log.d(getClass().getSimpleName(), "string 3 = " + strings.get(2));
        Log.d(getClass().getSimpleName(), "string 4 = " + strings.get(3));

        String emailAddress = strings.get(0);
        // Fields two to four go into the body after a rule line. A literal backslash-n pair in the
        // fourth field becomes a line break. The third field serves as both subject and a body
        // line.
        String emailtext = "<br><hr><br>" + strings.get(1) + "<br>" + strings.get(2) + "<br>" + strings.get(3).replace("\\n", "<br>");
        String emailtitle = strings.get(2);


        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailtitle);
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailtext));

        startActivity(Intent.createChooser(emailIntent, ""));

    }
}
