package com.ixlerex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.ixlerex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void home() throws Exception {
		StubServer.start();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ListView lv = null;
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			lv = (ListView) a.findViewById(R.id.lv_top_websites);
			if (lv != null && lv.getAdapter() != null) break;
			Thread.sleep(100);
		}
		System.out.println("lv=" + lv + " adapter=" + (lv == null ? null : lv.getAdapter()));
		assertNotNull(lv.getAdapter());
		System.out.println("count=" + lv.getAdapter().getCount());
	}
}
