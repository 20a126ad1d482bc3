/*
 * Shows the device's line-1 phone number with a checkbox for permission to send it. On send, it
 * stores the checkbox choice and a flag that the decision was made. It then opens Login when no
 * OAuth token is stored, otherwise the contact list, and closes itself.
 */
package com.garvarix.red_messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garvarix.red_messenger.appinit.Login;

public class SendPhoneNumberView extends  Activity  {

    Button sendButton;
    TextView phoneNumberView;
    CheckBox checkBox;

    boolean sendPhoneNumberCheck=false;

    Settings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendphonenumberview);
        settings = new Settings(this);

        sendButton = (Button)findViewById(R.id.sendphonenumberview_send);
        phoneNumberView = (TextView) findViewById(R.id.sendphonenumberview_numberview);
        checkBox = (CheckBox)findViewById(R.id.sendphonenumberview_checkbox);
        TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String mPhoneNumber = tMgr.getLine1Number();
        phoneNumberView.setText(mPhoneNumber);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Mirrors the checkbox on each click; the field starts false, so sending without
                // ever ticking it stores false.
                sendPhoneNumberCheck = checkBox.isChecked();
            }
        });


        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                settings.set(Settings.Fields.phoneNumberAllowed, sendPhoneNumberCheck);
                // Marks the question as answered regardless of the choice.
                settings.set(Settings.Fields.hastPhoneNumberDecided, true);

                // With no OAuth token stored, the user still has to log in before reaching the
                // contact list.
                if (settings.getOAUTH() == null)
                    startLogin();
                else
                    startContactList();
                // Finishing means back does not return to this screen.
                finish();
            }
        });



    }

    private void startLogin() {
        Intent i = new Intent(this, Login.class);
        startActivity(i);
    }

    private void startChatView() {
        Intent i = new Intent(this, ChatView.class);
        startActivity(i);
    }

    private void startContactList() {
        Intent i = new Intent(this, ContactList.class);
        startActivity(i);
    }



}
