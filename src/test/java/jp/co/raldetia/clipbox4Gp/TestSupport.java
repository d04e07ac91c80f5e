package jp.co.raldetia.clipbox4Gp;

import java.lang.reflect.Field;

import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;

/** Shared test set-up. */
public final class TestSupport {
	private TestSupport() {
	}

	/**
	 * ClipboxDBHelper keeps one helper per process, but each Robolectric test has a new
	 * application and database folder: call this in @Before so the test opens its own database.
	 */
	public static void resetDatabase() {
		try {
			Field field = ClipboxDBHelper.class.getDeclaredField("sSingleton");
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
