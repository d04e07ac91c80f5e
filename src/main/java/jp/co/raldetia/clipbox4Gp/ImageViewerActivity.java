package jp.co.raldetia.clipbox4Gp;

public class ImageViewerActivity extends AbstractActivity {
}
