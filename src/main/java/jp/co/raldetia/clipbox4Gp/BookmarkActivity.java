package jp.co.raldetia.clipbox4Gp;

public class BookmarkActivity extends AbstractActivity {
}
