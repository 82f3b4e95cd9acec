/*
 * Robolectric tests of the app's opening screen: each test first calls the inherited start(), then
 * checks the top fragment, the activity's views or the toasts.
 */
package lorlazo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;

public class StartTest extends AppTest {
    @Test
    public void startShowsTheScanScreen() {
        start();
        assertTrue(top() instanceof MainFragment);
        assertEquals(app.getString(R.string.header_mainmenu), ((TextView) activity.findViewById(R.id.main_text_search_and_connect2)).getText().toString());
        assertEquals(app.getString(R.string.Scan), ((Button) activity.findViewById(R.id.button_scan)).getText().toString());
        // Zero adapter entries means no device is listed before any scan.
        assertEquals(0, ((ListView) activity.findViewById(R.id.main_list_devices)).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_homeButton).getVisibility());
    }

    @Test
    public void optionsMenuItemsShowNoFunctionYet() {
        start();
        for (int item : new int[]{R.id.item1, R.id.item2}) {
            // The activity's shadow selects the menu item directly, without opening the options
            // menu.
            Shadows.shadowOf(activity).clickMenuItem(item);
            // Both items must show this same text.
            assertEquals(app.getString(R.string.no_function_yet), toast());
        }
    }
}
