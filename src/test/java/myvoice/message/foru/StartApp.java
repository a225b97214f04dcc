/*
 * Runs MainActivity under Robolectric as a manual entry point rather than a check. It starts the
 * local voice server and registers contacts, then launches the activity. It prints every visible
 * text view depth-first from the window's decor view, and renders that view into a 480×800 PNG.
 */
package myvoice.message.foru;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import voicenote.VoiceNoteServer;

/**
 * The start: runs the app in its host, Robolectric. Run it with `mvn -q test -Dtest=StartApp`; its
 * name keeps it out of the default test run. It prints what the main screen shows and saves a
 * picture of it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The server and contacts are set up before the launch, so they are already in place while
		// the activity is being created.
		VoiceNoteServer server = Host.startServer();
		Host.registerContacts();
		MainActivity main = Host.<MainActivity>launch().get();
		System.out.println("Web-service stand-in at " + server.base());
		View screen = main.getWindow().getDecorView();
		print(screen);

		// A fixed 480×800 measure and layout makes the view match the bitmap below, so the drawn
		// screen fills the whole picture.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture saved as target/main-screen.png");
		server.stop();
	}

	/**
	 * Depth-first walk that prints one line per visible TextView, which includes buttons and check
	 * boxes. Each line has the class name, the resource entry name (blank when the view has no
	 * id), the text, the hint if any, and [checked] for a checked compound button.
	 */
	private static void print(View view) {
		// An invisible or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView field = (TextView) view;
			String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
			System.out.println(view.getClass().getSimpleName() + " " + name + ": \"" + field.getText() + "\""
					+ (field.getHint() == null ? "" : " hint \"" + field.getHint() + "\"")
					+ (view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " [checked]" : ""));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
