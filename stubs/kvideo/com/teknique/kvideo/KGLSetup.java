// Stand-in for the kvideo library's GL setup: it only holds the context, no GL is set up.
package com.teknique.kvideo;

import android.content.Context;

public class KGLSetup {
	final Context context;

	public KGLSetup(Context context) {
		this.context = context;
	}
}
