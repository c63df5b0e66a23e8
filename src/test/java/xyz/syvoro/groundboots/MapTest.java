/*
 * Tests the map screen. They open it from the route tab and read the stop list embedded in the
 * HTML loaded into its WebView. They also simulate marker taps through the JavaScript bridge
 * registered as "GB", which should show the stop sheet, and check the collect button and the
 * geolocation prompt. tapMarker() stands in for the page, calling the bridge off the main thread
 * and then idling so the UI reflects the tap.
 */
package xyz.syvoro.groundboots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import xyz.syvoro.groundboots.ui.MapActivity;
import xyz.syvoro.groundboots.ui.ObservationFormActivity;

public class MapTest extends TestBase {

    @Test
    public void routeOpensMapWithTripStopsAndMarkerTapCollectsAtThatStop() throws Exception {
        loadRoute("banff-loop");
        // Marking stop-2 done before the map opens is what makes the title show "1 done" and
        // stop-2's "done" flag true.
        db.markStopCompleted("stop-2", true);
        View route = tab(launchMain(), R.id.tab_route).requireView();
        click(route, R.id.btn_open_map);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric only records the started intent, so the map activity is built from that
        // captured intent.
        MapActivity m = Robolectric.buildActivity(MapActivity.class, open).setup().get();
        assertEquals("banff-loop · 4 stops · 1 done", text(m, R.id.tv_map_title));

        ShadowWebView web = shadowOf((WebView) m.findViewById(R.id.map));
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        assertEquals("https://gb.local/", page.baseUrl);
        String html = page.data;
        // The stops JSON is cut from the inline script between "var stops=" and ";var m=".
        // Changing that script text breaks this extraction.
        int from = html.indexOf("var stops=") + "var stops=".length();
        JSONArray stops = new JSONArray(html.substring(from, html.indexOf(";var m=", from)));
        assertEquals(4, stops.length());
        // Stops keep route order, so index 1 is stop-2.
        JSONObject cave = stops.getJSONObject(1);
        assertEquals("stop-2", cave.getString("id"));
        assertEquals("Cave and Basin", cave.getString("name"));
        assertEquals(51.1686, cave.getDouble("lat"), 1e-9);
        assertTrue(cave.getBoolean("done"));

        View sheet = m.findViewById(R.id.sheet_stop);
        assertEquals(View.GONE, sheet.getVisibility());
        tapMarker(web, "stop-3");
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals("Johnston Canyon", text(m, R.id.tv_sheet_name));
        // The sheet meta line shows the coordinates to five decimals, the stop's types and its
        // status in upper case.
        assertEquals("51.24530, -115.83970 · birds,wildlife · PENDING", text(m, R.id.tv_sheet_meta));
        m.findViewById(R.id.btn_sheet_collect).performClick();
        Intent form = shadowOf(m).getNextStartedActivity();
        assertEquals(ObservationFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("stop-3", form.getStringExtra("stop_id"));
    }

    @Test
    public void unknownMarkerIdShowsNoSheetAndCollectWithoutSelectionDoesNothing() throws Exception {
        loadRoute("banff-loop");
        MapActivity m = Robolectric.buildActivity(MapActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) m.findViewById(R.id.map));
        // stop-5 is not on this four-stop route, and a null id selects nothing either, so the
        // sheet stays hidden and collect has no stop to start.
        tapMarker(web, "stop-5");
        tapMarker(web, null);
        assertEquals(View.GONE, m.findViewById(R.id.sheet_stop).getVisibility());
        m.findViewById(R.id.btn_sheet_collect).performClick();
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void locateMeIsGrantedThePagesGeolocationRequest() {
        MapActivity m = Robolectric.buildActivity(MapActivity.class).setup().get();
        WebChromeClient chrome = shadowOf((WebView) m.findViewById(R.id.map)).getWebChromeClient();
        assertNotNull("no chrome client: the WebView denies geolocation", chrome);
        boolean[] allowed = {false};
        // The lambda stands in for the geolocation callback and records the allow flag passed for
        // the page's origin, which is the same base URL the page is loaded with.
        chrome.onGeolocationPermissionsShowPrompt("https://gb.local/", (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
    }

    /** The page calls the bridge from the WebView's own thread, not the main one. */
    private static void tapMarker(ShadowWebView web, String id) throws InterruptedException {
        MapActivity.Bridge gb = (MapActivity.Bridge) web.getJavascriptInterface("GB");
        assertNotNull("bridge registered as GB", gb);
        // join() waits for the bridge call to return; idle() then runs whatever it posted to the
        // main looper.
        Thread t = new Thread(() -> gb.onMarkerClick(id));
        t.start();
        t.join();
        idle();
    }
}
