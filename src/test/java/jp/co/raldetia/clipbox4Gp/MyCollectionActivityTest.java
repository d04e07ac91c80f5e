/*
 * Drives the collection screen end to end under Robolectric: each test writes real files under a
 * MediaClips folder on emulated external storage and starts the screen, which imports them into
 * the item_info table. The tests then tap rows, click menu items and action-panel buttons, and
 * fill dialogs, and check the files on disk, the rows, the list, toasts and dialogs. After any
 * step that starts background work, settle() must run before asserting. It joins the new worker
 * threads, drains the main looper and rethrows any failure that the handler installed by
 * watchWorkers recorded. Each activity built by start() is kept so that the teardown can stop its
 * action panel's hint executor.
 */
package jp.co.raldetia.clipbox4Gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.MyCollectionData;
import jp.co.raldetia.clipbox4Gp.util.SelectFolderData;
import jp.co.raldetia.clipbox4Gp.view.ActionPanelView;

/**
 * Robolectric simulates the Android framework, the main looper, SQLite and external storage on the
 * JVM, so the screen's real code runs against real files.
 */
@RunWith(RobolectricTestRunner.class)
public class MyCollectionActivityTest {
	/**
	 * The default uncaught-exception handler fills this from any thread, so it is synchronized;
	 * watchWorkers empties it so that an earlier test's failure cannot fail a later one.
	 */
	private static final List<Throwable> workerFailures = Collections.synchronizedList(new ArrayList<Throwable>());
	private File root;
	private SharedPreferences prefs;
	/**
	 * Snapshot of the threads alive at setUp; a later thread named Thread-* that is not in this
	 * set is treated as one of the screen's workers.
	 */
	private Set<Thread> threadsBefore;
	/**
	 * Only activities built through start() are listed here, so only their panels are stopped
	 * after the test.
	 */
	private final List<Activity> started = new ArrayList<Activity>();

	@Before
	public void setUp() {
		TestSupport.resetDatabase();
		// The folder every helper path resolves against; update and column match rows by file name
		// plus parent path, so files built here line up with their rows.
		root = new File(Environment.getExternalStorageDirectory(), "MediaClips");
		root.mkdirs();
		// Tests write keys here (sort order, lock state, dog-ear path) before start() so that the
		// next screen built reads them.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		threadsBefore = watchWorkers();
	}

	/** Records the threads running now, so settle waits only for those the screens start later. */
	static Set<Thread> watchWorkers() {
		workerFailures.clear();
		// Replaces the process-wide handler so that an exception on any worker is recorded and
		// later surfaced by settle instead of being lost.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			workerFailures.add(e);
			e.printStackTrace();
		});
		// The key set of the freshly built map is a fixed snapshot; threads started later do not
		// join it.
		return Thread.getAllStackTraces().keySet();
	}

	/** The action panel's hint loop runs until stopped; stop it so it does not reach the next test. */
	@After
	public void stopPanelHints() throws ReflectiveOperationException {
		// Read by reflection with access checks lifted; shutdownNow interrupts the running hint
		// task and drops queued ones.
		Field executor = ActionPanelView.class.getDeclaredField("mScheduledExecutor");
		executor.setAccessible(true);
		for (Activity activity : started) {
			((ExecutorService) executor.get(activity.findViewById(R.id.action_panel))).shutdownNow();
		}
	}

	// ---- helpers ----

	/** Lets the screens' worker threads end and delivers their messages, until none is left. */
	static void settle(Set<Thread> threadsBefore) throws InterruptedException {
		// Loops because delivering a message can start another worker and a worker can post more
		// messages; for example, a job whose finishing message triggers a reload thread needs a
		// second pass.
		do {
			for (Thread t : workers(threadsBefore)) {
				// Waits up to 20 seconds per worker; a worker still alive after that fails the
				// test rather than hanging it.
				t.join(20000);
				assertFalse("worker still running", t.isAlive());
			}
			// Runs every task now queued on the paused main looper, which is where workers'
			// results reach the screen.
			shadowOf(Looper.getMainLooper()).idle();
		} while (!workers(threadsBefore).isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle());
		// Checked only once everything is quiet; the first recorded exception becomes the cause,
		// so its stack shows where the worker broke.
		if (!workerFailures.isEmpty()) {
			throw new AssertionError("worker thread failed", workerFailures.get(0));
		}
	}

	/** The live threads the screens started (Thread-N), not those that ran before the test. */
	private static List<Thread> workers(Set<Thread> threadsBefore) {
		List<Thread> workers = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// A thread created without a name gets the name Thread-N from the JDK, which separates
			// the screen's plain threads from named pool or runtime threads.
			if (t.getName().startsWith("Thread-") && !threadsBefore.contains(t)) {
				workers.add(t);
			}
		}
		return workers;
	}

	private void settle() throws InterruptedException {
		settle(threadsBefore);
	}

	/**
	 * Creates missing parent folders and writes the content as UTF-8, so the file size equals the
	 * byte count; for example, "video" gives 5 bytes, shown as 5.0 B.
	 */
	private File file(String path, String content) throws IOException {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static SQLiteDatabase db() {
		return ClipboxDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	/**
	 * The SET clause is pasted in as SQL text, so callers pass literal assignments such as
	 * is_locked = 1; the row is matched by name and parent path.
	 */
	private static void update(String set, File file) {
		db().execSQL("UPDATE item_info SET " + set + " WHERE file_name = ? AND dir_name = ?",
				new Object[]{file.getName(), file.getParent()});
	}

	/** The row's column, or null when the file has no row. */
	private static String column(String column, File file) {
		// getString returns integer columns as text, so flags and types are compared against
		// strings such as "1"; only the first matching row is read.
		Cursor c = db().rawQuery("SELECT " + column + " FROM item_info WHERE file_name = ? AND dir_name = ?",
				new String[]{file.getName(), file.getParent()});
		return c.moveToNext() ? c.getString(0) : null;
	}

	/**
	 * Folders have rows too. For clip.mp4 plus Dir holding x.txt and y.txt, the count is 4.
	 */
	private static long rowCount() {
		Cursor c = db().rawQuery("SELECT COUNT(*) FROM item_info", null);
		c.moveToNext();
		return c.getLong(0);
	}

	private MyCollectionActivity start() throws InterruptedException {
		// setup() runs create, start and resume; each call builds a fresh screen, so tests call
		// start() again to see changes written to the rows or preferences.
		MyCollectionActivity activity = Robolectric.buildActivity(MyCollectionActivity.class).setup().get();
		started.add(activity);
		// Lets the import or list load that the screen starts finish before any assertion reads
		// the list.
		settle();
		return activity;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.drag_list);
	}

	private static List<String> names(Activity activity) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
			// Names come from the adapter's items in adapter order, so list equality also checks
			// the sort order.
			names.add(((MyCollectionData) list(activity).getAdapter().getItem(i)).getFileNameData());
		}
		return names;
	}

	private static View row(Activity activity, String name) {
		int position = names(activity).indexOf(name);
		// Builds a fresh row view with no view to reuse, so its fields reflect the item's current
		// data.
		return list(activity).getAdapter().getView(position, null, list(activity));
	}

	/** Taps the row named; in edit mode this selects it. */
	private static View tap(Activity activity, String name) {
		View row = row(activity, name);
		int position = names(activity).indexOf(name);
		// The position is passed as the item id too.
		list(activity).performItemClick(row, position, position);
		return row;
	}

	private static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
	}

	private static void button(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Clicks OK on the newest dialog, after filling the given text fields. */
	private void ok(Object... idsAndTexts) throws InterruptedException {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Types into the newest dialog's own EditText view and clicks OK. */
	private void okWithText(String text) throws InterruptedException {
		// Reads the view the dialog was given as its content, which these dialogs make a single
		// EditText.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static boolean alertShown(int messageId) {
		String message = RuntimeEnvironment.getApplication().getString(messageId);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// ProgressDialog extends AlertDialog and is skipped. Every dialog shown since the last
			// ShadowDialog.reset is searched, not only the newest, which is why the delete test
			// resets between checks.
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog)
					&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return true;
			}
		}
		return false;
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String selected(Activity activity) {
		return text(activity.findViewById(R.id.action_panel), R.id.selected_item);
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	// ---- the list ----

	@Test
	public void firstLaunchImportsTheFolderOnceAndRowsShowTheirDetailsAndMarks() throws Exception {
		// Two top-level entries, one of them a folder with two files.
		File clip = file("clip.mp4", "video");
		File x = file("Dir/x.txt", "x");
		file("Dir/y.txt", "y");

		MyCollectionActivity activity = start();
		// The folder is listed before the file here.
		assertEquals(Arrays.asList("Dir", "clip.mp4"), names(activity));
		assertEquals(4, rowCount());
		View clipRow = row(activity, "clip.mp4");
		assertEquals("5.0 B", text(clipRow, R.id.file_size));
		assertTrue(text(clipRow, R.id.modify_date)
				.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		View dirRow = row(activity, "Dir");
		// A folder row shows its count in brackets and leaves the size blank.
		assertEquals("(2)", text(dirRow, R.id.file_count));
		assertEquals("", text(dirRow, R.id.file_size));
		assertEquals(View.INVISIBLE, clipRow.findViewById(R.id.favorite).getVisibility());
		assertEquals(View.INVISIBLE, clipRow.findViewById(R.id.protect).getVisibility());
		assertEquals(View.INVISIBLE, clipRow.findViewById(R.id.dog_ear).getVisibility());

		// Marks come from the rows; files added later are not imported again.
		update("is_favorite = 1, is_protected = 1, is_locked = 1", clip);
		update("is_locked = 1", x);
		// With key_is_locked false, locked rows stay visible; x.txt is locked yet still counted in
		// Dir's (2) below, and clip.mp4 becomes the dog-eared file.
		prefs.edit().putString("key_dog_ear_file_path", clip.getPath()).putBoolean("key_is_locked", false).commit();
		// Added after the first import; the row count staying at 4 and the unchanged list show the
		// folder is not scanned again.
		file("later.mp3", "m");
		activity = start();
		assertEquals(Arrays.asList("Dir", "clip.mp4"), names(activity));
		assertEquals(4, rowCount());
		clipRow = row(activity, "clip.mp4");
		assertEquals(View.VISIBLE, clipRow.findViewById(R.id.favorite).getVisibility());
		assertEquals(View.VISIBLE, clipRow.findViewById(R.id.protect).getVisibility());
		assertEquals(View.VISIBLE, clipRow.findViewById(R.id.dog_ear).getVisibility());
		// A locked row's name is drawn in red.
		assertEquals(Color.RED, ((TextView) clipRow.findViewById(R.id.file_name)).getCurrentTextColor());
		assertEquals("(2)", text(row(activity, "Dir"), R.id.file_count));
	}

	@Test
	public void sortSettingOrdersTheRows() throws Exception {
		// Each row holds a name, a size and a modify date, with sizes and dates chosen so that
		// each order is distinct.
		String[][] rows = {{"9.txt", "300", "2020/01/01"}, {"b.zip", "100", "2020/01/02"}, {"10.mp4", "200", "2020/01/03"}};
		for (String[] r : rows) {
			file(r[0], "x");
		}
		start();
		for (String[] r : rows) {
			// Written after the first start() imported the files, so every later start() lists
			// these values.
			update("size = " + r[1] + ", modify_date = '" + r[2] + " 10:00:00'", new File(root, r[0]));
		}
		// For these rows, orders 0 and 1 follow the modify date ascending and descending. Orders 2
		// and 3 follow the name compared as text, descending and ascending, with 10.mp4 before
		// 9.txt ascending. Orders 4 and 5 follow the size ascending and descending. Orders 6 and 7
		// match the extension ascending and descending.
		String[][] expected = {{"9.txt", "b.zip", "10.mp4"}, {"10.mp4", "b.zip", "9.txt"},
				{"b.zip", "9.txt", "10.mp4"}, {"10.mp4", "9.txt", "b.zip"},
				{"b.zip", "10.mp4", "9.txt"}, {"9.txt", "10.mp4", "b.zip"},
				{"10.mp4", "9.txt", "b.zip"}, {"b.zip", "9.txt", "10.mp4"}};
		for (int sort = 0; sort < 8; sort++) {
			// The order is stored as a string.
			prefs.edit().putString("key_item_sort", String.valueOf(sort)).commit();
			assertEquals("sort " + sort, Arrays.asList(expected[sort]), names(start()));
		}
	}

	@Test
	public void lockedRowsHideWhileLockedAndFoldersOpenWithBackGoingUp() throws Exception {
		File hidden = file("hidden.mp4", "v");
		file("shown.mp4", "v");
		File inner = file("Dir/inner.txt", "t");
		file("Dir/other.txt", "t");
		start();
		// No key_is_locked is written in this test, so the screen's default applies and locked
		// rows are hidden.
		update("is_locked = 1", hidden);
		update("is_locked = 1", inner);

		MyCollectionActivity activity = start();
		assertEquals(Arrays.asList("Dir", "shown.mp4"), names(activity));
		// The locked inner.txt is left out of the folder's count as well as the list.
		assertEquals("(1)", text(row(activity, "Dir"), R.id.file_count));
		assertEquals(string(R.string.my_collection), activity.getTitle().toString());

		tap(activity, "Dir");
		settle();
		assertEquals(Arrays.asList("other.txt"), names(activity));
		assertEquals("Dir", activity.getTitle().toString());
		// Back inside a folder returns to the parent and reports the key as handled, starting no
		// screen.
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		settle();
		assertEquals(Arrays.asList("Dir", "shown.mp4"), names(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Back at the top level starts MainActivity with CLEAR_TOP instead of going up.
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		int[] menus = {android.R.id.home, R.id.menu_search, R.id.menu_settings};
		Class<?>[] screens = {MainActivity.class, SearchActivity.class, SettingsActivity.class};
		for (int i = 0; i < menus.length; i++) {
			menu(activity, menus[i]);
			// getNextStartedActivity consumes the queue, so each menu's intent is read in turn.
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	// ---- opening ----

	@Test
	public void eachTypeOpensItsPlayerOrViewerAndAMissingViewerShowsTheAlert() throws Exception {
		String[] files = {"m.m4a", "n.txt", "p.jpg", "q.png", "r.pdf", "s.xlsx", "t.pptx", "v.mp4"};
		for (String f : files) {
			file(f, "x");
		}
		MyCollectionActivity activity = start();

		// Players get the path (video and music also the row's id); the file opened gets the dog-ear.
		Object[][] players = {{"v.mp4", VideoPlayerActivity.class}, {"m.m4a", MusicPlayerActivity.class},
				{"q.png", ImageViewerActivity.class}};
		Intent intent = null;
		for (Object[] p : players) {
			// The absolute path that the player intents and the dog-ear preference carry.
			String path = new File(root, (String) p[0]).getPath();
			tap(activity, (String) p[0]);
			intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(((Class<?>) p[1]).getName(), intent.getComponent().getClassName());
			assertEquals(path, intent.getStringExtra("key_file_path"));
			// Only the video and music players get a positive row id; the image viewer gets none.
			assertEquals(p[1] != ImageViewerActivity.class, intent.getIntExtra("key_item_id", 0) > 0);
			assertEquals(path, prefs.getString("key_dog_ear_file_path", ""));
		}
		// The image viewer also gets every image in the folder, in list order: both the jpg and
		// the png.
		assertEquals(Arrays.asList(new File(root, "p.jpg").getPath(), new File(root, "q.png").getPath()),
				intent.getStringArrayListExtra("key_image_list"));

		String[][] documents = {{"r.pdf", "application/pdf"}, {"s.xlsx", "application/vnd.ms-excel"},
				{"t.pptx", "application/vnd.ms-powerpoint"}, {"n.txt", "text/plain"}};
		for (String[] d : documents) {
			tap(activity, d[0]);
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(d[1], view.getType());
			// Documents go out as ACTION_VIEW with a file URI and a MIME type picked from the
			// extension; xlsx and pptx get the older Office types.
			assertEquals("file://" + new File(root, d[0]).getPath(), view.getDataString());
		}
		assertFalse(alertShown(R.string.my_collection_preview_alert_message));

		// From here on, Robolectric's startActivity throws ActivityNotFoundException when nothing
		// resolves the intent, which is how the screen is made to show its no-viewer alert.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(activity, "r.pdf");
		assertTrue(alertShown(R.string.my_collection_preview_alert_message));
	}

	@Test
	public void archivesAskThenExtractBesideThemselvesKeepingEntriesInside() throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "pack.zip")))) {
			// The entries cover a plain file, a directory entry, a nested file, a parent-escaping
			// path, a path through a symbolic link, and a two-level folder.
			String[][] entries = {{"a.txt", "A"}, {"zdir/", null}, {"zdir/b.txt", "B"}, {"../up.txt", "U"},
					{"link/out.txt", "O"}, {"deep/er/c.txt", "C"}};
			for (String[] e : entries) {
				zip.putNextEntry(new ZipEntry(e[0]));
				if (e[1] != null) {
					zip.write(e[1].getBytes(StandardCharsets.UTF_8));
				}
				zip.closeEntry();
			}
		}
		// A RAR archive from the test resources, holding r1.txt and rdir/r2.txt.
		try (InputStream rar = getClass().getResourceAsStream("/stored.rar")) {
			Files.copy(rar, new File(root, "stored.rar").toPath());
		}
		MyCollectionActivity activity = start();
		// A link inside the folder that points outside it: entries through it would leave the folder.
		File outside = new File(root.getParentFile(), "outside");
		outside.mkdirs();
		// Created after the first load, so the link never appears in the list; it only serves to
		// check where link/out.txt would be written.
		Files.createSymbolicLink(new File(root, "link").toPath(), outside.toPath());

		tap(activity, "pack.zip");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.are_you_sure_decompress), shadowOf(ask).getTitle().toString());
		// The tap only asks; nothing is extracted until OK.
		assertFalse(new File(root, "a.txt").exists());
		ok();
		assertEquals("A", read("a.txt"));
		assertEquals("B", read("zdir/b.txt"));
		// Neither the ../ entry nor the entry through the link may land outside the folder.
		assertFalse(new File(root.getParentFile(), "up.txt").exists());
		assertFalse(new File(outside, "out.txt").exists());
		assertTrue(names(activity).containsAll(Arrays.asList("a.txt", "zdir", "pack.zip", "deep")));
		assertEquals("(1)", text(row(activity, "zdir"), R.id.file_count));
		// deep holds just the folder er, so its count is (1).
		assertEquals("(1)", text(row(activity, "deep"), R.id.file_count));

		// The RAR through the action panel's Decompress.
		menu(activity, R.id.menu_actions);
		tap(activity, "stored.rar");
		// Decompress is enabled for a single selected archive.
		assertTrue(activity.findViewById(R.id.action_decompress).isEnabled());
		button(activity, R.id.action_decompress);
		ok();
		assertEquals("hello", read("r1.txt"));
		assertEquals("world", read("rdir/r2.txt"));
		assertTrue(names(activity).containsAll(Arrays.asList("r1.txt", "rdir")));
		// Extraction also adds rows for the extracted files, including nested ones.
		assertEquals("r2.txt", column("file_name", new File(root, "rdir/r2.txt")));
	}

	// ---- the action panel ----

	@Test
	public void panelButtonsFollowTheSelection() throws Exception {
		file("Dir/x.txt", "x");
		file("m.m4a", "m");
		file("v.mp4", "v");
		file("z.zip", "z");
		MyCollectionActivity activity = start();
		View panel = activity.findViewById(R.id.action_panel);
		assertEquals(View.GONE, panel.getVisibility());
		menu(activity, R.id.menu_actions);
		assertEquals(View.VISIBLE, panel.getVisibility());

		// The order here fixes what each character of the expected strings in assertEnabled stands
		// for.
		int[] all = {R.id.action_new_folder, R.id.action_rename, R.id.action_move, R.id.action_copy,
				R.id.action_lock, R.id.action_unlock, R.id.action_select_all, R.id.action_deselect_all,
				R.id.action_delete, R.id.action_protect, R.id.action_unprotect, R.id.action_decompress,
				R.id.action_video2music, R.id.action_music2video};
		// With nothing selected, only New folder and Select all are enabled.
		assertEnabled(activity, all, "10000010000000");
		tap(activity, "z.zip");
		// One archive: everything except the two conversions.
		assertEnabled(activity, all, "11111111111100");
		// A second tap deselects, so only v.mp4 is selected next.
		tap(activity, "z.zip");
		tap(activity, "v.mp4");
		assertEnabled(activity, all, "11111111111010");
		tap(activity, "m.m4a");
		// A video plus a music file: Rename and Decompress are off and both conversions are on.
		assertEnabled(activity, all, "10111111111011");
		assertEquals(string(R.string.selected_item) + " 2", selected(activity));
		button(activity, R.id.action_select_all);
		// Select all picks every visible row: Dir, m.m4a, v.mp4 and z.zip make 4.
		assertEquals(string(R.string.selected_item) + " 4", selected(activity));
		button(activity, R.id.action_deselect_all);
		assertEnabled(activity, all, "10000010000000");

		// The second page, then closing the panel.
		button(activity, R.id.action_forward);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.page2TextLabel).getVisibility());
		button(activity, R.id.action_back);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.page1TextLabel).getVisibility());
		menu(activity, R.id.menu_actions);
		settle();
		assertEquals(View.GONE, panel.getVisibility());

		// The hint loop ends with the screen.
		ActivityController<MyCollectionActivity> closing = Robolectric.buildActivity(MyCollectionActivity.class).setup();
		settle();
		ExecutorService hints = ReflectionHelpers.getField(closing.get().findViewById(R.id.action_panel), "mScheduledExecutor");
		closing.pause().stop().destroy();
		assertTrue(hints.isShutdown());
	}

	/**
	 * Builds one character per id, 1 for enabled, so a mismatch shows every button's state at
	 * once.
	 */
	private static void assertEnabled(Activity activity, int[] ids, String expected) {
		StringBuilder actual = new StringBuilder();
		for (int id : ids) {
			actual.append(activity.findViewById(id).isEnabled() ? '1' : '0');
		}
		assertEquals(expected, actual.toString());
	}

	@Test
	public void newFolderRenameLockProtectAndTheStar() throws Exception {
		File clip = file("clip.mp4", "v");
		// Unlocked, so locking song？.m4a below keeps it listed.
		prefs.edit().putBoolean("key_is_locked", false).commit();
		MyCollectionActivity activity = start();
		menu(activity, R.id.menu_actions);

		button(activity, R.id.action_new_folder);
		// The name is trimmed and the ASCII question mark becomes the full-width one.
		okWithText(" Mine? ");
		File mine = new File(root, "Mine？");
		assertTrue(mine.isDirectory());
		assertEquals("1", column("file_type", mine));
		assertTrue(names(activity).contains("Mine？"));
		button(activity, R.id.action_new_folder);
		// This maps to the same stored name, so it is rejected as a duplicate.
		okWithText("Mine?");
		assertTrue(alertShown(R.string.folder_name_not_unique));

		tap(activity, "clip.mp4");
		button(activity, R.id.action_rename);
		// The rename dialog starts out holding the current name.
		assertEquals("clip.mp4", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		okWithText("song?.m4a");
		File song = new File(root, "song？.m4a");
		assertTrue(song.exists());
		assertFalse(clip.exists());
		// The type and extension are recomputed from the new name: 3 for m4a.
		assertEquals("3", column("file_type", song));
		assertEquals("m4a", column("extension", song));

		// Lock, unlock, protect, unprotect: each sets its flag, and the row shows it (locked: red).
		Object[][] flags = {{R.id.action_lock, "is_locked", "1"}, {R.id.action_unlock, "is_locked", "0"},
				{R.id.action_protect, "is_protected", "1"}, {R.id.action_unprotect, "is_protected", "0"}};
		for (Object[] f : flags) {
			// Each action leaves nothing selected, so the row is tapped again before every button.
			tap(activity, "song？.m4a");
			button(activity, (Integer) f[0]);
			settle();
			assertEquals(f[2], column((String) f[1], song));
			View row = row(activity, "song？.m4a");
			assertEquals("1".equals(column("is_locked", song)) ? Color.RED : Color.BLACK,
					((TextView) row.findViewById(R.id.file_name)).getCurrentTextColor());
			assertEquals("1".equals(column("is_protected", song)) ? View.VISIBLE : View.INVISIBLE,
					row.findViewById(R.id.protect).getVisibility());
		}

		// The star: a touch on its button, then the row's click.
		for (String expected : new String[]{"1", "0"}) {
			View row = row(activity, "song？.m4a");
			// A touch down on the star before the row click makes that click toggle the favorite
			// flag instead of selecting; the selection stays at 0.
			row.findViewById(R.id.favorite_button).dispatchTouchEvent(
					MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			int position = names(activity).indexOf("song？.m4a");
			list(activity).performItemClick(row, position, position);
			assertEquals(expected, column("is_favorite", song));
		}
		assertEquals(string(R.string.selected_item) + " 0", selected(activity));
	}

	@Test
	public void moveAndCopyGoThroughTheFolderPicker() throws Exception {
		File a = file("a.mp4", "a");
		file("b.mp4", "b");
		file("Dir/b.mp4", "old");
		file("Dir/sub/c.txt", "c");
		MyCollectionActivity activity = start();
		menu(activity, R.id.menu_actions);

		// Move a.mp4 into Dir, choosing Dir in the picker.
		tap(activity, "a.mp4");
		// The request code 1 is the move; choosing Dir in the picker makes Dir the target.
		assertEquals(1, moveOrCopy(activity, R.id.action_move, "Dir"));
		assertEquals(string(R.string.moved_successfully), toast());
		assertFalse(a.exists());
		File moved = new File(root, "Dir/a.mp4");
		assertTrue(moved.exists());
		// The moved row keeps its file type, 2 for mp4.
		assertEquals("2", column("file_type", moved));

		// b.mp4 clashes with Dir/b.mp4.
		tap(activity, "b.mp4");
		// The target already has b.mp4, so the move is refused and neither file changes.
		moveOrCopy(activity, R.id.action_move, "Dir");
		assertEquals(string(R.string.file_name_not_unique), toast());
		assertEquals("old", read("Dir/b.mp4"));
		assertTrue(new File(root, "b.mp4").exists());

		// A clash reloads nothing, so b.mp4 is still selected. Copies into the same folder get
		// " copy"; a folder is copied with all it holds.
		assertEquals(string(R.string.selected_item) + " 1", selected(activity));
		// A copy into the same folder adds " copy" before the extension; copying b.mp4 again while
		// "b copy.mp4" exists gives "b copy copy.mp4".
		for (String expected : new String[]{"b copy.mp4", "b copy copy.mp4"}) {
			// The first copy uses the selection left by the clash; the next one needs a fresh tap.
			if (expected.endsWith("copy copy.mp4")) {
				tap(activity, "b.mp4");
			}
			assertEquals(2, moveOrCopy(activity, R.id.action_copy, null));
			assertEquals(string(R.string.copied_successfully), toast());
			assertEquals("b", read(expected));
			assertTrue(names(activity).contains(expected));
		}
		tap(activity, "Dir");
		moveOrCopy(activity, R.id.action_copy, null);
		// A copied folder brings its whole tree, with rows for the nested files.
		assertEquals("c", read("Dir copy/sub/c.txt"));
		assertEquals("2", column("file_type", new File(root, "Dir copy/a.mp4")));
		assertEquals("c.txt", column("file_name", new File(root, "Dir copy/sub/c.txt")));

		// A moved folder carries its contents and their rows along.
		tap(activity, "Dir copy");
		moveOrCopy(activity, R.id.action_move, "Dir");
		assertFalse(new File(root, "Dir copy").exists());
		assertEquals("c", read("Dir/Dir copy/sub/c.txt"));
		assertEquals("c.txt", column("file_name", new File(root, "Dir/Dir copy/sub/c.txt")));
		// Dir now holds a.mp4, b.mp4, sub and Dir copy, which matches the (4).
		assertEquals("(4)", text(row(activity, "Dir"), R.id.file_count));

		// A file gone from storage since the list was shown is not copied, and the copy ends.
		tap(activity, "b.mp4");
		// Deleted behind the screen's back, after the selection was made.
		new File(root, "b.mp4").delete();
		assertEquals(2, moveOrCopy(activity, R.id.action_copy, null));
		// The copy still reports the copy request code, and no file is recreated.
		assertFalse(new File(root, "b.mp4").exists());
	}

	/**
	 * Clicks Move or Copy, chooses the named root folder (or the root itself) in the folder picker it
	 * starts, hands the picker's result back and lets the work end. Returns the picker's code.
	 */
	private int moveOrCopy(Activity activity, int button, String folder) throws InterruptedException {
		// The button starts the folder picker; its intent carries the request code returned below.
		button(activity, button);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		SelectFolderActivity picker = Robolectric.buildActivity(SelectFolderActivity.class, pick).setup().get();
		if (folder != null) {
			ListView folders = (ListView) picker.findViewById(R.id.folder_list);
			int position = -1;
			for (int i = 0; i < folders.getAdapter().getCount(); i++) {
				if (folder.equals(((SelectFolderData) folders.getAdapter().getItem(i)).getTextData())) {
					position = i;
				}
			}
			// Choosing a folder starts another picker for that folder, which is then built from
			// the intent it started.
			folders.performItemClick(null, position, position);
			picker = Robolectric.buildActivity(SelectFolderActivity.class,
					shadowOf(picker).getNextStartedActivity()).setup().get();
		}
		// Select folder confirms the folder the current picker shows and sets RESULT_OK with the
		// chosen folder in the result intent.
		shadowOf(picker).clickMenuItem(R.id.menu_select_folder);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Hands the picker's result to the screen as if the picker had finished.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		settle();
		return pick.getIntExtra("key_request_code", 0);
	}

	@Test
	public void deleteKeepsProtectedItemsAndTheFoldersHoldingThem() throws Exception {
		File p = file("p.mp4", "p");
		File q = file("q.mp4", "q");
		File inner = file("Safe/deep/r.txt", "r");
		File gone = file("Gone/s.txt", "s");
		MyCollectionActivity activity = start();
		update("is_protected = 1", p);
		// Protecting a file deep inside Safe protects Safe from deletion as well.
		update("is_protected = 1", inner);
		activity = start();
		menu(activity, R.id.menu_actions);

		tap(activity, "p.mp4");
		button(activity, R.id.action_delete);
		ok();
		// Deleting a protected file alone shows the alert and keeps it.
		assertTrue(alertShown(R.string.protected_files_folders_exists));
		assertTrue(p.exists());

		// Clears the shown dialogs so that the next alertShown sees only the alert from the second
		// delete.
		ShadowDialog.reset();
		button(activity, R.id.action_select_all);
		button(activity, R.id.action_delete);
		ok();
		assertTrue(alertShown(R.string.protected_files_folders_exists));
		assertTrue(p.exists());
		assertTrue(inner.exists());
		// Unprotected items are still deleted alongside the alert, and so are their rows.
		assertFalse(q.exists());
		assertFalse(gone.getParentFile().exists());
		assertNull(column("file_name", q));
		assertNull(column("file_name", gone.getParentFile()));
		assertNull(column("file_name", gone));
		// Safe survives because it holds a protected file; Gone goes with its contents.
		assertEquals(Arrays.asList("Safe", "p.mp4"), names(activity));
	}

	@Test
	public void videoAndMusicSwapExtensionsAndReportClashes() throws Exception {
		File v = file("v.mp4", "v");
		File w = file("w.mp4", "w");
		// Already present, so converting w.mp4 clashes.
		file("w.m4a", "old");
		MyCollectionActivity activity = start();
		menu(activity, R.id.menu_actions);

		tap(activity, "v.mp4");
		tap(activity, "w.mp4");
		button(activity, R.id.action_video2music);
		ok();
		// One clash is reported in a toast while the other file is still converted.
		assertEquals(string(R.string.file_name_not_unique), toast());
		File vMusic = new File(root, "v.m4a");
		assertTrue(vMusic.exists());
		// The converted file's row now holds the music type 3 and the extension m4a.
		assertEquals("3", column("file_type", vMusic));
		assertEquals("m4a", column("extension", vMusic));
		assertTrue(w.exists());
		assertEquals(Arrays.asList("v.m4a", "w.m4a", "w.mp4"), names(activity));

		tap(activity, "v.m4a");
		button(activity, R.id.action_music2video);
		ok();
		assertTrue(v.exists());
		// Converting back restores the video type, 2.
		assertEquals("2", column("file_type", v));
	}

	// ---- the lock password ----

	@Test
	public void lockPasswordRegistersThenUnlocksAndLocksAgain() throws Exception {
		File secret = file("secret.mp4", "s");
		file("open.mp4", "o");
		start();
		update("is_locked = 1", secret);
		MyCollectionActivity activity = start();
		assertEquals(Arrays.asList("open.mp4"), names(activity));

		menu(activity, R.id.menu_lock);
		// The first menu_lock with no password set asks for a new one twice; mismatching entries
		// keep it unregistered and show the invalid-password text.
		ok(R.id.new_password_1, "pw", R.id.new_password_2, "px");
		assertEquals(string(R.string.invalid_password),
				text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.invalid_password));
		// Both entries are trimmed before comparing and storing, so " pw" and "pw " register "pw".
		ok(R.id.new_password_1, " pw", R.id.new_password_2, "pw ");
		assertEquals("pw", prefs.getString("key_lock_password", ""));

		menu(activity, R.id.menu_lock);
		// With a password set, menu_lock asks for it; a wrong one leaves the screen locked.
		ok(R.id.password_1, "bad");
		assertEquals(string(R.string.invalid_password),
				text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.invalid_password));
		assertEquals(Arrays.asList("open.mp4"), names(activity));
		// The right password clears key_is_locked and reloads the list with the locked rows.
		ok(R.id.password_1, "pw");
		assertFalse(prefs.getBoolean("key_is_locked", true));
		assertEquals(Arrays.asList("open.mp4", "secret.mp4"), names(activity));

		// While unlocked, menu_lock locks again at once without a dialog.
		menu(activity, R.id.menu_lock);
		settle();
		assertTrue(prefs.getBoolean("key_is_locked", false));
		assertEquals(Arrays.asList("open.mp4"), names(activity));
	}
}
