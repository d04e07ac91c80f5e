/*
 * Binds a list of BookmarkData to rows inflated from adapter_bookmark, each showing an icon, a
 * title and an edit marker. Callers set the public isEdit flag and fill selectedBookmarkIds, and
 * getView reads both on every row, so the list must be redrawn after they change for rows to
 * match. Row views are recycled, with their child views cached in a ViewHolder tag.
 */
package jp.co.raldetia.clipbox4Gp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.R;
import jp.co.raldetia.clipbox4Gp.util.BookmarkData;

public class BookmarkAdapter extends ArrayAdapter<BookmarkData> {
	private LayoutInflater layoutInflater_;
	/**
	 * When true, rows show the edit marker; when false the marker is GONE and takes no layout
	 * space.
	 */
	public boolean isEdit;
	public ArrayList<Integer> selectedBookmarkIds;

	public BookmarkAdapter (Context context, List<BookmarkData> objects){
		super(context, R.layout.adapter_bookmark, objects);
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		selectedBookmarkIds = new ArrayList<Integer>();
	}

	// getViewメソッドは1行ごとのView(行Layout)を作成するメソッド
	@Override    public View getView(int position, View convertView, ViewGroup parent){
		// 特定の行(position)のデータを得る
		BookmarkData item = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			// convertView は使い回しされている可能性があるのでnullの時だけ新しく作る
			convertView = layoutInflater_.inflate(R.layout.adapter_bookmark, parent, false);
			// ViewHolder を生成
			holder = new ViewHolder();
			holder.edit			 = (ImageView) convertView.findViewById(R.id.edit);
			holder.icon      = (ImageView)convertView.findViewById(R.id.bookmark_icon);
			holder.title     = (TextView) convertView.findViewById(R.id.bookmark_title);
			// generated view をホルダーに格納
			convertView.setTag(holder);
		}
		else {
			// 既存の convertView の場合はホルダーを取り出す
			holder = (ViewHolder) convertView.getTag();
		}
		// indexOf returns -1 when the item's id is not selected; both branches set the image
		// because a recycled row still holds the previous item's marker.
		if(selectedBookmarkIds.indexOf(item.getBookmarkIdData()) == -1){
			holder.edit.setImageResource(R.drawable.edit_off);
		}else{
			holder.edit.setImageResource(R.drawable.edit_on);
		}
		if(isEdit){
			holder.edit.setVisibility(View.VISIBLE);
		}else{
			holder.edit.setVisibility(View.GONE);
		}
        holder.icon.setImageBitmap(item.getImageData());
		holder.title.setText(item.getTextData());
	return convertView;
	}
	/**
	 * Cached child views, stored as the row's tag so findViewById runs only when a row is first
	 * inflated.
	 */
	private static class ViewHolder {
		ImageView edit;
    ImageView icon;
    TextView title;
	}
}
