package jp.co.raldetia.clipbox4Gp;

import android.widget.TextView;

public class MusicPlayerActivity extends AbstractActivity {
	public static TextView fileName;
}
