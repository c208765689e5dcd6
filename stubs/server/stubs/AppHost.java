// The app's start here: Robolectric stands in for the device. It starts the web service stand-in,
// points the app at it, opens Splash, lets its delay pass, opens the screen Splash starts, waits
// until the home grid has loaded, prints what the screen shows and writes target/home.png.
// Run: mvn -B test -Dtest=AppHost (not part of the default test run).
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.support.design.widget.TabLayout;

import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.activities.Splash;
import com.valmelio.fanfiction.reference_objects.Movella;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        WebService ws = new WebService(0);
        System.setProperty("valmelio.ws", ws.url());
        System.out.println("web service stand-in at " + ws.url());

        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash started " + next.getComponent().getShortClassName());

        Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        GridView grid = home.findViewById(R.id.grid_view_drawer);
        for (int i = 0; i < 200 && (grid == null || grid.getAdapter() == null || grid.getAdapter().isEmpty()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            grid = home.findViewById(R.id.grid_view_drawer);
        }

        TabLayout tabs = home.findViewById(R.id.tabs);
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            System.out.println("tab: " + tabs.getTabAt(i).getText());
        }
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            System.out.println("story: " + ((Movella) grid.getAdapter().getItem(i)).getTitle());
        }

        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/home.png");
        ws.stop();
    }
}
