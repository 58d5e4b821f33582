package com.pelnebex.stickertag;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelnebex.stickertag.util.IMyService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): opens the launcher activity as the device would, lets the main screen load
 * the catalog from the stub server, swipes to My packages and saves a screenshot. Run it alone with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.start();
		MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		IMyService service = (IMyService) Host.service.onBind(null);
		Host.settle(() -> service.getAdapterPackages().getCount() > 0);
		// swipe to My packages, as the user would, to show the catalog
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		Host.settle();
		View root = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File out = new File("target/main-screen.png").getAbsoluteFile();
		try (FileOutputStream os = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Main screen saved to " + out);
	}
}
