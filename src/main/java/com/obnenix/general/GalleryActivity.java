/*
 * An activity that reads a "galleryUrl" intent extra, passes it with itself to
 * UrlLoader.getLoadedUrl, then shows the activity_gallery layout and inflates the activity_gallery
 * menu.
 */
package com.obnenix.general;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class GalleryActivity extends Activity {
	
	/**
	 * A pager adapter that reports zero pages and matches no view to any object.
	 */
	private class GalleryPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return false;
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String galleryUrl = getIntent().getStringExtra("galleryUrl");
		UrlLoader.getLoadedUrl(this, galleryUrl);
		setContentView(R.layout.activity_gallery);
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_gallery, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item selection is left entirely to the base Activity.
		return super.onOptionsItemSelected(item);
	}

}
