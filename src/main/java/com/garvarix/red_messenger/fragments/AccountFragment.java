/*
 * Account screen that shows the user's hex id, phone number, profile photo and alias. It lets the
 * user change the alias, pick a new photo, or open the RSA key and target setup activities.
 * onCreateView wires the buttons, loads the stored photo and starts an asynchronous alias
 * download; its handler later swaps the progress bar for the alias button on the UI thread. A
 * photo pick goes out through startActivityForResult and returns in onActivityResult. That method
 * resolves a file path, scales the image down, corrects its EXIF rotation, then shows it and
 * stores it in Settings with the new-photo flag set.
 */
package com.garvarix.red_messenger.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvarix.red_messenger.Comm;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.appinit.CreatePairPassword;
import com.garvarix.red_messenger.appinit.GenerateRSAKey;
import com.garvarix.red_messenger.appinit.SetTarget;

import java.io.File;

public class AccountFragment extends HybridFragment {
    Settings settings;
    Button keyButton;
    Button privateButton;
    Button changeAliasButton;
    ProgressBar aliasPB;

    TextView idView;
    TextView phoneNumberView;
    Button phoneNumberButton;

    ImageView profileImage;


    /**
     * Callback for the downloadAlias call made at the end of onCreateView. Its view updates are
     * posted through runOnUiThread, so they run on the UI thread whichever thread delivers the
     * alias.
     */
    Comm.DownloadAliasResultHandler downloadAliasResultHandler = new Comm.DownloadAliasResultHandler() {
        @Override
        public void onAliasDownloaded(final String alias) {
            Activity activity = getActivity();
            // Left before the alias came: there is no screen to show it on.
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeAliasButton.setText(alias);
                    changeAliasButton.setVisibility(View.VISIBLE);
                    aliasPB.setVisibility(View.INVISIBLE);
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.accountmanager, container, false);

        rootView.setPadding(tabletPadding, 0, 0, 0);

        settings = new Settings(getActivity());
        keyButton = (Button) rootView
                .findViewById(R.id.accountmanager_rsa_key_gen);
        privateButton = (Button) rootView
                .findViewById(R.id.accountmanager_private_pass_changer);
        phoneNumberButton = (Button) rootView.findViewById(R.id.accountmanager_phone_number_changer);

        idView = (TextView) rootView.findViewById(R.id.accountmanager_id);
        phoneNumberView = (TextView) rootView.findViewById(R.id.accountmanager_phoneNumber);

        aliasPB = (ProgressBar) rootView.findViewById(R.id.accountmanager_wait_loadingAlias);

        changeAliasButton = (Button) rootView.findViewById(R.id.registry_allways_account_registered);
        changeAliasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Get the layout inflater
                View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.aliaschanger, null);

                Button okayButton = (Button) dialoglayout.findViewById(R.id.aliaschanger_send);
                final EditText aliasText = (EditText) dialoglayout.findViewById(R.id.aliaschanger_editText);
                final TextView statusText = (TextView) dialoglayout.findViewById(R.id.aliaschanger_status_text);

                // Set the layout for the dialog
                builder.setView(dialoglayout);
                // The dialog is created before the okay listener is attached so that the listener
                // can cancel this exact instance.
                final AlertDialog dialog = builder.create();

                okayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Accepts one or more digits, ASCII letters, spaces, lower-case ä/ö/ü, !,
                        // ? or =. An empty alias, or any other character such as a hyphen, shows
                        // the error text and keeps the dialog open.
                        if(aliasText.getText().toString().matches("^[0-9a-zA-Z äöü!?=]+$")) {
                            Comm comm = new Comm(getActivity());
                            comm.getProfileDataManager().sendAlias(getActivity(), aliasText.getText().toString());

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    statusText.setText("Uploading Alias");
                                }
                            });
                            // sendAlias is only started here; the dialog closes without waiting
                            // for any result.
                            dialog.cancel();
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    statusText.setText("Der eingegebene Text darf nur [0-9, a-z, A-Z,!,?,=] beinhalten!");
                                }
                            });
                        }
                    }
                });
                dialog.show();
            }
        });

        String id = settings.getID();

        profileImage = (ImageView) rootView
                .findViewById(R.id.accountmanager_image);

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProfileImageClicked();
            }
        });

        // Only an all-digit id is shown, converted to hex (for example "255" becomes ff). Any
        // other id leaves idView with its layout text.
        if (id.matches("^[0-9]+$")) { // Is decimal
            int idINT = Integer.valueOf(id);
            idView.setText(Integer.toHexString(idINT));
        }

        phoneNumberView.setText(settings.getPhoneNumber());

        keyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startRsaKeyGen();
            }
        });

        privateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSetTarget();
            }

        });

        // Any failure while reading the stored photo is ignored, and so is a null bitmap; in both
        // cases the layout's default image stays.
        try {
            Bitmap bitmap = settings.getProfileImage();
            if (bitmap != null) {
                profileImage.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
        }

        // Loading alias from server
        Comm comm = new Comm(getActivity());
        // The result comes back through downloadAliasResultHandler, which first checks that the
        // fragment still has an activity.
        comm.getProfileDataManager().downloadAlias(getActivity(), downloadAliasResultHandler);

        return rootView;
    }

    private void startSetTarget() {
        Intent intent = new Intent(getActivity(), SetTarget.class);
        startActivity(intent);
    }

    private void startCreatePairPassword() {
        Intent intent = new Intent(getActivity(), CreatePairPassword.class);
        startActivity(intent);
    }

    private void startRsaKeyGen() {
        Intent intent = new Intent(getActivity(), GenerateRSAKey.class);
        startActivity(intent);
    }

    /**
     * Request code that ties the gallery pick to its result in onActivityResult.
     */
    int RESULT_LOAD_IMAGE = 1001;

    public void onProfileImageClicked() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(pickIntent, RESULT_LOAD_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, cancelled picks and a null result intent are ignored.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK
                && data != null) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getActivity().getContentResolver().query(
                    selectedImage, filePathColumn, null, null, null);
            // No row or no DATA column (e.g. a documents provider) gives no path; the image stays.
            if (cursor == null || !cursor.moveToFirst() || cursor.getColumnIndex(filePathColumn[0]) < 0) {
                if (cursor != null) cursor.close();
                return;
            }

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // The MediaStore DATA column gives a filesystem path, which both the decoder and
            // ExifInterface need.
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            Bitmap bitmap = loadImage(picturePath);

            profileImage.setImageBitmap(bitmap);
            settings.setProfileImage(bitmap);

            // Set only after the new photo has been stored.
            settings.set(Settings.Fields.HasNewProfilePhoto, true);
        }

    }


    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and outHeight
     * without allocating pixels. The second decodes with the sample size chosen for a 172x172
     * target. The result is then turned upright by rotateImage.
     */
    private Bitmap loadImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Read only the image dimensions first
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, 172, 172);
        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(path, options);

        return rotateImage(bmp, path);
    }

    /**
     * Reads the source file's EXIF orientation and rotates by 90, 180 or 270 degrees to match. Any
     * other orientation value, or an error while reading the file, leaves rotate at 0, so no
     * rotation is applied. A null bitmap from a failed decode is passed through unchanged.
     */
    private Bitmap rotateImage(Bitmap bitmap, String sourcepath) {
        int rotate = 0;
        try {
            // gets exif tag of photo
            File imageFile = new File(sourcepath);
            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Matrix matrix = new Matrix();

        matrix.postRotate(rotate);
        // returns bitmap being rotated
        if (bitmap != null)
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    /**
     * Picks the subsample factor from the image's shorter side. With outWidth 1000 and outHeight
     * 800, width is larger, so 800/172 ≈ 4.65 rounds to 5, which the decoder applies as 4, giving
     * 250x200. An image no larger than 172 on both sides keeps 1, and a 1000x200 image gets
     * 200/172 ≈ 1.16, which rounds to 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                      int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Back presses and key-up events are left unhandled; onKeyUP returns false for every key.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyUP(int keyCode, KeyEvent event) {
        return false;
    }
}
