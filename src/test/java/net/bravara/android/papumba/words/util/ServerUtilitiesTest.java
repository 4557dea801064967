/*
 * Checks push registration over two starts of the activity. The first start obtains a GCM id
 * without registering it on the server. The second sends gcm/register with that id and marks the
 * id as registered.
 */
package net.bravara.android.papumba.words.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gcm.GCMRegistrar;

import net.bravara.android.papumba.words.AppHost;
import net.bravara.android.papumba.words.fragment.NewVersionPopupFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerUtilitiesTest {
	private AppHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	/** The first start gets a push id, the second registers it with the server. */
	@Test
	public void theSecondStartRegistersThePushIdWithTheServer() throws Exception {
		host = new AppHost().serve();
		host.start();
		String id = GCMRegistrar.getRegistrationId(host.app);
		assertFalse(id.isEmpty());
		assertFalse(GCMRegistrar.isRegisteredOnServer(host.app));
		// Ends the first activity fully before the second start.
		host.controller.pause().stop().destroy();

		host.start();
		host.until(() -> GCMRegistrar.isRegisteredOnServer(host.app));
		// The id must be the regId parameter, with more parameters after it.
		assertTrue(host.server.requests.stream().anyMatch(r -> r.startsWith("gcm/register?regId=" + id + "&")));
		// The second start keeps the id from the first rather than getting a new one.
		assertEquals(id, GCMRegistrar.getRegistrationId(host.app));
		assertNull("the server's version is the app's", host.fragment(NewVersionPopupFragment.class));
	}
}
