/*
 * Passes tab events and app actions to a URLFragment, and adds a photo action tied to the page's
 * match. Selection does nothing when no pager was given; otherwise it runs the base sync and
 * selects the fragment, leaving Main's controls alone. photo first goes through Facebook
 * authorization, then stores the match number from the current URL in Main.photoMatchId and starts
 * the camera.
 */
package com.obnenix.general.tabs;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.obnenix.general.FacebookUtil;
import com.obnenix.general.Main;
import com.obnenix.general.URLFragment;
import com.obnenix.general.Util;
import com.obnenix.general.camera.CameraUtil;

public class URLTabListener extends MyTabListener<URLFragment> {

	private Main main;

	public URLTabListener(Main main, ActionBar bar, ViewPager pager) {

		super(main, bar, pager);

		this.main = main;

	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {

		if (fragment != null) {

			fragment.loadStartUrl();

		}

	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {

		if (pager != null) {

			super.onTabSelected(tab, ft);

			if (fragment != null) {

				fragment.select();

			}

		}

	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void search(String query) {

		if (fragment != null) {

			fragment.search(query);

		}

	}

	@Override
	public boolean back() {

		return (fragment != null ? fragment.back() : false);

	}

	@Override
	public void refresh() {

		if (fragment != null) {

			fragment.refresh();

		}

	}

	@Override
	public void photo() {

		FacebookUtil.authorizeFacebook(main, new Runnable() {

			@Override
			public void run() {

				// substring(6) below skips the six characters of /live/, so a match of /live/123
				// gives 123.
				String matchId = Util.extract("/live/\\d+",
						fragment.currentUrl);
				// An empty result means the URL holds no match number, so only a log entry is
				// written and no picture is taken.
				if (matchId.length() > 0) {

					Main.photoMatchId = Integer.parseInt(matchId
							.substring(6));
					Log.d("Photo",
							"Calling for camera, matchId: "
									+ Main.photoMatchId);
					CameraUtil.takePicture(main);

				} else {

					Log.d("Photo", "Could not extract matchId from "
							+ fragment.currentUrl);

				}

			}
		});

	}

	@Override
	public void reset() {

		if (fragment != null) {

			fragment.loadStartUrl();

		} else {

			Log.d("UrlTabListener", "Fragment == null");

		}

	}
}
