package jp.co.raldetia.clipbox4Gp;

public class WebDownloadsActivity extends AbstractActivity {
}
