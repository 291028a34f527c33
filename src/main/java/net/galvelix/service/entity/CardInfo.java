/*
 * Parses the caller's f-info text in the constructor into type, name, email, enterprise and phone.
 * The account, target uid, call id, type and time are set afterwards through setters.
 */
package net.galvelix.service.entity;

/**
 * 呼叫方名片。f-info 每行一项 "键:值"（t 帐号类型序号，na 名称，em 邮箱，en 企业，tel 电话）
 */
public class CardInfo {
	public static final int TYPE_ACCEPT = 1;
	public static final int TYPE_REJECT = 2;
	public static final int TYPE_TIMEOUT = 4;

	private int t;
	private String na;
	private String em;
	private String en;
	private String tel;
	private String account;
	private Long to;
	private Long call_id;
	private int type;
	private long time;

	/**
	 * A null f-info leaves every field at its default. Lines without ':' and unknown keys are
	 * skipped, and a value keeps everything after the first colon. For example,
	 * "na:Ann\nt:3\ntel:1:2" gives na "Ann", t 3 and tel "1:2". A non-numeric t throws
	 * NumberFormatException.
	 */
	public CardInfo(String finfo) {
		if (finfo == null) {
			return;
		}
		for (String line : finfo.split("\n")) {
			int i = line.indexOf(':');
			if (i < 0) {
				continue;
			}
			String key = line.substring(0, i), value = line.substring(i + 1);
			if ("t".equals(key)) {
				t = Integer.parseInt(value);
			} else if ("na".equals(key)) {
				na = value;
			} else if ("em".equals(key)) {
				em = value;
			} else if ("en".equals(key)) {
				en = value;
			} else if ("tel".equals(key)) {
				tel = value;
			}
		}
	}

	public int getT() {
		return t;
	}

	public String getNa() {
		return na;
	}

	public String getEm() {
		return em;
	}

	public String getEn() {
		return en;
	}

	public String getTel() {
		return tel;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public Long getTo() {
		return to;
	}

	public void setTo(Long to) {
		this.to = to;
	}

	public Long getCall_id() {
		return call_id;
	}

	public void setCall_id(Long call_id) {
		this.call_id = call_id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
