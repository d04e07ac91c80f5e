package jp.co.raldetia.clipbox4Gp;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import jp.co.raldetia.clipbox4Gp.util.MyUtil;

/** The rules the clips' paths rest on: the unique name and the folder mapping. */
@RunWith(RobolectricTestRunner.class)
public class MyUtilPathRulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void uniqueNameTakesTheNextFreeSuffixAndTheMappingSwapsOneSegment() throws IOException {
		String dir = folder.getRoot().getPath();
		assertEquals("a.mp4", MyUtil.getUniqueFilename(dir + "/a.mp4", 0));
		new File(dir, "a.mp4").createNewFile();
		new File(dir, "a‐1.mp4").createNewFile();
		assertEquals("a‐2.mp4", MyUtil.getUniqueFilename(dir + "/a.mp4", 0));
		// a name that already has a suffix counts on from its base name
		assertEquals("a‐2.mp4", MyUtil.getUniqueFilename(dir + "/a‐1.mp4", 0));

		Context context = RuntimeEnvironment.getApplication();
		assertEquals("/sd/MediaClips/x/.MediaClips/a.mp4",
				MyUtil.getContentPath(context, "/sd/.MediaClips/x/.MediaClips/a.mp4"));
		assertEquals("/.MediaClips/x/MediaClips", MyUtil.getDownloadPath(context, "MediaClips/x/MediaClips"));
	}
}
