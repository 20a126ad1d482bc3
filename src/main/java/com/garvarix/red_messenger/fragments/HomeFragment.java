/*
 * Builds the home screen from a binary blob downloaded on a background thread, turning it into
 * info, link and user elements placed in two column layouts, then loads a header image.
 * onCreateView inflates the layout with the Holo theme, stores the activity, starts
 * GenerateHomeContent and turns on the indeterminate progress indicator; the parser turns it off
 * after the last element. Parsing runs on whatever thread delivers the download result, so every
 * view change is posted through runOnUiThread. Each element is a type int, then that type's length
 * ints, then the UTF-8 field bytes in the same order.
 */
package com.garvarix.red_messenger.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.communicate.SecureIO;
import com.garvarix.red_messenger.exceptions.Exceptions;
import com.garvarix.red_messenger.home.InfoElement;
import com.garvarix.red_messenger.home.LinkElement;
import com.garvarix.red_messenger.home.UserElement;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class HomeFragment extends HybridFragment{
	// Taken when the view is made: the parser still posts to it after the fragment is detached.
	Activity activity;
	ImageView imgView;
    LinearLayout leftContainer;
    LinearLayout rightContainer;
    /**
     * ByteBuffer.wrap reads big-endian by default, so every type and length field is a 4-byte
     * big-endian int.
     */
    private class ContentParser {
    	/**
    	 * Only Info (1), Link (3) and User (5) are parsed; for any other type nothing past the
    	 * type int is read, so the next four bytes are read as the next element's type.
    	 */
    	public static final int Group = 0;
    	public static final int Info = 1;
        public static final int Link = 3;
    	public static final int Cathegory = 2;
    	public static final int AppPromotion = 4;
    	public static final int User = 5;
    	
    	public static final int Dummy = -2;
    	
    	private LinearLayout leftContainer;
    	private LinearLayout rightContainer;

    	public ContentParser(LinearLayout leftContainer, LinearLayout rightContainer){
    		this.leftContainer = leftContainer;
    		this.rightContainer = rightContainer;
    	}
    	
    	public void parseContent(byte[] content) throws UnsupportedEncodingException{
            Log.d("HomeFragment","parseContent");
    		ByteBuffer bb = ByteBuffer.wrap(content);
    		int i = 0;
    		// Loops until the buffer is empty; fewer than four trailing bytes make getInt throw
    		// BufferUnderflowException, which DHCL logs, and elements already added stay on
    		// screen.
    		while(bb.hasRemaining()){
                Log.d("HomeFragment","Element NO: "+i);
                                
    			int type = bb.getInt();
    			
                Log.d("HomeFragment","Element type: "+type);
    			
  
    			
    			switch(type){
    			case Info:
                    
    				handleInfoElement(bb);
    				break;
                case Link:
                    handleLinkElement(bb);
                    break;
    			case User:
    				handleUserElement(bb);
    				break;
    			}
    			i++;
    		}
    		
    		// Turns the progress indicator off once every element has been read.
    		activity.runOnUiThread(new Runnable() {
                public void run() {
    				activity.setProgressBarIndeterminateVisibility(false);
    			}
    		});
    		
    	}
        /**
         * Rejects a negative length or one longer than what remains before allocating. Each length
         * is checked alone, so with 10 bytes left, lengths 6 and 6 both pass here and the second
         * bb.get then throws BufferUnderflowException.
         */
        private byte[] newBuffer(ByteBuffer bb, int length){
            if(length < 0 || length > bb.remaining()){
                throw new BufferUnderflowException();
            }
            return new byte[length];
        }
        /**
         * Link element: five lengths (title, info1, info2, description, url), so at least 20
         * header bytes, then the five strings in that order; it goes to the right column.
         */
        private byte[] handleLinkElement(ByteBuffer bb) throws UnsupportedEncodingException{
           
            int titleLength = bb.getInt();
            int info1Length = bb.getInt();
            int info2Length = bb.getInt();
            int descriptionLength = bb.getInt();
            Log.d("HomeFragment","handleLinkElement(bb) descriptionLength: "+descriptionLength);
            int urlLength = bb.getInt();
            Log.d("HomeFragment","handleLinkElement(bb) urlLength: "+urlLength);
            
            
            byte[] titleByte = newBuffer(bb, titleLength);
            byte[] info1Byte = newBuffer(bb, info1Length);
            byte[] info2Byte = newBuffer(bb, info2Length);
            byte[] descriptionByte = newBuffer(bb, descriptionLength);
            byte[] urlByte = newBuffer(bb, urlLength);
                            
            
            bb.get(titleByte);
            bb.get(info1Byte);
            bb.get(info2Byte);
            bb.get(descriptionByte);
            bb.get(urlByte);
            
            
            String title = new String(titleByte, "UTF-8");
            String info1 = new String(info1Byte, "UTF-8");
            String info2 = new String(info2Byte, "UTF-8");
            String description = new String(descriptionByte, "UTF-8");
            String url = new String(urlByte, "UTF-8");
            
            Log.d("HomeFragment","title: "+title+" info1: "+info1+" info2 "+info2+" description: "+description+" url: "+url);

            
			
			final LinkElement linkElement = new LinkElement(activity, title, info1, info2 , description, url);
			
			
			activity.runOnUiThread(new Runnable() {
                public void run() {	
					rightContainer.addView(linkElement);
				}
			});
			// Returns the whole backing array; parseContent ignores the return value.
			return bb.array();
        
        }
    	/**
    	 * Info element: four lengths followed by four strings; it goes to the left column.
    	 */
    	private byte[] handleInfoElement(ByteBuffer bb) throws UnsupportedEncodingException{
    		
    		int titleLength = bb.getInt();
    		int info1Length = bb.getInt();
			int info2Length = bb.getInt();
			int descriptionLength = bb.getInt();
			
			
    		byte[] titleByte = newBuffer(bb, titleLength);
			byte[] info1Byte = newBuffer(bb, info1Length);
			byte[] info2Byte = newBuffer(bb, info2Length);
			byte[] descriptionByte = newBuffer(bb, descriptionLength);
			

			bb.get(titleByte);
			bb.get(info1Byte);
			bb.get(info2Byte);
			bb.get(descriptionByte);
			
			
			String title = new String(titleByte, "UTF-8");
			String info1 = new String(info1Byte, "UTF-8");
            String info2 = new String(info2Byte, "UTF-8");
			String description = new String(descriptionByte, "UTF-8");
    		
			
			final InfoElement infoElement = new InfoElement(activity, title, info1, info2, description);
			
			
			activity.runOnUiThread(new Runnable() {
                public void run() {	
                    leftContainer.addView(infoElement);
				}
			});
			return bb.array();
    	}
    	/**
    	 * User element: three lengths (title, id, description) followed by the three strings; it
    	 * goes to the right column.
    	 */
    	private byte[] handleUserElement(ByteBuffer bb) throws UnsupportedEncodingException{
            Log.d("HomeFragment","handleUserElement started");
    		int titleLength = bb.getInt();
    		int idLength = bb.getInt();
			int descriptionLength = bb.getInt();

    		byte[] titleByte = newBuffer(bb, titleLength);
			byte[] idByte = newBuffer(bb, idLength);
			byte[] descriptionByte = newBuffer(bb, descriptionLength);

			bb.get(titleByte);
			bb.get(idByte);
			bb.get(descriptionByte);
			
			String title = new String(titleByte, "UTF-8");
			String id = new String(idByte, "UTF-8");
			String description = new String(descriptionByte, "UTF-8");
	
			final UserElement userElement = new UserElement(activity, title, id, description);
			activity.runOnUiThread(new Runnable() {
                public void run() {
					rightContainer.addView(userElement);
					
				}
			});
			return bb.array();
    	}
    }
    /**
     * Sends the content download; its listener parses the result; then it requests the header
     * image whether or not the send threw.
     */
    class GenerateHomeContent extends Thread{
    	public GenerateHomeContent(){
    		
    	}
    	public void run(){
    		
			SecureIO.ResultHandler resultHandler = new SecureIO.ResultHandler();
			SecureIO.DownloadHomeContentListener DHCL = new SecureIO.DownloadHomeContentListener(){

				@Override
				public void onResult(byte[] content) {
					// A new parser per result, bound to the containers set when the view was made.
					ContentParser cp = new ContentParser(leftContainer, rightContainer);
					try {
						
						cp.parseContent(content);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						Log.e("HomeFragment", "DHCL", e);
					} catch (BufferUnderflowException e) {
						Log.e("HomeFragment", "DHCL", e);
					}
				}
	    		
	    	};
	    	SecureIO secureIO = new SecureIO();
	    	// DownloadHomeContent is an inner class, so it needs a SecureIO instance to create it.
	    	SecureIO.DownloadHomeContent dhc = secureIO.new DownloadHomeContent(getActivity(), resultHandler, DHCL);
	    	try {
				// Failures are only logged; the image download below still runs.
				dhc.send();
			} catch (Exceptions.InvalidCredentialsException e) {
				Log.e("HomeFragment", "GenerateHomeContent", e);
			} catch (Exception e) {
				Log.e("HomeFragment", "GenerateHomeContent", e);
			}
	    	
	    	SecureIO.DownloadHomeImageHandler downloadHomeImageHandler = new SecureIO.DownloadHomeImageHandler(){

				@Override
				public void onHomeDownloaded(final Bitmap bmp) {
                    // The callback may arrive after the fragment is detached, when getActivity
                    // returns null; a hidden fragment does not update the image.
                    if(getActivity() !=null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isHidden()) {
                                    imgView.setImageBitmap(bmp);
                                }
                            }
                        });
    			}
	    		
	    	};
	    	dhc.downloadHomeImage(getActivity(),downloadHomeImageHandler);
    	}
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The views and the activity must be set before the thread starts, because the parser
			// writes to the containers and posts through the activity.
			View rootView = setViews(inflater, container);
			activity = getActivity();
			
			GenerateHomeContent ghc = new GenerateHomeContent();
			ghc.start();
			actionBarSetup();
			return rootView;
	}
	private View setViews(LayoutInflater inflater, ViewGroup container) {
		// Inflates through a Holo-themed context so the home layout uses that theme.
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo);
		contextThemeWrapper.setTheme(android.R.style.Theme_Holo);
		LayoutInflater inflaterNEW = inflater.cloneInContext(contextThemeWrapper);
		View rootView = inflaterNEW.inflate(R.layout.home, container, false);
		// Only the left side gets the tablet padding.
		rootView.setPadding(tabletPadding, 0, 0, 0);
		leftContainer=(LinearLayout) rootView.findViewById(R.id.homeLeftSpalte);
		rightContainer=(LinearLayout) rootView.findViewById(R.id.homeRightSpalte);
		imgView = (ImageView) rootView.findViewById(R.id.homeTopImage);
		return rootView;
	}
	@Override
	public void onBackPressed() {
	}
    private void actionBarSetup() {
        // Turned off by parseContent after the last element.
        getActivity().setProgressBarIndeterminateVisibility(true);
    }
	@Override
	public boolean onKeyUP(int keyCode, KeyEvent event) {
		return false;
	}

}
