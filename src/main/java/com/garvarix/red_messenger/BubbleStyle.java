/*
 * Supplies the backgrounds drawn behind chat bubbles on the right and left. The constructor loads
 * both side colors and a style index from Settings. Each drawable returned by the two getters
 * reads those fields again on every draw, picks a ShapeStyles routine by the style index, and
 * hands it the canvas, its bounds, a 15-pixel offset, its own Paint and the side's color, with
 * screen density added for styles 5 to 7. Because the fields are read at draw time,
 * setPreviewStyleType changes drawables already handed out on their next redraw. The two sides
 * differ only in color and in styles 2 and 3.
 */
package com.garvarix.red_messenger;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class BubbleStyle {

	private Settings settings;
	/**
	 * These defaults hold only until the constructor's readStyleSettings call replaces them with
	 * the stored colors.
	 */
	private int colorRight = 0xFFFFA500;
	private int colorLeft = 0xFFFFFF00;
	private Activity activity;
	/**
	 * Both draw methods match this against 0 through 7; any other value matches no branch, so the
	 * bubble draws nothing and stays transparent.
	 */
	private int styleType = 7;
	
	
	public BubbleStyle(Activity activity) {
		settings = new Settings(activity);		
		this.activity = activity;
		// Runs after settings is assigned on the line above, since it reads every value from it.
		readStyleSettings();
	}
	
	private void readStyleSettings(){
		colorLeft = settings.getColorLeft();
		colorRight = settings.getColorRight();
		styleType = settings.getStyleType();
	}
	
	/**
	 * Changes only this object's in-memory style, not the stored setting, so a preview can be
	 * shown without saving; drawables from either getter pick it up on their next draw.
	 */
	public void setPreviewStyleType(int x){
		styleType = x;
	}
	
	/**
	 * Each call builds a new drawable with its own Paint; it keeps a reference to this BubbleStyle
	 * and reads styleType and colorRight whenever it draws.
	 */
	public Drawable getBackgroundDrawableRight() {
	    return new Drawable() {
	    	
			// Passed to every ShapeStyles call, each of which sets its color and fill style before
			// each path it draws.
			Paint whitePaint = new Paint();
			// Passed as plain canvas units, not multiplied by density, unlike the pattern sizes of
			// styles 5 to 7.
			private static final int OFFSET = 15;
			
			// Color filter and alpha requests are accepted but ignored; the colors passed to
			// ShapeStyles are drawn as they are.
			@Override
			public void setColorFilter(ColorFilter cf) {}
			
			@Override
			public void setAlpha(int alpha) {}
			
			// Translucent fits the drawing, since several styles leave parts of the bounds
			// uncovered, such as the strip beside the tail in style 0 or the corners of style 1.
			@Override
			public int getOpacity() { return PixelFormat.TRANSLUCENT; }
			
	        @Override
	        public void draw(Canvas canvas) {
	    		// Example: styleType 2 here calls drawFGCornerR, putting the tail on the right
	    		// edge, while the left drawable calls drawFGCornerL. Styles 5, 6 and 7 also read
	    		// density from the activity's resources on every draw.
	    		if(styleType == 0){
	    			ShapeStyles.drawFGCorner(canvas, OFFSET, getBounds(), whitePaint, colorRight);
	    		}
	    		else if(styleType == 1){
	    			ShapeStyles.drawFGRadial(canvas, OFFSET, getBounds(), whitePaint, colorRight);
	    		}
	    		else if(styleType == 2){
	    			ShapeStyles.drawFGCornerR(canvas, OFFSET, getBounds(), whitePaint, colorRight);
	    		}
	    		else if(styleType == 3){
	    			ShapeStyles.drawFGRadialR(canvas, OFFSET, getBounds(), whitePaint, colorRight);
	    		}
	    		else if(styleType == 4){
					ShapeStyles.drawFGFULL(canvas, OFFSET, getBounds(), whitePaint, colorRight);
	    		}
	    		else if(styleType == 5){
	    			ShapeStyles.drawFGCrazy(canvas, OFFSET, getBounds(), whitePaint, colorRight, activity.getResources().getDisplayMetrics().density);
	    		}
	    		else if(styleType == 6){
	    			ShapeStyles.drawFGStars(canvas, OFFSET, getBounds(), whitePaint, colorRight, activity.getResources().getDisplayMetrics().density);
	    		}
	    		else if(styleType == 7){
	    			ShapeStyles.drawFGHeart(canvas, OFFSET, getBounds(), whitePaint, colorRight, activity.getResources().getDisplayMetrics().density);
	    		}	    		
	    	}
	    };
	}
	
	/**
	 * Mirror of the right drawable using colorLeft; for styles 2 and 3 it calls the L variants,
	 * otherwise the same routines as the right side.
	 */
	public Drawable getBackgroundDrawableLeft() {
	    return new Drawable() {
	    	
			Paint whitePaint = new Paint();
			private static final int OFFSET = 15;
			
			@Override
			public void setColorFilter(ColorFilter cf) {}
			
			@Override
			public void setAlpha(int alpha) {}
			
			@Override
			public int getOpacity() { return PixelFormat.TRANSLUCENT; }
			
	        @Override
	        public void draw(Canvas canvas) {
	    		if(styleType == 0){
	    			ShapeStyles.drawFGCorner(canvas, OFFSET, getBounds(), whitePaint, colorLeft);
	    		}
	    		else if(styleType == 1){
	    			ShapeStyles.drawFGRadial(canvas, OFFSET, getBounds(), whitePaint, colorLeft);
	    		}
	    		else if(styleType == 2){
	    			ShapeStyles.drawFGCornerL(canvas, OFFSET, getBounds(), whitePaint, colorLeft);
	    		}
	    		else if(styleType == 3){
	    			ShapeStyles.drawFGRadialL(canvas, OFFSET, getBounds(), whitePaint, colorLeft);
	    		}
	    		else if(styleType == 4){
					ShapeStyles.drawFGFULL(canvas, OFFSET, getBounds(), whitePaint, colorLeft);
	    		}
	    		else if(styleType == 5){
	    			ShapeStyles.drawFGCrazy(canvas, OFFSET, getBounds(), whitePaint, colorLeft, activity.getResources().getDisplayMetrics().density);
	    		}
	    		else if(styleType == 6){
	    			ShapeStyles.drawFGStars(canvas, OFFSET, getBounds(), whitePaint, colorLeft, activity.getResources().getDisplayMetrics().density);
	    		}
	    		else if(styleType == 7){
	    			ShapeStyles.drawFGHeart(canvas, OFFSET, getBounds(), whitePaint, colorLeft, activity.getResources().getDisplayMetrics().density);
	    		}	    		
	    	}
	    };
	}
	
	
	/**
	 * Static drawing routines. Each builds a Path in coordinates measured from (0,0) using the
	 * width and height of r, so they expect bounds placed at the origin; each sets the given
	 * paint's color and FILL style and then draws on the canvas.
	 */
	static class ShapeStyles{
		
		/**
		 * Same outline as drawFGRadial but grown by one pixel at the right and bottom corners, and
		 * filled with the fixed color constant below rather than color.
		 */
		public static void drawBG(Canvas canvas, int OFFSET, Rect r, Paint whitePaint, int color) {
            // fill the background with the appropriate shape
            RectF rect = new RectF(r);
            rect.inset(OFFSET + 4, OFFSET + 4);
            
            Path path = new Path();
            // Tail: with OFFSET 15 the first three points are (15,15), (30,0) and (45,15), a
            // triangle rising above the body's top edge at y = 15.
            path.moveTo(OFFSET, OFFSET);
            path.lineTo(OFFSET * 2, 0);
            path.lineTo(OFFSET * 3, OFFSET);
            path.lineTo(r.width() - OFFSET, OFFSET);
            path.arcTo(new RectF(
                        r.right - OFFSET * 2, OFFSET,
                        r.right, OFFSET * 3), 270, 90);
            path.lineTo(r.width(), r.height() + 1 - OFFSET);
            path.arcTo(new RectF(
                        r.right + 1 - OFFSET * 2, r.bottom - OFFSET * 2,
                        r.right + 1, r.bottom), 0, 90);
            path.lineTo(OFFSET, r.height());
            path.arcTo(new RectF(
                        0, r.bottom + 1 - OFFSET * 2,
                        OFFSET * 2, r.bottom + 1), 90, 90);
            path.lineTo(0, OFFSET);
            path.arcTo(new RectF(0, OFFSET, OFFSET * 2, OFFSET * 3), 180, 90);
            path.close();

            whitePaint.setColor(0xa1000000);
            whitePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, whitePaint);
            
            
        }
		
		
		/**
		 * Rounded body with corner radius OFFSET and a tail at top left. Example with bounds 300 x
		 * 100 at the origin: the top edge runs from the tail at x = 45 to x = 285, each corner arc
		 * sits in a 30 x 30 box, and the body spans y 15 to 99.
		 */
		public static void drawFGRadial(Canvas canvas, int OFFSET, Rect r, Paint whitePaint, int color) {
            // fill the background with the appropriate shape
            RectF rect = new RectF(r);
            rect.inset(OFFSET, OFFSET);

            Path path = new Path();
            path.moveTo(OFFSET, OFFSET);
            path.lineTo(OFFSET * 2, 0);
            path.lineTo(OFFSET * 3, OFFSET);
            path.lineTo(r.width() - OFFSET, OFFSET);
            // arcTo also draws a straight line from the current point to the arc's start, so edges
            // and corners join without gaps; start 270 with sweep 90 turns from the top of the box
            // to its right side.
            path.arcTo(new RectF(
                        r.right - OFFSET * 2, OFFSET,
                        r.right, OFFSET * 3), 270, 90);
            
            path.lineTo(r.width(), r.height() - OFFSET);
            path.arcTo(new RectF(
                        r.right - OFFSET * 2, r.bottom - OFFSET * 2,
                        r.right, r.bottom - 1), 0, 90);
            path.lineTo(OFFSET, r.height() - 1);
            path.arcTo(new RectF(
                        0, r.bottom - OFFSET * 2,
                        OFFSET * 2, r.bottom - 1), 90, 90);
            path.lineTo(0, OFFSET);
            path.arcTo(new RectF(0, OFFSET, OFFSET * 2, OFFSET * 3), 180, 90);
            
            path.close();
            
            whitePaint.setColor(color);
            whitePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, whitePaint);
        }
		
		
		/**
		 * Square body from y = OFFSET down with the tail flush at the left: points (0,15), (30,0),
		 * (45,15) for OFFSET 15, so the tail's left side starts at the body's corner.
		 */
		public static void drawFGCorner(Canvas canvas, int OFFSET, Rect r, Paint whitePaint, int color) {
            // fill the background with the appropriate shape
            RectF rect = new RectF(r);
            rect.inset(OFFSET, OFFSET);
            
            Path path = new Path();
            path.moveTo(0, OFFSET);
            path.lineTo(OFFSET * 2, 0);
            path.lineTo(OFFSET * 3, OFFSET);
            path.lineTo(r.width(), OFFSET);
            
            path.lineTo(r.width(), r.height());
            path.lineTo(0, r.height());
            
            path.lineTo(0, OFFSET);
            
            
            path.close();
            
            whitePaint.setColor(color);
            whitePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, whitePaint);
        }
		
		
		/**
		 * Tail on the right edge. For bounds 300 x 100 and OFFSET 15 the body covers x 0 to 285
		 * and the tail runs (285,0), (300,15), (285,30), so below y 30 the rightmost 15-pixel
		 * strip stays empty.
		 */
		public static void drawFGCornerR(Canvas canvas, int OFFSET, Rect r, Paint whitePaint, int color) {
            // fill the background with the appropriate shape
            RectF rect = new RectF(r);
            rect.inset(OFFSET, OFFSET);
            
            Path path = new Path();
            path.moveTo(0, 0);
            path.lineTo(r.width() - OFFSET, 0);
            path.lineTo(r.width(), OFFSET);
            path.lineTo(r.width() - OFFSET, OFFSET * 2);
            
            path.lineTo(r.width() - OFFSET, r.height());
            path.lineTo(0, r.height());
            
            path.lineTo(0, 0);
            
            path.close();
            
            whitePaint.setColor(color);
            whitePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, whitePaint);
        }
		
		
		/**
		 * Left mirror of drawFGCornerR: the body covers x 15 to the width and the tail's tip is
		 * (0,15), between (15,0) and (15,30).
		 */
		public static void drawFGCornerL(Canvas canvas, int OFFSET, Rect r, Paint whitePaint, int color) {
            // fill the background with the appropriate shape
            RectF rect = new RectF(r);
            rect.inset(OFFSET, OFFSET);
            
            Path path = new Path();
            path.moveTo(0, OFFSET);
            path.lineTo(OFFSET, 0);
            path.lineTo(r.width(), 0);
            path.lineTo(r.width(), r.height());
            
            path.lineTo(OFFSET, r.height());
            path.lineTo(OFFSET, OFFSET * 2);
            
            path.lineTo(0, OFFSET);
            
            path.close();
            
            whitePaint.setColor(color);
            whitePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, whitePaint);
        }
		
		
		/**
		 * Fills an oval reaching an eighth of the width and height past each side. Example for 400
		 * x 200: the box is (-50,-25) to (450,225); the corner (0,0) gives (200/250)² + (100/125)²
		 * = 1.28, above 1, so the corners stay unfilled.
		 */
		public static void drawFGRadialR(Canvas canvas, int OFFSET, Rect r, Paint whitePaint, int color) {
            // fill the background with the appropriate shape
			RectF rect = new RectF(r);
            rect.inset(OFFSET, OFFSET);

            Path path = new Path();
            path.addOval(new RectF(-r.width() / 8, -r.height() / 8, (int)(r.width() * 1.125) , (int)(r.height() * 1.125)), Path.Direction.CCW );
            path.close();
            
            whitePaint.setColor(color);
            whitePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, whitePaint);
        }
		
		
	    /**
	     * Appends one heart as four quadratic curves, all in units of d from (startX, startY): it
	     * starts at (10d, 9d), curves down to the tip at (20d, 22d), up to (30d, 9d), then returns
	     * over two lobes through (20d, 9d). Example d = 4 at (0,0): the heart spans x 40 to 120
	     * with its tip at y 88. With d = 0 every point coincides.
	     */
	    private static Path addHeartToPath(int startX, int startY, float d, Path addToPath) {
	    	
	        float r = d / 2;
	        d = Math.min(d, d);

	        float cp = d / 17;
	        float half = d / 2;
	        float ecart = half - cp;
	        float offset = r - half;
	        float left = startX;
	        float top = startY ;
	        
	        addToPath.moveTo(left + 10 * d, top + 9*d);
	        
	        addToPath.quadTo(left + 11 * d , top  + 15 * d, left + 20 * d, top + 22 * d);
	        
	        addToPath.quadTo(left + 29 * d , top + 15*d, left + 30 * d, top  + 9 * d);
	        
	        addToPath.quadTo(left + 25 * d, top  + 3 * d, left + 20 * d, top  + 9 * d);
	        addToPath.quadTo(left + 15 * d, top  + 3 * d, left + 10 * d, top  + 9 * d);       
                
	        return addToPath;
	    }		
	    
	    
	    /**
	     * Appends a closed five-pointed star drawn as one crossing outline. r ends at zero, so the
	     * points are fractions of half = d / 2 from (startX, startY). Example d = 120: the top
	     * point is at (60, 30), the arms at (30, 50.4) and (90, 50.4), and the feet at y 87.
	     */
	    private static Path addStarToPath(int startX, int startY, float d, Path addToPath) {
	    	
	        float r = d / 2;
	        d = Math.min(d, d);

	        float cp = d / 17;
	        float half = d / 2;
	        float ecart = half - cp;
	        r = r - half;
	        float left = startX;
	        float top = startY ;
	        // the star is scaled by half the given size
	        addToPath.moveTo(left + (half * 0.5f + r), top + half * 0.84f);
	        
	        addToPath.lineTo(left + (half * 1.5f + r), top + half * 0.84f);
	        addToPath.lineTo(left + (half * 0.68f + r), top + half * 1.45f);
	        addToPath.lineTo(left + (half * 1.0f + r), top + half * 0.50f);
	        addToPath.lineTo(left + (half * 1.32f + r), top + half * 1.45f);
	        addToPath.lineTo(left + (half * 0.5f + r), top + half * 0.84f);
	        addToPath.close();
	                
	        return addToPath;
	    }
	    
		
	    /**
	     * Builds the same star as addStarToPath, but in a new Path of its own instead of appending
	     * to one.
	     */
	    private static Path drawStar(int startX, int startY, float d) {
	    	Path addToPath = new Path();
	    	float r = d / 2;
	        d = Math.min(d, d);

	        float cp = d / 17;
	        float half = d / 2;
	        float ecart = half - cp;
	        r = r - half;
	        float left = startX;
	        float top = startY ;
	        addToPath.moveTo(left + (half * 0.5f + r), top + half * 0.84f);
	        
	        addToPath.lineTo(left + (half * 1.5f + r), top + half * 0.84f);
	        addToPath.lineTo(left + (half * 0.68f + r), top + half * 1.45f);
	        addToPath.lineTo(left + (half * 1.0f + r), top + half * 0.50f);
	        addToPath.lineTo(left + (half * 1.32f + r), top + half * 1.45f);
	        addToPath.lineTo(left + (half * 0.5f + r), top + half * 0.84f);
	        addToPath.close();
	                
	        return addToPath;
	    }
		
		
		public static void drawFGRadialL(Canvas canvas, int OFFSET, Rect r, Paint whitePaint, int color) {
            // fill the background with the appropriate shape
			RectF rect = new RectF(r);
            rect.inset(OFFSET, OFFSET);

            Path path = new Path();
            path.addOval(new RectF(-r.width() / 8, -r.height() / 8, (int)(r.width() * 1.125) , (int)(r.height() * 1.125)), Path.Direction.CCW );
            path.close();
            
            whitePaint.setColor(color);
            whitePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, whitePaint);
        }
		
		
		/**
		 * Fills an oval three times the bounds in each direction, centred on them. For any size
		 * the corners lie inside: at (0,0) the ellipse test gives (1/3)² + (1/3)² = 2/9, below 1,
		 * so the whole bounds is filled.
		 */
		public static void drawFGFULL(Canvas canvas, int OFFSET, Rect r, Paint whitePaint, int color) {
            // fill the background with the appropriate shape
			RectF rect = new RectF(r);
            rect.inset(OFFSET, OFFSET);

            Path path = new Path();
            path.addOval(new RectF(-r.width(), -r.height(), r.width() * 2 , r.height() * 2), Path.Direction.CCW );
            path.close();
            
            whitePaint.setColor(color);
            whitePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, whitePaint);
        }
		
		
		/**
		 * Fills the bounds with a slightly darker shade of color, then overlays 18 hearts in color
		 * at random spots toward the top; the positions change on every draw.
		 */
		public static void drawFGHeart(Canvas canvas, int OFFSET, Rect r, Paint whitePaint, int color, float density) {
            // fill the background with the appropriate shape
            RectF rectBG = new RectF(r);
            rectBG.inset(OFFSET, OFFSET);
            
            Path pathBG = new Path();
            pathBG.moveTo(0, 0);
            pathBG.lineTo(r.width(), 0);
            pathBG.lineTo(r.width(), r.height());
            pathBG.lineTo(0, r.height());
            
            pathBG.lineTo(0, 0);
            
            pathBG.close();
            
            // Each color channel drops by 13 and stops at 0. Example with the default right color
            // 0xFFFFA500: red 255 becomes 242, green 165 becomes 152, and blue 0 stays 0.
            int A = Color.alpha(color);
            int R = Color.red(color) - 13;
            int G = Color.green(color) - 13;
            int B = Color.blue(color) - 13;
            if (A<0) A = 0;
            if (R<0) R = 0;
            if (G<0) G = 0;
            if (B<0) B = 0;
            
            whitePaint.setColor(Color.argb(A, R, G, B));
            whitePaint.setStrokeWidth(4 * density);
            whitePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(pathBG, whitePaint);
            
            RectF rect = new RectF(r);
            rect.inset(OFFSET, OFFSET);
            
            Path path = new Path();
            for(int i = 0; i < 18; i++){
            	// Math.random() is below 1, so cx stays under width - 2 and can be slightly
            	// negative, and cy falls in the top half. Each heart is drawn from (cx + 10d, cy +
            	// 9d), so hearts can reach past the bounds.
            	int cx = (int)(Math.random() * r.width() - 2);
            	int cy = (int)(Math.random() * r.height() / 2);
            	// Size grows with the inset bounds. Example 400 x 200 at density 2: the rect inset
            	// by 15 is 370 x 170, and 2 × 0.004 × 540 = 4.32 truncates to 4. When the sum is
            	// below 250 / density the cast gives 0 and the hearts collapse to points.
            	int factor = (int) (density * 0.004 * ((rect.height() + rect.width()) ));
            	path = addHeartToPath(cx, cy, factor, path);
            }
            
            path.close();
            
            whitePaint.setColor(color);
            whitePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, whitePaint);
        }
		
		
		/**
		 * Same layout as drawFGHeart, with a shade 10 darker per channel and 21 stars; rect here
		 * is not inset, so the star size uses the full bounds.
		 */
		public static void drawFGStars(Canvas canvas, int OFFSET, Rect r, Paint whitePaint, int color, float density) {
            // fill the background with the appropriate shape
            RectF rectBG = new RectF(r);
            rectBG.inset(OFFSET, OFFSET);
            
            Path pathBG = new Path();
            pathBG.moveTo(0, 0);
            pathBG.lineTo(r.width(), 0);
            pathBG.lineTo(r.width(), r.height());
            pathBG.lineTo(0, r.height());
            
            pathBG.lineTo(0, 0);
            
            pathBG.close();
            
            int A = Color.alpha(color);
            int R = Color.red(color) - 10;
            int G = Color.green(color) - 10;
            int B = Color.blue(color) - 10;
            if (A<0) A = 0;
            if (R<0) R = 0;
            if (G<0) G = 0;
            if (B<0) B = 0;
            
            whitePaint.setColor(Color.argb(A, R, G, B));
            whitePaint.setStrokeWidth(4 * density);
            whitePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(pathBG, whitePaint);
            
            RectF rect = new RectF(r);
            
            Path path = new Path();
            for(int i = 0; i < 21; i++){
            	int cx = (int)(Math.random() * r.width() - 2);
            	int cy = (int)(Math.random() * r.height() / 2);
            	// Example 400 x 200 at density 2: 2 × 0.1 × 600 = 120, giving stars 60 pixels wide
            	// (see addStarToPath).
            	int factor = (int) (density * 0.1 * ((rect.height() + rect.width()) ));
            	path = addStarToPath(cx, cy, factor, path);
            }
            
            path.close();
            
            whitePaint.setColor(color);
            whitePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, whitePaint);
        }
		
		
		/**
		 * Background shade 8 darker per channel, then 50 circles in color with centres anywhere in
		 * the bounds, placed anew on every draw.
		 */
		public static void drawFGCrazy(Canvas canvas, int OFFSET, Rect r, Paint whitePaint, int color, float density) {
            // fill the background with the appropriate shape
            RectF rect = new RectF(r);
            rect.inset(OFFSET, OFFSET);
            
            
            Path path = new Path();
            path.moveTo(0, 0);
            path.lineTo(r.width(), 0);
            path.lineTo(r.width(), r.height());
            path.lineTo(0, r.height());
            
            path.lineTo(0, 0);
            
            path.close();
            
            int A = Color.alpha(color);
            int R = Color.red(color) - 8;
            int G = Color.green(color) - 8;
            int B = Color.blue(color) - 8;
            if (A<0) A = 0;
            if (R<0) R = 0;
            if (G<0) G = 0;
            if (B<0) B = 0;
            
            whitePaint.setColor(Color.argb(A, R, G, B));
            whitePaint.setStrokeWidth(4 * density);
            whitePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, whitePaint);
            
            // Second inset: rect is now 30 smaller on each side than the bounds, which sets the
            // circle radius below.
            rect.inset(OFFSET, OFFSET);
            
            Path path2 = new Path();
            for(int i = 0; i < 50; i++){
            	int cx = (int)(Math.random() * r.width());
            	int cy = (int)(Math.random() * r.height());
            	// The radius grows slightly with i. Example 400 x 200 at density 2: rect is 340 x
            	// 140, so i = 0 gives 0.04 × 480 = 19.2, truncated to 19, and i = 49 gives 21.
            	int factor = (int) (density * 0.02 * ((rect.height() + rect.width()+i) ));
                path2.addCircle( cx, cy,  factor, Path.Direction.CCW);
            }
            
            path2.close();
            
            whitePaint.setColor(color);
            whitePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path2, whitePaint);
        }
	}	
}
