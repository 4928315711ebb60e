/*
 * Renders a scrollable web-tile map as an Android View: onDraw picks the grid of tiles around
 * centerLat/centerLon, paints them in a spiral from the middle into one offscreen bitmap, and
 * blits that bitmap shifted, scaled and rotated by the current pan, zoom and animation state.
 * Tiles come from a small in-memory ring cache, then from PNG files in a per-provider folder, and
 * otherwise from background threads that write a temporary file and rename it, so a later redraw
 * (repeated every 250 ms while tiles are pending) picks them up. Touch drags set pan offsets, and
 * a fling thread folds them back into the center; animateTo and animateZoom drive stepwise
 * movement, zoom and rotation that onDraw advances one step per frame. A radar mode draws a second
 * tile layer per cell from timestamped frame folders and can download and step through a series of
 * past frames. Messages, status text, coordinate labels, dialogs and overlay touches go through
 * overridable hook methods that do nothing by default.
 */
package com.cyratia.share.maps;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.network.HttpDownloader;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class MyMapView extends View
{
	// PARAMETERS
	int tilesX, tilesY;
	/**
	 * Map center in degrees; the tile grid, the crosshair readout and all coordinate conversions
	 * are measured from it, and both the fling thread and the end of an animation rewrite it.
	 */
	double centerLon, centerLat;

	// event handling
	private MapOverlay overlay;
	/**
	 * downX/downY mark where the current drag began, lastX/lastY the previous move sample used for
	 * the fling velocity.
	 */
	private float downX, downY, lastX, lastY;
	/**
	 * Time of the previous touch sample; zero means no drag is in progress, which makes
	 * ACTION_MOVE ignore the event.
	 */
	private long lastEventTime;
	/**
	 * Scaled pixel-per-millisecond speed of the last move, added to the pan offset once per fling
	 * step and capped to 75 on release.
	 */
	float flingVelocityX, flingVelocityY;
	/**
	 * True while the fling thread moves the map; touches are swallowed and onDraw keeps the old
	 * bitmap meanwhile.
	 */
	boolean flinging;
	/**
	 * Center position in world pixels at ACTION_DOWN; the fling thread subtracts the pan offset
	 * from it to compute the new center.
	 */
	double dragStartX, dragStartY;

	// COMPONENTS
	private Context context;
	/**
	 * Converts between degrees, world pixels and tile numbers at its own zoom; findZoomToFit,
	 * countTiles, countCachedTiles and downloadTiles change that zoom temporarily and set it back
	 * to this.zoom before returning.
	 */
	TileProjection projection;
	/**
	 * Root of the disk cache: one subfolder per provider name plus a Radar folder with one
	 * subfolder per frame timestamp.
	 */
	File mapFolder;
	String userAgent = null;

	/**
	 * Screen-pixel shift of the whole map during a drag or fling; any non-zero value counts as
	 * moving, which freezes the offscreen bitmap and makes animateTo refuse to start.
	 */
	float panOffsetX = 0, panOffsetY = 0;		// interactive translation
	/**
	 * animSteps is the length of the running animateTo animation (0 when idle) and animStep the
	 * number of frames onDraw has advanced so far.
	 */
	int animSteps = 0, animStep = 0;		// animation
	/**
	 * Per-step change of the center in degrees; onDraw applies all steps as one sum when the
	 * animation ends.
	 */
	private double animLatStep = 0, animLonStep = 0;
	/**
	 * Per-step pixel shift of the animated map image.
	 */
	private float animStepX = 0, animStepY = 0;
	/**
	 * zoomScale is the scale of the animated image, growing by zoomStep each frame; rotationStep
	 * is added to rotation on each frame after the first.
	 */
	private float zoomScale = 1, zoomStep = 0, rotationStep = 0;
	/**
	 * Zoom level applied when an animation finishes; resetAnimation sets it back to the current
	 * zoom.
	 */
	private int targetZoom = -1;
	private Runnable pendingAction = null;

	/**
	 * When set, the status line shows pending/total tiles and download thread counts instead of
	 * the provider label.
	 */
	boolean showStats = false;
	/**
	 * Bound to the looper of the constructing thread; background threads post dialog updates, the
	 * zoom switch and radar frame steps through it.
	 */
	Handler handler = new Handler();

	/**
	 * Center x in world pixels and grid origin of the last bitmap rebuild; onDraw rebuilds when
	 * they differ, so zeroing lastTileX/lastTileY forces a rebuild.
	 */
	private double lastDrawX = 0;
	private long lastTileX = 0, lastTileY = 0;

	// map tiles
	private TileCache tileCache = null, radarCache = null;
	/**
	 * Counts cached tile files deleted because they failed to decode.
	 */
	private int decodeFailures = 0;

	/**
	 * Number of running tile-download threads; loadTile starts no new download while it is above
	 * 16.
	 */
	AtomicInteger activeDownloads = new AtomicInteger(0);
	/**
	 * Highest value activeDownloads has reached since the last provider change, shown in the
	 * statistics.
	 */
	int peakThreads = 0;
	/**
	 * Downloads started by loadTile; none is started once it exceeds 1500, and this private
	 * counter is never reset.
	 */
	private int downloadCount = 0;

	// component sizes
	float mapScale = 1;

	/**
	 * Pixel size of one tile cell for the current view width, a multiple of 128 and at least 256;
	 * the projection is given the same value.
	 */
	private int tileSize = 512;
	/**
	 * Size each cell is drawn at in the offscreen bitmap, kept equal to tileSize.
	 */
	private int tileDrawSize = 512;
	/**
	 * Current zoom level; after init it changes only in applyZoom, which clamps it to 0..maxZoom
	 * and clears the caches.
	 */
	int zoom = 15;
	/**
	 * Highest zoom of the selected provider, taken from maxZooms by setProvider.
	 */
	private int maxZoom = 18;
	/**
	 * Shift of the bitmap against a bitmap centered exactly on the map center, so the grid's tile
	 * corners land at the right world position; recomputed in every onDraw.
	 */
	private int drawOffsetX = 0, drawOffsetY = 0;

	/**
	 * tileCount is the number of tile images a full grid needs (doubled in radar mode);
	 * pendingTiles counts those missing in the last rebuild.
	 */
	private int tileCount = 0, pendingTiles = 0;

	/**
	 * View size in pixels, -1 until the first non-empty onSizeChanged.
	 */
	private int viewWidth = -1, viewHeight = -1;

	/**
	 * Size of the offscreen bitmap: tilesX * tileDrawSize by tilesY * tileDrawSize.
	 */
	private int mapWidth = -1, mapHeight = -1;
	/**
	 * Offscreen image of the whole tile grid, painted through mapCanvas on a rebuild and only
	 * blitted on other frames.
	 */
	private Bitmap mapBitmap;
	private Canvas mapCanvas;

	/**
	 * rotation is the map heading in degrees, applied as a negative canvas rotation;
	 * pendingRotation is only stored and returned.
	 */
	private float rotation = 0, pendingRotation = 0;
	/**
	 * Maps touch points from screen to map-aligned coordinates; it is set together with rotation
	 * at the end of an animation and in setRotation.
	 */
	private Matrix rotationMatrix = new Matrix();

	/**
	 * Counters filled by the cleanup thread started in init.
	 */
	int deletedFiles = 0, deletedFolders = 0;

	/**
	 * Formats with Locale.US so decimals use a dot, and returns an empty string instead of
	 * throwing when pattern and arguments do not match.
	 */
	static String format2(String pattern, Object... args)
	{
		String text = "";
		try {
			text = String.format(Locale.US, pattern, args);
		}
		catch (Exception e) {}
		return text;
	}

	/**
	 * XML-inflation constructor: uses the default maps folder and selects no provider, so
	 * providerName, URL template and cache folder stay empty until setProvider is called.
	 */
	public MyMapView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		new Timer();
		init(context, null, null);
	}

	/**
	 * Same as the three-argument XML constructor, without a default style.
	 */
	public MyMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		new Timer();
		init(context, null, null);
	}

	/**
	 * Programmatic constructor that selects the named provider and uses the given folder, or the
	 * default folder when it is null.
	 */
	public MyMapView(Context context, String providerName, File folder)
	{
		super(context);

		new Timer();
		init(context, providerName, folder);
	}

	/**
	 * Stores the grid size and, only when the resulting pixel size changes, allocates new caches
	 * and a new RGB_565 bitmap. Example: a 5 x 7 grid of 768-pixel cells gives a 3840 x 5376
	 * bitmap and caches of 70 slots each.
	 */
	private void setMapSize(int tilesX, int tilesY)
	{
		this.tilesX = tilesX;
		this.tilesY = tilesY;

		int newWidth = tilesX * tileDrawSize;
		int newHeight = tilesY * tileDrawSize;

		if (newWidth == mapWidth && newHeight == mapHeight) return;

		mapWidth = newWidth;
		mapHeight = newHeight;

		tileCount = tilesX * tilesY;
		tileCache = new TileCache(tileCount);
		radarCache = new TileCache(tileCount);
		// In radar mode each cell needs a base tile and a radar tile, so the expected count
		// doubles.
		if (isRadarMode()) tileCount += tileCount;

		// The old bitmap is recycled before replacement so its pixel memory is released at once.
		if (mapBitmap != null) mapBitmap.recycle();
		mapBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
		mapCanvas = new Canvas(mapBitmap);

		if (overlay != null) overlay.onMapResized();
		invalidate();
	}

	/**
	 * Drops any running animateTo animation and pan offset without applying the remaining
	 * movement; the zoom target falls back to the current zoom.
	 */
	final void resetAnimation()
	{
		animSteps = 0;
		animStep = 0;
		panOffsetX = 0;
		panOffsetY = 0;
		zoomScale = 1;
		zoomStep = 0;
		rotationStep = 0;
		targetZoom = zoom;
	}

	private int measuredWidth, measuredHeight;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth = getMeasuredWidth();
		measuredHeight = getMeasuredHeight();

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * Derives the cell size and grid from the new view size and scales the text; zero sizes are
	 * ignored so the previous layout stays.
	 */
	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight)
	{
		if (newWidth == 0 || newHeight == 0) return;

		viewWidth = newWidth;
		viewHeight = newHeight;

		// Example: width 1080 gives 824 / 128 + 0.5 = 6.94, truncated to 6 and shifted to 768;
		// width 480 gives 2 and thus 256, the smallest allowed size.
		tileSize = ((int) (((viewWidth - 256) / 128.0f) + 0.5f));
		// round to a multiple of 128
		if (tileSize < 2) tileSize = 2;
		tileSize = tileSize << 7;
		tileDrawSize = tileSize;
		projection.setTileSize(tileSize);

		// Narrow views get a 3 x 5 grid, others 5 x 7; both counts are odd, so the center tile is
		// the middle cell.
		if (viewWidth < 350)
			setMapSize(3, 5);
		else
			setMapSize(5, 7);
		// Example: a 1920-pixel-high view gets text size 1920 / 27 = 71.
		paint.setTextSize(newHeight / 27);
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
	}

	/**
	 * Handles drag and fling. The overlay hook sees each event first and can consume it; otherwise
	 * a drag moves only the pan offsets, and the real center changes when the fling thread ends.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// map the event into the rotated view
		float[] point = new float[] {event.getX(), event.getY()};
		// Rotating the touch point by +rotation undoes the -rotation applied to the canvas, so x
		// and y below are in map-aligned coordinates.
		rotationMatrix.mapPoints(point);
		event.setLocation(point[0], point[1]);

		// call overlay listener
		if (onOverlayTouch(event)) {
			return true;
		}

		// eat the event if currently flinging
		if (flinging) return true;

		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				flinging = false;           // stop the fling motion
				panOffsetX = 0;
				panOffsetY = 0;
				lastEventTime = event.getEventTime();
				downX = x;
				downY = y;
				// Remembering the center in world pixels lets the end of the gesture turn the
				// accumulated pan offset into a new center.
				dragStartX = projection.lonToPixelX(centerLon);
				dragStartY = projection.latToPixelY(centerLat);
				break;

			case MotionEvent.ACTION_MOVE:
				// A move without a preceding down, or after an up, is ignored.
				if (lastEventTime == 0) break;

				long actualTime = event.getEventTime();
				// Velocity is updated only when time advanced, which avoids dividing by zero for
				// samples with equal timestamps.
				if (actualTime > lastEventTime) {
					float interval = (float) (actualTime - lastEventTime);
					// Example: 30 px in 16 ms gives 7.5 * 30 / 16 = 14.06 px per fling step.
					flingVelocityX = 7.5f * (x - lastX) / interval;
					flingVelocityY = 7.5f * (y - lastY) / interval;
				}
				lastEventTime = actualTime;
				lastX = x;
				lastY = y;

				// map offset while dragging
				panOffsetX = x - downX;
				panOffsetY = y - downY;

				invalidate();
				break;

			case MotionEvent.ACTION_UP:
				// velocity is the speed of the last move sample; distance is how far the finger
				// travelled since down.
				float velocity = (float) Math.hypot(flingVelocityX, flingVelocityY);
				float distance = (float) Math.hypot(panOffsetX, panOffsetY);

				// set max velocity
				if (velocity > 75) {
					// Scaling both components by 75 / velocity keeps the direction; e.g. (90, 120)
					// has speed 150 and becomes (45, 60).
					flingVelocityX = 75 * flingVelocityX / velocity;
					flingVelocityY = 75 * flingVelocityY / velocity;
				}

				// fling only after a fast and long enough swipe
				flinging = (velocity > 5) && (distance > 10);

				// The thread runs even when no fling starts: it then skips the loop and only
				// converts the pan offset into the new center, which finishes a plain drag.
				new MyThread() {
					@Override
					public final void run()
					{
						float vx = flingVelocityX, vy = flingVelocityY;

						// Each step moves the map by the velocity and slows it by 3 %, ending
						// after 100 steps, when speed drops to 1 px, or when a new touch clears
						// flinging. From 75 px the speed is still about 3.6 after 100 steps, so
						// the step limit ends fast flings.
						for (int i = 0;  flinging && (vx * vx + vy * vy) > 1 && i < 100;  ++i) {
							panOffsetX += vx;
							panOffsetY += vy;
							vx *= 0.97f;
							vy *= 0.97f;
							postInvalidate();
							sleepMillis(5);
						}

						// Subtracting the offset turns a rightward drag into a center further
						// west, since the content moves with the finger.
						centerLat = projection.pixelYToLat(dragStartY - panOffsetY);
						centerLon = projection.pixelXToLon(dragStartX - panOffsetX);

						panOffsetX = 0;
						panOffsetY = 0;
						// Clearing the animation counters also stops any animateTo animation that
						// was running, without applying its remaining steps.
						animStep = 0;
						animSteps = 0;
						postInvalidate();
						// flinging is cleared last so onDraw keeps the old bitmap until the new
						// center and zero offsets are in place.
						flinging = false;
					}
				}.start();

				// lastEventTime = 0 marks the drag as ended so stray move events are ignored.
				downX = 0;
				downY = 0;
				lastEventTime = 0;

				invalidate();
				break;
		}

		return true;
	}

	/**
	 * Draws the offscreen bitmap with its grid offset. If drawing throws, the cell size shrinks by
	 * 128 and the bitmap is rebuilt, so later frames retry with a smaller image.
	 */
	private void drawMapAt(Canvas canvas, float x, float y)
	{
		boolean success = false;
		try {
			canvas.drawBitmap(mapBitmap, x + drawOffsetX, y + drawOffsetY, null);
			success = true;
		}
		catch (Exception e) {}
		if (success) return;

		int curX = tilesX;
		int curY = tilesY;
		tileSize -= 128;
		tileDrawSize = tileSize;
		showMessage(format2("Resize Map: %d x %d x %d", curX, curY, tileSize));

		// automatically reduce size
		projection.setTileSize(tileSize);
		setMapSize(curX, curY);

		// Zeroing the last grid origin forces the next onDraw to refill the new bitmap.
		lastTileX = 0;
		lastTileY = 0;
	}

	/**
	 * Builds the status line from the first matching state, in this order: live scaling, animation
	 * zoom, radar frame, statistics, loading progress, then the plain zoom; the attribution
	 * depends on radar mode or the provider prefix.
	 */
	final void updateStatusText()
	{
		double z = zoom;
		int color = 0xff303030;

		String text = providerLabel;
		String source = "";
		int textColor = 0xff303030;
		if (isRadarMode()) {
			source = " http://rainviewer.com ";
			color = 0xffc40000;
		}
		else {
			if (providerName.startsWith("OSM"))
				source = "\u00a9 OSM Contributors";
			else if (providerName.startsWith("GMap"))
				source = "\u00a9 Google";
		}

		// The fractional zoom is log2 of the scale; e.g. zoom 10 with mapScale 1.5 shows 10.58.
		if (mapScale != 1) {
			z += Math.log(mapScale) / Math.log(2);
			text += format2("  %.2f", z);
		}
		else if (zoomScale != 1) {
			// Example: zoomScale 1.5 during a zoom-in from 10 shows 10 + 0.585 - 0.01 = 10.6.
			z += Math.log(zoomScale) / Math.log(2) - 0.01;
			text += format2("  %.1f", z);
		}
		else if (isRadarMode()) {
			// The text colour differs between the latest frame and an earlier one.
			textColor = (animFrame == 0)? 0xff303030: 0xffc40000;
			text = "Radar  " + radarTimeLabel;
		}
		else if (showStats) {
			text = format2("%.1f   %d/%d", z, pendingTiles, tileCount)
					+ format2("   [%d|%d|%d]", activeDownloads.get(), peakThreads, downloadCount);
			source = "";  // no attribution together with the statistics
		}
		else if (pendingTiles > 0)
			text = format2("Loading  %d / %d", pendingTiles, tileCount);
		else
			text += format2("  %d ", (int) (z + 0.5));  // round

		showStatusText(text, textColor);
		showAttribution(source, color);
	}

	/**
	 * Per frame: computes the grid origin, rebuilds the offscreen bitmap when the grid moved or
	 * tiles are missing and nothing is moving, blits it under pan, scale and rotation, and during
	 * animateTo draws it again and advances the animation by one step.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.isHardwareAccelerated();
		canvas.getMaximumBitmapWidth();
		canvas.getMaximumBitmapHeight();

		updateStatusText();

		// the new center in pixels
		double centerPx = projection.lonToPixelX(centerLon);
		double centerPy = projection.latToPixelY(centerLat);

		// TOPLEFT of tileset (tile units)  {{{
		long tileX = projection.lonToTileX(centerLon) - tilesX / 2;
		// tileX/tileY is the top-left cell: the tile holding the center minus half the grid, e.g.
		// minus 2 columns and 3 rows for a 5 x 7 grid.
		long tileY = projection.latToTileY(centerLat) - tilesY / 2;

		// adjust for even number of tiles
		if ((tilesX % 2) == 0 && (centerPx % tileSize) > tileSize / 2) ++tileX;
		// With an even count there is no middle cell, so the grid moves one tile on when the
		// center lies in the right or lower half of its tile.
		if ((tilesY % 2) == 0 && (centerPy % tileSize) > tileSize / 2) ++tileY;

		// map offset for this size of tiles
		drawOffsetX = (int) (tileX * tileSize - (centerPx - mapWidth / 2));
		// Example for x: tileX 1, tileSize 256, centerPx 1000 and mapWidth 1280 give 256 - (1000 -
		// 640) = -104, so the bitmap is drawn 104 px left of centered and the center lands in the
		// middle of the view.
		drawOffsetY = (int) (tileY * tileSize - (centerPy - mapHeight / 2));
		// }}}

		// maybe redraw the map
		boolean complete = (pendingTiles == 0);
		boolean redraw = !complete
				|| centerPx != lastDrawX
				|| centerPx != lastDrawX
				|| tileX != lastTileX
				|| tileY != lastTileY;
		// While moving, the bitmap is only shifted; it is rebuilt once the offsets are back to
		// zero and flinging has ended.
		boolean moving = (panOffsetX != 0 || panOffsetY != 0 || flinging);
		// The overlay can force a rebuild even when no tile changed.
		boolean draw = (overlay != null && overlay.needsRedraw()) || redraw;

		if (draw && !moving) {
			final Canvas mC = mapCanvas;

			// The grey fill shows wherever a tile is missing or lies outside the world grid.
			mapCanvas.drawColor(Color.rgb(165, 165, 165));

			paint.setStrokeWidth(viewWidth / 640f);
			paint.setTextAlign(Paint.Align.CENTER);

			lastTileX = tileX;
			lastTileY = tileY;
			lastDrawX = centerPx;
			// pendingTiles is recounted by drawTile for every image that has no bitmap yet.
			pendingTiles = 0;

			// find center tile
			int cX = tilesX / 2;
			// Example: a 5 x 7 grid has its middle cell at (2, 3).
			int cY = tilesY / 2;

			//  draw center tile
			drawTile(mC, tileX, tileY, cX, cY);

			// repeat a spiral pattern around center tile  {{{
			for (int i = 3;  (i <= tilesX) || (i <= tilesY);  i += 2) {
				// Each pass widens the square ring by one cell on every side; ring side i covers 4
				// * (i - 1) cells, e.g. 8 for i = 3. For a 5 x 7 grid the rings are 3, 5 and 7,
				// the last starting at column -1, and drawTile skips cells outside the grid, so
				// tiles near the center are requested first.
				--cX;
				--cY;
				int h = i - 1;

				// The four calls walk the top edge rightwards, the right edge down, the bottom
				// edge leftwards and the left edge up, h cells each, so every ring cell is visited
				// once.
				for (int j = 0;  j < h;  ++j) {
					drawTile(mC, tileX, tileY, cX + j, cY + 0);
					drawTile(mC, tileX, tileY, cX + h, cY + j);
					drawTile(mC, tileX, tileY, cX + h - j, cY + h);
					drawTile(mC, tileX, tileY, cX + 0, cY + h - j);
				}
			}
			// }}}

			if (overlay != null) {
				mC.save();
				// Undoing the draw offset puts the overlay in the space locationToPixel returns,
				// with the map center at the bitmap's middle.
				mC.translate(-drawOffsetX, -drawOffsetY);
				overlay.draw(mC);
				mC.restore();
			}
		}

		updateStatusText();

		// draw map
		float mW = mapWidth * mapScale, mH = mapHeight * mapScale;
		float x = (viewWidth - mW) / 2 + panOffsetX;
		float y = (viewHeight - mH) / 2 + panOffsetY;

		canvas.save();
		canvas.rotate(-rotation, viewWidth / 2, viewHeight / 2);
		canvas.scale(mapScale, mapScale, x, y);

		canvas.drawColor(Color.rgb(180, 180, 180));
		drawMapAt(canvas, x, y);
		canvas.restore();

		drawCrosshair(canvas);

		// update missing tiles
		if (pendingTiles > 0 && panOffsetX == 0 && panOffsetY == 0) {
			// While tiles are missing and the map is still, the view redraws every 250 ms so
			// finished downloads appear.
			postInvalidateDelayed(250);
		}

		// if no animation is running return here
		if (animSteps == 0) return;

		// draw in Zoom-Animation Mode  {{{
		mW = mapWidth * zoomScale;
		// During animateTo the map is drawn again at zoomScale and shifted by animStep steps of
		// animStepX/Y; the shift is halved while zooming out and doubled while zooming in.
		mH = mapHeight * zoomScale;
		x = (viewWidth - mW) / 2;
		y = (viewHeight - mH) / 2;

		if (zoomStep < 0) {
			x = x - animStep * 0.5f * animStepX;
			y = y - animStep * 0.5f * animStepY;
		}
		else if (zoomStep > 0) {
			x = x - animStep * 2 * animStepX;
			y = y - animStep * 2 * animStepY;
		}
		else {
			x = x - animStep * animStepX;
			y = y - animStep * animStepY;
		}

		canvas.save();
		canvas.rotate(-rotation, viewWidth / 2, viewHeight / 2);
		canvas.scale(zoomScale, zoomScale, x, y);

		canvas.drawColor(Color.rgb(180, 180, 180));
		drawMapAt(canvas, x, y);
		canvas.restore();

		drawCrosshair(canvas);

		// increase animation step
		zoomScale += zoomStep;
		// Rotation is added for animStep 1..animSteps, i.e. animSteps times, which sums to the
		// whole requested turn.
		if (animStep > 0) rotation += rotationStep;
		++animStep;

		// After the frame with animStep == animSteps the target zoom is applied, the rotation
		// matrix follows the new heading, and the per-step center changes are added as one sum, so
		// the center itself moves only when the animation ends.
		if (animStep == animSteps + 1) {
			applyZoom(targetZoom);
			rotationMatrix.setRotate(rotation, viewWidth / 2, viewHeight / 2);

			centerLat += animSteps * animLatStep;
			centerLon += animSteps * animLonStep;
			resetAnimation();
		}

		// Requesting another frame keeps the animation running, one step per drawn frame.
		invalidate();
	}

	/**
	 * Draws a circle with four lines out to the view edges around the view center, plus the label
	 * from formatCoordinates for the point under it; the pan offset is included so the label
	 * follows a drag.
	 */
	private void drawCrosshair(Canvas canvas)
	{
		paint.setStyle(Paint.Style.STROKE);
		if (isSatellite())
			paint.setColor(0xFFFFFF80);
		else
			paint.setColor(0xFF777777);

		int centerX = viewWidth / 2, centerY = viewHeight / 2;
		// Example: a 1080-pixel-wide view gives a circle radius of 18 px.
		float r = viewWidth / 60;

		canvas.save();
		canvas.translate(centerX, centerY);
		paint.setStrokeWidth(viewWidth / 640f);

		canvas.drawCircle(0, 0, r, paint);
		canvas.drawLine(-viewWidth, 0, -r, 0, paint);
		canvas.drawLine(r, 0, viewWidth, 0, paint);
		canvas.drawLine(0, -viewHeight, 0, -r, paint);
		canvas.drawLine(0, r, 0, viewHeight, paint);

		double px = projection.lonToPixelX(centerLon);
		double py = projection.latToPixelY(centerLat);
		double lat = projection.pixelYToLat(py - panOffsetY);
		double lon = projection.pixelXToLon(px - panOffsetX);

		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		if (isSatellite())
			paint.setColor(Color.rgb(255, 255, 128));
		else
			paint.setColor(Color.BLACK);

		String coord = formatCoordinates(lat, lon);
		// No text is drawn while formatCoordinates returns null, which is the default.
		if (coord != null) canvas.drawText(coord, r+ 2, -r - 2, paint);

		canvas.restore();
	}

	/**************************************************************************/
	/* D A T A   -   D O W N L O A D E R                                      */
	/**************************************************************************/

	public	static	String providerNames[] = {
			"OSM Road",
			"OSM Terrain",
			"OSM Light",
			"HERE Road",
			"HERE Terrain",
			"HERE Satellite",
			"GMap Road",
			"GMap Terrain",
			"GMap Satellite",
	};
	/**
	 * Display labels, indexed like providerNames.
	 */
	private static String providerLabels[] = {
			"OSM Road",
			"OSM Terrain",
			"OSM Light",
			"HERE Road",
			"HERE Terrain",
			"HERE Satellite",
			"GMap Road",
			"GMap Terrain",
			"GMap Satellite",
	};
	/**
	 * Highest zoom per provider, indexed like providerNames; applyZoom clamps to the selected
	 * value.
	 */
	private static int maxZooms[] = {
			19,   // OSM Road
			17,   // OSM Terrain
			19,   // OSM Light
			19,   // HERE Road
			20,   // HERE Terrain
			20,   // HERE Satellite
			18,   // GMap Road
			20,   // GMap Terrain
			20,   // GMap Satellite
			20,
	};
	/**
	 * format2 fills each pattern with a server character, zoom, x and y in that order; loadTile
	 * picks the server character per tile.
	 */
	private static String tileUrlTemplates[] = {
			"https://%c.tile.openstreetmap.org/%d/%d/%d.png",    // OSM Road
			"https://%c.tile.opentopomap.org:443/%d/%d/%d.png",  // OSM Terrain
			"https://%c.basemaps.cartocdn.com/light_all/%d/%d/%d.png", // OSM Light
			"https://%c.base.maps.ls.hereapi.com/maptile/2.1/maptile/newest/normal.day/%d/%d/%d/256/png?apiKey=YOUR_HERE_API_KEY",         // HERE Road
			"https://%c.aerial.maps.ls.hereapi.com/maptile/2.1/maptile/newest/terrain.day/%d/%d/%d/256/png?apiKey=YOUR_HERE_API_KEY",  // HERE Terrain
			"https://%c.aerial.maps.ls.hereapi.com/maptile/2.1/maptile/newest/hybrid.day/%d/%d/%d/256/png?apiKey=YOUR_HERE_API_KEY",   // HERE Satellite
			"https://mt%c.google.com/vt?lyrs=m&hl=de&z=%d&x=%d&y=%d",  // GMap Road
			"https://mt%c.google.com/vt?lyrs=p&hl=de&z=%d&x=%d&y=%d",  // GMap Terrain
			"https://mt%c.google.com/vt?lyrs=y&hl=de&z=%d&x=%d&y=%d",  // GMap Satellite
	};
	/**
	 * Selected provider; its prefix picks the server characters, the attribution and isSatellite.
	 */
	String providerName = "";
	private String providerLabel = "";
	private String tileUrlTemplate = "";
	/**
	 * Disk folder of the selected provider, mapFolder plus the provider name; tiles lie in
	 * per-zoom subfolders as x.y.png.
	 */
	private String cacheFolder = "";

	/*	Radar tile URL:
	 *	{host}{path}/{tilesize}/{z}/{x}/{y}/{color}/{smooth}_{reserved}.png
	 */
	private String radarUrl = "https://tilecache.rainviewer.com/v2/radar/";
	/**
	 * These values fill the radar URL path after the frame timestamp.
	 */
	private int radarTileSize = 256;
	private int radarColorScheme = 2;
	private int radarSmooth = 1;
	private int reserved = 0;
	private boolean allowDownload = true;

	// location and size of tiles
	private boolean radarMode = false;
	/**
	 * Frame time in seconds since the epoch, a multiple of 600, used in radar URLs and cache
	 * folder names.
	 */
	private long radarTimestamp = 0;
	/**
	 * HH:mm label of radarTimestamp shown in the status line.
	 */
	private String radarTimeLabel = "";
	int animFrame = 0;                   // 0 = latest frame, < 0 = earlier frame (animation or download)

	/**
	 * Frames are 10 minutes apart, so 120 minutes give 120 / 10 + 1 = 13 frames counting both
	 * ends.
	 */
	private int radarWindowMinutes = 120;
	/**
	 * Also bounds how old a radar frame folder may be before the cleanup in init deletes it.
	 */
	int radarFrameCount = radarWindowMinutes / 10 + 1;   // in 10-minute steps

	/**************************************************************************/
	/* D A T A   -   D I S K                                                  */
	/**************************************************************************/

	/** Recursive function to delete a directory and its content. */
	final void deleteRecursive(File dir)
	{
		// Deletes children depth-first because File.delete removes only empty directories;
		// listFiles returns null for a plain file, which ends the recursion.
		File[] nodes = dir.listFiles();
		if (nodes != null)
			for (File node : nodes)  deleteRecursive(node);
		dir.delete();
	}

	/** Delete temporary Files from cache. */
	final void deleteThrFiles(File folder)
	{
		// Removes leftover .thr download files anywhere in the tree and counts them in
		// deletedFiles; a folder that cannot be listed yields null and is skipped.
		File[] fileObjects = folder.listFiles();
		if (fileObjects == null) return;

		for (File fileObject : fileObjects) {
			if (fileObject.isDirectory())
				deleteThrFiles(fileObject);
			else {
				String name = fileObject.getName();
				if (name.endsWith(".thr")) {
					fileObject.delete();
					++deletedFiles;
				}
			}
		}
	}

	/**************************************************************************/
	/* U T I L I T I E S                                                      */
	/**************************************************************************/

	private Paint paint;

	/**
	 * Shared setup of all constructors: prepares the cache folder, starts a background cleanup,
	 * sets the default center, zoom and projection, and selects the provider if one was given.
	 */
	private void init(Context context, String provider, File folder)
	{
		logMessage("MyMapView: init");

		this.context = context;
		userAgent = null;

		// local storage folder
		if (folder == null) {
			File sdcard = Environment.getExternalStorageDirectory();
			mapFolder = new File(sdcard, "maps");
		} else {
			mapFolder = folder;
		}
		logMessage("MapView: create maps_folder");
		// mkdir creates only the last level, so the parent folder must already exist.
		if (!mapFolder.exists())  mapFolder.mkdir();
		// keep the tiles out of media scans
		File nomedia = new File(mapFolder, ".nomedia");
		if (!nomedia.exists()) {
			try  {  nomedia.createNewFile();  }
			catch (IOException ioe)  { }
		}

		// clean up temporary files
		logMessage("MapView: clean up");
		// The cleanup runs on its own thread, so the constructor does not wait for the folder
		// scans.
		new MyThread() {
			@Override
			public final void run()
			{
				logMessage("map cleanup: " + mapFolder.getPath());

				deletedFiles = 0;
				deletedFolders = 0;
				deleteThrFiles(mapFolder);
				long now = System.currentTimeMillis() / 1000;

				// delete expired radar frames
				File radarFolder = new File(mapFolder, "Radar");
				File[] subFolders = radarFolder.listFiles();
				if (subFolders != null) {
					for (File folder : subFolders) {
						if (folder.isDirectory()) {
							String strTime = folder.getName();
							// Radar subfolders are named by their frame time in seconds; a
							// non-numeric directory name throws NumberFormatException here.
							long time = Integer.parseInt(strTime);
							// Example: with 13 frames, folders older than 13 * 600 = 7800 s before
							// now are deleted.
							long radarExpiry = now - radarFrameCount * 600;
							if (time < radarExpiry) {
								logMessage("delete folder: " + strTime);
								deleteRecursive(folder);
								++deletedFolders;
							}
						}
					}
				}

				if (deletedFiles > 0)
					logMessage("Map Cleanup: " + deletedFiles + " files");
				if (deletedFolders > 0)
					logMessage("Radar Cleanup: " + deletedFolders + " folders");
			}
		}.start();

		// Fixed default center and zoom until the caller moves the map.
		this.zoom = 10;
		this.centerLat = 49.555;
		this.centerLon = 6.823;
		projection = new TileProjection(this.tileSize);
		projection.setZoom(this.zoom);
		this.allowDownload = true;

		setBackgroundColor(Color.rgb(180, 180, 180));
		if (provider != null) setProvider(provider);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setTextSize(48f);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeWidth(1f);
	}

	public final void setShowStats(boolean b)
	{
		this.showStats = b;
	}

	public final void setUserAgent(String userAgent)
	{
		logMessage("MapView: user_agent = " + userAgent);
		this.userAgent = userAgent;
	}

	/**
	 * Looks up the name in providerNames, falling back to index 0 for an unknown name, and
	 * switches URL, label, zoom limit and cache folder. The memory cache is cleared and the grid
	 * origin reset so the next draw loads the new provider's tiles; setZoom re-clamps the current
	 * zoom, e.g. 19 becomes 17 for a provider limited to 17.
	 */
	public final void setProvider(String name)
	{
		int index = -1;
		for (int i = 0;  i < providerNames.length;  ++i)
			if (name.equals(providerNames[i])) index = i;
		if (index == -1) index = 0;

		this.providerName = providerNames[index];
		this.providerLabel = providerLabels[index];

		this.tileUrlTemplate = tileUrlTemplates[index];
		this.maxZoom = maxZooms[index];
		cacheFolder = this.mapFolder.getPath() + "/" + this.providerName;

		if (tileCache != null) tileCache.clear();
		peakThreads = 0;
		lastTileX = 0;
		lastTileY = 0;
		setZoom(zoom);
	}

	/**
	 * Switches the disk root, removes leftover .thr files there on the calling thread, and
	 * re-selects the current provider so cacheFolder points into the new root.
	 */
	public final void setCacheFolder(File folder)
	{
		if (folder == null) {
			File sdcard = Environment.getExternalStorageDirectory();
			mapFolder = new File(sdcard, "maps");
		} else {
			mapFolder = folder;
		}
		showMessage(mapFolder.getPath());
		deleteThrFiles(mapFolder);
		setProvider(providerName);
	}

	/**
	 * Replaces the overlay; null turns off overlay drawing, redraw requests and resize notices.
	 */
	public final void setOverlay(MapOverlay overlay)
	{
		this.overlay = overlay;
		postInvalidate();
	}

	/**
	 * Writes latitude to p[0] and longitude to p[1] for the point under the crosshair, including
	 * an ongoing drag offset.
	 */
	public final void getCenterLatLon(double[] p)
	{
		double cX = projection.lonToPixelX(centerLon);
		double cY = projection.latToPixelY(centerLat);
		p[0] = projection.pixelYToLat(cY - panOffsetY);
		p[1] = projection.pixelXToLon(cX - panOffsetX);
	}

	/**
	 * Sets the live display scale without changing the zoom level; it shows at the next draw,
	 * since nothing is invalidated here.
	 */
	public final void setMapScale(float s)
	{
		mapScale = s;
	}

	/* scale the map step by step towards the given zoom level, then switch to it */
	public final void animateZoom(int z)
	{
		(new MyThread() {
			// Example from zoom 10 to 11: mapScale grows by 0.025 every step until its log2
			// reaches 0.995, about 40 steps up to 2.0; zooming out uses steps of 0.0125 down to
			// about 0.5. The scale is first rounded to the step size.
			@Override
			public final void run()
			{
				if (z > zoom + Math.log(mapScale) / Math.log(2)) {
					// zoom-in animation
					mapScale = (int) (mapScale / 0.025f + 0.5f) * 0.025f;
					while (z > zoom + Math.log(mapScale) / Math.log(2) + 0.005) {
						mapScale += 0.025f;
						postInvalidate();
						sleepMillis(10);
					}
				}
				else if (z < zoom + Math.log(mapScale) / Math.log(2)) {
					// zoom-out animation
					mapScale = (int) (mapScale / 0.0125f + 0.5f) * 0.0125f;
					while (z < zoom + Math.log(mapScale) / Math.log(2) - 0.005) {
						mapScale -= 0.0125f;
						postInvalidate();
						sleepMillis(10);
					}
				}

				sleepMillis(200);
				// The level is switched on the UI thread, since applyZoom recycles the cached
				// tiles that onDraw uses.
				handler.post(new Runnable() {
					@Override
					public final void run()
					{
						mapScale = 1;
						resetAnimation();
						setZoom(z);
					}
				});
			}
		}).start();
	}

	// ZOOM

	private void applyZoom(int zoom)
	{
		// Clamps to 0..maxZoom and does nothing when the level is unchanged; otherwise both caches
		// are cleared, recycling their bitmaps, because cache keys hold only x and y and no zoom
		// level.
		if (zoom < 0) zoom = 0;
		if (zoom > maxZoom) zoom = maxZoom;
		if (zoom == this.zoom) return;

		if (tileCache != null) tileCache.clear();
		if (radarCache!= null) radarCache.clear();
		this.zoom = zoom;
		projection.setZoom(zoom);
	}

	public final void setZoom(int zoom)
	{
		// Applies the level at once without animation, then requests a redraw.
		applyZoom(zoom);
		postInvalidate();
	}

	public final void setZoomLevel(int zoom)
	{
		setZoom(zoom);
	}

	/**
	 * Animates one level in at the current center and heading; resetAnimation first zeroes
	 * animStep, so animateTo's running-animation check does not refuse the call.
	 */
	public final void zoomIn()
	{
		resetAnimation();
		animateTo(centerLat, centerLon, zoom + 1, rotation);
	}

	/**
	 * Like zoomIn, one level out; animateTo shrinks the image to half size before switching
	 * levels.
	 */
	public final void zoomOut()
	{
		resetAnimation();
		animateTo(centerLat, centerLon, zoom - 1, rotation);
	}

	public final int getViewWidth()
	{
		return viewWidth;
	}

	public final int getViewHeight()
	{
		return viewHeight;
	}

	public final int getZoom()
	{
		return zoom;
	}

	public final int getMapWidth()
	{
		return mapWidth;
	}

	public final int getMapHeight()
	{
		return mapHeight;
	}

	/**
	 * Returns the highest zoom, from maxZoom down, at which the box spans less than 90 % of the
	 * view both ways, or 0 if none fits. A box within 0.001 degrees of 0/0 yields 2, and an
	 * unmeasured view falls back to 90 % of the display width and 70 % of its height.
	 */
	private int findZoomToFit(double minLat, double minLon, double maxLat, double maxLon)
	{
		if (Math.abs(minLon) < 0.001 && Math.abs(maxLon) < 0.001 &&
				Math.abs(minLat) < 0.001 && Math.abs(maxLat) < 0.001)
			return 2;

		double vW = viewWidth * 0.9;
		double vH = viewHeight * 0.9;
		if (vW == 0 || vH == 0) {
			Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			d.getSize(size);
			vW = 0.9 * size.x;
			vH = 0.7 * size.y;
		}

		int zoom;
		for (zoom = maxZoom;  zoom > 0;  --zoom) {
			projection.setZoom(zoom);

			double minX = projection.lonToPixelX(minLon);
			double maxX = projection.lonToPixelX(maxLon);
			// minY is taken from maxLat, treating pixel y as growing southward.
			double minY = projection.latToPixelY(maxLat);
			double maxY = projection.latToPixelY(minLat);

			if (maxX - minX < vW && maxY - minY < vH) break;
		}

		// The projection's zoom is set back so drawing is not affected by the search.
		projection.setZoom(this.zoom);
		return zoom;
	}

	/**
	 * Animates to the box center at the zoom that fits it, with rotation 0. The box is widened to
	 * at least 0.001 degrees around its center, so a single point 50.0/7.0 becomes
	 * 49.9995..50.0005 by 6.9995..7.0005.
	 */
	public final void zoomToBounds(double minLat, double minLon, double maxLat, double maxLon)
	{
		double centerLon = (minLon + maxLon) / 2;
		double centerLat = (minLat + maxLat) / 2;

		// the bounds are at least 0.001 degrees wide
		double south = centerLat - 0.0005, north = centerLat + 0.0005;
		double west = centerLon - 0.0005, east = centerLon + 0.0005;
		if (minLat < south) south = minLat;
		if (minLon < west) west = minLon;
		if (maxLat > north) north = maxLat;
		if (maxLon > east) east = maxLon;

		int zoom = findZoomToFit(south, west, north, east);
		animateTo(centerLat, centerLon, zoom, 0);
	}

	/* Jump to Location-Center keeping the Zoom-Level. */
	public final void setCenter(double lat, double lon)
	{
		// edge conditions
		if (lon < -180) return;
		if (lon > 180) return;
		if (lat < -85) return;
		if (lat > 85) return;

		// Reached only for longitudes within ±180 and latitudes within ±85; other values return
		// without any change, and zoom and any running animation are left as they are.
		this.centerLat = lat;
		this.centerLon = lon;
		postInvalidate();
	}

	public final void setCenterLocation(Location location)
	{
		if (location == null) return;

		double lat = location.getLatitude();
		double lon = location.getLongitude();
		setCenter(lat, lon);
	}

	/* Animate to a new location, optionally changing zoom level and rotation.
		@param newZoom	Target Zoom-Level. If -1 stay at current Zoom-Level. */
	public final void animateTo(double newLat, double newLon, int newZoom, float endRotation)
	{
		// Starts a stepwise move that onDraw advances one frame at a time; it refuses to start
		// before layout, during a drag or fling, or while another animation runs. A zoom change of
		// more than one level jumps to the level next to the target first and animates only the
		// last level, e.g. 10 to 14 applies 13 and then animates a zoom-in to 14.
		if (viewWidth <= 0 || viewHeight <= 0) return;

		// prevent interruption by user interaction
		if (flinging) return;
		if (panOffsetX != 0 || panOffsetY != 0) return;

		// don't interrupt during animation
		if (animStep > 0) return;

		int deltaZoom = (newZoom != -1)? newZoom - zoom: 0;

		// Zeroed so the next draw rebuilds the bitmap for the new state.
		lastTileX = 0;
		lastTileY = 0;

		// jump straight to the neighbouring zoom level if we change more than one step
		if (deltaZoom > 1) {
			applyZoom(zoom + deltaZoom - 1);
			deltaZoom = 1;  // zoom in for the last step
		}
		if (deltaZoom < -1) {
			applyZoom(zoom + deltaZoom + 1);
			deltaZoom = -1;  // zoom out for the last step
		}
		boolean changeZoom = (deltaZoom != 0);

		// set new target Lat/Lon and calculate offsets and steps
		double actualLat = centerLat;
		double actualLon = centerLon;
		animLatStep = newLat - actualLat;
		animLonStep = newLon - actualLon;

		// The distance is in world pixels at the zoom in effect after any jump above.
		double tx = projection.lonToPixelX(newLon) - projection.lonToPixelX(actualLon);
		double ty = projection.latToPixelY(newLat) - projection.latToPixelY(actualLat);
		double distance = Math.hypot(tx, ty);

		animStepX = (float) tx;
		animStepY = (float) ty;

		// for long distances jump over the first part
		if (distance > 1000) {
			// Moves longer than 1000 px jump straight to the last 1000 px; e.g. 5000 px gives f =
			// 0.8, so the center jumps 80 % of the way and the remaining fifth is animated.
			double f = (distance - 1000) / distance;
			centerLat += f * (animLatStep);
			centerLon += f * (animLonStep);

			// and animate the rest
			animLatStep *= 1 - f;
			animLonStep *= 1 - f;

			animStepX *= 1 - f;
			animStepY *= 1 - f;

			distance = 1000;
		}

		// shortest rotation direction
		float deltaRotation = endRotation - rotation;
		// Example: from 350 to 10 degrees the raw difference -340 becomes +20, turning across
		// north.
		if (deltaRotation > 180) deltaRotation -= 360;
		if (deltaRotation < -180) deltaRotation += 360;

		// nothing to animate
		if (!changeZoom && distance < 1 && Math.abs(deltaRotation) < 1) {
			postInvalidate();
			return;
		}

		// One step per 40 px, e.g. 1000 px gives 25 steps; rotation asks for one step per 5
		// degrees if that is more.
		animSteps = (int) (distance / 40);

		// rotation step
		int steps = (int) ((deltaRotation / 5f) + 0.5f);
		if (steps > animSteps) animSteps = steps;

		// Step count by case: one step while tiles are still loading, 20 for a zoom change,
		// otherwise the distance or rotation count limited to 5..50.
		if (pendingTiles > 0)
			// map is still loading: single step
			animSteps = 1;
		else if (changeZoom)
			animSteps = 20;
		else {
			if (animSteps > 50) animSteps = 50;
			if (animSteps < 5) animSteps = 5;
		}

		// set all variables for rotation-animation
		animStep = 0;
		// onDraw adds rotationStep animSteps times, so the heading ends at the start plus
		// deltaRotation.
		rotationStep = deltaRotation / animSteps;

		zoomScale = 1;
		zoomStep = 0;
		targetZoom = zoom;

		// Zoom-in scales the image from 1 to 2 over animSteps frames and zoom-out from 1 to 0.5;
		// onDraw switches to targetZoom when done.
		if (deltaZoom > 0) {
			// animate a slower zoom-in
			zoomStep = (float) 1 / animSteps;
			targetZoom = zoom + 1;
		} else if (deltaZoom < 0) {
			// animate a faster zoom-out
			zoomStep = (float) -0.5 / animSteps;
			targetZoom = zoom - 1;
		}

		// calculate final animation steps
		animLatStep = animLatStep / animSteps;
		animLonStep = animLonStep / animSteps;

		animStepX = animStepX / animSteps;
		animStepY = animStepY / animSteps;

		postInvalidate();
	}

	/**
	 * location must not be null; its coordinates go to animateTo unchanged.
	 */
	public final void animateToLocation(Location location, int newZoom, float rotation)
	{
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		animateTo(lat, lon, newZoom, rotation);
	}

	public final void flyToLocation(Location location, int newZoom)
	{
		animateToLocation(location, newZoom, rotation);  // keep current rotation
	}

	/**
	 * Only the "GMap Satellite" provider counts; the crosshair then uses other colours.
	 */
	public final boolean isSatellite()
	{
		return providerName.equals("GMap Satellite");
	}

	/**************************************************************************/
	/* C O O R D I N A T E S                                                  */
	/**************************************************************************/

	public final void getVisibleLonLatRange(double[] latb, double[] lonb)
	{
		// Fills lonb from the left and right view edges and latb from the bottom and top edges
		// around the center, ignoring rotation and pan offset; each array needs two elements.
		final double cx = projection.lonToPixelX(centerLon);
		final double cy = projection.latToPixelY(centerLat);

		lonb[0] = projection.pixelXToLon(cx - (viewWidth / 2));
		lonb[1] = projection.pixelXToLon(cx + (viewWidth / 2));
		latb[0] = projection.pixelYToLat(cy + (viewHeight / 2));
		latb[1] = projection.pixelYToLat(cy - (viewHeight / 2));
	}

	/**
	 * Returns a position in the offscreen bitmap's space, with the map center at (mapWidth/2,
	 * mapHeight/2), which is where the overlay draws; it is not a screen position. Example: a
	 * point 100 world pixels east of the center on a 3840-wide bitmap gives x = 100 + 1920 = 2020.
	 */
	public final void locationToPixel(double lat, double lon, Point point)
	{
		final double cx = projection.lonToPixelX(centerLon);
		final double cy = projection.latToPixelY(centerLat);

		final double mWD = mapWidth / 2;
		final double mHD = mapHeight / 2;
		point.x = (int) (projection.lonToPixelX(lon) - (cx - mWD) + 0.5);
		point.y = (int) (projection.latToPixelY(lat) - (cy - mHD) + 0.5);
	}

	public final void locationToPixel(Location location, Point point)
	{
		if (location != null)
			locationToPixel(location.getLatitude(), location.getLongitude(), point);
	}

	/**
	 * Converts a view position, with the view center taken as the map center, into a new Location;
	 * rotation, pan offset and mapScale are not applied.
	 */
	public final Location pixelToLocation(int screenX, int screenY)
	{
		final double cx = projection.lonToPixelX(centerLon);
		final double cy = projection.latToPixelY(centerLat);

		double localX = cx - (viewWidth / 2) + screenX;
		double localY = cy - (viewHeight / 2) + screenY;
		double lon = projection.pixelXToLon(localX);
		double lat = projection.pixelYToLat(localY);

		Location location = new Location("map");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}

	public final float pixelsToMeters(float pixels)
	{
		double s = pixels * projection.scale;
		return (float) (s / MercatorProjection.EARTH_CIRCUMFERENCE);
	}

	/**
	 * Forces the next draw to rebuild the bitmap by making the remembered grid origin differ.
	 */
	public final void invalidateTileOrigin()
	{
		lastTileX = 0;
		lastTileY = 0;
		postInvalidate();
	}

	/**************************************************************************/
	/* M A P   T I L E S                                                      */
	/**************************************************************************/

	final class TileCache {
		/**
		 * Fixed-size ring of decoded tiles keyed by loadTile's tile key. loadTile inserts by
		 * moving head one slot back, wrapping to the end, and recycling the bitmap it overwrites;
		 * getByKey scans from head onward, newest first. size counts filled slots up to the
		 * capacity.
		 */
		private MyMapView owner = MyMapView.this;

		long[] keys = null;
		Bitmap[] bitmaps = null;
		int head = 0, size = 0;
		private int capacity = 0;
		/**
		 * Lookup statistics reported by getStatus.
		 */
		int getCount = 0, hits = 0;

		/**
		 * Holds twice as many tiles as one grid, e.g. 70 slots for a 5 x 7 grid.
		 */
		TileCache(int tilesNeeded) {
			capacity = tilesNeeded * 2;
			keys = new long[capacity];
			bitmaps = new Bitmap[capacity];

			head = 0;
			size = 0;
			getCount = 0;
			hits = 0;
		}

		/**
		 * Recycles every cached bitmap, so bitmaps obtained from this cache must not be drawn
		 * afterwards.
		 */
		final void clear() {
			for (int i = 0;  i < bitmaps.length;  ++i) {
				if (bitmaps[i] != null) bitmaps[i].recycle();
				keys[i] = 0;
				bitmaps[i] = null;
			}

			head = 0;
			size = 0;
			getCount = 0;
			hits = 0;
		}

		/**
		 * Since inserts fill slots backwards from head, the filled slots form one run starting at
		 * head, so reaching an empty slot means the key is absent; a miss returns null.
		 */
		final Bitmap getByKey(long key) {
			Bitmap bitmap = null;
			++getCount;

			// search from the newest entry, stop at the first empty slot
			for (int i = 0;  i < bitmaps.length;  ++i) {
				int slot = (head + i) % bitmaps.length;
				if (bitmaps[slot] != null && keys[slot] != key) continue;

				bitmap = bitmaps[slot];
				break;
			}

			if (bitmap != null) ++hits;

			return bitmap;
		}
	}

	/**
	 * Returns a decoded tile from the ring cache or its disk file, or null after possibly starting
	 * a background download whose file a later redraw finds. Coordinates outside the 2^zoom grid
	 * return null.
	 */
	private Bitmap loadTile(String urlTemplate, String cacheFolder,
	                        final int zoom, final long tileX, final long tileY,
	                        final TileCache buffer, final boolean radarMode)
	{
		// Example: at zoom 3 valid tile numbers are 0..7 in both directions.
		if ((tileX < 0) || (tileX >= (1 << projection.zoom))) return null;
		if ((tileY < 0) || (tileY >= (1 << projection.zoom))) return null;

		// create common variables
		final String tileKey = format2("%d.%d.png", tileX, tileY);
		final File folder = new File(cacheFolder + "/" + zoom);
		final File tileFile = new File(folder, tileKey);
		folder.mkdirs();  // if necessary
		// cache key from the tile coordinates, negative for radar tiles
		long key = (tileY << 30) + tileX;
		// Example: tile (5, 3) gives key 3 * 2^30 + 5 = 3221225477, negated for a radar tile.
		if (radarMode) key = -key;

		// The cache is consulted only once it holds at least half a grid's worth of tiles; before
		// that each tile is read from disk.
		Bitmap bitmap = null;

		// load the tile from the cache
		if (buffer != null && buffer.size >= tileCount / 2)
			if ((bitmap = buffer.getByKey(key)) != null)
				return bitmap;

		// load the tile from disk
		long timeMillis = System.currentTimeMillis();
		if (tileFile.exists()) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// A bounds-only decode checks the size first; only 256 x 256 images are fully decoded,
			// anything else counts as a failed decode.
			o.inJustDecodeBounds = true;
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeFile(tileFile.getPath(), o);
			if (o.outWidth == 256 && o.outHeight == 256 ) {
				o.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(tileFile.getPath(), o);
			}

			if (bitmap == null) {
				logMessage("Decode Failed\n" + tileFile.getPath());
				// Only files last modified more than 100 ms before this call are deleted and
				// counted, so the tile is fetched again.
				if (tileFile.lastModified() < timeMillis - 100) {
					tileFile.delete();
					++decodeFailures;
				}
			}
		}

		if (bitmap != null) {
			// update the tile buffer if any
			if (buffer != null) {
				// Inserts at the new head, recycling any tile there; the cache now owns the
				// returned bitmap.
				if (--buffer.head < 0) buffer.head = buffer.bitmaps.length - 1;
				if (buffer.bitmaps[buffer.head] != null)
					buffer.bitmaps[buffer.head].recycle();
				buffer.keys[buffer.head] = key;
				buffer.bitmaps[buffer.head] = bitmap;
				if (buffer.size < buffer.bitmaps.length) ++buffer.size;
			}
		}
		else {
			// A download starts only while downloads are allowed, at most 16 threads are counted
			// as active, and no more than 1500 were started before; otherwise null is returned and
			// the tile stays pending.
			if (allowDownload && activeDownloads.get() <= 16 && downloadCount <= 1500) {
				++downloadCount;

				// download the tile in the background
				(new MyThread() {
					@Override
					public final void run()
					{
						int activeDownload = activeDownloads.incrementAndGet();
						if (activeDownload > peakThreads) peakThreads = activeDownload;
						if (showStats) updateStatusText();

						// download into a temporary file first
						final File tmpFile = new File(tileFile.getPath() + "." + getId() + ".thr");

						// Radar templates have no server slot; base-map templates start with a
						// server character.
						String tileUrl;
						if (radarMode) {
							tileUrl = format2(urlTemplate, zoom, tileX, tileY);
						}
						else {
							// Servers are spread by x + y: names starting with "OSM" use a..c, the
							// others 1..4. Example: tile (5, 3) gives 8 % 3 = 2, so 'c', or 8 % 4
							// = 0, so '1'.
							char server;
							long t = tileX + tileY;
							// map servers
							if (providerName.startsWith("OSM"))
								server = (char) (t % 3 + 'a');
							else
								server = (char) (t % 4 + '1');
							tileUrl = format2(urlTemplate, server, zoom, tileX, tileY);
						}

						HttpDownloader download = new HttpDownloader(tileUrl, 5000);
						if (userAgent != null) download.setUserAgent(userAgent);
						// Renaming the finished temporary file means loadTile does not see a
						// partly written tile under the final name.
						if (download.saveTo(tmpFile))
							tmpFile.renameTo(tileFile);
						else {
							logMessage(tileUrl + "\n" + download.getError());
							// After a failure the thread waits while still counted as active,
							// which slows further downloads.
							sleepMillis(5000);
							tmpFile.delete();
						}

						activeDownloads.decrementAndGet();
						if (showStats) updateStatusText();
						System.gc();
						try {
							finalize();
						} catch (Throwable throwable) {}
					}
				}).start();
			}
		}

		return bitmap;
	}

	private Bitmap getTile(int zoom, long tileX, long tileY)
	{
		// Base-map tiles of the selected provider, cached in tileCache.
		return loadTile(tileUrlTemplate, cacheFolder, zoom, tileX, tileY, tileCache, false);
	}

	/**
	 * Radar tiles of the current frame; only the latest frame (animFrame 0) uses radarCache,
	 * earlier frames are decoded from disk on each draw.
	 */
	private Bitmap getRadarTile(final int zoom, final long tileX, final long tileY)
	{
		String urlTemplate = radarUrl + radarTimestamp + "/" + radarTileSize
				+ "/%d/%d/%d/" + radarColorScheme + "/" + radarSmooth + "_" + reserved + ".png";
		String cacheFolder = mapFolder.getPath() + "/Radar/" + radarTimestamp;
		TileCache cache = (animFrame == 0)? radarCache: null;
		return loadTile(urlTemplate, cacheFolder, zoom, tileX, tileY, cache, true);
	}

	/**
	 * Draws the base tile and, in radar mode, the radar tile of grid cell (x, y) into the
	 * offscreen bitmap; cells outside the grid or the world are skipped. Each missing image
	 * increments pendingTiles and draws a placeholder: the provider name and corner coordinates
	 * for a base tile, the tile numbers for radar.
	 */
	private void drawTile(Canvas canvas, long baseTileX, long baseTileY, int x, int y)
	{
		if (x < 0 || x >= tilesX || y < 0 || y >= tilesY) return;

		long tileX = baseTileX + x;
		long tileY = baseTileY + y;
		if (tileX < 0 || tileX >= (1 << projection.zoom)) return;
		if (tileY < 0 || tileY >= (1 << projection.zoom)) return;

		final int px = x * tileDrawSize, py = y * tileDrawSize;
		Rect rect;

		Bitmap bmp;
		if ((bmp = getTile(zoom, tileX, tileY)) != null) {
			rect = new Rect(px, py, px + tileDrawSize, py + tileDrawSize);
			canvas.drawBitmap(bmp, null, rect, null);
			// A bitmap not held by a cache is recycled right after drawing.
			if (tileCache == null) bmp.recycle();
		}
		else {
			++pendingTiles;
			// draw missing tile border
			paint.setColor(0xFFdddddd);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(px, py, px + tileSize + 1, py + tileSize + 1, paint);

			// draw numbers
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFFdddddd);
			double toLon = projection.tileXToLon(tileX);
			double toLat = projection.tileYToLat(tileY);
			int ty = tileSize;
			int dy = ty / 10;
			float textX = px + ty / 2;
			float textY = py + ty / 2;
			canvas.drawText(providerName, textX, textY - dy, paint);
			canvas.drawText(format2("%.6f", toLat), textX, textY, paint);
			canvas.drawText(format2("%.6f", toLon), textX, textY + dy, paint);
		}

		// draw rain map
		if (isRadarMode()) {
			bmp = getRadarTile(zoom, tileX, tileY);
			if (bmp != null) {
				rect = new Rect(px, py, px + tileDrawSize, py + tileDrawSize);
				canvas.drawBitmap(bmp, null, rect, null);
				// Earlier-frame radar tiles come straight from disk and are recycled; latest-frame
				// tiles stay in radarCache.
				if (radarCache == null || animFrame < 0) bmp.recycle();
			}
			else {
				++pendingTiles;
				// mark missing radar tile
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xffff0000);
				String s = format2("%d/%d", tileX, tileY);
				canvas.drawText(s, px + tileSize / 2, py + tileSize / 2, paint);
			}
		}
	}

	/**************************************************************************/
	/* M A P   T I L E S  -  R A D A R  animation                             */
	/**************************************************************************/

	final boolean downloadRadar(final int zoom, final MyProgressDialog progressDlg)
	{
		// Downloads each missing radar tile of the grid for all frames on the calling thread, and
		// returns false as soon as the progress dialog is no longer showing. Example: at 1,000,000
		// s the latest frame is (999,940 / 600) * 600 = 999,600, and with 13 frames the first is
		// 7,200 s earlier.
		String radarFolder = mapFolder.getPath() + "/Radar";
		long baseTileX, baseTileY;

		projection.lonToPixelX(centerLon);
		projection.latToPixelY(centerLat);
		baseTileX = projection.lonToTileX(centerLon) - tilesX / 2;
		baseTileY = projection.latToTileY(centerLat) - tilesY / 2;

		// the start time of the latest time frame (multiple of 600 sec)
		long endTime = ((System.currentTimeMillis() / 1000 - 60) / 600) * 600;
		final Date endDate = new Date(endTime * 1000);
		long startTime = endTime - (radarFrameCount - 1) * 600;
		final Date startDate = new Date(startTime * 1000);

		final String startLabel = new SimpleDateFormat("HH:mm").format(startDate);
		final String endLabel = new SimpleDateFormat("HH:mm").format(endDate);
		handler.post(new Runnable() {
			@Override
			public final void run()
			{
				progressDlg.setMessage("Radar  " + startLabel + " -- " + endLabel);
			}
		});

		final MyProgressDialog dialog = progressDlg;
		dialog.setMessage("Radar  " + startLabel + " -- " + endLabel);

		for (int i = 0;  i < radarFrameCount;  ++i) {
			long rTs = startTime + i * 600;

			for (int mx = 0;  mx < tilesX;  ++mx)
			for (int my = 0;  my < tilesY;  ++my) {
				long tileX = baseTileX + mx;
				long tileY = baseTileY + my;
				if (tileX < 0 || tileX >= (1 << projection.zoom)) continue;
				if (tileY < 0 || tileY >= (1 << projection.zoom)) continue;

				File localFile = new File(radarFolder + "/" + rTs + format2("/%d/%d.%d.png", zoom, tileX, tileY));
				// show progress
				handler.post(new Runnable() {
					@Override
					public final void run()
					{
						dialog.incrementProgressBy(1);
					}
				});
				// A canceled or dismissed dialog stops the whole download; the progress for this
				// tile was already posted.
				if (!dialog.isShowing()) {
					showMessage("Download canceled.");
					return false;
				}

				// Files already on disk are kept, so an interrupted series resumes where it
				// stopped.
				if (!localFile.exists()) {
					localFile.getParentFile().mkdirs();

					String remoteUrl = format2(
							radarUrl + rTs + "/" + radarTileSize
									+ "/%d/%d/%d/" + radarColorScheme + "/" + radarSmooth
									+ "_" + reserved + ".png", zoom, tileX, tileY);
					HttpDownloader download = new HttpDownloader(remoteUrl, 1000);
					if (userAgent != null) download.setUserAgent(userAgent);
					// A failed download removes the partial file so the next run retries it.
					if (!download.saveTo(localFile)) {
						localFile.delete();
						logMessage("HTTP Error: " + download.getError());
					}
				}
			}
		}

		return true;
	}

	/**
	 * Enters radar mode, marks the earliest frame, and on a worker thread downloads what is
	 * missing, then steps animFrame toward 0 once per second on the UI thread. Canceling the
	 * dialog sets animFrame to 0, and the stepping runnable stops reposting itself once animFrame
	 * is 0.
	 */
	public final void startRadarDownload()
	{
		setRadarMode(true);
		animFrame = -radarFrameCount;
		updateStatusText();

		// show progress dialog, and start animation afterwards
		final MyProgressDialog progressDialog = createProgressDialog();
		progressDialog.setColor(0xffcccccc);
		progressDialog.setProgressStyle(MyProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgressFormat("%d / %d  Tiles");
		// The maximum is frames times grid cells, e.g. 13 * 5 * 7 = 455.
		progressDialog.setMax(radarFrameCount * tilesX * tilesY);
		progressDialog.setProgress(0);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				animFrame = 0;
				updateStatusText();
				progressDialog.dismiss();
			}
		});

		final MyMapView mapView = this;
		(new MyThread() {
			@Override
			public final void run()
			{
				boolean result;

				// count the tiles not yet downloaded
				int tileCount = 0;
				int z = mapView.zoom;
				String folderPrefix = mapFolder.getPath() + "/Radar";
				projection.lonToPixelX(centerLon);
				projection.latToPixelY(centerLat);
				long baseTileX = projection.lonToTileX(centerLon) - tilesX / 2;
				long baseTileY = projection.latToTileY(centerLat) - tilesY / 2;

				// timestamp of the first radar frame
				long timeFrame = ((System.currentTimeMillis() / 1000 - 60) / 600) * 600;
				timeFrame -= (radarFrameCount - 1) * 600;

				for (int i = 0; i < radarFrameCount; ++i) {
					long ts = timeFrame + 600 * i;  // Timestamps of radar frames
					for (int cx = 0; cx < tilesX; ++cx)
					for (int cy = 0; cy < tilesY; ++cy) {
						long tileX = baseTileX + cx;
						long tileY = baseTileY + cy;
						if (tileX < 0 || tileX >= (1 << projection.zoom)) continue;
						if (tileY < 0 || tileY >= (1 << projection.zoom)) continue;

						if (!new File(folderPrefix + "/" + ts + format2("/%d/%d.%d.png", z, tileX, tileY)).exists())
							++tileCount;
					}
				}

				// When everything is already on disk the dialog is never shown and the animation
				// starts at once.
				if (tileCount == 0) {
					showMessage("Tiles complete");
					result = true;
				}
				else {
					progressDialog.show();
					// make sure dialog is really shown
					for (int test = 0;  test < 500 && !progressDialog.isShowing();  test += 50)
						sleepMillis(50);
					if (!progressDialog.isShowing()) showMessage("ProgressBar: open failed.");

					result = downloadRadar(zoom, progressDialog);
					sleepMillis(1500);  // wait a bit at the end
					progressDialog.dismiss();
				}

				if (!result) {
					animFrame = 0;
					updateStatusText();
					return;
				}

				// animate the frames
				final int delay = 1000;
				handler.post(new Runnable() {
					@Override
					public final void run()
					{
						// Each tick moves one frame forward and forces a rebuild; from animFrame
						// -13 it takes 13 ticks, about 13 s, to reach the latest frame, where it
						// stops reposting.
						if (animFrame < 0) {
							setRadarFrame(animFrame + 1);
							mapView.invalidateTileOrigin();
							handler.postDelayed(this, delay);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Jumps back to the latest radar frame; the stepping runnable sees animFrame 0 and stops.
	 */
	public final void stopAnimation()
	{
		showMessage("Animation stopped.");
		setRadarFrame(0);
		invalidateTileOrigin();
		updateStatusText();
	}

	public final boolean isAnimating()
	{
		return (animFrame < 0);
	}

	/** Count the tiles of the visible area for a range of zoom levels. */
	public final long countTiles(int zoom0, int zoom1)
	{
		// The edges come from the view at the current zoom and are converted at each level in
		// turn, without clamping to the world grid; the projection is set back to this.zoom at the
		// end.
		double[] lonb = new double[2];
		double[] latb = new double[2];
		getVisibleLonLatRange(latb, lonb);

		long tileCount = 0;
		// Counts levels from zoom0 to zoom1 inclusive; each level adds (dx + 1) * (dy + 1)
		// tiles.
		for (int zoom = zoom0;  zoom <= zoom1;  ++zoom) {
			projection.setZoom(zoom);

			long tMIN_X = projection.lonToTileX(lonb[0]);
			long tMAX_X = projection.lonToTileX(lonb[1]);
			long tMIN_Y = projection.latToTileY(latb[1]);
			long tMAX_Y = projection.latToTileY(latb[0]);

			tileCount += (tMAX_X - tMIN_X + 1) * (tMAX_Y - tMIN_Y + 1);
		}
		projection.setZoom(this.zoom);

		return tileCount;
	}

	/**
	 * Counts files in the provider's per-zoom folders whose x.y.png name lies inside that level's
	 * visible tile range; names without a dot or ".png" are skipped, and a non-numeric part throws
	 * NumberFormatException.
	 */
	public final long countCachedTiles(int zoom0, int zoom1)
	{
		double[] lonb = new double[2];
		double[] latb = new double[2];
		getVisibleLonLatRange(latb, lonb);

		long tileCount = 0;
		for (int zoom = zoom0;  zoom <= zoom1;  ++zoom) {
			projection.setZoom(zoom);

			long tMIN_X = projection.lonToTileX(lonb[0]);
			long tMAX_X = projection.lonToTileX(lonb[1]);
			long tMIN_Y = projection.latToTileY(latb[1]);
			long tMAX_Y = projection.latToTileY(latb[0]);

			File folder = new File(cacheFolder + format2("/%d", zoom));
			if (folder.exists()) {
				File[] files = folder.listFiles();
				for (File file: files) {
					String s = file.getName();
					int b1 = s.indexOf(".");
					int b2 = s.indexOf(".png");
					if (b1 == -1 || b2 == -1) continue;

					int n1 = Integer.parseInt(s.substring(0, b1));
					int n2 = Integer.parseInt(s.substring(b1 + 1, b2));
					if (n1 < tMIN_X || n1 > tMAX_X || n2 < tMIN_Y || n2 > tMAX_Y)
						;
					else {
						++tileCount;
					}
				}
			}
		}
		projection.setZoom(this.zoom);

		return tileCount;
	}

	/** Download the tiles of the visible area at the given zoom level. */
	public final void downloadTiles(int zoom, int maxZoom)
	{
		// Downloads missing tiles of the visible area at one level, synchronously on the calling
		// thread, with the range clamped to 0..2^zoom - 1. onDownloadProgress is told (zoom,
		// maxZoom) first and then (-1, successful downloads) after each attempt; a false return
		// stops both loops.
		double[] lonb = new double[2];
		double[] latb = new double[2];
		getVisibleLonLatRange(latb, lonb);

		onDownloadProgress(zoom, maxZoom);

		projection.setZoom(zoom);

		long tileX1 = projection.lonToTileX(lonb[0]);
		long tileX2 = projection.lonToTileX(lonb[1]);
		long tileY1 = projection.latToTileY(latb[1]);
		long tileY2 = projection.latToTileY(latb[0]);

		// check range
		if (tileX1 < 0) tileX1 = 0;
		if (tileX2 >= (1 << projection.zoom)) tileX2 = (1 << projection.zoom) - 1;
		if (tileY1 < 0) tileY1 = 0;
		if (tileY2 >= (1 << projection.zoom)) tileY2 = (1 << projection.zoom) - 1;

		// download Tiles in the region
		int downTileCount = 0;
		boolean break0 = false;

		for (long tileX = tileX1;  tileX <= tileX2 && !break0;  ++tileX)
			for (long tileY = tileY1;  tileY <= tileY2;  ++tileY) {
				String localPath = format2("%d/%d.%d.png", zoom, tileX, tileY);
				// Always the first server of the provider: '1' for "GMap" names, 'a' otherwise.
				char subdomain = providerName.startsWith("GMap")? '1': 'a';
				String remoteUrl = format2(tileUrlTemplate, subdomain, zoom, tileX, tileY);
				File localFile = new File(cacheFolder + "/" + localPath);

				if (!localFile.exists()) {
					localFile.getParentFile().mkdirs();

					HttpDownloader download = new HttpDownloader(remoteUrl, 10000);
					if (download.saveTo(localFile))
						++downTileCount;
					if (!onDownloadProgress(-1, downTileCount)) {
						showStatusText("stopped", 0xff000000);
						break0 = true;
						break;
					}
				}
			}
		projection.setZoom(this.zoom);
	}

	/**************************************************************************/
	/* R O T A T I O N                                                        */
	/**************************************************************************/

	public final void animateRotation(float target)
	{
		// Rotates in place at the current zoom through animateTo, which turns the shorter way.
		animateTo(centerLat, centerLon, zoom, target);
	}

	/**
	 * Keeps the heading in this view's own field rather than the View rotation property; onDraw
	 * rotates the canvas and onTouchEvent maps touches through rotationMatrix. Calls during an
	 * animateTo animation are dropped.
	 */
	@Override
	public void setRotation(float rotation)
	{
		// ignored while an animation is running
		if (animStep > 0) return;

		this.rotation = rotation;
		rotationMatrix.setRotate(rotation, viewWidth / 2, viewHeight / 2);
		postInvalidate();
	}

	@Override
	public float getRotation()
	{
		return rotation;
	}

	// PENDING ROTATION

	public final void setPendingRotation(float rotation) {
		// only stored while no animation is running
		if (animStep == 0) pendingRotation = rotation;
	}

	final public float getPendingRotation()
	{
		return pendingRotation;
	}

	/**************************************************************************/
	/* R A I N                                                                */
	/**************************************************************************/

	public final boolean isRadarMode()
	{
		return radarMode;
	}

	/**
	 * Entering radar mode doubles tileCount, selects the latest frame and applies zoom 6; leaving
	 * restores the single count and reports a canceled animation. The origin reset makes the next
	 * draw rebuild with or without the radar layer.
	 */
	public final void setRadarMode(boolean b)
	{
		if (b == radarMode) return;

		if (!b && animFrame != 0) showMessage("Animation canceled.");

		if (b) {
			tileCount = tilesX * 2 * tilesY;
			setRadarFrame(0);
			applyZoom(6);
		}
		else {
			tileCount = tilesX * tilesY;
		}

		radarMode = b;
		invalidateTileOrigin();
	}

	/**
	 * Frame 0 is the latest 600-second boundary at least 60 s in the past, each negative frame 600
	 * s earlier; e.g. at 1,000,000 s frame -2 is 999,600 - 1,200 = 998,400.
	 */
	public final void setRadarFrame(int frame)
	{
		radarTimestamp = (((System.currentTimeMillis() / 1000 - 60) / 600) * 600) + frame * 600;

		Date time = new Date(radarTimestamp * 1000);
		radarTimeLabel = new SimpleDateFormat("HH:mm").format(time);
		animFrame = frame;
	}

	/**************************************************************************/
	/* M A P V I E W   U T I L I T I E S                                      */
	/**************************************************************************/

	final public String getProviderName()
	{
		return providerName;
	}
	final public int getTileSize()
	{
		return tileSize;
	}
	final public int getTilesX()
	{
		return tilesX;
	}
	final public int getTilesY()
	{
		return tilesY;
	}

	/**
	 * Reports tile count, peak threads and, for tileCache, filled slots, misses and hits.
	 */
	public final String getStatus()
	{
		String text = "tiles: " + tileCount + "  threads: " + peakThreads;
		if (tileCache != null) {
			TileCache c = tileCache;
			int count = c.size;
			int misses = c.getCount - c.hits;
			text += "  buffer: " +  format2("%d/%d/%d", count, misses, c.hits);
		}
		return text;
	}

	/**************************************************************************/
	/* C A L L B A C K S   (overridden by subclasses)                         */
	/**************************************************************************/

	public MyProgressDialog createProgressDialog()
	{
		// Hook for startRadarDownload, which configures and shows the result without a null check,
		// so a subclass using radar download must return a dialog.
		return null;
	}

	public String formatCoordinates(double lat, double lon)
	{
		// Hook for the crosshair label; null, the default, draws no text.
		return null;
	}

	/**
	 * Also called from worker threads during radar download, so overrides must not touch views
	 * directly.
	 */
	public void showMessage(String text) {}

	/**
	 * Reached from download threads through updateStatusText when statistics are on, as well as
	 * from the UI thread.
	 */
	public void showStatusText(String text, int color) {}

	/**
	 * Hook for downloadTiles; returning false stops the download after the current tile.
	 */
	public boolean onDownloadProgress(int step, int tileCount)
	{
		return true;
	}

	/**
	 * Sees every touch first, already mapped into rotated coordinates; returning true keeps it
	 * from the map.
	 */
	public boolean onOverlayTouch(MotionEvent event)
	{
		return false;
	}

	/**
	 * Called from download and cleanup threads as well as the UI thread.
	 */
	public void logMessage(String text) {}

	public void showAttribution(String text, int color) {}

}
