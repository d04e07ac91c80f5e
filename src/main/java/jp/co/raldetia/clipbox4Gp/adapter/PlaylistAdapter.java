/*
 * Binds PlaylistData entries to numbered rows inflated from adapter_playlist, showing each entry's
 * file name without its extension, an edit marker and a now-playing marker. The caller drives the
 * rows through isEdit, the selectedPlaylistIds list and playingItemId, all read on each getView
 * call. Rows are recycled through a ViewHolder tag.
 */
package jp.co.raldetia.clipbox4Gp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.R;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;
import jp.co.raldetia.clipbox4Gp.util.PlaylistData;

public class PlaylistAdapter extends ArrayAdapter<PlaylistData> {
	private LayoutInflater layoutInflater_;
	public boolean isEdit;
	public ArrayList<Integer> selectedPlaylistIds;
	/**
	 * Playlist id of the entry to mark as playing; as an int field it is 0 until a caller sets it.
	 */
	public int playingItemId;

	public PlaylistAdapter (Context context, List<PlaylistData> objects){
		super(context, R.layout.adapter_playlist, objects); // XmlLayoutとする
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		selectedPlaylistIds = new ArrayList<Integer>();
	}

	// getViewメソッドは1行ごとのView(行Layout)を作成するメソッド
	@Override    public View getView(int position, View convertView, ViewGroup parent){
		// 特定の行(position)のデータを得る
		PlaylistData item = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			// convertView は使い回しされている可能性があるのでnullの時だけ新しく作る
			convertView = layoutInflater_.inflate(R.layout.adapter_playlist, parent, false);
			// ViewHolder を生成
			holder = new ViewHolder();
			holder.edit			 = (ImageView) convertView.findViewById(R.id.edit);
			holder.nowPlaying = (ImageView) convertView.findViewById(R.id.now_playing);
			holder.index     = (TextView) convertView.findViewById(R.id.index);
			holder.fileTitle  = (TextView) convertView.findViewById(R.id.file_title);
			// generated view をホルダーに格納
			convertView.setTag(holder);
		}
		else {
			// 既存の convertView の場合はホルダーを取り出す
			holder = (ViewHolder) convertView.getTag();
		}
		if(selectedPlaylistIds.indexOf(item.getPlaylistIdData()) == -1){
			holder.edit.setImageResource(R.drawable.edit_off);
		}else{
			holder.edit.setImageResource(R.drawable.edit_on);
		}
		if(isEdit){
			holder.edit.setVisibility(View.VISIBLE);
		}else{
			holder.edit.setVisibility(View.GONE);
		}
		// The number follows list position, not the playlist id, so position 0 shows "1. " and
		// numbers follow the entries' order in the list.
		holder.index.setText(String.valueOf(position+1) + ". ");
		File targetFile = new File(item.getFilePathData());
		// ファイル名から拡張子を取り除いて表示する
		String fileName = MyUtil.replaceLast(targetFile.getName(), ("." + MyUtil.getExtension(targetFile.getName())), "");
		holder.fileTitle.setText(fileName);
		// Only the row whose playlist id equals playingItemId shows the marker; INVISIBLE keeps
		// its space on the other rows.
		if(item.getPlaylistIdData() == playingItemId){
			holder.nowPlaying.setVisibility(View.VISIBLE);
		}else{
			holder.nowPlaying.setVisibility(View.INVISIBLE);
		}
	return convertView;
	}
	private static class ViewHolder {
		ImageView edit;
		ImageView nowPlaying;
		TextView index;
		TextView fileTitle;
	}
}
