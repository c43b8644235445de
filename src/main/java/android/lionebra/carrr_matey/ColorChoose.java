/*
 * Shows a dialog with a grid of swatch images and reports the colour value that matches the picked
 * cell to the listener given at construction, then dismisses itself. The grid position is the only
 * link between the two arrays: it picks both the image drawn and the colour reported.
 */
package android.lionebra.carrr_matey;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * Grid of colour swatches. Picking one hands its colour to the listener and closes the dialog;
 * cancel closes it with no call.
 */
public class ColorChoose extends Dialog {

	/**
	 * Called from the grid's click handler, once per pick and before the dialog is dismissed;
	 * cancel never calls it.
	 */
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	// Each swatch image and its colour, in the same order.
	private static final int[] SWATCHES = {
			R.drawable.red, R.drawable.orange, R.drawable.yellow,
			R.drawable.green, R.drawable.blue, R.drawable.purple,
			R.drawable.pink, R.drawable.brown, R.drawable.gray
	};
	/**
	 * Indexed by the same grid position as SWATCHES. The grid's cell count comes from SWATCHES, so
	 * this array must be at least as long, or a pick on a trailing cell would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] COLORS = {
			0xFFFF0000, 0xFFFFA500, 0xFFFFFF00,
			0xFF00FF00, 0xFF0000FF, 0xFF800080,
			0xFFFFC0CB, 0xFF8B4513, 0xFF888888
	};

	/**
	 * Not checked for null, so a null listener makes any swatch pick throw NullPointerException.
	 */
	private OnColorChangedListener mListener;

	public ColorChoose(Context context, OnColorChangedListener listener) {
		super(context);
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_grid);

		GridView g = (GridView) findViewById(R.id.myGrid);
		// Item and id are just the position, because nothing but the position is looked up per
		// cell.
		g.setAdapter(new BaseAdapter() {
			public int getCount() {
				return SWATCHES.length;
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled cell when the grid hands one back, so only the image resource
				// changes; the cast holds because this adapter only creates ImageViews.
				ImageView imageView = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
				imageView.setImageResource(SWATCHES[position]);
				return imageView;
			}
		});
		g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For example, position 4 reports 0xFF0000FF, which the garage test checks on the
				// colour button.
				mListener.colorChanged(COLORS[position]);
				dismiss();
			}
		});

		ImageButton cancelButton = (ImageButton) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
