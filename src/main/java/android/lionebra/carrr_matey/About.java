package android.lionebra.carrr_matey;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app's name, version, copyright and website.
 */
public class About extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
