/*
 * Binds MyCollectionData items to rows inflated from adapter_my_collection, each showing a
 * thumbnail, file name, date, count and size plus markers for edit selection, favorite, protection
 * and a dog-ear. A row's look comes from the item itself together with five public id lists the
 * caller fills (selected, locked, favorite, protected and dog-eared ids), each tested with
 * indexOf. The isEdit flag switches the edit and favorite markers on, and clickFavorite is one
 * shared flag that the favorite button's touch listener flips. Rows are recycled through a
 * ViewHolder tag, so every marker is reset on each call.
 */
package jp.co.raldetia.clipbox4Gp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.R;
import jp.co.raldetia.clipbox4Gp.util.MyCollectionData;

public class MyCollectionAdapter extends ArrayAdapter<MyCollectionData> {
	private LayoutInflater layoutInflater_;
	public boolean isEdit;
	/**
	 * Shared across all rows, not kept per item; the favorite button's touch listener flips it.
	 */
	public boolean clickFavorite;
	public ArrayList<Integer> selectedItemIds;
	public ArrayList<Integer> lockedItemIds;
	public ArrayList<Integer> favoriteItemIds;
	public ArrayList<Integer> protectedItemIds;
	public ArrayList<Integer> dogEars;

	public MyCollectionAdapter (Context context, List<MyCollectionData> objects){
		super(context, R.layout.adapter_my_collection, objects);
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		selectedItemIds = new ArrayList<Integer>();
		lockedItemIds = new ArrayList<Integer>();
		favoriteItemIds = new ArrayList<Integer>();
		protectedItemIds = new ArrayList<Integer>();
		dogEars = new ArrayList<Integer>();
		
	}

	// getViewメソッドは1行ごとのView(行Layout)を作成するメソッド
	@SuppressLint("ClickableViewAccessibility")
	@Override    public View getView(int position, View convertView, ViewGroup parent){
		// 特定の行(position)のデータを得る
		final MyCollectionData item = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			// convertView は使い回しされている可能性があるのでnullの時だけ新しく作る
			convertView = layoutInflater_.inflate(R.layout.adapter_my_collection, parent, false);
			// ViewHolder を生成
			holder = new ViewHolder();
			holder.edit			 = (ImageView) convertView.findViewById(R.id.edit);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.protect   = (ImageView) convertView.findViewById(R.id.protect);
			holder.favorite  = (ImageView) convertView.findViewById(R.id.favorite);
			holder.favoriteButton  = (RelativeLayout) convertView.findViewById(R.id.favorite_button);
			holder.dogEar    = (ImageView) convertView.findViewById(R.id.dog_ear);
			holder.fileName  = (TextView) convertView.findViewById(R.id.file_name);
			holder.fileDate  = (TextView) convertView.findViewById(R.id.modify_date);
			holder.fileCount = (TextView) convertView.findViewById(R.id.file_count);
			holder.fileSize  = (TextView) convertView.findViewById(R.id.file_size);
			
			// generated view をホルダーに格納
			convertView.setTag(holder);
		}
		else {
			// 既存の convertView の場合はホルダーを取り出す
			holder = (ViewHolder) convertView.getTag();
		}
		// A new listener replaces the old one on each bind; it flips clickFavorite on every touch
		// event it receives, calls performClick so the view's click handling runs, and returns
		// false so the event is not consumed.
		holder.favoriteButton.setOnTouchListener(new View.OnTouchListener(){
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	if(clickFavorite){
	        		clickFavorite = false;
	        	}else{
	        		clickFavorite = true;
	        	}
	        	v.performClick();
	            return false;
	        }
	    });
		if(selectedItemIds.indexOf(item.getItemIdData()) == -1){
			holder.edit.setImageResource(R.drawable.edit_off);
		}else{
			holder.edit.setImageResource(R.drawable.edit_on);
		}
		holder.thumbnail.setImageBitmap(item.getThumbnailData());
		holder.fileName.setText(item.getFileNameData());
		// Locked items get a red name and others black; both branches set the color so a reused
		// row is reset.
		if(lockedItemIds.indexOf(item.getItemIdData()) == -1){
			holder.fileName.setTextColor(Color.BLACK);
		}else{
			holder.fileName.setTextColor(Color.RED);
		}
		holder.fileDate.setText(item.getFileDateData());
		holder.fileCount.setText(item.getFileCountData());
		holder.fileSize.setText(item.getFileSizeData());
		// The item's own favorite value picks the icon first, but the favoriteItemIds check right
		// after overrides it, so the list decides which icon is shown.
		if(item.getFavoriteData() == 1){
			holder.favorite.setImageResource(R.drawable.favorite_on);
		}else{
			holder.favorite.setImageResource(R.drawable.favorite_off);
		}
		if(favoriteItemIds.indexOf(item.getItemIdData()) == -1){
			holder.favorite.setImageResource(R.drawable.favorite_off);
		}else{
			holder.favorite.setImageResource(R.drawable.favorite_on);
		}
		if(isEdit){
			holder.edit.setVisibility(View.VISIBLE);
			holder.favorite.setVisibility(View.VISIBLE);
		}else{
			holder.edit.setVisibility(View.GONE);
			holder.favorite.setVisibility(View.INVISIBLE);
			if(item.getFavoriteData() == 1){
				holder.favorite.setVisibility(View.VISIBLE);
			}
		}
		// Protect and dog-ear markers use INVISIBLE rather than GONE, so the row layout does not
		// shift when they appear.
		if(protectedItemIds.indexOf(item.getItemIdData()) == -1){
			holder.protect.setVisibility(View.INVISIBLE);
		}else{
			holder.protect.setVisibility(View.VISIBLE);
		}
		if(dogEars.indexOf(item.getItemIdData()) != -1){
			holder.dogEar.setVisibility(View.VISIBLE);
		}else{
			holder.dogEar.setVisibility(View.INVISIBLE);
		}
		
	return convertView;
	}
	private static class ViewHolder {
		ImageView edit;
		ImageView thumbnail;
		ImageView protect;
		ImageView favorite;
		RelativeLayout favoriteButton;
		TextView fileName;
		ImageView dogEar;
		TextView fileDate;
		TextView fileCount;
		TextView fileSize;
	}
}
