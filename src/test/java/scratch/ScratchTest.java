package scratch;

import android.graphics.*;
import android.text.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.galtevio.camera.ShadowTextCanvas.class)
public class ScratchTest {
    @Test
    public void t() {
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        TextPaint tp = new TextPaint();
        StaticLayout l = new StaticLayout("Hello there", tp, 100, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        l.draw(c);
        System.out.println("DESC " + shadowOf(b).getDescription());
    }
}
