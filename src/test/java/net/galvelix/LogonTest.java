/*
 * Checks registration and logon against the shared StubServer, and what a seeded account loads on
 * logon. The first test registers a fresh account. It expects a repeat registration and a logon to
 * an unknown account to fail with their EB_STATE_CODE messages, and the later logon to yield the
 * uid that registration reported. The other tests check the seeded enterprise, groups and
 * contacts, and where a contact query gets its answer.
 */
package net.galvelix;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.galvelix.service.EntboostUM;
import net.galvelix.service.api.UserCenter;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.SysDataCache;
import net.galvelix.service.constants.EB_STATE_CODE;

@RunWith(RobolectricTestRunner.class)
public class LogonTest {
	@Test
	public void registerThenLogonAndTheirRefusals() throws Exception {
		Im im = Im.client();
		String account = "new" + System.nanoTime() + "@test.net";
		EntboostUM.emailRegister("galvelix-demo", "demo-secret", account, "pw1", im);
		im.await("onRegisterSuccess:");
		EntboostUM.emailRegister("galvelix-demo", "demo-secret", account, "pw2", im);
		im.await("onFailure:" + EB_STATE_CODE.EB_STATE_ACCOUNT_ALREADY_EXIST.getMessage());
		UserCenter.getInstance().logon("nobody@test.net", "pw", im);
		im.await("onFailure:" + EB_STATE_CODE.EB_STATE_ACCOUNT_NOT_EXIST.getMessage());
		// Read before im.logon, which clears events.
		String registered = im.events.stream().filter(e -> e.startsWith("onRegisterSuccess:")).findFirst().get();
		im.logon(account, "pw1");
		assertEquals(account, UserCenter.getInstance().getUser().getAccount());
		assertEquals(registered, "onRegisterSuccess:" + UserCenter.getInstance().getUserid());
	}

	@Test
	public void seededMemberLoadsOrganisationAndContacts() throws Exception {
		Im im = ChatTest.alice();
		im.await("onLoadAllContactInfo");
		SysDataCache data = EbCache.getInstance().getSysDataCache();
		assertEquals("Galvelix Ltd", data.getEnterpriseInfo().getEnt_name());
		assertEquals(0, data.getGroupInfo(10L).getOwnType());
		assertEquals(0, data.getGroupInfo(20L).getOwnType());
		assertEquals(-1, data.getGroupInfo(11L).getOwnType());
		assertEquals(2, data.getGroupMemberInfos(11L).size());
		assertEquals(3, data.getGroupMemberInfos(20L).size());
		assertEquals(2, data.getContactInfos().size());
		assertEquals(Long.valueOf(4), data.getContactUid("dave@example.net"));
	}

	@Test
	public void queryContactFromContactsThenServerThenUnknown() throws Exception {
		Im im = ChatTest.alice();
		im.await("onLoadAllContactInfo");
		EntboostUM.queryContact("dave@example.net", im);
		// No await here: the test expects a query for an address already among the loaded contacts
		// to be answered at once. The next query, for an address that is not a contact, waits on
		// the server.
		assertTrue(im.has("onQuerySuccess:4"));
		EntboostUM.queryContact("carol@galvelix.net", im);
		im.await("onQuerySuccess:3");
		EntboostUM.queryContact("nobody@test.net", im);
		im.await("onFailure:" + EB_STATE_CODE.EB_STATE_ACCOUNT_NOT_EXIST.getMessage());
	}
}
