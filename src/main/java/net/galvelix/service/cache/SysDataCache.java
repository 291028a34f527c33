/*
 * Holds the logged-on user's data in memory: groups keyed by dep_code in two maps, members per
 * group, contacts, resources and a recent-conversation list. getName resolves an id by trying
 * members, then groups, then contacts. The collections are concurrent maps or Vectors. The
 * dynamic-news list is also locked around each compound read-and-modify step.
 */
package net.galvelix.service.cache;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.ContactInfo;
import net.galvelix.service.entity.DynamicNews;
import net.galvelix.service.entity.EnterpriseInfo;
import net.galvelix.service.entity.GroupInfo;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.service.entity.Resource;

import org.apache.commons.lang.StringUtils;

/**
 * 登录用户的数据：企业、部门、个人群组、成员、联系人、资源和动态消息
 */
public class SysDataCache {
	private AccountInfo user;
	private EnterpriseInfo enterpriseInfo;
	private final Map<Long, GroupInfo> departments = new ConcurrentHashMap<Long, GroupInfo>();
	private final Map<Long, GroupInfo> personGroups = new ConcurrentHashMap<Long, GroupInfo>();
	private final Map<Long, List<MemberInfo>> groupMembers = new ConcurrentHashMap<Long, List<MemberInfo>>();
	private final List<ContactInfo> contactInfos = new Vector<ContactInfo>();
	private final Map<Long, Resource> resources = new ConcurrentHashMap<Long, Resource>();
	private final List<DynamicNews> dynamicNews = new Vector<DynamicNews>();

	public AccountInfo getUser() {
		return user;
	}

	/**
	 * 登录时设置；上一次登录加载的组织、联系人和资源清空，由新的推送重新加载
	 */
	public void setUser(AccountInfo user) {
		this.user = user;
		// Dynamic news and enterprise info are kept across this reset.
		departments.clear();
		personGroups.clear();
		groupMembers.clear();
		contactInfos.clear();
		resources.clear();
	}

	public EnterpriseInfo getEnterpriseInfo() {
		return enterpriseInfo;
	}

	public void setEnterpriseInfo(EnterpriseInfo enterpriseInfo) {
		this.enterpriseInfo = enterpriseInfo;
	}

	/**
	 * 同一发送方只保留最新的一项，排在最前，未读数累加
	 */
	public void addDynamicNews(DynamicNews news) {
		// Locking the Vector makes the scan, remove and insert one step. The break right after
		// remove stops iteration before the changed list is walked again.
		synchronized (dynamicNews) {
			for (DynamicNews old : dynamicNews) {
				if (old.getSender().equals(news.getSender())) {
					// Unread counts add up: an old entry with 2 unread and a new one with 1 leave
					// a single front entry with 3.
					news.setNoReadNum(news.getNoReadNum() + old.getNoReadNum());
					dynamicNews.remove(old);
					break;
				}
			}
			dynamicNews.add(0, news);
		}
	}

	public List<DynamicNews> getDynamicNews() {
		return dynamicNews;
	}

	public void readMsg(Long sender) {
		synchronized (dynamicNews) {
			for (DynamicNews news : dynamicNews) {
				if (news.getSender().equals(sender)) {
					// Sets the sender's unread count to 0 but keeps the entry in the list.
					news.setNoReadNum(0);
				}
			}
		}
	}

	/**
	 * 成员、群组或联系人的名称
	 */
	public String getName(Long id) {
		// Falls back to the group name, the contact name or account, and finally the id itself;
		// for example, 1001 with no match gives "1001".
		MemberInfo member = getMember(id);
		if (member != null) {
			return member.getUser_name();
		}
		GroupInfo group = getGroupInfo(id);
		if (group != null) {
			return group.getDep_name();
		}
		for (ContactInfo contact : contactInfos) {
			if (id.equals(contact.getCon_uid())) {
				return contact.getName() != null ? contact.getName() : contact.getContact();
			}
		}
		return String.valueOf(id);
	}

	private ContactInfo getContactInfo(String account) {
		for (ContactInfo contact : contactInfos) {
			// StringUtils.equals accepts null, so a null account matches a contact whose account
			// is also null.
			if (StringUtils.equals(account, contact.getContact())) {
				return contact;
			}
		}
		return null;
	}

	public Long getContactUid(String account) {
		ContactInfo contact = getContactInfo(account);
		return contact == null ? null : contact.getCon_uid();
	}

	public void setContactInfoUid(String account, Long uid) {
		ContactInfo contact = getContactInfo(account);
		if (contact != null) {
			contact.setCon_uid(uid);
		}
	}

	public void addContactInfo(ContactInfo contact) {
		contactInfos.add(contact);
	}

	public List<ContactInfo> getContactInfos() {
		return contactInfos;
	}

	public GroupInfo getGroupInfo(Long depCode) {
		GroupInfo group = departments.get(depCode);
		// Departments are searched first, so a code present in both maps returns the department.
		return group != null ? group : personGroups.get(depCode);
	}

	/**
	 * 部门或个人群组
	 */
	public GroupInfo getDepartmentInfo(Long depCode) {
		return getGroupInfo(depCode);
	}

	public void addDepartmentInfo(GroupInfo group) {
		departments.put(group.getDep_code(), group);
	}

	public void addPersonGroupInfo(GroupInfo group) {
		personGroups.put(group.getDep_code(), group);
	}

	public void addGroupMemberInfo(Long depCode, MemberInfo member) {
		// Creates the group's member list on first add. Duplicates are not checked, so adding a
		// member twice lists it twice.
		groupMembers.computeIfAbsent(depCode, k -> new Vector<MemberInfo>()).add(member);
	}

	public List<MemberInfo> getGroupMemberInfos(Long depCode) {
		// Returns null for a group that has had no members added.
		return groupMembers.get(depCode);
	}

	public Map<Long, List<MemberInfo>> getGroupMemberInfos() {
		return groupMembers;
	}

	public MemberInfo getMemberInfo(Long depCode, Long uid) {
		List<MemberInfo> members = groupMembers.get(depCode);
		if (members != null) {
			for (MemberInfo member : members) {
				if (member.getEmp_uid().equals(uid)) {
					return member;
				}
			}
		}
		return null;
	}

	public MemberInfo getMember(Long uid) {
		// Searches every group. A member in several groups is found in whichever list the map
		// yields first, and that order is not fixed.
		return findMember(member -> member.getEmp_uid().equals(uid));
	}

	public MemberInfo getMemberByAccount(String account) {
		return findMember(member -> StringUtils.equals(account, member.getEmp_account()));
	}

	private MemberInfo findMember(Predicate<MemberInfo> match) {
		for (List<MemberInfo> members : groupMembers.values()) {
			for (MemberInfo member : members) {
				if (match.test(member)) {
					return member;
				}
			}
		}
		return null;
	}

	public void addResource(Resource resource) {
		// Replaces any earlier resource with the same res_id.
		resources.put(resource.getRes_id(), resource);
	}

	public Resource getResource(Long resId) {
		return resources.get(resId);
	}
}
