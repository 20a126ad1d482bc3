package com.garvarix.red_messenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.MessageComponent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * MessageListAdapter managed the message table
 *
 */
public class MessageListAdapter extends ArrayAdapter<Message> {

	ArrayList<RelativeLayout> views;

	/**
	 * Style type
	 */
	int styleType = 1;

	/**
	 * Messages displayed in this table
	 */
	ArrayList<Message> messages;

	/**
	 * Context
	 */
	Context context;
	
	/**
	 * Parent activity
	 */
	Activity activity;
	
    /**
     * Parent activity (chatview)
     */
	ChatView chatView;

	/**
	 * Optional: if used with the MessageComponent 
	 */
    private MessageComponent messageComponent;
	
	/**
	 * CONSTRUCTOR
	 * @param context context
	 * @param activity parent activity
	 * @param resource resource id
	 * @param messages messages list
	 */
	public MessageListAdapter(Context context, Activity activity, int resource,ArrayList<Message> messages) {
		super(context, resource, messages);
		this.messages = messages;
		this.context = context;
		this.activity = activity;	
	}

	/**
	 * CONSTRUCTOR used with the message component
	 * @param activity context
	 * @param messageComponent message component 
	 * @param resource resource id
	 * @param messages messages to display
	 */
	public MessageListAdapter(Activity activity, MessageComponent messageComponent, 
			int resource, ArrayList<Message> messages)
	{
		super(activity, resource, messages);
		this.messages = messages;
		this.context = activity;
		this.activity = activity;	
		// Setting messageComponent makes the load-older row call back into the component.
		this.messageComponent = messageComponent;
	}
	
	/**
	 * CONSTRUCTOR: Child of ArrayAdapter
	 * @param context Context
	 * @param textViewResourceId textViewId
	 */
	public MessageListAdapter(Context context, int textViewResourceId) {
		// This constructor leaves messages, context, activity, chatView and messageComponent
		// unset.
		super(context, textViewResourceId);
	}

	/**
	 * CONSTRUCTOR
	 * @param context context
	 * @param activity parent activity 
	 * @param resource resource id
	 * @param messages Messages to display
	 */
	public MessageListAdapter(Context context, ChatView activity, int resource,ArrayList<Message> messages) {
		super(context, resource, messages);
		this.messages = messages;
		this.context = context;
		this.activity = activity;	
		// Setting chatView makes the load-older row call back into the ChatView.
		this.chatView = activity; 
	}


	/**
	 * Returns corresponding view, device dependent
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View v;
		Message message = getItem(position);
		//CASE 1: BUTTON (getType()==-1)
		if(message.getType()==-1 && this.chatView != null)
		{
            Button b = (Button) activity.getLayoutInflater().inflate(R.layout.holobutton, null);
            b.setBackgroundColor(Color.WHITE);
			b.setOnClickListener(new View.OnClickListener(){public void onClick(View v)
			{
				chatView.loadOlderMessages();
			}});
			
			// The button is inflated without a parent, so its list layout params are set here.
			b.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			b.setText("Ältere Nachrichten Anzeigen");
			
			v = b;
		}
		else if(message.getType()==-1 && this.messageComponent!= null)
		{
			// The wrapper gives a borderless Holo button style to a button created without a
			// layout file.
			ContextThemeWrapper cw = new ContextThemeWrapper(activity, android.R.style.Widget_Holo_Button_Borderless);
			
			Button b = new Button(cw);
			b.setOnClickListener(new View.OnClickListener(){public void onClick(View v)
			{
				messageComponent.loadOlderMessages();
			}});
			
			b.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			b.setText("Ältere Nachrichten Anzeigen");
			
			v = b;			
		}
		else if(message.getType()==-1)
		{
			//No owner to load older messages: return the given view
			v = convertView;
		}
		//CASE 2: NORMAL MESSAGE
		else
		{
			//Redraw
			BubbleStyle bs = new BubbleStyle(activity);
			RelativeLayout vOld = null;
			try
			{
				// A recycled row that is not a RelativeLayout, such as the load-older button,
				// fails this cast and ends up null, so a fresh message row is inflated instead of
				// reusing the button.
				vOld = (RelativeLayout) convertView;
			}
			catch(Exception e)
			{
				vOld = null;
			}


			if (vOld == null)
			{
				v = LayoutInflater.from(getContext()).inflate(R.layout.messageview, null);
				MessageContents mc = new MessageContents(v);
				mc.t = (TextView) v.findViewById(R.id.messageView_fromtarget);
				// Font colours are applied only when a row is inflated, so recycled rows keep the
				// colours read at that time.
				mc.t.setTextColor(new Settings(context).getFontColorLeft());
				mc.f = (TextView) v.findViewById(R.id.messageView_fromuser);
				mc.f.setTextColor(new Settings(context).getFontColorRight());
				mc.tt = (TextView) v.findViewById(R.id.messageView_timet);
				mc.tt.setTextColor(new Settings(context).getFontColorLeft());
				mc.tf = (TextView) v.findViewById(R.id.messageView_timef);
				mc.tf.setTextColor(new Settings(context).getFontColorRight());
				
				mc.c1 = (LinearLayout) v.findViewById(R.id.messageview_c1);
				mc.c2 = (LinearLayout) v.findViewById(R.id.messageview_c2);
				mc.imgF = (ImageView) v.findViewById(R.id.messageView_picturef);
				mc.imgT = (ImageView) v.findViewById(R.id.messageView_picturet);
				
				mc.imgBP = (ImageButton) v.findViewById(R.id.messageView_play);
				mc.seekBar = (SeekBar) v.findViewById(R.id.messageView_seekbar);
				mc.playerR = (RelativeLayout) v.findViewById(R.id.messageView_player_r);
				mc.tPlayer = (TextView) v.findViewById(R.id.messageView_player_time);
				
				// The holder spares findViewById calls on every bind of a recycled row.
				v.setTag(mc);
			}
			else
			{
				v = vOld;
			}
			// The holder is always set right after inflating this layout, so a reused row carries
			// the same field layout as a new one.
			final MessageContents mc = (MessageContents) v.getTag();
			
			
			// Rows are recycled across message types, so the player controls are hidden first and
			// each type turns on only what it uses.
			mc.imgBP.setVisibility(View.GONE);
			mc.seekBar.setVisibility(View.GONE);
			mc.playerR.setVisibility(View.GONE);
			mc.tPlayer.setVisibility(View.GONE);
			
			// The minimum sizes are reset because a recycled picture row would otherwise keep its
			// image box when it shows text.
			mc.imgF.setMinimumHeight(0);
			mc.imgF.setMinimumWidth(0);
			
			mc.imgT.setMinimumHeight(0);
			mc.imgT.setMinimumWidth(0);
			
			
			int type = message.getType();
			// Old bitmaps are cleared before any async load, so a reused row does not show the
			// previous message's picture while the new one decodes. The tag names the row's
			// message, so a loader started for an earlier one leaves the row alone.
			mc.imgT.setImageBitmap(null);
			mc.imgF.setImageBitmap(null);
			mc.imgT.setTag(message);
			mc.imgF.setTag(message);
			//Text from user
			if (type == 1) {
				setBackground(Side.RIGHT, mc, bs);
				// INVISIBLE, unlike GONE, still takes up layout space.
				mc.c2.setVisibility(View.INVISIBLE);
				mc.c1.setVisibility(View.VISIBLE);
				mc.f.setVisibility(View.VISIBLE);
				mc.tf.setVisibility(View.VISIBLE);
				mc.f.setText(message.getText());
				mc.tf.setText(message.getTimeText());
				mc.t.setText("");
				mc.tt.setText("");
			}
			//Text from target
			else if (type == 0) {
				setBackground(Side.LEFT, mc, bs);
				mc.c1.setVisibility(View.INVISIBLE);
				mc.c2.setVisibility(View.VISIBLE);
				mc.t.setVisibility(View.VISIBLE);
				mc.t.setText(message.getText());
				mc.tt.setVisibility(View.VISIBLE);
				mc.tt.setText(message.getTimeText());
				mc.f.setText("");
				mc.tf.setText("");
			}
			//Picture from user
			else if (type == 3) {
				// The box is scaledDensity times CHATVIEW_IMG_HEIGHT pixels on each side. For
				// example, a density of 2 and a height of 100 give 200 px. Equal minimum and
				// maximum values fix the size.
				mc.imgF.setMinimumHeight((int)(context.getResources().getDisplayMetrics().scaledDensity*Settings.CHATVIEW_IMG_HEIGHT));
				mc.imgF.setMinimumWidth((int)(context.getResources().getDisplayMetrics().scaledDensity*Settings.CHATVIEW_IMG_HEIGHT));

				mc.imgF.setMaxHeight((int)(context.getResources().getDisplayMetrics().scaledDensity*Settings.CHATVIEW_IMG_HEIGHT));
				mc.imgF.setMaxWidth((int)(context.getResources().getDisplayMetrics().scaledDensity*Settings.CHATVIEW_IMG_HEIGHT));
				// Decoding runs on its own thread, and the result is handed to the UI thread by
				// runOnUiThread.
				ImageLoader il = new ImageLoader(message,mc.imgF);
				il.start();
				Log.d("MLAdapter", "PICTURE_FROM_USER drawn");

				setBackground(Side.RIGHT, mc, bs);
				mc.c2.setVisibility(View.GONE);
				mc.c1.setVisibility(View.VISIBLE);
				mc.f.setVisibility(View.GONE);
				mc.tf.setVisibility(View.VISIBLE);
				mc.tf.setText(message.getTimeText());
				mc.t.setVisibility(View.GONE);
				mc.tt.setVisibility(View.GONE);

			}
			//Picture from target
			else if (type == 2) {
				mc.imgT.setMinimumHeight((int)context.getResources().getDisplayMetrics().scaledDensity*Settings.CHATVIEW_IMG_HEIGHT);
				mc.imgT.setMinimumWidth((int)context.getResources().getDisplayMetrics().scaledDensity*Settings.CHATVIEW_IMG_HEIGHT);

				mc.imgT.setMaxHeight((int)context.getResources().getDisplayMetrics().scaledDensity*Settings.CHATVIEW_IMG_HEIGHT);
				mc.imgT.setMaxWidth((int)context.getResources().getDisplayMetrics().scaledDensity*Settings.CHATVIEW_IMG_HEIGHT);

				ImageLoader il = new ImageLoader(message,mc.imgT);
				il.start();

				setBackground(Side.LEFT, mc, bs);
				mc.c1.setBackground(null);
				mc.c1.setVisibility(View.GONE);
				mc.c2.setVisibility(View.VISIBLE);
				mc.f.setVisibility(View.GONE);
				mc.tf.setVisibility(View.GONE);
				mc.t.setVisibility(View.GONE);
				mc.tt.setVisibility(View.VISIBLE);
				mc.tt.setText(message.getTimeText());
			}
			//Audio record from user
			else if (type == 5) {
				mc.imgBP.setVisibility(View.VISIBLE);
				mc.seekBar.setVisibility(View.VISIBLE);
				mc.playerR.setVisibility(View.VISIBLE);
				mc.tPlayer.setVisibility(View.VISIBLE);
				mc.tPlayer.setText(message.getTimeText());
				
				setBackground(Side.RIGHT, mc, bs);
				// The player row goes into the bubble of the record's side, before its time.
				((ViewGroup) mc.playerR.getParent()).removeView(mc.playerR);
				mc.c1.addView(mc.playerR, mc.c1.indexOfChild(mc.tf));
				mc.c2.setVisibility(View.GONE);
				mc.c1.setVisibility(View.VISIBLE);
				mc.f.setVisibility(View.GONE);
				mc.tf.setVisibility(View.VISIBLE);
				mc.tf.setText(message.getTimeText());
				mc.t.setVisibility(View.GONE);
				mc.tt.setVisibility(View.GONE);
				// The player is kept in the row holder. On reuse only the message and URI are
				// swapped, so the button listener is not registered twice.
				if(mc.audioPlayer == null)
					mc.audioPlayer = new AudioPlayer(mc.seekBar, mc.imgBP, message);
				else
				{
					mc.audioPlayer.setMessage(message);
				}
			}
			//Audio record from target
			else if (type == 4) {
				mc.imgBP.setVisibility(View.VISIBLE);
				mc.seekBar.setVisibility(View.VISIBLE);
				mc.playerR.setVisibility(View.VISIBLE);
				mc.tPlayer.setVisibility(View.VISIBLE);
				mc.tPlayer.setText(message.getTimeText());
				
				setBackground(Side.LEFT, mc, bs);
				((ViewGroup) mc.playerR.getParent()).removeView(mc.playerR);
				mc.c2.addView(mc.playerR, mc.c2.indexOfChild(mc.tt));
				mc.c2.setVisibility(View.VISIBLE);
				mc.c1.setVisibility(View.GONE);
				mc.f.setVisibility(View.GONE);
				mc.tf.setVisibility(View.GONE);
				mc.tt.setText(message.getTimeText());
				mc.t.setVisibility(View.GONE);
				mc.tt.setVisibility(View.VISIBLE);
				if(mc.audioPlayer == null)
					mc.audioPlayer = new AudioPlayer(mc.seekBar, mc.imgBP, message);
				else
				{
					mc.audioPlayer.setMessage(message);
				}
			}
	//If animated, draw animation
			if(message.isAnimated())
			{
				int resID = new Settings(activity).getCurrentAnimation();
				
				// Each configured animation belongs to a pair. One side's messages get the
				// configured id and the other side gets its partner. Types other than 0 and 1 keep
				// the configured id.
				if(resID == R.anim.translate_animation01)
				{
					if(message.getType()==0)
					{
						resID = R.anim.translate_animation02;
					}
					else if(message.getType()==1)
					{
						resID = R.anim.translate_animation01;
					}					
				}
				else if(resID == R.anim.translate_animation02)
				{
					if(message.getType()==0)
					{
						resID = R.anim.translate_animation01;
					}
					else if(message.getType()==1)
					{
						resID = R.anim.translate_animation02;
					}					
				}	
				else if(resID == R.anim.sequence_animation2)
				{
					if(message.getType()==0)
					{
						resID = R.anim.sequence_animation2;
					}
					else if(message.getType()==1)
					{
						resID = R.anim.sequence_animation3;
					}					
				}
				else if(resID == R.anim.sequence_animation3)
				{
					if(message.getType()==0)
					{
						resID = R.anim.sequence_animation3;
					}
					else if(message.getType()==1)
					{
						resID = R.anim.sequence_animation2;
					}					
				}			
				else if(resID == R.anim.sequence_animation)
				{
					if(message.getType()==0)
					{
						resID = R.anim.sequence_animation;
					}
					else if(message.getType()==1)
					{
						resID = R.anim.sequence_animation4;
					}					
				}
				else if(resID == R.anim.sequence_animation4)
				{
					if(message.getType()==0)
					{
						resID = R.anim.sequence_animation4;
					}
					else if(message.getType()==1)
					{
						resID = R.anim.sequence_animation;
					}					
				}
				Log.d("MessageListAdapter", "ResID: "+ resID);
				
				// A resID of 0 means no animation is configured. Clearing the animated flag makes
				// the animation run once, not on every rebind while scrolling.
				if(resID != 0)
				{
					Animation anim = AnimationUtils.loadAnimation(activity, resID);				
					// Both bubble containers are animated because which one is visible depends on
					// the message type.
					mc.c2.startAnimation(anim);
					mc.c1.startAnimation(anim);
					message.setAnimated(false);
				}				
			}
		}
		return v;
	}


	/**
	 * Set LinearLayout Background (Rounded_corner)
	 * 
	 * Set the colour of the background
	 * 
	 * @param s: Message was from? -> Side
	 * @param mc: contains c1 (right side linear layout) and c2 (left side linear layout), f (from user textview) and t (from target textview)
	 * @param bs: Contains two drawables
	 */
	private void setBackground(Side s, MessageContents mc, BubbleStyle bs)
	{
		// Any Side other than LEFT is drawn as the right-hand bubble.
		if(s.equals(Side.LEFT) != true)
		{
			// Older platform versions take setBackgroundDrawable. The opposite bubble is cleared
			// so a recycled row never shows both backgrounds.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				mc.c1.setBackgroundDrawable(bs.getBackgroundDrawableRight());
				mc.c2.setBackgroundDrawable(null);
			}
			else
			{
				mc.c1.setBackground(bs.getBackgroundDrawableRight());
				mc.c2.setBackground(null);
			}

		}
		else
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				mc.c2.setBackgroundDrawable(bs.getBackgroundDrawableLeft());
				mc.c1.setBackgroundDrawable(null);
			}
			else
			{
				mc.c2.setBackground(bs.getBackgroundDrawableLeft());
				mc.c1.setBackground(null);
			}		
		}
	}

	/**
	 * This class provides methods to run an audioplayer
	 */
	class AudioPlayer {
		/**
		 * Mediaplayer
		 */
		private MediaPlayer   mPlayer = null;

		/**
		 * Identifies if playing
		 */
		boolean playing = false;
		
		/**
		 * Uri of the file to play
		 */
		String recordUri = "";
		
		/**
		 * Button which controls the audio player
		 */
		ImageButton button_play;
		/**
		 * This seekbar shows the actual status of the recording
		 */
		SeekBar seekBar;
		
		/**
		 * The Handler is bound to the thread that builds the player, which is getView's UI thread,
		 * so the seek bar updates run there too.
		 */
		private Handler  mHandler = new Handler();

		/**
		 * Message containing the audio record
		 */
		Message message;

		/**
		 * CONSTRUCTOR
		 * @param sb SeekBar showing the progress at the moment
		 * @param b ImageButton which controls the audio record
		 * @param message the message which stores the record
		 */
		public AudioPlayer(SeekBar sb, ImageButton b, Message message)
		{
			this.button_play = b;
			this.seekBar = sb;
			this.message = message;
			recordUri = message.getRecordURI();
			//Set up the playback button
			setListeners();
		}

		/**
		 * Set the message containing the URI of the audio player
		 * @param msg message
		 */
		public void setMessage(Message msg){
			this.message = msg;
			recordUri = message.getRecordURI();
		}

		/**
		 * Runnable job to update the seekbar, which shows the present playback position
		 */
		private Runnable mRunnable = new Runnable() {
			public void run() {
				if(mPlayer != null){
					// Progress is in milliseconds, matching setMax(getDuration()). The job
					// reschedules itself while a player exists. After release it sees null, sets
					// the bar to 0 and stops.
					seekBar.setProgress(mPlayer.getCurrentPosition());
					
					//Run again after 499 milliseconds
					mHandler.postDelayed(mRunnable, 499);
					}
					else
					{
						seekBar.setProgress(0);
					}
			}
		};
		/**
		 * Start playing the recorded audio file with a mediaplayer
		 */
		private void startPlaying() {
			mPlayer = new MediaPlayer();

			// On completion the player is released and the flag is reset, so the next tap starts
			// playback again.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer arg0) {
					onPlay(false);
					button_play.setImageResource(R.drawable.play_black);
					playing = false;
					seekBar.setEnabled(false);
				}
			});

			try {
				mPlayer.setDataSource(recordUri);
				// prepare() blocks until the file is ready, so getDuration() below is valid.
				mPlayer.prepare();
				mPlayer.start();
				seekBar.setMax(mPlayer.getDuration());
				//Start mRunnable-Job after one second, to update the Playback progress bar
				mHandler.postDelayed(mRunnable, 1000);			

			} catch (IOException e) {
				Log.e("AudioRecordDialog", "prepare() failed", e);
			}
		}

		/**
		 * Call this function to stop the playing progress, called by onPlay(start=false)
		 */
		private void stopPlaying() {
			if(mPlayer != null)
				mPlayer.release();
			// A null player is the signal that stops the progress job and lets the next start
			// create a fresh MediaPlayer.
			mPlayer = null;
		}

		/**
		 * Start or stop the audio player
		 * @param start true -> start, false-> stop
		 */
		private void onPlay(boolean start) {
			if (start) {
				seekBar.setEnabled(true);
				startPlaying();
			} else {
				stopPlaying();
				seekBar.setEnabled(false);
			}
		}

		
		/**
		 * Set the listeners for the playback button
		 */
		private void setListeners() {

			button_play.setImageResource(R.drawable.play_black);
			button_play.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// onPlay and the icon choice both read the value before the flip. Starting
					// playback shows the stop icon, and stopping shows the play icon.
					onPlay(!playing);
					if(!playing)
					button_play.setImageResource(R.drawable.stop_black);
					else
						button_play.setImageResource(R.drawable.play_black);
					playing = !playing;
				}
			});
		}
	}

	/**
	 * Image loader
	 *
	 */
	class ImageLoader extends Thread{
		/**
		 * ImageView in which the image shall be drawn
		 */
		ImageView v;

		/**
		 * Message, where the URI for the image is stored
		 */
		Message message;

		/**
		 * Temporary stores the bitmap
		 */
		Bitmap bitmap;

		/**
		 * CONSTRUCTOR
		 * @param message message
		 * @param v imageview
		 */
		public ImageLoader(Message message, ImageView v)
		{
			this.v = v;
			this.message = message;
		}

		/**
		 * Load image into bitmap
		 */
		public void run()
		{
			// The image URI string is passed directly to decodeFile as a file path.
			bitmap = loadImage(message.getImageURI().toString());

			//UI-Thread handling
			activity.runOnUiThread(new Runnable(){public void run()
			{
				if(bitmap != null && v.getTag() == message)
				{
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();
					// The scale maps the bitmap height to the display height and applies to both
					// axes, so the aspect ratio is kept. For example, a 600 px high bitmap with a
					// 300 px target gives 0.5.
					float scale = (context.getResources().getDisplayMetrics().scaledDensity*Settings.CHATVIEW_IMG_HEIGHT)/h;

					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);

					v.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false));
					v.setMaxHeight((int) (context.getResources().getDisplayMetrics().scaledDensity*Settings.CHATVIEW_IMG_HEIGHT));
					v.setMinimumHeight((int) (context.getResources().getDisplayMetrics().scaledDensity*Settings.CHATVIEW_IMG_HEIGHT));
				}
			}});
		}

		/**
		 * Load image from path
		 * @param path string path
		 * @return bitmap
		 */
		private Bitmap loadImage(String path) {

			// First decode with inJustDecodeBounds=true to check dimensions
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds the first decode only fills outWidth and outHeight and
			// returns no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, (int)(Settings.CHATVIEW_IMG_WIDTH*context.getResources().getDisplayMetrics().scaledDensity), (int)(Settings.CHATVIEW_IMG_HEIGHT*context.getResources().getDisplayMetrics().scaledDensity));

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			// This decode returns null if the path cannot be decoded. rotateImage passes null
			// through, and the UI step skips it.
			Bitmap bmp = BitmapFactory.decodeFile(path, options);

			return rotateImage(bmp, path);
		}

		/**
		 * Rotate the bitmap according to the EXIF orientation of the source file
		 * @param bitmap bitmap
		 * @param sourcepath sourcepath
		 * @return bitmap of image
		 */
		private Bitmap rotateImage(Bitmap bitmap, String sourcepath)
		{
			// Without EXIF data, or on a read error, rotate stays 0 and the bitmap is copied
			// unrotated.
			int rotate = 0;
			try{
				File imageFile = new File(sourcepath);
				ExifInterface exif;
				
				exif = new ExifInterface(imageFile.getAbsolutePath());
			
				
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
			return bitmap != null ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true) : bitmap;
		}
		
		/**
		 * Calculate the size of the Bitmap for the view
		 * @param options options
		 * @param reqWidth reqwidth
		 * @param reqHeight reqheight
		 * @return integer speccifing the density
		 */
		private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			// The sample size stays 1 when the image fits. For example, a 4000x3000 image with a
			// required 200x150 is wider than tall, giving round(3000/150) = 20. The decoder may
			// lower this to a power of two.
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {
				if (width > height) {
					inSampleSize = Math.round((float)height / (float)reqHeight);
				} else {
					inSampleSize = Math.round((float)width / (float)reqWidth);
				}
			}
			return inSampleSize;
		}
	}
	/**
	 * This class manages the message view and styling
	 *
	 */
	class MessageContents {
		/**
		 * Linearlayout for target bubble
		 */
		public LinearLayout c2;
		/**
		 * Linearlayout of user bubble
		 */
		public LinearLayout c1;
		/**
		 * TextView for user messages
		 */
		public TextView f;
		/**
		 * TextView for target messages
		 */
		public TextView t;
		/**
		 * TextView of time text for user messages
		 */
		public TextView tf;
		/**
		 * TextView of time text for target messages
		 */
		public TextView tt;
		/**
		 * ImageView of user picture
		 */
		public ImageView imgF;
		/**
		 * ImageView of target picture
		 */
		public ImageView imgT;

		/**
		 * ImageButton controls the audioplayback
		 */
		public ImageButton imgBP;

		/**
		 * Audioplayer
		 */
		public AudioPlayer audioPlayer = null;
		/**
		 * Seekbar showing progress of record
		 */
		public SeekBar seekBar;
		/**
		 * Layout of the audio player
		 */
		public RelativeLayout playerR;

		public TextView tPlayer;

		public MessageContents(View v)
		{

		}
	}
}
