package com.VelreRel.push;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.renvidex.AppRun;

import cloudstub.CloudStub;

/** The analytics agent CamApplication creates uploads each login result to its collector. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Test
	public void loginResultReachesTheCollector() {
		CloudStub cloud = AppRun.cloud();
		String account = AppRun.newAccount("pw123456");
		AppRun.signIn(account, "pw123456");
		// The agent lives as long as the test JVM: after earlier uploads it holds records back up
		// to 60 s and its flush thread sends them, so a run after other tests may wait that long.
		assertTrue(AppRun.runUntil(() -> {
			for (Map<String, String> r : cloud.analytics().records())
				if (account.equals(r.get("account")) && "4".equals(r.get("type")) && "0".equals(r.get("result")))
					return true;
			return false;
		}, 150000));
	}
}
