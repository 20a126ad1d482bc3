/*
 * Loads one RSA key pair through Settings, chosen by the viewerType extra: the user's own key, the
 * server key, or a key looked up by owner ID. It lists the key's components as title/content/icon
 * rows and shows a tapped row's full value in a popup over a dimmed screen. onCreate must load
 * rsaKey before setRsaAdapter reads it. The popup shares the pw field with closePW, which replaces
 * pw with a fresh instance and undoes the dimming; back closes an open popup before leaving the
 * screen.
 */
package com.garvarix.red_messenger;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import android.util.Log;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.RsaKey;

import java.util.ArrayList;
import java.util.HashMap;

public class  RSAViewer extends Activity {


    ListView contentList;
    /**
     * Each map uses the keys Title, Content and Icon, the same keys the adapter binds and the
     * click handler reads.
     */
    ArrayList<HashMap<String, Object>> list2;
    PopupWindow pw;

    Settings settings;

    RsaKey rsaKey;

    RelativeLayout RSAViewer_ROOT;
    public static final String targetID = "RsaViewer_setTargetId";
    public static final String viewerType= "RsaViewer_viewertype";

    /**
     * Stays 0 for the server key, so its owner row shows "0".
     */
    long ownerID = 0;


    /**
     * Values for the viewerType extra. The targetID extra is read, as a long, only for
     * show_key_by_id.
     */
    public static class viewerTypes{
        public static final int show_user_key=0;
        public static final int show_server_key=1;
        public static final int show_key_by_id=2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new Settings(this);
        // The launching intent must carry extras, because getExtras returns null without them. A
        // type matching no case leaves rsaKey unset, and the screen closes below.
        Bundle b  = getIntent().getExtras();
        // Bundle.getInt gives 0 when the extra is absent, so a missing type shows the user's own
        // key.
        int type = b.getInt(viewerType);
        switch (type) {
            case viewerTypes.show_user_key:
                try {
                    rsaKey = settings.loadCurrentRSAKey();
                    // The ID is parsed as a decimal long. The owner row later shows it in hex.
                    ownerID = Long.valueOf(settings.getID());
                } catch (Exception e) {
                    Log.e("RSAViewer", "", e);
                }
                break;
            case viewerTypes.show_server_key:
                try {
                    rsaKey = settings.getServerPublicRsaKey();
                } catch (Exception e) {
                    Log.e("RSAViewer", "", e);
                }
                break;

            case viewerTypes.show_key_by_id:
                try {
                    // Bundle.getLong gives 0 when targetID is absent, and that 0 is passed to the
                    // lookup.
                    ownerID = b.getLong(targetID);
                    rsaKey = settings.getRsaKeyById(ownerID);
                } catch (Exception e) {
                    Log.e("RSAViewer", "", e);
                }
                break;
        }
        // No key stored for the owner, or its load failed above: there is nothing to list.
        if (rsaKey == null) {
            Toast.makeText(this, "Kein RSA-Schl\u00fcssel vorhanden", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        list2 = new ArrayList<HashMap<String, Object>>();
        try {
            // Applied before setContentView so the inflated layout picks up the Holo theme.
            setTheme(android.R.style.Theme_Holo);
        } catch (Exception e) {
            Log.e("RSAViewer", "", e);
        }
        setContentView(R.layout.rsaviewer);
        contentList = (ListView) findViewById(R.id.rsaviewer_list);
        RSAViewer_ROOT = (RelativeLayout)findViewById(R.id.rsaviewer_root);
        setRsaAdapter();
        initPopupWindow();
        // The list position indexes list2 directly, because the adapter shows list2 in order.
        contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                String title =   (String) list2.get(position).get("Title");
                String content = (String) list2.get(position).get("Content");
                showPopupWindow(v,title,content);
            }
        });
        actionBarSetup();
    }

    /**
     * Needs rsaKey loaded in onCreate, which closes the screen before this when there is none.
     */
    private void setRsaAdapter() {
        // Clearing first keeps repeated calls from duplicating rows. The adapter holds list2
        // itself, so rows added after its creation still appear once setAdapter runs.
        list2.clear();
        SimpleAdapter adapter2 = new SimpleAdapter(this,
                list2, R.layout.rsaviewerrow,
                new String[]{"Title","Content","Icon"} ,
                new int[]{R.id.rsa_row_title,R.id.rsa_row_content,R.id.rsa_row_icon});
        addRow("Key size", "2048 bit", R.drawable.key_plus);
        // BigInteger.toString prints these values in decimal.
        addRow("E", rsaKey.getPublicKey().getE().toString(), R.drawable.key_plus);
        addRow("D", rsaKey.getPrivateKey().getD().toString(), R.drawable.key_plus);
        addRow("N", rsaKey.getPublicKey().getN().toString(), R.drawable.key_plus);
        addRow("PHI", rsaKey.getPrivateKey().getPhi().toString(), R.drawable.key_plus);
        addRow("Prim 1", rsaKey.getPrivateKey().getPrimOne().toString(), R.drawable.key_plus);
        addRow("Prim 2", rsaKey.getPrivateKey().getPrimTwo().toString(), R.drawable.key_plus);
        // The owner ID is shown in hex, e.g. 255 becomes "ff".
        addRow("Besitzer", Long.toHexString(ownerID), R.drawable.person);
        contentList.setAdapter(adapter2);
    }

    private void addRow(String Title,String content, int icon) {
        HashMap<String, Object> temp = new HashMap<String, Object>();
        temp.put("Title", Title);
        temp.put("Content", content);
        temp.put("Icon", icon);
        list2.add(temp);
    }

    private void initPopupWindow() {
        // Created full-screen; showPopupWindow sets the real bounds with update.
        pw = new PopupWindow(    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void showPopupWindow( View parentView,String title, String content) {
        // Dims the list to 20% opacity; closePW restores it to 1.
        RSAViewer_ROOT.setAlpha(0.2f);
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.rsaviewerpopup,  (ViewGroup) findViewById(R.id.rsaviewerpopup_root));
        TextView pwTitle = (TextView) layout.findViewById(R.id.rsaViewerPopupTitle);
        TextView pwContent = (TextView) layout.findViewById(R.id.rsaViewerPopupContent);
        pwTitle.setText(title);
        pwContent.setText(content);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Margins are a tenth of the screen on each side, e.g. 108 and 192 px on 1080x1920.
        lp.setMargins(width/10,height/10,width/10,height/10);
        layout.setLayoutParams(lp);
        layout.setBackgroundColor(Color.rgb(50, 50, 51));
        pw.setContentView(layout);
        pw.showAtLocation((View) findViewById(R.id.rsaviewer_root),Gravity.NO_GRAVITY, 10, 10);
        // Moves and resizes the shown popup to centre it. On 1080 px width, x is 54 and width is
        // 972, so 54 + 972 + 54 = 1080; the height works the same way.
        pw.update(width/20,height/20,width-(width/10),height-(height/10));
        dimAB();
    }

    /**
     * A new PopupWindow replaces the dismissed one for the next tap. actionBarSetup reverses what
     * dimAB changed.
     */
    private void closePW() {
        pw.dismiss();
        initPopupWindow();
        RSAViewer_ROOT.setAlpha(1f);
        actionBarSetup();
    }

    @Override
    public void onBackPressed() {
        // An open popup consumes the first back press; only a second press leaves the screen.
        if (pw.isShowing()){
            closePW();
        }else
            super.onBackPressed();
    }


    private void dimAB( )  {
        // set the ActionBar background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // get the ActionBar
            ActionBar ab = getActionBar();
            // remove the left icon
            ab.setIcon(null);
            ab.setLogo(null);
            ab.setIcon(android.R.color.transparent);
            // Differs from actionBarSetup's background only in its top alpha byte (0x33 instead of
            // 0xFF), so the bar fades along with the list.
            ab.setBackgroundDrawable(new ColorDrawable(0x33570909));

        }
    }

    /**
     * Restores the normal title, key icon and opaque background; getActionBar only exists from
     * Honeycomb on.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void actionBarSetup(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // get the ActionBar
            ActionBar ab = getActionBar();
            ab.setTitle("RSA KEY ");
            // remove the left icon
            ab.setIcon(null);
            ab.setLogo(null);
            ab.setIcon(R.drawable.key);
            // set the ActionBar background
            ab.setBackgroundDrawable(new ColorDrawable(0xFF570909));

        }
    }
}
