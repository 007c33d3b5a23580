/*
 * Robolectric tests of the in-store map screen and the map library it hosts, drawn with native
 * graphics so rendered pixels carry real colours. open() stores the product parsed from an XML
 * fragment in the screen's static field, starts the screen for a store code and waits on
 * TestServer until a MapView becomes the container's second child or the connection view shows an
 * error; the map field then holds that view or null. render() draws the map into a bitmap through
 * a Canvas that records every drawText, so find() can locate a colour's bounding box and the texts
 * map can give where each label was drawn. The touch helpers send MotionEvents and advance the
 * main looper's virtual clock between them. The route tests call the map's router and overlays
 * directly on the loaded bundle.
 */
package com.ixtaren.android.productlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtaren.android.R;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.model.Productlocatoritem;
import com.ixtaren.android.util.ApplicationPersister;
import com.ixtaren.android.widget.ConnectionView;
import com.lornelix.map.MapBundle;
import com.lornelix.map.MapBundleParser;
import com.lornelix.map.MapPoint;
import com.lornelix.map.MapView;
import com.lornelix.map.PathOverlay;
import com.lornelix.map.RouterHelper;
import com.lornelix.shopping.Product;
import com.lornelix.shopping.Section;
import com.lornelix.shopping.ShoppingList;
import com.lornelix.shopping.ShoppingListOverlay;

/**
 * Map It: the indoor map of store 101 (stubs/data/maps/101: floor 1 aisles 1-3 at points 21-23,
 * floor 2 aisles 4-6 at points 24-26, each 512 px square and drawn 320 px wide). What the screen
 * shows is read from a rendering of the map: the floor's colour, the pin's, the callout's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductLocatorMapActivityTest
{
	/**
	 * ARGB colours that find() matches exactly; a pixel that is blended or antialiased into
	 * another colour does not count. DONE fills the completed-section drawable in the callout
	 * test.
	 */
	private static final int FLOOR1 = 0xffd8e8c8, FLOOR2 = 0xffc8d8e8, PIN = 0xffd02020, CALLOUT = 0xfffff8dc, DONE = 0xff00aa00;
	/**
	 * An item with location 5 and sub-location 15, Aisle 5, which lies on floor 2 of store 101.
	 */
	private static final String MILK = "<location-id>5</location-id><sub-location-id>15</sub-location-id>"
			+ "<aisle>Aisle 5</aisle><section>Dairy</section><name>Milk 2%</name>";

	private ActivityController<ProductLocatorMapActivity> controller;
	/**
	 * Set by open(); null when the store's map never loaded.
	 */
	private MapView map;
	/**
	 * Filled by render(). Insertion order is drawing order, so keySet lists labels as they were
	 * drawn; a repeated text keeps its first place but takes its latest coordinates.
	 */
	private final Map<String, PointF> texts = new LinkedHashMap<>();

	@After
	public void close()
	{
		// Null when a test failed before open() built the screen.
		if (controller != null)
		{
			controller.get().finish();
			controller.pause().stop().destroy();
		}
	}

	/** Starts the map screen as the list's Map It does, with the item parsed as the search answer is. */
	private ProductLocatorMapActivity open(String store, String item) throws Exception
	{
		TestServer.start();
		// A static field, set before the activity is built so the screen can read it during setup.
		ProductLocatorMapActivity.product = new ApplicationPersister().read(Productlocatoritem.class,
				"<productlocatoritem>" + item + "</productlocatoritem>");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductLocatorMapActivity.class)
				.putExtra("storeCode", store).putExtra("storeName", "GroceryCo Springfield");
		controller = Robolectric.buildActivity(ProductLocatorMapActivity.class, intent).setup();
		ViewGroup container = (ViewGroup)controller.get().findViewById(R.id.container);
		ConnectionView status = (ConnectionView)controller.get().findViewById(R.id.connection_view);
		// Either outcome ends the wait, so a store without a map does not leave this loop running.
		TestServer.idleUntil(() -> container.getChildCount() > 1 || status.getState() == ConnectionView.State.ERROR);
		map = container.getChildCount() > 1 ? (MapView)container.getChildAt(1) : null;
		// Runs what the screen posted after the map was added, such as layout, before the test
		// measures the map.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** Draws the map as the screen would, noting each text drawn and where. */
	private int[] render()
	{
		texts.clear();
		// Sized from the map's laid-out width and height, so it needs a map that has been laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		// Only the drawText(String, float, float, Paint) overload is recorded; text drawn through
		// another overload never reaches texts.
		map.draw(new Canvas(bitmap) {
			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				texts.put(text, new PointF(x, y));
				super.drawText(text, x, y, paint);
			}
		});
		// Row-major pixels: index y * width + x, the indexing that find() and the tests use.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	/** Where a colour shows on the map, or null. */
	private Rect find(int[] pixels, int color)
	{
		// Null until the first match; the first hit is a 1-pixel rect, and union grows it to cover
		// each later hit. Hits at (3, 4) and (10, 2) give Rect(3, 2, 11, 5).
		Rect found = null;
		for (int i = 0; i < pixels.length; i++)
		{
			if (pixels[i] == color)
			{
				int x = i % map.getWidth(), y = i / map.getWidth();
				if (found == null)
				{
					found = new Rect(x, y, x + 1, y + 1);
				}
				found.union(x, y, x + 1, y + 1);
			}
		}
		return found;
	}

	private Point pin()
	{
		// Draws afresh each time, so it also refreshes texts.
		Rect pin = find(render(), PIN);
		assertNotNull("the pin shows", pin);
		return new Point(pin.centerX(), pin.centerY());
	}

	private void assertAt(int x, int y, Point actual)
	{
		// Allows up to 2 px of error on each axis, to absorb rounding in scaling and rotation.
		assertTrue("expected about (" + x + "," + y + ") but was " + actual, Math.abs(actual.x - x) <= 2 && Math.abs(actual.y - y) <= 2);
	}

	private void touch(int action, float x, float y, long down)
	{
		// Each event of one gesture shares the same down time, and x and y are map coordinates.
		map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** A finger tap, then the wait after which the map takes it as a single tap. */
	private void tap(float x, float y)
	{
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		// The looper's virtual clock moves 50 ms, so the finger is held that long before lifting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		touch(MotionEvent.ACTION_UP, x, y, down);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Fingers at (x, y) pairs on the map, delivered as the window does: offset into the map, raw on the screen. */
	private void fingers(int action, long down, float... xy)
	{
		// Each coordinate is given as a screen position, map origin plus (x, y), and
		// offsetLocation below takes the origin off again. getX then reads map coordinates while
		// getRawX stays on the screen, where edge checks against the screen can read it.
		int[] screen = new int[2];
		map.getLocationOnScreen(screen);
		// One pointer per (x, y) pair, ids 0 to n-1; integer division drops a trailing odd value.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = screen[0] + xy[2 * i];
			at[i].y = screen[1] + xy[2 * i + 1];
			at[i].pressure = 1;
		}
		// Meta state, button state, device id, edge flags, source and flags are 0 and both
		// precisions are 1, so only the coordinates tell where the fingers are.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		event.offsetLocation(-screen[0], -screen[1]);
		map.dispatchTouchEvent(event);
	}

	private void clickZoom(String button)
	{
		// Looked up by name in the android package, so zoomIn and zoomOut resolve to framework
		// ids.
		int id = map.getResources().getIdentifier(button, "id", "android");
		// The zoom buttons live in their own window, so each root view the window manager shadow
		// tracks is searched rather than the activity's layout.
		for (View window : ((ShadowWindowManagerImpl)Shadow.extract(controller.get().getWindowManager())).getViews())
		{
			if (window.findViewById(id) != null)
			{
				// performClick returns true only when a click listener ran, so this proves the
				// button is wired.
				assertTrue(window.findViewById(id).performClick());
				return;
			}
		}
		throw new AssertionError("no " + button + " button");
	}

	/**
	 * Collects every entrance point of the bundle tied to the sub-location; with none, the section
	 * has an empty point set.
	 */
	private Section section(MapBundle bundle, int subLocation, String title)
	{
		Section section = new Section();
		section.setSublocation(subLocation);
		section.setTitle(title);
		section.setPoints(new HashSet<>());
		for (MapPoint point : bundle.getAllPoints())
		{
			if (point.getPointType() == MapPoint.PointType.SUBLOC_ENTRANCE && point.hasSublocation(subLocation))
			{
				section.getPoints().add(point);
			}
		}
		return section;
	}

	private Product product(String name, Section section)
	{
		Product product = new Product();
		product.setName(name);
		product.addSection(section);
		return product;
	}

	private List<Integer> ids(List<MapPoint> route)
	{
		List<Integer> ids = new ArrayList<>();
		for (MapPoint point : route)
		{
			ids.add(point.getId());
		}
		return ids;
	}

	@Test
	public void mapItShowsThePinOnTheProductsFloorAndItsCallout() throws Exception
	{
		ProductLocatorMapActivity screen = open("101", MILK);
		assertEquals("GroceryCo Springfield", ((TextView)screen.findViewById(R.id.header_title)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.connection_view).getVisibility());
		// Milk's aisle is on floor 2, so the screen opens on that level.
		assertEquals(2, map.getMapContoller().getCurrentLevel());

		int[] shown = render();
		assertNotNull("floor 2 shows", find(shown, FLOOR2));
		assertNull(find(shown, FLOOR1));
		// Aisle 5's entrance (0.5, 0.35 of floor 2), centred.
		assertAt(map.getWidth() / 2, map.getHeight() / 2, pin());
		// The callout's texts are not drawn until the pin is tapped.
		assertFalse(texts.containsKey("Milk 2%"));

		tap(map.getWidth() / 2, map.getHeight() / 2);
		Rect callout = find(render(), CALLOUT);
		assertNotNull("the callout shows", callout);
		// The callout ends at least 10 px above the centred pin.
		assertTrue(callout.bottom <= map.getHeight() / 2 - 10);
		// The section title is drawn before the product name.
		assertEquals(Arrays.asList("Dairy", "Milk 2%"), new ArrayList<>(texts.keySet()));
	}

	@Test
	public void aProductFoundOnlyByItsLocationIdIsPinnedOnFloorOne() throws Exception
	{
		// No sub-location id, so the pin can come only from location 3, Aisle 3 on floor 1.
		open("101", "<location-id>3</location-id><section>Bakery</section><name>Rye Bread</name>");
		assertEquals(1, map.getMapContoller().getCurrentLevel());
		int[] shown = render();
		assertNotNull(find(shown, FLOOR1));
		assertAt(map.getWidth() / 2, map.getHeight() / 2, pin());
		// Aisle 3 is at 0.8 across floor 1, so floor 1's right edge is 0.2 of 320 px right of the pin.
		assertEquals(map.getWidth() / 2 + 64, find(shown, FLOOR1).right, 2);
	}

	@Test
	public void aStoreWithoutAMapShowsTheErrorAndRetries() throws Exception
	{
		// Store 102 has no map, so open() returns once the connection view reports an error, with
		// map null.
		ProductLocatorMapActivity screen = open("102", MILK);
		assertNull(map);
		ConnectionView status = (ConnectionView)screen.findViewById(R.id.connection_view);
		assertEquals("The store map could not be loaded", ((TextView)status.findViewById(R.id.message)).getText().toString());
		status.findViewById(R.id.button).performClick();
		// A retry switches the status to processing at once, and the next wait shows it failing
		// again.
		assertEquals(ConnectionView.State.PROCESSING, status.getState());
		TestServer.idleUntil(() -> status.getState() == ConnectionView.State.ERROR);
		// Only the container's first child remains; no map was added.
		assertEquals(1, ((ViewGroup)screen.findViewById(R.id.container)).getChildCount());
	}

	@Test
	public void floorsSwitchAndTheViewPansAndZooms() throws Exception
	{
		open("101", MILK);
		int w = map.getWidth(), h = map.getHeight();
		MapBundle bundle = map.getBundle();
		// Opens the callout, so the floor change below can be seen to close it.
		tap(w / 2, h / 2);
		map.getMapContoller().setCurrentLevel(1);
		int[] shown = render();
		assertNotNull(find(shown, FLOOR1));
		assertNull("no pin on floor 1", find(shown, PIN));
		map.getMapContoller().setCurrentLevel(2);
		shown = render();
		assertNotNull(find(shown, FLOOR2));
		assertNull("changing floor closed the callout", find(shown, CALLOUT));

		// Centring on aisle 4's mid-point (0.8, 0.6) puts the pin (0.5, 0.35) 96 px left and 80 px up.
		map.getMapContoller().setCenter(bundle.findById(7));
		assertAt(w / 2 - 96, h / 2 - 80, pin());
		// The zoom buttons double and halve the zoom about the top-left corner.
		clickZoom("zoomIn");
		// With w = 320, the pin at 64 px across moves to 128; each coordinate doubles from the
		// top-left corner.
		assertAt(2 * (w / 2 - 96), 2 * (h / 2 - 80), pin());
		clickZoom("zoomOut");
		assertAt(w / 2 - 96, h / 2 - 80, pin());
		// animateTo glides until the point is halfway across and 70% down.
		map.getMapContoller().animateTo(bundle.findById(25));
		// Three virtual seconds, enough for the glide to finish before the pin is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertAt(w / 2, h * 7 / 10, pin());
	}

	@Test
	public void aMapTakenOffTheScreenAndPutBackDrawsAndZoomsAgain() throws Exception
	{
		open("101", MILK);
		ViewGroup container = (ViewGroup)map.getParent();
		ShadowWindowManagerImpl windows = Shadow.extract(controller.get().getWindowManager());
		int shown = windows.getViews().size();
		container.removeView(map);
		// Removing the map also removes the window that holds its zoom buttons.
		assertEquals("the zoom buttons' window goes with the map", shown - 1, windows.getViews().size());
		container.addView(map);
		// Runs the re-attach work the map posted, so it draws and its zoom window returns before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();
		// Drawn with its corner logo, and the zoom buttons are back.
		assertAt(map.getWidth() / 2, map.getHeight() / 2, pin());
		clickZoom("zoomIn");
	}

	@Test
	public void withTheCompassOnAQuarterTurnedScreenThePinTurnsWithTheMap() throws Exception
	{
		open("101", MILK);
		map.getMapContoller().setCenter(map.getBundle().findById(7));
		shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		map.getMapContoller().setCompassEnabled(true);
		// The pin, 96 px left of and 80 px above the centre, turns a quarter against the clock.
		assertAt(map.getWidth() / 2 - 80, map.getHeight() / 2 + 96, pin());
	}

	@Test
	public void aDragPansWithTheFingerAndTheFlingGlidesThenStops() throws Exception
	{
		open("101", MILK);
		map.getMapContoller().setCenter(map.getBundle().findById(7));
		// The drag starts from the zoomed-in view, centred on aisle 4.
		clickZoom("zoomIn");
		Point start = pin();
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 100, 100, down);
		// The first move past the touch slop starts the pan; the next ones move the map.
		for (int x : new int[] {120, 140, 160})
		{
			// 100 virtual ms between moves gives the gesture a measurable speed of 20 px per 100
			// ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			touch(MotionEvent.ACTION_MOVE, x, 100, down);
		}
		// Only moves after the one that began the pan count: 160 - 120 = 40 px.
		assertAt(start.x + 40, start.y, pin());
		touch(MotionEvent.ACTION_UP, 160, 100, down);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Point glided = pin();
		// More than 60 px right of the start, so the fling went over 20 px past where the finger
		// lifted.
		assertTrue("the fling carried on right: " + glided, glided.x > start.x + 60);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A further second changes nothing, so the glide has stopped.
		assertEquals(glided, pin());
	}

	@Test
	public void aPinchWaitingAtTheScreensEdgeEndsWithItsSecondFingerOrACancel() throws Exception
	{
		open("101", MILK);
		Point start = pin();
		int y = map.getHeight() / 2;
		long down = SystemClock.uptimeMillis();
		fingers(MotionEvent.ACTION_DOWN, down, 160, y);
		// Within the edge slop of the screen's right side, so the pinch waits for it to move in.
		fingers(MotionEvent.ACTION_POINTER_2_DOWN, down, 160, y, 315, y);
		// The second finger lifts without moving in, so the first finger alone goes on to drag.
		fingers(MotionEvent.ACTION_POINTER_2_UP, down, 160, y, 315, y);
		for (int x : new int[] {170, 190, 210})
		{
			fingers(MotionEvent.ACTION_MOVE, down, x, y);
		}
		assertAt(start.x + 20, start.y, pin());
		// Cancelled instead, the next touch drags as well: back to the start.
		fingers(MotionEvent.ACTION_POINTER_2_DOWN, down, 210, y, 315, y);
		fingers(MotionEvent.ACTION_CANCEL, down, 210, y, 315, y);
		// A new down time starts a separate gesture after the cancel.
		down = SystemClock.uptimeMillis();
		fingers(MotionEvent.ACTION_DOWN, down, 160, y);
		for (int x : new int[] {150, 130, 110})
		{
			fingers(MotionEvent.ACTION_MOVE, down, x, y);
		}
		// The 50 px drag left, from 160 to 110, returns the pin to where it began.
		assertAt(start.x, start.y, pin());
	}

	@Test
	public void aPinchBegunAtTheScreensEdgesZoomsAboutTheFingersMidpointOnly() throws Exception
	{
		open("101", MILK);
		int y = map.getHeight() / 2;
		long down = SystemClock.uptimeMillis();
		fingers(MotionEvent.ACTION_DOWN, down, 5, y);
		// Both fingers within the screen's edge slop: the pinch begins on the first move in.
		fingers(MotionEvent.ACTION_POINTER_2_DOWN, down, 5, y, 315, y);
		fingers(MotionEvent.ACTION_MOVE, down, 60, y, 260, y);
		// 310 px apart to 360: the first finger also goes up 100 px, but the midpoint stays on the pin.
		fingers(MotionEvent.ACTION_MOVE, down, 10, y - 100, 310, y + 100);
		assertAt(160, y - 1, pin());
		// Scaling about the midpoint row y keeps that row in place and stretches the floor top's
		// distance from it, y - 73 before the pinch, by 360.6 / 310.
		assertEquals(y - (y - 73) * 360.6f / 310, find(render(), FLOOR2).top, 2);
	}

	@Test
	public void aPinchWithAFingerAtTheMapsTopZooms() throws Exception
	{
		open("101", MILK);
		long down = SystemClock.uptimeMillis();
		fingers(MotionEvent.ACTION_DOWN, down, 20, 360);
		// The map starts below the header, so 5 px into it is clear of the screen's edge.
		fingers(MotionEvent.ACTION_POINTER_2_DOWN, down, 20, 360, 20, 5);
		fingers(MotionEvent.ACTION_MOVE, down, 20, 360, 300, 5);
		// 355 px apart to 452, about the midpoint (160, 182.5).
		assertAt(160, 185, pin());
		// The second finger slides 280 px right: sqrt(280² + 355²) ≈ 452.1. Floor 2's top, at 73,
		// is 109.5 px above the midpoint row and moves out by 452.1 / 355.
		assertEquals(182.5f - 109.5f * 452.1f / 355, find(render(), FLOOR2).top, 2);
	}

	@Test
	public void routesGoThroughTheStairsAndAShoppingTourEndsAtTheExit() throws Exception
	{
		open("101", MILK);
		MapBundle bundle = map.getBundle();
		assertTrue(bundle.isRoutable());
		// Entrance 1 on floor 1 to aisle 5's mid-point 8 on floor 2: up the stairs 5 -> 6.
		assertEquals(Arrays.asList(1, 3, 4, 5, 6, 7, 8), ids(map.getRouter().calculate(bundle.findById(1), bundle.findById(8), null)));

		ShoppingList list = new ShoppingList();
		// Rye Bread on Aisle 2 (sub-location 12) and Milk on Aisle 5 (sub-location 15) become the
		// tour's stops.
		list.add(product("Rye Bread", section(bundle, 12, "Aisle 2")));
		list.add(product("Milk 2%", section(bundle, 15, "Aisle 5")));
		// Start and end are both entrance 1, so the tour must come back to it.
		List<MapPoint> tour = map.getRouter().calculate(bundle.findById(1), bundle.findById(1), list.getCurrentRouterHelper());
		// Aisle 2's mid-point 3, up to aisle 5's mid-point 8, and back down to the exit.
		assertEquals(Arrays.asList(1, 3, 4, 5, 6, 7, 8, 7, 6, 5, 4, 3, 1), ids(tour));
		assertTrue(tour.get(tour.size() - 1).isExit());

		PathOverlay path = new PathOverlay();
		path.setRoute(tour);
		map.addOverlay(path);
		// Floor 1 holds the start of the route drawn below.
		map.getMapContoller().setCurrentLevel(1);
		int[] shown = render();
		Rect floor = find(shown, FLOOR1);
		// Beside the line from entrance 1 (0.5, 0.9) to mid-point 3 (0.5, 0.6): the route's blue border.
		int border = shown[(floor.top + floor.height() * 3 / 4) * map.getWidth() + floor.centerX() + 4];
		// In ARGB the low byte is blue and bits 16 to 23 are red; blue above red by more than 50
		// is the route's border, not the floor colour.
		assertTrue(Integer.toHexString(border), (border & 0xff) - (border >> 16 & 0xff) > 50);
		int beside = shown[(floor.top + floor.height() * 3 / 4) * map.getWidth() + floor.centerX() + 30];
		// 30 px right of the centre line is plain floor, so the drawn route is narrower than that.
		assertEquals(FLOOR1, beside);
	}

	@Test
	public void aShoppingTourLeavesOutAStopNoPathLeadsTo() throws Exception
	{
		open("101", MILK);
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "maps/103");
		dir.mkdirs();
		// Entrance 1 and mid-point 2 lead to each other; mid-point 3 leads to the entrance, but nothing leads to 3.
		Files.write(new File(dir, "project.xml").toPath(), ("<project version='1.0'><storeid>103</storeid><floors><floor level='1'>"
				+ "<background-image width='512' height='512'>level1.png</background-image><control-points>"
				+ "<point type='mall-entrance' id='1' x='0.5' y='0.9' entrance='true' exit='true'><siblings><sibling id='2'/></siblings></point>"
				+ "<point type='mid-point' id='2' x='0.5' y='0.6'><siblings><sibling id='1'/></siblings></point>"
				+ "<point type='mid-point' id='3' x='0.2' y='0.6'><siblings><sibling id='1'/></siblings></point>"
				+ "</control-points></floor></floors></project>").getBytes("UTF-8"));
		// The parser is given an empty stream and the directory holding project.xml.
		final MapBundle bundle = new MapBundleParser(new ByteArrayInputStream(new byte[0]), dir).parse();
		map.setBundle(bundle);
		// Accepts every point and asks for stops 2 and 3, one reachable from the entrance and one
		// not.
		RouterHelper stops = new RouterHelper() {
			public boolean includePointToRoute(MapPoint point)
			{
				return true;
			}

			public Set<MapPoint> getPointsCloud()
			{
				return new HashSet<>(Arrays.asList(bundle.findById(2), bundle.findById(3)));
			}
		};
		// Stop 3 cannot be reached, so the tour visits only 2 and returns.
		assertEquals(Arrays.asList(1, 2, 1), ids(map.getRouter().calculate(bundle.findById(1), bundle.findById(1), stops)));
	}

	@Test
	public void anEmptyRouteAndAnEmptyShoppingListShowNothing() throws Exception
	{
		open("101", MILK);
		PathOverlay path = new PathOverlay();
		path.setStartPointDrawable(map.getResources().getDrawable(R.drawable.product_pin));
		path.setEndPointDrawable(map.getResources().getDrawable(R.drawable.product_pin));
		// An empty route, with start and end pins set; neither pin may appear.
		path.setRoute(new ArrayList<MapPoint>());
		map.addOverlay(path);
		// Only the product's own pin shows.
		assertAt(map.getWidth() / 2, map.getHeight() / 2, pin());
		ShoppingListOverlay overlay = new ShoppingListOverlay();
		overlay.setShoppingList(new ShoppingList(), null);
		// With an empty list, the overlay has no items to draw.
		assertFalse(overlay.iterator().hasNext());
	}

	@Test
	public void checkingProductsInTheShoppingListCalloutCompletesTheSection() throws Exception
	{
		open("101", MILK);
		MapBundle bundle = map.getBundle();
		Section aisle3 = section(bundle, 13, "Aisle 3");
		// Two products in one section, so it is complete only when both are bought.
		Product eggs = product("Eggs", aisle3), butter = product("Butter", aisle3);
		ShoppingList list = new ShoppingList();
		list.add(eggs);
		list.add(butter);
		list.add(product("Rye Bread", section(bundle, 11, "Aisle 1")));
		ShoppingListOverlay overlay = new ShoppingListOverlay();
		overlay.setDrawable(map.getResources().getDrawable(R.drawable.product_pin));
		// A solid DONE square, so a completed section's marker can be told apart by one pixel.
		Bitmap done = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		done.eraseColor(DONE);
		overlay.setCompletedSectionDrawable(new BitmapDrawable(map.getResources(), done));
		overlay.setShoppingList(list, null);
		map.addOverlay(overlay);
		map.getMapContoller().setCurrentLevel(1);
		int[] shown = render();
		Rect floor = find(shown, FLOOR1);
		// Aisle 3's entrance is at (0.8, 0.35) of floor 1.
		int x = floor.left + floor.width() * 8 / 10, y = floor.top + floor.height() * 35 / 100;
		// Before anything is bought, the entrance pixel is the ordinary pin.
		assertEquals(PIN, shown[y * map.getWidth() + x]);

		tap(x, y);
		render();
		// Compared as a set, since the drawing order is not under test here.
		assertEquals(new HashSet<>(Arrays.asList("Aisle 3", "Eggs", "Butter")), texts.keySet());
		// texts holds the baseline passed to drawText, so 5 px above it falls inside that
		// product's row.
		tap(x, texts.get("Eggs").y - 5);
		assertTrue(list.isProductsBought(eggs));
		assertFalse(list.isProductsBought(butter));
		// One of the two is bought, so the section still shows the ordinary pin.
		assertEquals("Butter still to buy", PIN, render()[y * map.getWidth() + x]);

		tap(x, texts.get("Butter").y - 5);
		assertTrue(list.isProductsBought(butter));
		shown = render();
		// With both bought, the section's marker becomes the DONE drawable.
		assertEquals("the section is complete", DONE, shown[y * map.getWidth() + x]);
		assertTrue("the callout stays open", texts.containsKey("Butter"));
	}
}
