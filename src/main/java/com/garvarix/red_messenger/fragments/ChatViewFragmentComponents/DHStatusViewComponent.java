package com.garvarix.red_messenger.fragments.ChatViewFragmentComponents;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvarix.red_messenger.IncreaseSecurity.Dialogs.MAC_AUTH_POPUP;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;

/**
 * this class handles the rendering of the DHStatusView
 * the DH-StatusView is a small info view which is shown if the DHStatus-icon is clicked in an ActionBar
 */
public class DHStatusViewComponent {

    //the activity is showing the DH-Status View
    private Activity activity;

    // the target we are chatting with
    private long targetID;

    //popup window is displayed if Status-Icon in ActionBar if clicked
    private PopupWindow pw;

    private ImageButton increaseSecurityButton;

    //Textview in Popup which displays the DH-Status
    private TextView level;

    //this is true when popup window is displayed
    private boolean popupShown = false;

    private ServiceBindComponent serviceBindComponent;

    //Settings object is needed to find out the current DH-Status of this device
    private Settings settings;

    /**
     * initPopupWindow must run before showPopupWindow, because pw is only created there.
     */
    public DHStatusViewComponent(Activity activity, Settings settings,long targetID, ServiceBindComponent serviceBindComponent) {
        this.activity = activity;
        this.settings = settings;
        this.targetID = targetID;
        this.serviceBindComponent = serviceBindComponent;
    }

    //this method must be called before the DH Status View can be shown
    public void initPopupWindow() {
        // Starts with an empty popup. The content, background and focus are set each time it is
        // shown.
        pw = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    //return true if DH-Status-View is shown
    public boolean isShown() {
        // Set to true in showPopupWindow and to false when the popup is dismissed.
        return popupShown;
    }

    //change the text displayed in the DH-Status View
    public void setLevel(final String text) {

        // level is assigned only in showPopupWindow, so the popup must have been shown once before
        // setLevel is called.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                level.setText(text);
            }
        });

    }

    private Activity getActivity() {
        return activity;
    }

    /*
	 * Display sicherheitsampel, secAmpel wird als referenz übergeben zum
	 * anpassen der Position
	 */
    public void showPopupWindow(final View parentView) {
        // A fresh layout is inflated on every call, so level and increaseSecurityButton refer to
        // the latest popup.
        popupShown = true;

        // inflate the layout of the popup window
        LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                .getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.dhampel_small_layout,
                (ViewGroup) getActivity().findViewById(R.id.dhampel_small_layout));

        // get References of the Buttons in the Popupview
        level = (TextView) layout.findViewById(R.id.sicherheitsampel_level);

        // The DH status is looked up with the target ID as a decimal string.
        level.setText(Settings.DHStatus.statusToText(settings
                .getDHStatusById(Long.valueOf(targetID).toString())));
        // Button to restart DH-Key Exchange
        ImageButton restartButton = (ImageButton) layout
                .findViewById(R.id.sicherheitsampel_restart);
        // Button to increase security by using MACs
        increaseSecurityButton = (ImageButton) layout
                .findViewById(R.id.sicherheitsampel_increase_security);

        // The increase-security button is enabled only when the status value is 11 or more.
        if (settings.getDHStatusById(Long.valueOf(targetID).toString()) >= Settings.DHStatus.FINISHED_SUCCESSFULL) {
            increaseSecurityButton.setEnabled(true);
        } else {
            increaseSecurityButton.setEnabled(false);
        }

        //handle click event on restart button: restart DH-Key Exchange
        restartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Expects serviceBindComponent to hold a bound service at click time.
                serviceBindComponent.getBGService().startDHKeyExchange(Long.valueOf(targetID).toString());

            }
        });

        //handle click event on "DH-Sicherheitslevel erhoehen" Button
        increaseSecurityButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MAC_AUTH_POPUP macpop = new MAC_AUTH_POPUP(getActivity(),
                        targetID);
                AlertDialog ad = macpop.create();
                ad.show();

            }
        });


        //get the display size
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        @SuppressWarnings("deprecation")
        Point size = new Point();
        display.getSize(size);
        int x = size.x;
        int y = size.y;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layout.setLayoutParams(params);

        pw.setContentView(layout);
        // A background is set because a PopupWindow without one does not react to outside touches
        // or the back key on older Android versions.
        pw.setBackgroundDrawable(new BitmapDrawable());
        Drawable drawable = activity.getResources().getDrawable(R.drawable.dhampeldrawable);
        layout.setBackground(drawable);

        // Closes the popup window when touch outside of it - when looses focus
        pw.setFocusable(true);
        // Together with setFocusable, a touch outside the popup dismisses it.
        pw.setOutsideTouchable(true);
        // A touch outside or Back dismisses it without closePW.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupShown = false;
            }
        });

        // Show the popup window below the anchor view
        pw.showAsDropDown(parentView);
    }

    //call this method to close the DH-Status View
    public void closePW() {

        // remove popup
        try {
            // Dismiss errors are only logged. A new popup is created either way, so the next show
            // starts from an empty window.
            pw.dismiss();
        } catch (Exception e) {
            Log.e("DHStatusViewComponent", "error while closeingPW", e);
        }
        initPopupWindow();
        popupShown = false;
    }

    //dim the action bar. this is necessary when showing the DH-Status-View to dim down the direct appearance of the Activity  not covered by DH-Status View
    public void dimAB() {
        // Below Honeycomb nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            ActionBar ab = getActivity().getActionBar();

            ab.setBackgroundDrawable(new ColorDrawable(0xdd570909));

        }

    }

    //enable the Increase Security Button in DH-Status-View
    //this would enable the user to increase his security by using MACs
    public void enableIncreaseSecurityButton() {

        // Does nothing until showPopupWindow has created the button. The change is posted to the
        // UI thread, so it can be called from any thread.
        if (increaseSecurityButton != null) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    increaseSecurityButton.setEnabled(true);

                }
            });

        }

    }

    //disable the Increase Security Button in DH-Status-View
    public void disableIncreaseSecurityButton() {

        if (increaseSecurityButton != null) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    increaseSecurityButton.setEnabled(false);

                }
            });

        }

    }
}
