// Stand-in for the device (host) a person runs the app on: it starts the app-server stand-in, gives
// the device a location fix (Shanghai), launches the launcher activity under Robolectric as Android
// would, lets the start run, prints the texts shown on the screen and writes the screen to
// target/screen.png.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.veltetro.istar.AppTestBase;
import com.veltetro.istar.ui.IStartActivity;
import com.veltetro.zaerrstrear.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class RunApp extends AppTestBase {

    @Test
    public void run() throws IOException {
        setLocationFix(31.23, 121.47, "上海市", "上海市", "黄浦区");
        IStartActivity activity = startApp();
        settle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("---- screen texts ----");
        for (String text : visibleTexts(screen)) {
            System.out.println(text.replace('\n', ' '));
        }
        // the app's content: the loading screen above it has slid away and is gone
        View content = activity.findViewById(R.id.rl_parent_content);
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screen written to target/screen.png ----");
    }

}
