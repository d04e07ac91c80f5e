/*
 * Shows each CustomData as one row of the adapter_pictures_folder layout holding its text, reusing
 * recycled row views through a ViewHolder stored in each view's tag.
 */
package jp.co.raldetia.clipbox4Gp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.raldetia.clipbox4Gp.R;
import jp.co.raldetia.clipbox4Gp.util.CustomData;

/**
 * Adapter for the camera roll folder rows. Each row shows the text of one CustomData.
 */
public class PicturesFolderAdapter extends ArrayAdapter<CustomData> {
	private LayoutInflater layoutInflater_;

	public PicturesFolderAdapter(Context context, List<CustomData> objects) {
		super(context, R.layout.adapter_pictures_folder, objects);
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		CustomData item = getItem(position);

		// With no recycled view, one is inflated and its TextView looked up once, so later reuse
		// skips findViewById.
		if (convertView == null) {
			// adapter_pictures_folder.xmlからビューを取得する
			convertView = layoutInflater_.inflate(R.layout.adapter_pictures_folder, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.pictures_folder_name);
			// タグを使ってビューと ViewHolder を結びつける
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set on every call, because a recycled view still shows the text of the row it last held.
		holder.title.setText(item.getTextData());

		return convertView;
	}

	private static class ViewHolder {
		TextView title;
	}
}
