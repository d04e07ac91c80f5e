package jp.co.raldetia.clipbox4Gp;

public class VideoPlayerActivity extends AbstractActivity {
}
