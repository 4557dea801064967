/*
 * Checks CacheHelper's keyed storage of streams. A second put replaces the first, get gives null
 * for a key that is absent or removed, and cointains follows the same state. A stream that fails
 * partway makes put throw FileNotExpecifiedException and leaves no entry behind.
 */
package net.bravara.android.papumba.words.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Scanner;

import net.bravara.android.papumba.words.exceptions.FileNotExpecifiedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheHelperTest {

	private static String read(InputStream in) {
		// The \A delimiter matches only at the start of input, so next() returns the whole stream.
		// An empty stream gives "".
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	@Test
	public void putReplacesGetReadsAndRemoveForgets() {
		CacheHelper cache = new CacheHelper(RuntimeEnvironment.getApplication());
		assertNull(cache.get("level_colors"));
		cache.put("level_colors", new ByteArrayInputStream("{\"internal\":false}".getBytes()));
		cache.put("level_colors", new ByteArrayInputStream("{\"internal\":true}".getBytes()));
		assertTrue(cache.cointains("level_colors"));
		assertEquals("{\"internal\":true}", read(cache.get("level_colors")));
		cache.remove("level_colors");
		assertFalse(cache.cointains("level_colors"));
		assertNull(cache.get("level_colors"));
	}

	@Test
	public void aCopyCutShortLeavesNoEntry() {
		CacheHelper cache = new CacheHelper(RuntimeEnvironment.getApplication());
		// Yields the bytes of a partial JSON value, then an IOException on the next read, like a
		// connection dropped mid-copy.
		InputStream cut = new SequenceInputStream(new ByteArrayInputStream("{\"internal\"".getBytes()), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		});
		try {
			cache.put("level_colors", cut);
			// Reached only if put returns normally.
			fail();
		} catch (FileNotExpecifiedException expected) {
		}
		// Nothing may be left from the partial copy.
		assertFalse(cache.cointains("level_colors"));
	}
}
