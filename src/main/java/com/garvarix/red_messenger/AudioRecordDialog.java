/*
 * Records a voice clip to a file, plays it back and sends it into a chat. The record and play
 * buttons toggle the recording and playing flags, and onRecord and onPlay create or release the
 * MediaRecorder and MediaPlayer behind them. While recording, the play button and seek bar are
 * disabled. Two runnables on one Handler update the duration text, and each reschedules itself
 * only while its recorder or player field is non-null, so nulling a field stops its ticker. Send
 * stops both, then builds a message pointing at the recorded file and hands it to the chat's
 * messenger, so setChatView must be called first.
 */
package com.garvarix.red_messenger;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Calendar;

public class AudioRecordDialog extends DialogFragment{

	ImageButton button_record;
	ImageButton button_play;
	TextView duration_view;
	SeekBar seekBar;
	Button cancelButton;
	Button sendButton;
	View root;
	boolean recording = false;
	boolean playing = false;

	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	protected String FilePath = Settings.DecodedRecordsPath;
	protected String FileName = "";
	private Handler mHandler = new Handler();
	/**
	 * Playback ticker: every 499 ms it moves the seek bar to the position in milliseconds and
	 * shows whole seconds. For example, position 4500 of 12000 ms shows "4/12 s". Once mPlayer is
	 * null it resets the bar and text and does not repost.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			if (mPlayer != null) {
				int mCurrentPosition = mPlayer.getCurrentPosition() / 1000;
				seekBar.setProgress(mPlayer.getCurrentPosition());
				duration_view.setText(mCurrentPosition + "/" + mPlayer.getDuration() / 1000 + " s");
				mHandler.postDelayed(this, 499);
			}
			else
			{
				seekBar.setProgress(0);
				duration_view.setText("");
			}
		}
	};

	int recordLength = 0;
	/**
	 * Recording ticker: adds one to recordLength each second and stops rescheduling once mRecorder
	 * is null.
	 */
	private Runnable mRunnableRecord = new Runnable() {
		@Override
		public void run() {
			if (mRecorder != null) {
				recordLength++;
				duration_view.setText("Duration: " + recordLength + " s" );
				mHandler.postDelayed(this, 1000);
			}
		}
	};


	public AudioRecordDialog()
	{
		Calendar calendar = Calendar.getInstance();
		// The file name comes from the construction time, unpadded and with Calendar's zero-based
		// month, so each dialog instance writes its own file under FilePath. For example, 9:05:07
		// contributes "9_5_7".
		FileName = calendar.get(Calendar.DAY_OF_MONTH)
				+ "_" + calendar.get(Calendar.MONTH)
				+ "_" + calendar.get(Calendar.YEAR) + "__"
				+ calendar.get(Calendar.HOUR_OF_DAY)
				+ "_" +  calendar.get(Calendar.MINUTE)
				+ "_" + calendar.get(Calendar.SECOND)
				+ ".3gp";
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container , Bundle savedInstanceState) {
		// A root left over from an earlier view creation is detached from its old parent before a
		// new one is inflated.
		if(root != null)
		{
			ViewGroup parent = (ViewGroup)root.getParent();
			if(parent != null)
				parent.removeView(root);
		}
		try {
			getDialog().setTitle("Audio Record");
			root = inflater.inflate(R.layout.audiorecorder, container, true);

			button_record = (ImageButton) root.findViewById(R.id.audiorecorder_record);
			button_play = (ImageButton) root.findViewById(R.id.audiorecorder_play);
			seekBar = (SeekBar) root.findViewById(R.id.audiorecorder_seekbar);
			cancelButton = (Button) root.findViewById(R.id.audiorecorder_cancel);
			sendButton = (Button) root.findViewById(R.id.audiorecorder_send);

			duration_view = (TextView) root.findViewById(R.id.audiorecorder_duration_view);
			seekBar.setEnabled(false);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
                }
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
                }
				@Override
                public void onProgressChanged(SeekBar arg0, int progress,
                        boolean fromUser) {
                    if (fromUser && mPlayer != null) {
                        // Only user drags seek, and only while a player exists. The ticker's
                        // setProgress calls report fromUser false and do not feed back into seekTo.
                        mPlayer.seekTo(progress);
                        seekBar.setProgress(progress);
                        }
                    }
                });
			setListeners();
		} catch(Exception ex)
		{

		}
		// Touches outside the dialog do not dismiss it.
		getDialog().setCanceledOnTouchOutside(false);	
		return root;
	}

	private void setListeners()
	{
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				// Both stops run before onSend, so the recorder has been stopped and released,
				// finishing the file, before a message refers to it.
				stopPlaying();
				stopRecording();
				onSend();
			}
		});

		button_record.setImageResource(R.drawable.record_black);
		button_record.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// onRecord gets the inverted flag, the icon is chosen from the old value (the stop
				// icon while a recording starts), and the flag is flipped last; the play button
				// works the same way.
				onRecord((recording ? false : true));
				if (!recording) {
					button_record.setImageResource(R.drawable.stop_black);
				} else {
					button_record.setImageResource(R.drawable.record_black);
				}
				recording = recording ? false : true;
			}

		});

		button_play.setImageResource(R.drawable.play_black);
		button_play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPlay((playing ? false : true));
				if (!playing) {
					button_play.setImageResource(R.drawable.stop_black);
				} else {
					button_play.setImageResource(R.drawable.play_black);
				}
				playing = playing ? false : true;
			}
		});
	}

	private void onRecord(boolean start) {
		if (start) {
			seekBar.setEnabled(false);
			button_play.setEnabled(false);
			startRecording();
		} else {
			seekBar.setEnabled(true);
			button_play.setEnabled(true);
			stopRecording();
		}
	}

	private void onPlay(boolean start) {
		if (start) {
			seekBar.setEnabled(true);
			startPlaying();
		} else {
			stopPlaying();
			seekBar.setEnabled(false);
		}
	}

	private void startRecording() {
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(FilePath + FileName);
		// Limits output to 12,000,000 bytes of AMR-WB audio at 16 kHz in a 3GPP container.
		mRecorder.setMaxFileSize(12000000);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
		mRecorder.setAudioSamplingRate(16000);
		mRecorder.setAudioEncodingBitRate(96000);

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e("AudioRecordDialog", "prepare() failed", e);
			// Nothing is recorded: the unprepared recorder is dropped instead of started.
			mRecorder.release();
			mRecorder = null;
			return;
		}

		mRecorder.start();
		// The first tick comes after one second, matching the one-second step in mRunnableRecord.
		mHandler.postDelayed(mRunnableRecord, 1000);
	}

	private void stopRecording() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
		}
		mRecorder = null;
	}

	private void startPlaying() {
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				// On natural end the player is released and the play controls are reset, so the
				// next press starts a new player.
				onPlay(false);
				button_play.setImageResource(R.drawable.play_black);
				playing = false;
				seekBar.setEnabled(false);
			}
		});

		try {
			mPlayer.setDataSource(FilePath + FileName);
			mPlayer.prepare();
			mPlayer.start();
			// The bar's maximum is the duration in milliseconds, so a dragged progress value can
			// go straight to seekTo.
			seekBar.setMax(mPlayer.getDuration());
			mHandler.postDelayed(mRunnable, 1000);
			// This text stays until the first ticker run, one second later, replaces it.
			duration_view.setText(mPlayer.getDuration() / 1000 + " Sekunden");
		} catch (IOException e) {
			Log.e("AudioRecordDialog", "prepare() failed", e);
		}
		
	}

	private void stopPlaying() {        
		if(mPlayer!= null)
			mPlayer.release();
		mPlayer = null;

	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		stopPlaying();
		stopRecording();
	}

	ChatView chatView;
	public void setChatView(ChatView chatView)
	{
		this.chatView = chatView;

	}

	protected void onSend()
	{
		Comm comm = new Comm(chatView);
		Comm.Messenger messenger = comm.getMessenger();
		// Type code 5 as the Message constructor takes it. The target is the chat's numeric UID as
		// a string, and the payload is the recorded file's path.
		Message message = new Message(chatView,5); 
		message.setTarget(  ((Long)(chatView.getTargetUID())).toString() );
		message.setRecordURI(FilePath + FileName);
		messenger.sendMessage(message, this.chatView);
		message.setAnimated(true);
		// The message is marked animated and added to the chat view only after it has been handed
		// to the messenger.
		chatView.addMessage(message.setTime());
		getDialog().dismiss();
	}
}
