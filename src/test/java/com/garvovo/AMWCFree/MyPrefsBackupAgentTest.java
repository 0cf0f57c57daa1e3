/*
 * Checks that the manifest names MyPrefsBackupAgent as the backup agent, and that once created the
 * agent registers one helper, under the key prefs, covering the MainActivity.PREFS_NAME
 * preferences file. The helper map and its file list are private framework fields, so they are
 * read by reflection through the agent's dispatcher.
 */
package com.garvovo.AMWCFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyPrefsBackupAgentTest {

	@Test
	public void backsUpTheAppsPreferencesUnderPrefs() throws IOException {
		assertEquals(MyPrefsBackupAgent.class.getName(),
				RuntimeEnvironment.getApplication().getApplicationInfo().backupAgentName);

		MyPrefsBackupAgent agent = Robolectric.buildBackupAgent(MyPrefsBackupAgent.class).create().get();
		Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
		assertEquals("[prefs]", helpers.keySet().toString());
		assertArrayEquals(new String[] {MainActivity.PREFS_NAME},
				ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups"));

		// The host has no native backup writer; the backup runs through without it
		File state = File.createTempFile("state", null);
		state.deleteOnExit();
		// With a null old-state descriptor and an output from Robolectric's factory, onBackup only
		// has to finish without throwing; nothing written is checked.
		agent.onBackup(null, BackupDataOutputFactory.newInstance(),
				ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));
	}
}
