/*
 * Builds a yes/no confirmation dialog for logging out. The constructor prepares Settings, then the
 * title and message, then both buttons. Confirming deletes the stored OAuth data, opens the Login
 * activity and finishes the current one. Declining dismisses the dialog through the instance kept
 * by create().
 */
package com.garvarix.red_messenger.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.appinit.Login;

public class LogOutDialog extends AlertDialog.Builder {

    private Activity activity;
    /**
     * Assigned only in create(). The negative button dismisses through this field, so the dialog
     * must have been built with create(), which Builder.show() also calls, before that button is
     * pressed.
     */
    protected AlertDialog ad;
    private Settings settings;

    public LogOutDialog(Activity activity) {
        super(activity);
        this.activity = activity;

        init();
        setViews();
        setListeners();
    }

    private void init() {
        settings = new Settings(getActivity());
    }

    private void setViews() {
        setTitle("Hinweis");
        setMessage("Möchten Sie sich wirklich Ausloggen?");
    }

    private void setListeners() {
        setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                settings.deleteOAUTH();

                Intent intent = new Intent(getActivity(), Login.class);
                getActivity().startActivity(intent);
                // Finishing removes this activity from the back stack, so Back from Login does not
                // return to the logged-in screen.
                getActivity().finish();
            }
        });

        setNegativeButton("Nein", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                ad.dismiss();
            }
        });
    }

    protected Activity getActivity() {
        return activity;
    }

    @Override
    public AlertDialog create() {
        ad = super.create();
        return ad;
    }
}
