// Sustituye al AdView del antiguo SDK de AdMob de Google, que ningun registro sirve:
// una vista vacia que no muestra ningun anuncio.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	/**
	 * Size and ad unit id are ignored, where the SDK's AdView uses them.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest adRequest) {
		// sin anuncios
	}
}
