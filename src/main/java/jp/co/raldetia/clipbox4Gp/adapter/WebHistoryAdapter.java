/*
 * Lists web history titles, each with an edit marker that is visible only while isEdit is true and
 * whose image shows whether the row's id is in selectedWebHistoryIds. Rows are recycled through
 * convertView, with a ViewHolder kept in the view's tag.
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
import jp.co.raldetia.clipbox4Gp.util.WebHistoryData;

public class WebHistoryAdapter extends ArrayAdapter<WebHistoryData> {
	private LayoutInflater layoutInflater_;
	public boolean isEdit;
	// 選択したWebHistoryのIDを保存する配列
	public ArrayList<Integer> selectedWebHistoryIds;

	public WebHistoryAdapter(Context context, List<WebHistoryData> objects) {
		super(context, R.layout.adapter_web_history, objects);
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Starts empty, so every row shows edit_off until ids are added.
		selectedWebHistoryIds  = new ArrayList<Integer>();
	}

	@Override
	public View getView(int position, View convertView, android.view.ViewGroup parent) {
		ViewHolder holder;
		WebHistoryData item = getItem(position);

		if (convertView == null) {
			// adapter_web_history.xmlからビューを取得する
			convertView = layoutInflater_.inflate(R.layout.adapter_web_history, parent, false);
			holder = new ViewHolder();

			// 編集アイコン
			holder.edit = (ImageView)convertView.findViewById(R.id.edit);
			// テキスト
			holder.title = (TextView)convertView.findViewById(R.id.web_history_title);
			
			// タグを使ってビューと ViewHolder を結びつける
			convertView.setTag(holder);
		} else {
			
			holder = (ViewHolder) convertView.getTag();
		}
		
		// 選択済みかどうかでアイコンを切り替える
		if(selectedWebHistoryIds.indexOf(item.getWebHistoryIdData()) == -1) {
			holder.edit.setImageResource(R.drawable.edit_off);
		} else {
			holder.edit.setImageResource(R.drawable.edit_on);
		}
		
		if(isEdit) {
			holder.edit.setVisibility(View.VISIBLE);
		} else {
			// GONE also frees the marker's space, letting the title shift over when not editing.
			holder.edit.setVisibility(View.GONE);
		}
		
		holder.title.setText(item.getTextData());

		return convertView;
	}
	   
	/**
	 * Caches the two child views so findViewById runs only when a row is first inflated.
	 */
	private static class ViewHolder {
		ImageView edit;
		TextView title;
	}
}
