/*
 * Binds SearchResultData items to rows inflated from adapter_search_result, each showing a
 * thumbnail, file name, path, modification date and size. It holds no state beyond the inflater;
 * getView inflates a row and caches its child views in a ViewHolder only when no recycled view is
 * offered, then fills every field from the item.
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
import jp.co.raldetia.clipbox4Gp.util.SearchResultData;

public class SearchResultAdapter extends ArrayAdapter<SearchResultData> {
	private LayoutInflater layoutInflater_;

	public SearchResultAdapter (Context context, List<SearchResultData> objects){
		super(context, R.layout.adapter_search_result, objects); // XmlLayoutとする
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// getViewメソッドは1行ごとのView(行Layout)を作成するメソッド
	@Override    public View getView(int position, View convertView, ViewGroup parent){
		// 特定の行(position)のデータを得る
		SearchResultData item = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			// convertView は使い回しされている可能性があるのでnullの時だけ新しく作る
			convertView = layoutInflater_.inflate(R.layout.adapter_search_result, parent, false);
			// ViewHolder を生成
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.fileName     = (TextView) convertView.findViewById(R.id.file_name);
			holder.filePath  = (TextView) convertView.findViewById(R.id.file_path);
			holder.fileDate  = (TextView) convertView.findViewById(R.id.modify_date);
			holder.fileSize  = (TextView) convertView.findViewById(R.id.file_size);
			// generated view をホルダーに格納
			convertView.setTag(holder);
		}
		else {
			// 既存の convertView の場合はホルダーを取り出す
			holder = (ViewHolder) convertView.getTag();
		}
		
		// All five views are set on each call, since a recycled row still shows the values of the
		// item it last displayed.
		holder.thumbnail.setImageBitmap(item.getThumbnailData());
		holder.fileName.setText(item.getFileNameData());
		holder.filePath.setText(item.getFilePathData());
		holder.fileDate.setText(item.getFileDateData());
		holder.fileSize.setText(item.getFileSizeData());
		
	return convertView;
	}
	/**
	 * Child views cached at inflation and kept as the row tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	private static class ViewHolder {
		ImageView thumbnail;
		TextView fileName;
		TextView filePath;
		TextView fileDate;
		TextView fileSize;
	}
}
