package jp.co.raldetia.clipbox4Gp.adapter;

import android.content.Context;

import java.util.List;

import jp.co.raldetia.clipbox4Gp.util.SelectFolderData;

/**
 * Adapter for bookmark folder rows. They look the same as the rows of SelectFolderAdapter.
 */
public class SelectBookmarkFolderAdapter extends SelectFolderAdapter {
	public SelectBookmarkFolderAdapter(Context context, List<SelectFolderData> objects) {
		super(context, objects);
	}
}
