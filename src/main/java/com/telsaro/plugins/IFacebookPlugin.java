package com.telsaro.plugins;

import android.content.Intent;

/**
 * The Facebook plugin as the activity sees it: it takes activity results and is released on
 * destroy.
 */
public interface IFacebookPlugin {
	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onDestroy();
}
