/*
 * Shows statistics for one conversation, whose id comes from the intent extras. It counts the
 * total, sent and received messages. Message times are measured from the first message and counted
 * into about 100 equal time buckets. ConversationSteigungen turns the change in count across every
 * two buckets into a series that its Drawable plots as a line graph. If the conversation has no
 * messages, no layout is set at all.
 */
package com.garvarix.red_messenger;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class TargetStatistic extends Activity {
	static public String TARGETID = "target_id";
	long targetID = 0;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras; a missing TARGETID key reads as 0.
		targetID = extras.getLong(TARGETID);
		Settings settings = new Settings(this);
		ArrayList<Message> messages = settings.getMessages(targetID);
		// This guard also protects the get(0) and get(size - 1) calls below.
		if(messages.size() >0){
		setContentView(R.layout.tstat);
		TextView messageCounter = (TextView) findViewById(R.id.tstat_messageCounter);
		ImageView imgView = (ImageView) findViewById(R.id.tstat_graph1);

		String t1_text = "Nachrichten versendet: " + messages.size() + "\n";
		Iterator<Message> it = messages.iterator();
		int messages_from_user = 0;
		int messages_from_target = 0;
		long first_message_time = messages.get(0).getTime();
		long time_diff = messages.get(messages.size() - 1).getTime()
				- first_message_time;
		ConversationSteigungen convS = new ConversationSteigungen(time_diff);
		while (it.hasNext()) {
			Message m = it.next();
			long relTime = m.getTime() - first_message_time;
			convS.add_rec(relTime);
			// Types 0, 2 and 4 count as received and types 1, 3 and 5 as sent; any other type adds
			// only to the total.
			if (m.getType() == 2
					|| m.getType() == 4
					|| m.getType() == 0) {
				messages_from_target++;
			} else if (m.getType() == 3
					|| m.getType() == 5
					|| m.getType() == 1) {
				messages_from_user++;
			}
		}

		// calc must run after every add_rec call and before generateView, which reads the slopes
		// and maxMvalue it fills in.
		convS.calc();
		t1_text += "Gesendet: " + messages_from_user + "\n";
		t1_text += "Empfangen: " + messages_from_target + "\n";
		messageCounter.setText(t1_text);
		imgView.setImageDrawable(convS.generateView());
		}
	}

	public Activity getActivity() {
		return this;
	}

	class ConversationSteigungen {
		long intervall_size = 60 * 1000;
		long intervall_curr = 0;
		int maxMvalue = 0;
		long time_diff = 0;
		ArrayList<Intervall> intervalls = new ArrayList<Intervall>();
		ArrayList<Steigung> steigungen = new ArrayList<Steigung>();
		Intervall intervall_current = new Intervall(intervall_curr);

		public ConversationSteigungen(long time_diff) {
			intervalls = new ArrayList<Intervall>();
			intervall_current = new Intervall(intervall_curr);
			intervalls.add(intervall_current);
			this.time_diff = time_diff;
			// Replaces the 60-second default. Span 250000 ms gives 2500 ms buckets; bucket k holds
			// times above k*2500 up to (k+1)*2500, bucket 0 also holds 0, so the last message
			// lands in bucket 99. A span under 100 ms gives 1 ms buckets, as a zero size would
			// never reach a later time in add_rec.
			intervall_size = Math.max(time_diff / 100, 1);
		}

		/**
		 * If the time is past the end of the current bucket, the method opens the next bucket and
		 * tries again. A gap therefore leaves empty buckets behind. Example with size 2500 and
		 * time 6000: the ends 2500 and 5000 are passed, and the time lands in the bucket starting
		 * at 5000. The recursion depth equals the number of buckets skipped.
		 */
		public void add_rec(long relTime) {

			if (relTime <= intervall_curr + intervall_size) {
				intervall_current.add();
			} else {
				intervall_curr += intervall_size;
				intervall_current = new Intervall(intervall_curr);
				intervalls.add(intervall_current);
				add_rec(relTime);
			}
		}

		class Steigung {
			public void setValue(int value) {
				this.value = value;
			}

			public int getValue() {
				return value;
			}

			int value = 0;
		}

		/**
		 * Slope i is count[i+2] minus count[i], so n buckets give n-2 slopes and fewer than three
		 * give none. Counts 3,1,0,2 give slopes -3 and 1, with maxMvalue 3. maxMvalue stores the
		 * absolute value.
		 */
		public void calc() {
			int i = 0, m = 0;
			int intervallSize = intervalls.size();
			Iterator<Intervall> it = intervalls.iterator();
			while (it.hasNext() && i < intervallSize) {
				Intervall current = it.next();
				Log.d("TargetStatistic",
						"I" + i + "=" + current.getAmplitude());
				if (i + 2 < intervallSize) {
					m = intervalls.get(i + 2).getAmplitude()
							- intervalls.get(i).getAmplitude();

					Steigung current_m = new Steigung();
					current_m.setValue(m);
					steigungen.add(current_m);
					if (Math.abs(m) > Math.abs(maxMvalue)) {
						maxMvalue = Math.abs(m);
					}
				}

				i++;
			}
		}

		/**
		 * Each slope becomes a point in its own slot of width right/count, centred in that slot.
		 * Positive slopes plot above the vertical middle and negative ones below it.
		 */
		public Drawable generateView() {
			return new Drawable() {
				Paint whitePaint = new Paint();

				@Override
				public void draw(Canvas canvas) {
					Rect r = getBounds();
					whitePaint.setColor(0xFFFF1155);
					whitePaint.setStyle(Paint.Style.STROKE);
					whitePaint.setStrokeWidth(5);
					Iterator<Steigung> it = steigungen.iterator();
					// When there are no slopes this is a division by zero that gives infinity, but
					// then the loop draws nothing and lastY stays on the axis, so nothing is drawn
					// at all.
					float dotStep = (float) r.right / (float) steigungen.size();
					Log.d("TargetStatistic", "DotStep: " + dotStep
							+ " r.right: " + r.right + " Steigungen: "
							+ steigungen.size() + "Intervalle: "
							+ intervalls.size());
					// scale factor so the largest slope fits into half the height
					float heightRelation = ((r.height() / 2) - 5)
							/ (float) Math.max(maxMvalue, 1);

					// Example: height 200 with maxMvalue 3 gives a scale of (100 - 5) / 3, about
					// 31.7, so slope -3 plots at y = 195.
					float yAchsePos = r.height() / 2.0F;
					float padX = dotStep / 2;
					float lastX = 0, lastY = yAchsePos;

					float[] fs = new float[steigungen.size() * 2];
					int i = 0;
					while (it.hasNext()) {
						Steigung st = it.next();
						// The first point has no predecessor, so it only sets lastX and lastY.
						// Later passes draw the line from the previous point and then that point's
						// dot.
						if (i != 0) {
							whitePaint.setColor(0xFFFF1155);
							whitePaint.setStyle(Paint.Style.STROKE);
							canvas.drawLine(lastX, lastY, padX + i * dotStep,
									r.height() / 2.0F + st.getValue()
											* -heightRelation, whitePaint);

							whitePaint.setColor(0xFF2122EE);
							whitePaint.setStyle(Paint.Style.FILL);
							// Points with slope 0 lie on the axis and get no dot.
							if(lastY != r.height() / 2.0F)canvas.drawCircle(lastX, lastY, 6,
									whitePaint);
						}
						lastX = padX+i*dotStep;
						lastY = r.height() / 2.0F + st.getValue() * -heightRelation;
						Log.d("TargetStatistic", "Steigung m" + i + "="
								+ st.getValue());
						i++;

					}
					// The loop only draws dots for earlier points, so the final point gets its dot
					// here.
					if(lastY != r.height() / 2.0F)canvas.drawCircle(lastX, lastY, 6,
							whitePaint);

				}

				@Override
				public int getOpacity() {
					return PixelFormat.UNKNOWN;
				}

				// Alpha and colour filters are ignored; the graph always draws with its fixed
				// colours.
				@Override
				public void setAlpha(int alpha) {

				}

				@Override
				public void setColorFilter(ColorFilter cf) {

				}
			};
		}
	}

	/**
	 * A bucket only needs its count: each add appends an empty Item, and getAmplitude returns the
	 * list size. pos holds the bucket's start time.
	 */
	class Intervall {
		ArrayList<Item> items;
		long pos = 0;

		class Item {
			int value = 0;
		}

		public Intervall(long pos) {
			items = new ArrayList<Item>();
			this.pos = pos;
		}

		public void add() {
			Item new_item = new Item();
			items.add(new_item);
		}

		public int getAmplitude() {
			return items.size();
		}
	}
}
