package jp.co.raldetia.clipbox4Gp.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import jp.co.raldetia.clipbox4Gp.R;

/**
 * Adapter for the camera roll image grid. Each cell shows a downsampled copy of the image at one
 * path, so a grid position is an index into the given list.
 */
public class ImportPicturesAdapter extends ArrayAdapter<String> {
	/** Decoded images are at least this many pixels on their shorter side. */
	private static final int THUMBNAIL_SIZE = 160;
	private LayoutInflater layoutInflater_;

	public ImportPicturesAdapter(Context context, List<String> objects) {
		super(context, R.layout.adapter_import_pictures, objects);
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		String path = getItem(position);

		if (convertView == null) {
			// adapter_import_pictures.xmlからビューを取得する
			convertView = layoutInflater_.inflate(R.layout.adapter_import_pictures, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView)convertView.findViewById(R.id.import_picture);
			// タグを使ってビューと ViewHolder を結びつける
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 画像サイズだけを先に読み、縮小率を決めてから読み込む
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= THUMBNAIL_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		holder.image.setImageBitmap(BitmapFactory.decodeFile(path, options));

		return convertView;
	}

	private static class ViewHolder {
		ImageView image;
	}
}
