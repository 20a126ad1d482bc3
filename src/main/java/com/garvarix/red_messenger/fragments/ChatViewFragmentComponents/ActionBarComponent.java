/*
 * Sets up and updates the chat screen's action bar for one contact: the title (alias or numeric
 * id), a custom view holding the key-exchange status button, a tappable title that opens the
 * contact details dialog, a "last online" subtitle and the profile image as icon and logo.
 * actionBarSetup wires the status button to DHStatusViewComponent, whose popup it first
 * initialises. Comm handlers deliver the last-online time and the downloaded alias, and both paths
 * post their UI changes through runOnUiThread. getAmpelbutton returns the button inflated by
 * actionBarSetup once that has run, not the one given to the constructor.
 */
package com.garvarix.red_messenger.fragments.ChatViewFragmentComponents;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.garvarix.red_messenger.Comm;
import com.garvarix.red_messenger.KeyExchange.DHKeyExchange;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.dialogs.ContactDetailsDialog;
import com.garvarix.red_messenger.fragments.ChatViewFragment;
import com.garvarix.red_messenger.sql.Types.Contact;

import java.util.Calendar;

public class ActionBarComponent {

    private DHStatusViewComponent dhStatusViewComponent;

    private Activity activity;
    private ImageButton ampelButton;
    private String targetAlias;
    private long targetID;
    private Comm comm;
    /**
     * Zero-padding prefixes, rebuilt on every setLastOnline call; each is "" or "0", so an hour of
     * 9 prints as "09".
     */
    private String zeroHour = "";
    private String zeroMonth = "";
    private String zeroMinute = "";
    private Settings settings;
    private ChatViewFragment chatViewFragment;

    public ActionBarComponent(Activity activity, ImageButton ampelButton, DHStatusViewComponent dhStatusViewComponent, String targetAlias, long targetID, Comm comm, ChatViewFragment chatViewFragment, Settings settings) {
        this.activity = activity;
        this.ampelButton = ampelButton;
        this.dhStatusViewComponent = dhStatusViewComponent;
        this.targetAlias = targetAlias;
        this.targetID = targetID;
        this.comm = comm;
        this.chatViewFragment = chatViewFragment;
        this.settings = settings;
    }



    /**
     * Hides the custom view that actionBarSetup installed and clears the title and subtitle; the
     * icon, logo and background colour stay as they were.
     */
    public void removeActionBarCustomView(){
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setTitle("");
        actionBar.setSubtitle(null);
    }
    @TargetApi(11)
    public void actionBarSetup() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar ab = activity.getActionBar();
            //if alias is not set set id to title
            if (targetAlias.equals("")) {
                ab.setTitle(Long.valueOf(targetID).toString());
            } else {
                ab.setTitle(targetAlias);
            }

            ActionBar actionBar = activity.getActionBar();

            int titleID = getActionBarID();
            // getIdentifier returns 0 when the platform resource is missing, so the title views
            // are made clickable only when the platform action bar subtitle id exists.
            if (titleID > 0) {

                View vTitle = activity.findViewById(activity.getResources()
                        .getIdentifier("action_bar_title", "id", "android"));
                View vSubTitle = activity.findViewById(activity
                        .getResources().getIdentifier("action_bar_subtitle",
                                "id", "android"));

                //make action bar title clickable (open contact details dialog)

                vTitle.setClickable(true);
                vSubTitle.setClickable(true);

                View.OnClickListener oc = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onHomeClicked();
                    }
                };

                vTitle.setOnClickListener(oc);
                vSubTitle.setOnClickListener(oc);

            }
            // The popup must exist before showPopupWindow runs, so it is created here, before the
            // status button's listener can fire.
            dhStatusViewComponent.initPopupWindow();
            //handle click on DH-Status Icon
            View mActionBarView = activity.getLayoutInflater().inflate(
                    R.layout.custom_actionbar_chatview, null);
            // Replaces the button passed to the constructor with the one in the newly inflated
            // layout.
            ampelButton = (ImageButton) mActionBarView
                    .findViewById(R.id.costum_actionbar_chatview_imagebutton);
            //set DH-Status Icon in Action Bar
            ampelButton
                    .setImageResource(DHKeyExchange.dhAmpel.getStatusAmpelResId(
                            activity, Long.valueOf(targetID).toString()));

            ampelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dhStatusViewComponent.showPopupWindow(v);
                }
            });
            // The custom view stays hidden until setDisplayShowCustomEnabled(true) below.
            actionBar.setCustomView(mActionBarView);

            // Restores the normal colour from the static Settings.ab_color, which also undoes
            // DHStatusViewComponent.dimAB.
            ab.setBackgroundDrawable(new ColorDrawable(Settings.ab_color));

            ab.setDisplayUseLogoEnabled(true);

            ab.setDisplayShowCustomEnabled(true);


        }
    }

    public void onHomeClicked(){
        ContactDetailsDialog cld = new ContactDetailsDialog(activity,Long.valueOf(targetID).toString());
        AlertDialog ad = cld.create();
        ad.show();
    }

    /**
     * Returns the platform id of the action bar subtitle view, or 0 below Honeycomb or when the
     * resource is absent; actionBarSetup treats a value above 0 as "title views available".
     */
    public int getActionBarID(){
        int titleId = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            titleId = activity.getResources().getIdentifier("action_bar_subtitle", "id", "android");




            Log.d("ChatView", "getActionBarID: " + titleId);

            Log.d("ChatView", " some Resources: 16908308 some Resources: 16908309 some Resources: 16908310 some Resources: 16908290");


        }
        return titleId;
    }

    public ImageButton getAmpelbutton(){
        return ampelButton;
    }

    /**
     * Builds the subtitle from a timestamp in milliseconds. With now 15 March and last online 14
     * March 9:05, the same year and month and 15 < 16 give "Zul.: Gestern 09:05". The same day
     * gives "Heute". Now 1 April and last online 31 March give "Zul.: 31.3    " plus the time,
     * since Calendar.MONTH starts at 0. A later day in the same month matches neither inner case,
     * so the subtitle is left unchanged.
     */
    public void setLastOnline(final long lastOnline){


        // The padding fields are filled on the calling thread before the runnable reads them.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastOnline);

        final Calendar calendar_now = Calendar.getInstance();
        zeroHour = "";
        zeroMonth = "";
        zeroMinute = "";
        if(calendar.get(Calendar.HOUR_OF_DAY) < 10){
            zeroHour += "0";
        }
        if(calendar.get(Calendar.WEEK_OF_YEAR) < 10){
            zeroMonth += "0";
        }
        if(calendar.get(Calendar.MINUTE) < 10){
            zeroMinute += "0";
        }

        // Posting lets callers on any thread, such as the getLastOnline result handler, update the
        // subtitle.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(calendar_now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && calendar_now.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) && calendar_now.get(Calendar.DAY_OF_MONTH) < calendar.get(Calendar.DAY_OF_MONTH) + 2){
                    if(calendar_now.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH) + 1){
                        activity.getActionBar().setSubtitle("Zul.: Gestern "+zeroHour+calendar.get(Calendar.HOUR_OF_DAY) + ":"+zeroMinute+calendar.get(Calendar.MINUTE));
                    }else if(calendar_now.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)){
                        activity.getActionBar().setSubtitle("Zul.: Heute "+zeroHour+calendar.get(Calendar.HOUR_OF_DAY) + ":"+zeroMinute+calendar.get(Calendar.MINUTE));
                    }
                }else{
                    activity.getActionBar().setSubtitle("Zul.: "+calendar.get(Calendar.DAY_OF_MONTH)+"."+(calendar.get(Calendar.MONTH)+1) +"    "+zeroHour+calendar.get(Calendar.HOUR_OF_DAY) + ":"+zeroMinute+calendar.get(Calendar.MINUTE));
                }
            }
        });



    }

    /**
     * Asks the profile data manager for the contact's last-online time. The handler ignores the
     * returned id and passes the timestamp to setLastOnline.
     */
    public void getLastOnline(){
        Comm.LastOnlineResultHandler lastOnlineResultHandler = new Comm.LastOnlineResultHandler() {

            @Override
            public void onResult(long id, long timestamp) {

                setLastOnline(timestamp);
            }

        };

        comm.getProfileDataManager().getLastOnline(lastOnlineResultHandler,targetID);

    }

    /**
     * Creates a Comm when the constructor got null. The download does not change the icon here;
     * refreshProfileImage reads the stored image afterwards.
     */
    public void downloadProfileImage() {
        if(comm == null){
            comm = new Comm(activity);
        }
        Log.d("ActionBarComponent", "downloading ProfilePhoto");
        comm.getProfileDataManager().downloadProfileImage(activity, targetID);
    }

    /**
     * When no image is stored, the placeholder is set directly on the calling thread; a stored
     * bitmap is posted to the UI thread. Any exception is logged and the icon is left as it was.
     */
    public void refreshProfileImage() {
        try{
            Bitmap bitmap = settings.getProfileImageById(targetID);
            if (bitmap == null) {
                activity.getActionBar().setIcon(R.drawable.person_blue);
                activity.getActionBar().setLogo(R.drawable.person_blue);

            } else {
                final Drawable d;
                d = new BitmapDrawable(bitmap);
                activity.runOnUiThread(new Runnable(){
                    public void run(){
                        if (d != null) {
                            activity.getActionBar().setIcon(d);
                            activity.getActionBar().setLogo(d);
                        } else {
                            activity.getActionBar().setIcon(R.drawable.person_blue);
                            activity.getActionBar().setLogo(R.drawable.person_blue);
                        }
                    }});


            }
        }catch (Exception e){
            Log.e("Account Icon","error",e);

        }
    }

    private Bitmap loadImage(String path){
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Sets the title on the UI thread, then saves the alias into the stored contact for targetID.
     */
    Comm.DownloadAliasResultHandler downloadAliasResultHandler = new Comm.DownloadAliasResultHandler() {

        @Override
        public void onAliasDownloaded(final String alias) {
            Log.d("ChatView","set Title");
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activity.getActionBar().setTitle(alias);

                }
            });
            Contact contact = settings.getContact(targetID);
            contact.setAlias(alias);
            settings.updateContact(contact);
        }
    };

    /**
     * Uses a new Comm instead of the comm field and passes the id as a decimal string; the result
     * arrives in downloadAliasResultHandler.
     */
    public void downloadAlias(){
        Comm comm = new Comm(activity);
        comm.getProfileDataManager().downloadAlias(activity, downloadAliasResultHandler, Long.valueOf(targetID).toString());
    }
}
