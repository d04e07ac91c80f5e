/*
 * Shows each SelectFolderData as a row of the adapter_select_folder layout, with a fixed folder
 * icon and the item's text; recycled views reuse a ViewHolder kept in their tag.
 */
package jp.co.raldetia.clipbox4Gp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.raldetia.clipbox4Gp.R;
import jp.co.raldetia.clipbox4Gp.util.SelectFolderData;

/**
 * Adapter for folder rows on the folder picker: a folder icon and the folder name.
 */
public class SelectFolderAdapter extends ArrayAdapter<SelectFolderData> {
	private LayoutInflater layoutInflater_;

	public SelectFolderAdapter(Context context, List<SelectFolderData> objects) {
		super(context, R.layout.adapter_select_folder, objects);
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		SelectFolderData item = getItem(position);

		// Views are looked up only when a row is first inflated; recycled rows get them from the
		// tag.
		if (convertView == null) {
			// adapter_select_folder.xmlからビューを取得する
			convertView = layoutInflater_.inflate(R.layout.adapter_select_folder, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.select_folder_icon);
			holder.title = (TextView)convertView.findViewById(R.id.select_folder_name);
			// タグを使ってビューと ViewHolder を結びつける
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every row gets the same icon whatever its item. Both views are set on every call, so a
		// recycled row shows nothing of its previous item.
		holder.icon.setImageResource(R.drawable.file_folder);
		holder.title.setText(item.getTextData());

		return convertView;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView title;
	}
}
