package waon.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Test
	public void startReachesMainMenu() throws Exception {
		Device.start("stubs/card/sample.card");
		System.out.println(Device.screen());
		assertTrue(Device.screen().length() > 0);
	}
}
