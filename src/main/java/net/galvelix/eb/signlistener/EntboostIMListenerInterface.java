/*
 * Callbacks the application implements to learn of network and service state, received messages,
 * call events, member and contact loading, and member state changes. The instances are kept in
 * ListenerCache.
 */
package net.galvelix.eb.signlistener;

import net.galvelix.service.entity.CardInfo;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.MemberInfo;

/**
 * 应用注册的即时通讯监听，由 UIHandler 在主线程调用
 */
public interface EntboostIMListenerInterface {
	void serviceNoNetwork();

	void network();

	void disConnect();

	void onReceiveUserMessage(ChatRoomRichMsg msg);

	void onCallIncoming(CardInfo card);

	void onCallReject(CardInfo card);

	void onCallTimeout(CardInfo card);

	void onCallConnected(Long uid);

	void onLoadAllMemberInfo();

	void onUserStateChange(MemberInfo member);

	void onLoadAllContactInfo();

	void localNoNetwork();

	void serviceStop();
}
