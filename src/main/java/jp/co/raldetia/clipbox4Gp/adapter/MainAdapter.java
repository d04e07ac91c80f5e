/*
 * Binds CustomData items to rows inflated from adapter_main, filling an icon, a title and two
 * topic text lines per row. It keeps no selection or mode state; getView inflates a row only when
 * no recycled view is offered and otherwise reuses the ViewHolder stored in its tag.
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
import jp.co.raldetia.clipbox4Gp.util.CustomData;

public class MainAdapter extends ArrayAdapter<CustomData> {
	private LayoutInflater layoutInflater_;

	public MainAdapter (Context context, List<CustomData> objects){
		super(context, R.layout.adapter_main, objects);
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// getViewメソッドは1行ごとのView(行Layout)を作成するメソッド
	@Override    public View getView(int position, View convertView, ViewGroup parent){
		// 特定の行(position)のデータを得る
		CustomData item = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			// convertView は使い回しされている可能性があるのでnullの時だけ新しく作る
			convertView = layoutInflater_.inflate(R.layout.adapter_main, parent, false);
			// ViewHolder を生成
			holder = new ViewHolder();
			holder.icon      = (ImageView)convertView.findViewById(R.id.top_list_icon);
			holder.title     = (TextView) convertView.findViewById(R.id.top_list_text);
			holder.topicsMainTitle     = (TextView) convertView.findViewById(R.id.top_topics_main);
			holder.topicsSubTitle     = (TextView) convertView.findViewById(R.id.top_topics_sub);
			// generated view をホルダーに格納
			convertView.setTag(holder);
		}
		else {
			// 既存の convertView の場合はホルダーを取り出す
			holder = (ViewHolder) convertView.getTag();
		}
        // Every field is set on each call, so a reused row never shows text or an image left from
        // another item.
        holder.icon.setImageBitmap(item.getImageData());
		holder.title.setText(item.getTextData());
		holder.topicsMainTitle.setText(item.getTopicsMainText());
		holder.topicsSubTitle.setText(item.getTopicsSubText());
	return convertView;
	}
	/**
	 * Holds the four child views found once at inflation; getView casts every recycled row's tag
	 * to this type.
	 */
	private static class ViewHolder {
	    ImageView icon;
	    TextView title;
	    TextView topicsMainTitle;
	    TextView topicsSubTitle;
	}
}
