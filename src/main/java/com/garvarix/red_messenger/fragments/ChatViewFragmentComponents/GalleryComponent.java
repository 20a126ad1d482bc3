package com.garvarix.red_messenger.fragments.ChatViewFragmentComponents;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.garvarix.red_messenger.MediaGallery;
import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.Settings;

import java.io.File;
import java.util.ArrayList;

/**
 * this class handels the inside Gallery (Gallery which displays all images/videos Encoded/Decoded of this device)
 */
public class GalleryComponent {

    //this is the Activity which is calling the Media Gallery
    private Activity activity;

    //the target with which we are chatting
    private long targetID;

    //a arraylist receiving the image messages which should be added to the chat
    private ArrayList<Message> imagesToAdd;

    private boolean debug;

    public GalleryComponent(Activity activity, long targetID, ArrayList<Message> imagesToAdd, boolean debug) {
        this.activity = activity;
        this.targetID = targetID;
        this.imagesToAdd = imagesToAdd;
        this.debug = debug;
    }

    //this method is called if user wants to see all en/decoded media
    public void startMediaGallery() {
        // listFiles returns null if the folder is missing or cannot be read. Both null and an
        // empty folder show the toast. Otherwise the gallery opens at the first file.
        File folder = new File(Settings.DecodedImagePath);
        File[] allFiles = folder.listFiles();
        if (allFiles != null && allFiles.length > 0) {
            new MediaGallery(this.activity, allFiles[0]);
        } else {
            Toast.makeText(activity, "Keine Medien vorhanden", Toast.LENGTH_SHORT).show();
        }
    }

    //this method should be called when gallery returned an image, the path of the image will be extracted and an image message is added to imagesToAdd
    public void onImageSelected(Intent data) {
        // The path is read from the MediaStore DATA column of the returned content URI.
        Uri selectedImage = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = activity.getContentResolver().query(
                selectedImage, filePathColumn, null, null, null);
        // No row or no DATA column (e.g. a documents provider) gives no path, and nothing is sent.
        if (cursor == null || !cursor.moveToFirst() || cursor.getColumnIndex(filePathColumn[0]) < 0) {
            if (cursor != null) cursor.close();
            return;
        }

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();

        Message message = new Message(this.activity, 3);
        message.setTarget(Long.valueOf(targetID).toString());
        message.setImageURI(picturePath);
        // The message is only queued in the shared list. The caller owns that list and adds its
        // entries to the chat.
        imagesToAdd.add(message);
        if (this.debug) {
            Log.d("ChatView", "Picture to chatView");
        }

    }
}
