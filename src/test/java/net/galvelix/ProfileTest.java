/*
 * Checks that profile and contact edits are kept by the server. A fresh user's name changes are
 * read back from the card that a call to uid 4 delivers to a Peer. A password change is checked by
 * a refused logon followed by an accepted one, and contact edits through the contact list loaded
 * by the next logon. Edits are sent without waiting in between and are tallied by counting success
 * events.
 */
package net.galvelix;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.galvelix.service.EntboostUM;
import net.galvelix.service.api.ChatCenter;
import net.galvelix.service.api.UserCenter;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.constants.EB_STATE_CODE;
import net.galvelix.service.entity.CardInfo;
import net.galvelix.service.entity.ContactInfo;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Calls uid 4 and reads the caller's name from the f-info card the server pushes to the peer.
	 * It then waits until the client's cached call info for 4 has a call id before hanging up.
	 */
	private static String nameOnNextCall(Im im, Im.Peer dave) {
		ChatCenter.getInstance().callUser(4L, im);
		String name = new CardInfo((String) dave.push("eb_sign_fc_call").getParams().get("f-info")).getNa();
		im.await(() -> EbCache.getInstance().getChatCache().getCallInfo(4L).getCallid() != null);
		ChatCenter.getInstance().callHangup(4L);
		return name;
	}

	@Test
	public void profileEditsReachCardAndLogon() throws Exception {
		Im im = Im.client();
		im.newUser("pw1");
		String account = UserCenter.getInstance().getUser().getAccount();
		Im.Peer dave = new Im.Peer(Im.server, 4L);
		EntboostUM.setDescription("likes tea", im);
		im.await("onEditInfoSuccess");
		EntboostUM.changeUserName("Zed", im);
		// Uses count rather than await(event), because the first onEditInfoSuccess is already
		// recorded and the test must wait for the second.
		im.await(() -> im.count("onEditInfoSuccess") == 2);
		assertEquals("Zed", nameOnNextCall(im, dave));
		EntboostUM.editUserInfo("Ann", "likes coffee", im);
		im.await(() -> im.count("onEditInfoSuccess") == 3);
		assertEquals("Ann", nameOnNextCall(im, dave));
		EntboostUM.changePassword("pw2", im);
		im.await(() -> im.count("onEditInfoSuccess") == 4);
		// The old password is expected to fail with EB_STATE_UNAUTH_ERROR, and im.logon then
		// confirms that the new one works.
		UserCenter.getInstance().logon(account, "pw1", im);
		im.await("onFailure:" + EB_STATE_CODE.EB_STATE_UNAUTH_ERROR.getMessage());
		im.logon(account, "pw2");
	}

	@Test
	public void contactEditsAreWhatTheNextLogonLoads() throws Exception {
		Im im = Im.client();
		im.newUser("pw");
		String account = UserCenter.getInstance().getUser().getAccount();
		EntboostUM.addContact("dave@example.net", "Friends", im);
		CardInfo card = new CardInfo("na:Carol C\nem:carol@galvelix.net");
		card.setAccount("carol@galvelix.net");
		EntboostUM.addContact(card, im);
		EntboostUM.editContact("dave@example.net", "Davey", "neighbour", im);
		EntboostUM.moveContact("dave@example.net", "Work", im);
		EntboostUM.delContact("carol@galvelix.net", im);
		im.await("onDelContactSuccess");
		// Two adds, an edit and a move make four onEditContactSuccess events, all expected to be
		// in by the time the later delete has answered.
		assertEquals(4, im.count("onEditContactSuccess"));
		EntboostUM.editContact("nobody@test.net", "N", null, im);
		EntboostUM.delContact("carol@galvelix.net", im);
		// Two failures with EB_STATE_CONTACT_NOT_EXIST are expected: one from editing an address
		// that was never added, and one from deleting a contact that is already gone.
		im.await(() -> im.count("onFailure:" + EB_STATE_CODE.EB_STATE_CONTACT_NOT_EXIST.getMessage()) == 2);
		im.events.clear();
		im.logon(account, "pw");
		im.await("onLoadAllContactInfo");
		// Only the contact that was added, edited and moved should remain, with the uid the server
		// resolved for it.
		ContactInfo dave = EbCache.getInstance().getSysDataCache().getContactInfos().get(0);
		assertEquals(1, EbCache.getInstance().getSysDataCache().getContactInfos().size());
		assertEquals("Davey", dave.getName());
		assertEquals("neighbour", dave.getDescription());
		assertEquals("Work", dave.getGroup());
		assertEquals(Long.valueOf(4), dave.getCon_uid());
	}
}
