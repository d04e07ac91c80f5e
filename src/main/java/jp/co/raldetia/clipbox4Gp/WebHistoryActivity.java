package jp.co.raldetia.clipbox4Gp;

public class WebHistoryActivity extends AbstractActivity {
}
