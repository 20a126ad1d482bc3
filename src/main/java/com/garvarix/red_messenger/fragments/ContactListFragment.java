/*
 * Shows the saved contacts in a list, opens a chat fragment on tap and a properties dialog on long
 * press, and updates each contact's last-message preview from in-process new-message broadcasts.
 * setContactList must run before onCreateView, because almost every step goes through the static
 * activity reference it sets. onCreateView builds the views and listeners, announces online
 * status, starts the push login and registers the receiver. onStart reloads the contacts from
 * Settings, installs a fresh adapter, then starts and binds BGService. onStop and onDestroy unbind
 * when bound. The receiver turns each broadcast into a Message for newMessage, which marks the
 * matching contact and refreshes the adapter on the UI thread.
 */
package com.garvarix.red_messenger.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.garvarix.red_messenger.BGService;
import com.garvarix.red_messenger.ChatView;
import com.garvarix.red_messenger.Comm;
import com.garvarix.red_messenger.ContactList;
import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.Notify;
import com.garvarix.red_messenger.Push;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.RSAViewer;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.TargetStatistic;
import com.garvarix.red_messenger.fragments.ContactListFragmentComponents.ContactListAdapter;
import com.garvarix.red_messenger.sql.Types.Contact;

import java.util.ArrayList;
import java.util.Iterator;

public class ContactListFragment extends HybridFragment{
    /**
     * Instance copy of the host activity, used for the alias dialog, for building received
     * Messages and for handing to the bound service.
     */
    ContactList contactList;
    /**
     * Static, so every instance shares the most recently set activity; most calls in this class go
     * through it.
     */
    static ContactList contactListActivity;
    ListView contactListView;
    View rootView;
    Settings settings;
    /**
     * Must be the same list the shown adapter wraps, because the click handlers index into it by
     * list position.
     */
    ArrayList<Contact> contacts;
    ContactListAdapter contactListAdapter;
    /**
     * Call before the view is created; onCreateView dereferences the static activity immediately.
     */
    public void setContactList(ContactList contactList){
        this.contactList = contactList;
        contactListActivity = contactList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflateRootView(inflater, R.layout.contactlist, container);
        contacts = new ArrayList<Contact>();
        settings = new Settings(contactListActivity);
        contactListView = (ListView)rootView.findViewById(R.id.contactlist_listAdapter);
        // This adapter wraps the still empty list and is not attached to the ListView; onStart
        // builds the one that is shown.
        contactListAdapter = new ContactListAdapter(contactListActivity, contactListActivity, R.layout.contactlistrow, contacts);


        contactListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // arg2 is the row position, used directly as an index into contacts; returning
                // true consumes the long press, so the item click listener does not also fire.
                onItemLongClicked(contacts.get(arg2));
                return true;
            }
        });
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // Tells onStop that the list is being left to open a chat, so the app is not
                // marked closed.
                clicked=true;
                Intent u = new Intent(getActivity(), ChatView.class);
                Contact contact = contacts.get(arg2);
                // Records the ID of the contact whose chat is now shown.
                settings.setTargetShown(contact.getID());

                ChatViewFragment cvf = new ChatViewFragment();
                cvf.setContact(contact);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, cvf).commit();

                // Clears the unread flag before the refresh, so the row no longer shows it as
                // unread.
                contact.setUnreadMessage(false);
                // runOnUiThread runs the refresh at once when already on the UI thread, as it is
                // inside a click handler.
                contactListActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        contactListActivity.actionBarSetup();

        Comm comm = new Comm(contactListActivity);
        // Announces the user as online and requests the count of online users from the server.
        comm.getProfileDataManager().sendNowOnline();
        comm.getServerInformations().getOnlineUsersCount(contactListActivity);


        // The push login only happens when both an ID and an OAuth value are stored.
        startPush(contactListActivity);
        // Unregistered again in onDestroy.
        registerBoradcastListener();
        Notify.cancelNotification(contactListActivity, 20);
        return rootView;
    }


    /**
     * Walks every device contact and, for each, queries its phone rows and logs the display name
     * with each number; it returns nothing and does not change the contacts list.
     */
    public void getContacts(ContentResolver cr){

        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);

        // With no device contacts the loop is skipped entirely.
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                String displayName = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));

                // Second query per contact, filtered on CONTACT_ID through a bound argument rather
                // than string concatenation.
                Cursor pCur = cr.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?",
                        new String[]{id}, null);
                while (pCur.moveToNext()) {
                    String number = pCur.getString(pCur.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String type = pCur.getString(pCur.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.TYPE));
                    Log.d(displayName+" Number: ", number);

                }
                // Closes each per-contact cursor before moving on to the next contact.
                pCur.close();

            }
        }
    }

    /**
     * The message source is read as a long and compared with each contact's ID. Type 0 shows the
     * message text, types 2 and 4 show a fixed label. Any other type leaves the contact unchanged.
     */
    public void newMessage(final Message message){
        for (Iterator<Contact> iterator = contacts.iterator(); iterator.hasNext();) {
            Contact contact = iterator.next();
            Log.d("ContactList", "Contact: "+contact.getID()+"new Message From Service: "+Long.valueOf(message.getSource())+" type: "+message.getType());


            // The source is parsed on every iteration; a null or non-decimal source throws
            // NumberFormatException, but with an empty list no parse happens. The unboxed Long
            // compares by value: source "42" matches a contact with ID 42, and every contact with
            // that ID is updated.
            if(contact.getID()==Long.valueOf(message.getSource())){
                if(message.getType()== 0){
                    contact.setlastMessage(message.getText());
                    contact.setLastTime(message.getTimeText());
                    contact.setUnreadMessage(true);
                }
                else if(message.getType()==2){
                    contact.setlastMessage("Bild");
                    contact.setLastTime(message.getTimeText());
                    contact.setUnreadMessage(true);
                }
                else if(message.getType() == 4){
                    contact.setlastMessage("Ton Aufnahme");
                    contact.setLastTime(message.getTimeText());
                    contact.setUnreadMessage(true);
                }
            }
        }
        // Refreshes even when no contact matched.
        contactListActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contactListAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * The dialog's buttons dismiss it through the alertDialog field, which is only assigned below,
     * so the handlers work because they run after show.
     */
    private void onItemLongClicked(final Contact contact) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(contactListActivity);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.contactproperties, null);
        Button b_statistic = (Button)view.findViewById(R.id.contact_properties_statistic);
        Button b_alias = (Button)view.findViewById(R.id.contact_properties_alias);
        Button b_delete = (Button)view.findViewById(R.id.contact_properties_delete);
        Button b_showrsa = (Button)view.findViewById(R.id.contact_properties_show_rsa);


        b_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Dismiss first, then remove from the in-memory list, refresh the view and finally
                // delete the contact from Settings storage.
                alertDialog.dismiss();
                contacts.remove(contact);
                contactListAdapter.notifyDataSetChanged();
                settings.deleteContact(contact);
            }
        });
        b_alias.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Reuses the add-by-ID layout; the ID field is filled in hex and disabled so only
                // the alias can change, e.g. ID 255 shows "ff".
                AlertDialog.Builder dialog = new AlertDialog.Builder(contactList);
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.addcontactviaid, null);

                final EditText aliasText = (EditText)view.findViewById(R.id.addcontactviaid_alias);
                aliasText.setText(contact.getAlias());
                final EditText idText = (EditText)view.findViewById(R.id.addcontactviaid_id);
                idText.setText(Long.toHexString(contact.getID())+"");
                idText.setEnabled(false);

                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The alias is only stored when OK is pressed; cancel leaves the contact
                        // unchanged.
                        contact.setAlias(aliasText.getText().toString());
                        settings.updateContact(contact);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

                dialog.setView(view);
                dialog.show();

            }
        });
        b_statistic.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(getActivity(), TargetStatistic.class);
                i.putExtra(TargetStatistic.TARGETID, contact.getID());
                startActivity(i);

            }
        });
        b_showrsa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), RSAViewer.class);
                // RSAViewer reads the viewer type and target ID under these exact extra keys.
                i.putExtra("RsaViewer_viewertype", RSAViewer.viewerTypes.show_key_by_id);
                i.putExtra("RsaViewer_setTargetId", contact.getID());
                startActivity(i);
            }
        });

        dialog.setView(view);

        // An empty alias falls back to the hex ID as title, e.g. ID 4096 gives "1000".
        if(contact.getAlias().equals("")){
            dialog.setTitle(Long.toHexString(contact.getID())+"");
        }else{
            dialog.setTitle(contact.getAlias());
        }

        // Assigned before show so the button handlers above can dismiss this dialog.
        alertDialog = dialog.create();
        alertDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding failures are swallowed so the rest of the teardown still runs.
        try{
        if(isBound)
            contactListActivity.unbindService(myConnection);
        }
        catch(Exception e){
        }
        // Registered in onCreateView.
        LocalBroadcastManager.getInstance(contactListActivity).unregisterReceiver(mMessageReceiver);

        // Starting the service again keeps it in the started state once this fragment's binding is
        // gone.
        Intent i = new Intent(contactListActivity, BGService.class);
        contactListActivity.startService(i);

    }

    boolean longe = false;
    /**
     * Reset in onStart and set by an item click.
     */
    boolean clicked = false;
    @Override
    public void onStart() {
        super.onStart();
        clicked=false;
        // Marks the app as open; onStop reverses this unless a chat was opened.
        settings.setAppIsOpen();
        // Replaces both list and adapter so the click handlers and the view use the same freshly
        // loaded contacts.
        contacts = settings.getContacts();
        contactListAdapter = new ContactListAdapter(contactListActivity, contactListActivity, R.layout.contactlistrow, contacts);
        contactListView.setAdapter(contactListAdapter);

        Intent i = new Intent(contactListActivity, BGService.class);
        // Started as well as bound, so the service is not tied only to this binding;
        // BIND_AUTO_CREATE creates it if needed.
        contactListActivity.startService(i);
        contactListActivity.bindService(i, myConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the list to open a chat does not count as closing the app.
        if(!clicked){
            settings.setAppIsClosed();
        }
        try{
            if(isBound){
                contactListActivity.unbindService(myConnection);
            }
        }catch(Exception e){

        }
    }


    /**
     * Builds two Settings objects; push login runs only when both the ID and the OAuth value are
     * non-null.
     */
    public static void startPush(Context context) {
        if((new Settings(context).getID()!=null)&&(new Settings(context).getOAUTH()!=null)){
            Push push = new Push();
            push.login(context);
        }
    }



    public void registerBoradcastListener(){
        // Local broadcasts stay within the app process; only the Settings.newMessageBroadcast
        // action is received.
        LocalBroadcastManager.getInstance(contactListActivity).registerReceiver((mMessageReceiver),
                new IntentFilter(Settings.newMessageBroadcast)
        );
    }

    public ContactListAdapter getContactListAdapter(){
        return contactListAdapter;
    }
    public ArrayList<Contact> getContactList(){
        return contacts;
    }



    /**
     * Set and cleared by the connection callbacks; both stop and destroy check it before
     * unbinding.
     */
    boolean isBound = false;
    private ServiceConnection myConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast only holds for the local binder BGService returns to a client in the same
            // process.
            BGService.MyLocalBinder binder = (BGService.MyLocalBinder) service;
            contactListActivity.myService = binder.getService();
            isBound = true;

            // Gives the service the activity so it can reach the contact list.
            contactListActivity.myService.setContactList(contactList);

        };
        public void onServiceDisconnected(ComponentName arg0) {
            isBound = false;
        };
    };

    AlertDialog alertDialog = null;
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing type gives -2, which matches none of 0, 2 or 4, so newMessage changes no
            // contact but still refreshes the list.
            int type = intent.getIntExtra("type", -2);
            String source = intent.getStringExtra("source");
            String content = intent.getStringExtra("content");
            Message message = new Message(contactList, type);
            message.setSource(source);
            message.setText(content);
            message.setTime();
            newMessage(message);
        }
    };

    /**
     * Back presses are ignored while the contact list is shown.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyUP(int keyCode, KeyEvent event) {
        // Key-up events are reported as not handled.
        return false;
    }
}
