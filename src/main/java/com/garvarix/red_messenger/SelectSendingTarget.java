package com.garvarix.red_messenger;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garvarix.red_messenger.fragments.ContactListFragmentComponents.ContactListAdapter;
import com.garvarix.red_messenger.sql.Types.Contact;

import java.util.ArrayList;

/**
 * Share target: the user picks a contact, a message carrying the shared image path is saved for
 * them, and their chat opens.
 */
public class SelectSendingTarget extends  Activity {

    ContactListAdapter contactListAdapter;
    ListView contactListView;
    ArrayList<Contact> contacts;
    Settings settings;

    String picturePath = null;
    boolean isPicture = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactlist);

        contactListView = (ListView)findViewById(R.id.contactlist_listAdapter);
        contactListAdapter = new ContactListAdapter(this,this,R.layout.contactlistrow,contacts);
        contacts = new ArrayList<Contact>();
        settings = new Settings(this);

        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter,  View v, int position, long arg3) {
                long uid=0;
                // Reads contacts at click time, so it sees the list set from getContacts below.
                uid = contacts.get(position).getID();

                Message myMsg = new Message(getActivity(), 3);
                myMsg.setTarget(Long.valueOf(contacts.get(position).getID()).toString());
                myMsg.setImageURI(picturePath);
                // Stored both as a saved message for this contact and as a pending item, when the
                // share gave a picture file.
                if (isPicture) {
                    settings.saveMessage(myMsg,uid);
                    settings.savePendingItem(myMsg);
                }

                Intent cv = new Intent(getActivity(),ChatView.class);
                Contact cc = contacts.get(position);
                cv.putExtra(ChatView.TARGETUSERID, cc.getID());
                cv.putExtra(ChatView.TARGETUSERALIAS, cc.getAlias());



                startActivity(cv);
                // Finished so that going back from the chat does not return to the picker.
                getActivity().finish();
            }
        });

        //set Contacts from db
        contacts = settings.getContacts();
        contactListAdapter= new ContactListAdapter(this,this,R.layout.contactlistrow,contacts);
        contactListView.setAdapter(contactListAdapter);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only a single ACTION_SEND with an image type whose file path is found sets picturePath.
        // Otherwise no message is saved and the chat just opens.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                // shared plain text is not handled
            } else if (type.startsWith("image/")) {
                handleSendImage(intent); // Handle single image being sent
            }
        }

    }

    void handleSendImage(Intent intent) {
        Uri selectedImage = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (selectedImage != null) {
            // Update UI to reflect image being shared

            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // Resolves the stream URI to a file path through the MediaStore DATA column, taking
            // the first row.
            Cursor cursor = getContentResolver().query(
                    selectedImage, filePathColumn, null, null, null);
            // A provider without the row or without the path column gives no file to share.
            if (cursor == null || !cursor.moveToFirst() || cursor.getColumnIndex(filePathColumn[0]) < 0) {
                if (cursor != null) cursor.close();
                return;
            }

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            isPicture = true;


            // Stored in the field so the click listener can attach it, since the local shadows the
            // field.
            this.picturePath = picturePath;

            Log.d("ChatView", "Picture to chatView");
        }
    }

    public Activity getActivity(){
        return this;
    }

}
