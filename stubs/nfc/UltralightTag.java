/*
 * Keeps each tag's pages in static maps keyed by ID, which touch sets up.
 */
package nfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * Stand-in for the NFC tag device, which the host can't have: a MIFARE Ultralight tag touched to
 * the phone, as Android's NFC service hands it to the app, and its page memory. It is the shadow of
 * MifareUltralight for every Robolectric run (robolectric.properties); writePage stores the four
 * bytes in the tag's page, and fails like a real tag once the tag has left the field.
 */
@Implements(MifareUltralight.class)
public class UltralightTag extends ShadowBasicTagTechnology {
	private static final Map<String, byte[][]> memory = new HashMap<String, byte[][]>();
	private static final Map<String, Integer> writesInField = new HashMap<String, Integer>();

	@RealObject
	private MifareUltralight ultralight;

	/** The intent with which Android hands on the tag of this ID, touched to the phone. */
	public static Intent touch(String action, byte[] id) {
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0);
		nfcA.putByteArray("atqa", new byte[] {0x44, 0x00});
		// Techs NfcA (1) and MifareUltralight (9), with their extras.
		Tag tag = Tag.createMockTag(id, new int[] {1, 9}, new Bundle[] {nfcA, new Bundle()}, 0);
		memory.putIfAbsent(key(id), new byte[16][]);
		writesInField.put(key(id), Integer.MAX_VALUE);
		return new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id);
	}

	/** The tag leaves the field after this many more page writes. */
	public static void leaveAfter(byte[] id, int writes) {
		writesInField.put(key(id), writes);
	}

	/** The four bytes of a page, or null where nothing was written. */
	public static byte[] page(byte[] id, int page) {
		return memory.get(key(id))[page];
	}

	/**
	 * Unlike MifareUltralight, which sends the write to the connected tag, this only copies data
	 * into the stored page and throws once the leaveAfter count is spent.
	 */
	@Implementation
	protected void writePage(int pageOffset, byte[] data) throws IOException {
		String id = key(ultralight.getTag().getId());
		int writes = writesInField.get(id);
		if (writes <= 0) throw new IOException("Tag was lost.");
		writesInField.put(id, writes - 1);
		memory.get(id)[pageOffset] = data.clone();
	}

	private static String key(byte[] id) {
		return Arrays.toString(id);
	}
}
