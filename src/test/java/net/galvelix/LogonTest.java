package net.galvelix;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.galvelix.service.EntboostUM;
import net.galvelix.service.api.UserCenter;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.SysDataCache;

@RunWith(RobolectricTestRunner.class)
public class LogonTest {
	@Test
	public void seededMemberLoadsOrganisationAndContacts() throws Exception {
		Im im = Im.client();
		im.logon("alice@galvelix.net", "alice123");
		im.await("onLoadAllMemberInfo");
		im.await("onLoadAllContactInfo");
		SysDataCache data = EbCache.getInstance().getSysDataCache();
		assertEquals(0, data.getGroupInfo(10L).getOwnType());
		assertEquals(0, data.getGroupInfo(20L).getOwnType());
		assertEquals(-1, data.getGroupInfo(11L).getOwnType());
		assertEquals(2, data.getGroupMemberInfos(11L).size());
		assertEquals(2, data.getContactInfos().size());
	}
}
