/*
 * Builds a dialog that shows one contact's photo, name and id. The constructor inflates the
 * contactdetails layout, fills its views from Settings lookups keyed by targetID, and passes the
 * layout to setView. Callers then create or show the dialog through the inherited
 * AlertDialog.Builder methods.
 */
package com.garvarix.red_messenger.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;

public class ContactDetailsDialog extends AlertDialog.Builder {

    Activity activity;
    View parentView;
    private String targetID;

    public ContactDetailsDialog(Activity activity, String targetID) {
        super(activity);
        this.targetID = targetID;
        this.activity = activity;

        parentView = parentView;

        Settings settings = new Settings(activity);

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.contactdetails,
                (ViewGroup) activity.findViewById(R.id.contactdetails_root));

        TextView aliasView = (TextView) layout.findViewById(R.id.contactdetails_alias);
        TextView idView = (TextView) layout.findViewById(R.id.contactdetails_id);
        TextView lastOnlineView = (TextView) layout.findViewById(R.id.contactdetails_last_online);

        Button callButton = (Button) layout.findViewById(R.id.contactdetails_call);
        Button addToPhoneBookButton = (Button) layout.findViewById(R.id.contactdetails_addtophonebook);

            ImageButton contactPhoto = (ImageButton) layout.findViewById(R.id.contactdetails_image);

            // targetID must be a decimal string. It is parsed as a long for the image and as an
            // int for the name and the hex id. A non-numeric value, or one beyond int range, makes
            // the parse throw NumberFormatException, so no dialog is built.
            Bitmap bitmap = settings.getProfileImageById(Long.valueOf(targetID));
            contactPhoto.setImageBitmap(bitmap);

            aliasView.setText(settings.getUserName(Integer.valueOf(targetID)));
            // The id is shown in hexadecimal, so a targetID of "255" appears as ff.
            idView.setText(Integer.toHexString(Integer.valueOf(targetID)));

        setView(layout);
    }

    private Bitmap loadImage(String targetID){
        return BitmapFactory.decodeFile(targetID);
    }
}
