/*
 * Checks cache and parsing rules that need no server, plus contact-load signals fed straight into
 * the callback. The tests cover how SysDataCache merges news per sender and counts unread items,
 * how CardInfo parses f-info lines, and how EntityUtils fills entity fields from response
 * parameters. They also cover when UserManagerSignCallBack reports that all contacts are loaded.
 */
package net.galvelix;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.galvelix.eb.callback.impl.UserManagerSignCallBack;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.SysDataCache;
import net.galvelix.service.entity.CardInfo;
import net.galvelix.service.entity.ContactInfo;
import net.galvelix.service.entity.DynamicNews;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.sotp.entity.EntityUtils;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Calls noRead() once for an unread item. The first test expects each such call to add one to
	 * the unread count.
	 */
	private static DynamicNews news(Long sender, String content, boolean unread) {
		DynamicNews n = new DynamicNews(sender);
		n.init("t", content, 0, 0);
		if (unread) {
			n.noRead();
		}
		return n;
	}

	@Test
	public void newsKeepsOneItemPerSenderNewestFirstAndCountsUnread() {
		SysDataCache data = new SysDataCache();
		// Four items, three of them from sender 1: the test expects one entry per sender. Sender
		// 1's entry should come first, show the last content ("mine") and count two unread, since
		// the read item adds none. readMsg(1) should then zero sender 1 only, leaving sender 2 at
		// one.
		data.addDynamicNews(news(1L, "a", true));
		data.addDynamicNews(news(2L, "b", true));
		data.addDynamicNews(news(1L, "c", true));
		data.addDynamicNews(news(1L, "mine", false));
		assertEquals(2, data.getDynamicNews().size());
		assertEquals("mine", data.getDynamicNews().get(0).getContent());
		assertEquals(2, data.getDynamicNews().get(0).getNoReadNum());
		data.readMsg(1L);
		assertEquals(0, data.getDynamicNews().get(0).getNoReadNum());
		assertEquals(1, data.getDynamicNews().get(1).getNoReadNum());
	}

	@Test
	public void cardReadsFinfoLinesAndToleratesNone() {
		// Each line is key:value split at its first colon, so the na value keeps its own later
		// colon. The unknown key zz is ignored, and a null f-info leaves the fields null.
		CardInfo card = new CardInfo("t:2\nna:Dave: the second\nem:d@x.net\nen:Acme\ntel:123\nzz:ignored");
		assertEquals(2, card.getT());
		assertEquals("Dave: the second", card.getNa());
		assertEquals("d@x.net", card.getEm());
		assertEquals("Acme", card.getEn());
		assertEquals("123", card.getTel());
		assertNull(new CardInfo(null).getNa());
	}

	@Test
	public void entityFieldsFilledByParamNameWithDashAsUnderscore() {
		// Parameter keys map to fields with '-' read as '_' (dep-code to dep_code, um-server to
		// um_server) or map directly (emp_uid). The Integer 10 is expected to land in a Long
		// field, and the unknown key is skipped.
		MemberInfo m = (MemberInfo) EntityUtils.getObject(new Response("x", null, 0,
				SendData.params("dep-code", 10, "emp_uid", 5L, "um-server", "h:1", "state", 1, "unknown", "x")), MemberInfo.class);
		assertEquals(Long.valueOf(10), m.getDep_code());
		assertEquals(Long.valueOf(5), m.getEmp_uid());
		assertEquals("h:1", m.getUm_server());
		assertEquals(1, m.getState());
	}

	@Test
	public void contactsLoadedOnceCountAndRecordsMatchInEitherOrder() throws Exception {
		Im im = Im.client();
		UserManagerSignCallBack sign = new UserManagerSignCallBack();
		// The same record is fed three times around an ab-count of 2. After the count and one
		// record nothing is reported; the second record completes the load once and resets the
		// pending count to -1. The third record is stored but reports nothing, leaving three
		// stored contacts.
		Response contact = new Response("eb_ab_load", null, 0, SendData.params("contact", "a@x.net"));
		sign.eb_ab_load(contact);
		sign.eb_ab_load(new Response("eb_ab_load", null, 0, SendData.params("ab-count", 2)));
		// Runs anything posted to the main looper before the listener events are checked.
		Im.idle();
		assertFalse(im.has("onLoadAllContactInfo"));
		sign.eb_ab_load(contact);
		Im.idle();
		assertEquals(1, im.count("onLoadAllContactInfo"));
		assertEquals(-1, EbCache.getInstance().getTempCache().getContactsCount());
		sign.eb_ab_load(contact);
		Im.idle();
		assertEquals(1, im.count("onLoadAllContactInfo"));
		assertEquals(3, EbCache.getInstance().getSysDataCache().getContactInfos().size());
		assertEquals("a@x.net", ((ContactInfo) EbCache.getInstance().getSysDataCache().getContactInfos().get(0)).getContact());
	}
}
