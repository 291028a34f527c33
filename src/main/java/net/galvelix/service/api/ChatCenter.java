/*
 * Routes one-to-one and group chat messages through a call and chat handshake, and keeps the
 * shared chat cache in step. A send first puts the message in the chat cache and the dynamic-news
 * list. If the target already has a ChatInfo, the message goes out at once through that chat
 * server's manager. Otherwise it is queued and a call is placed: look up the target's user manager
 * server, get a call id, enter the call to obtain a chat, then enter the chat, after which the
 * queue is flushed and cleared. Call state lives in ChatCache, keyed by user id, group id or
 * account, so an existing CallInfo stops a second call to the same target.
 */
package net.galvelix.service.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.os.PowerManager;

import com.entboost.voice.ExtAudioRecorder;
import com.entboost.voice.RecordHelper;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;
import java.util.Vector;

import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.service.cache.ChatCache;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.FileCacheUtils;
import net.galvelix.service.constants.EB_STATE_CODE;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.CallInfo;
import net.galvelix.service.entity.ChatInfo;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.DynamicNews;
import net.galvelix.service.entity.GroupInfo;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.service.listener.CallUserListener;
import net.galvelix.service.listener.QueryContactListener;
import net.galvelix.sotp.entity.Response;
import net.galvelix.utils.CallBackUtils;
import net.galvelix.utils.Log;

import org.apache.commons.lang.StringUtils;

/**
 * Singleton service whose only field is its own instance; all call and message state it reads or
 * writes sits in the caches reached through EbCache and the inherited getters.
 */
public class ChatCenter extends BasicService {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and every caller
	 * shares one instance.
	 */
	private static ChatCenter mInstance = new ChatCenter();
	
	private ChatCenter()
	{
		
	}
	
	public static ChatCenter getInstance()
	{
		return mInstance;
	}
	
	public void readMsg(Long sender)
	{
		getSysDataCache().readMsg(sender);
	}
	
	/**
	 * 加载 群聊本地会话缓存
	 * @param groupid
	 */
	public void loadGroupChatDiscCache(Long groupid)
	{
		Long selfuid = UserCenter.getInstance().getUserid();
		// The cached vector is filled in place, so later getChatMsgs calls for this group see the
		// loaded rows without another query.
		Vector<ChatRoomRichMsg> chats = EbCache.getInstance().getChatCache().getChatMsgs(groupid);
		// The database is read only while this group's cache is empty; once any message is cached,
		// calling again does nothing, so stored history is never merged twice.
		if(chats.size()==0)
		{
			//优先从本地数据库加载聊天记录
			DbUtils db =  DbUtils.create(EbCache.getInstance().getContext(),"entboostDB"+selfuid);
			try {
				// Selects rows addressed to the group with chatType 1, oldest first by msgTime;
				// for group 500 that is every stored group message with toUid 500.
				List<ChatRoomRichMsg> chatRoomRichMsglist = db.findAll(Selector.from(ChatRoomRichMsg.class).where(WhereBuilder.b("toUid", "=", groupid).and("chatType", "=", 1)).orderBy("msgTime"));
				// With no list returned the cache stays empty, and the next call queries again.
				if (chatRoomRichMsglist!=null) {
					chats.addAll(chatRoomRichMsglist);
				}
			} catch (DbException e) {
				// A database error is only logged; the cache stays empty, so the next call retries
				// the load.
				LogUtils.e("加载本地会话缓存失败！",e);
			}
		}
	}
	
	/**
	 * 加载 单聊本地会话缓存
	 * @param uid
	 */
	public void loadPersonChatDiscCache(Long uid)
	{
		Long selfuid = UserCenter.getInstance().getUserid();
		// Same load-once rule as the group version: the database is read only while this user's
		// cache is empty.
		Vector<ChatRoomRichMsg> chats = EbCache.getInstance().getChatCache().getChatMsgs(uid);
		
		if(chats.size()==0)
		{
			//优先从本地数据库加载聊天记录
			DbUtils db =  DbUtils.create(EbCache.getInstance().getContext(),"entboostDB"+selfuid);
			try {
				// Matches chatType 0 rows in either direction between this user and uid; for self
				// 1 and uid 2, rows sent 2 to 1 and 1 to 2 both load, merged in msgTime order.
				List<ChatRoomRichMsg> chatRoomRichMsglist = db.findAll(Selector.from(ChatRoomRichMsg.class).where(WhereBuilder.b("sender", "=", uid).and("toUid", "=", selfuid).and("chatType", "=",0)).or(WhereBuilder.b("toUid", "=", uid).and("sender", "=", selfuid).and("chatType", "=",0)).orderBy("msgTime"));
				if (chatRoomRichMsglist!=null) {
					chats.addAll(chatRoomRichMsglist);
				}
			} catch (DbException e) {
				LogUtils.e("加载本地会话缓存失败！",e);
			}
		}
	}
	
	/**
	 * Returns only what the chat cache holds; nothing is read from the database here, so call a
	 * load...DiscCache method first to include stored history.
	 */
	public Vector<ChatRoomRichMsg> getChatMsgs(Long to)
	{
		return getChatCache().getChatMsgs(to);
	}
	
	/**
	 * Overloads taking a Long id go through sendMsg, those taking an account through
	 * sendUserMessage; chatType 0 marks one-to-one and 1 marks group, and sendMsg uses it to pick
	 * callUser or callGroup and the news type.
	 */
	public void sendPic(Long sTo, String pic)
	{
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg(sTo);
		pRichMsg.setPicPath(pic);
		pRichMsg.setChatType(0);
		sendMsg(sTo, pRichMsg);
		
		
	}
	
	/**
	 * Built with no recipient, because the account is resolved to a uid only inside
	 * sendUserMessage.
	 */
	public void sendPic(String account, String pic)
	{
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg();
		pRichMsg.setPicPath(pic);
		pRichMsg.setChatType(0);
		sendUserMessage(account,pRichMsg);
	}
	
	public void sendVoice(Long sTo, String voice)
	{
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg(sTo);
		pRichMsg.setChatType(0);
		pRichMsg.setVoicePath(voice);
		sendMsg(sTo,pRichMsg);
		
	}
	
	public void sendVoice(String account, String voice)
	{
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg();
		pRichMsg.setChatType(0);
		pRichMsg.setVoicePath(voice);
		sendUserMessage(account,pRichMsg);
	}
	
	public void sendText(Long sTo, String text)
	{
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg(sTo);
		pRichMsg.setText(text);
		pRichMsg.setChatType(0);
		sendMsg(sTo, pRichMsg);
		
	}
	
	public void sendText(String account, String text)
	{
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg();
		pRichMsg.setText(text);
		pRichMsg.setChatType(0);
		sendUserMessage(account,pRichMsg);
	}
	
	/**
	 * Group sends set chatType 1, so sendMsg passes a null receiver to the chat manager and falls
	 * back to callGroup when no chat exists.
	 */
	public void sendGroupPic(Long sTo,String pic)
	{
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg(sTo);
		pRichMsg.setPicPath(pic);
		pRichMsg.setChatType(1);
		sendMsg(sTo, pRichMsg);
	}
	
	public void sendGroupVoice(Long sTo,String voice)
	{
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg(sTo);
		pRichMsg.setChatType(1);
		pRichMsg.setVoicePath(voice);
		sendMsg(sTo,pRichMsg);
	}
	
	public void sendGroupText(Long sTo,String text)
	{
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg(sTo);
		pRichMsg.setText(text);
		pRichMsg.setChatType(1);
		sendMsg(sTo,pRichMsg);
	}
	
	/**
	 * Resolves an account to a uid, from the contact cache when it already has one, otherwise from
	 * the server, which then caches the uid.
	 */
	public void queryContact(final String account,final QueryContactListener listener)
	{
		Long olduid = EbCache.getInstance().getSysDataCache().getContactUid(account);
		// With a null listener the cache hit is skipped and a server query runs anyway, which
		// still refreshes the cached uid.
		if(olduid!=null&&listener!=null)
		{
			listener.onQuerySuccess(olduid);
			return;
		}
		l_query_userUMServer(account, new EBCallBack() {
			
			@Override
			public void success(Response res) {
				// Caching the uid under the account lets the next query return without a round
				// trip.
				Long uid = (Long)CallBackUtils.getPvValue(res, "uid");
				EbCache.getInstance().getSysDataCache().setContactInfoUid(account, uid);
				if(listener!=null)
				{
					listener.onQuerySuccess(uid);
				}
			}
			
			@Override
			public void failure(Response res) {
				// An offline user still counts as found, since the offline response carries the
				// uid; unlike the success path, this uid is not written to the contact cache.
				if(res.getCode()==EB_STATE_CODE.EB_STATE_USER_OFFLINE.getValue())
				{
					Long uid = (Long)CallBackUtils.getPvValue(res, "uid");
					if(listener!=null)
					{
						listener.onQuerySuccess(uid);
					}
				}else{
					if(listener!=null)
					{
						listener.onFailure(EB_STATE_CODE.getMessage(res.getCode()));
					}
				}
			}
			
			@Override
			public void overTime() {
				if(listener!=null)
				{
					listener.onFailure(EB_STATE_CODE.EB_STATE_OVERTIME.getMessage());
				}
			}

			@Override
			public void sendFailure() {
				if(listener!=null)
				{
					listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
				}
			}
			
		});
	}
	
	/**
	 * Sends to an account: straight out when a ready call exists, otherwise by calling the account
	 * and queuing the message once the call alerts.
	 */
	private void sendUserMessage(final String account, final ChatRoomRichMsg pRichMsg)
	{
		ChatCache chatCache = getChatCache();
		CallInfo call = getChatCache().getCallInfo(account);
		// All three must be present; a CallInfo without a call id or chat is still being set up
		// and takes the call path below.
		if(call!=null&&call.getCallid()!=null&&call.getChatInfo()!=null)
		{
			// The recipient comes from the call, since account messages are built without one.
			pRichMsg.setToUid(call.getCallTo());
			chatCache.addChatMsgs(call.getCallTo(), pRichMsg);

			DynamicNews news = new DynamicNews(call.getCallTo());
			news.init(EbCache.getInstance().getSysDataCache().getName(call.getCallTo()), pRichMsg.getTipHtml(), pRichMsg.getMsgTime(),0);
			EbCache.getInstance().getSysDataCache().addDynamicNews(news);
			// Sent through the manager of the call's chat server, using the chat id stored on the
			// call's ChatInfo.
			getEBServiceCache().getEBChatManager(call.getChatInfo().getCm_server()).send(UserCenter.getInstance().getUserid(), call.getCallTo(), 0, call.getChatInfo().getChatId(), pRichMsg.getFormatSend(),pRichMsg);
		}else{
			CallUserListener callUserListener = new CallUserListener() {
				
				@Override
				public void onFailure(String errMsg) {
					// Status 3 marks the failure; before onCallAlerting the message is in neither
					// the chat cache nor the send queue.
					pRichMsg.setStatus(3);
				}
				
				@Override
				public void onCallAlerting(Long uid, Long callid) {
					// Only alerting gives a uid, so the message is cached, shown in the news list
					// and queued here; sendMsgs flushes this queue when enterChat's chat enter
					// succeeds for uid.
					pRichMsg.setToUid(uid);
					getChatCache().addChatMsgs(uid, pRichMsg);
					
					DynamicNews news = new DynamicNews(uid);
					news.init(EbCache.getInstance().getSysDataCache().getName(uid), pRichMsg.getTipHtml(), pRichMsg.getMsgTime(),0);
					EbCache.getInstance().getSysDataCache().addDynamicNews(news);
					getChatCache().addSendChatMsgsCache(uid, pRichMsg);
				}
				
				@Override
				public void onCalling() {
					
				}

			};

			callUser(account, callUserListener);
		}
	}
	
	/**
	 * The message is cached and added to the news list before anything else, so it shows locally
	 * whether it is sent now or only after a call sets up a chat.
	 */
	private void sendMsg(final Long sTo, final ChatRoomRichMsg pRichMsg)
	{
		ChatCache chatCache = getChatCache();
		ChatInfo chatInfo = chatCache.getChatInfo(sTo);
		chatCache.addChatMsgs(sTo, pRichMsg);
		DynamicNews news = new DynamicNews(sTo);
		// News type follows chatType: 1 gives 1, any other value gives 0.
		int type =0;
		if (pRichMsg.getChatType()==1) {
			type = 1;
		}
		news.init(EbCache.getInstance().getSysDataCache().getName(sTo), pRichMsg.getTipHtml(), pRichMsg.getMsgTime(),type);
		EbCache.getInstance().getSysDataCache().addDynamicNews(news);
		if(chatInfo==null)
		{
			// Queued before the call is placed so it is waiting when the chat is entered and the
			// queue flushed.
			chatCache.addSendChatMsgsCache(sTo, pRichMsg);
			CallUserListener callUserListener = new CallUserListener() {
				
				@Override
				public void onFailure(String errMsg) {
					pRichMsg.setStatus(3);
				}
				
				@Override
				public void onCallAlerting(Long uid, Long callid) {
					
				}
				
				@Override
				public void onCalling() {
					
				}

			};
			
			if(pRichMsg.getChatType()==0)
			{
				callUser(sTo, callUserListener);
			}else{
				callGroup(sTo, callUserListener);
			}
			
		}else{
			if(pRichMsg.getChatType()==0)
			{
				getEBServiceCache().getEBChatManager(chatInfo.getCm_server()).send(UserCenter.getInstance().getUserid(), sTo, 0, chatInfo.getChatId(), pRichMsg.getFormatSend(),pRichMsg);
			}else{
				// Group sends pass a null receiver and rely on the chat id.
				getEBServiceCache().getEBChatManager(chatInfo.getCm_server()).send(UserCenter.getInstance().getUserid(), null, 0, chatInfo.getChatId(), pRichMsg.getFormatSend(),pRichMsg);
			}
		}

	}
	
	/**
	 * Flushes a group's queued messages over the chat just entered, in queue order with a null
	 * receiver like a live group send, then empties the queue.
	 */
	private void sendGroupMsgs(Long to_uid,String cm_server, Long cm_id)
	{
		// 发送缓存里的记录		
		List<ChatRoomRichMsg> msgs = EbCache.getInstance().getChatCache().getSendChatMsgsCache(to_uid);
		if(msgs!=null)
		{
			// Locking the list keeps any code that locks the same list from changing it while it
			// is walked; clearing after the loop makes each flush send every queued message once.
			synchronized(msgs)
			{
				for (ChatRoomRichMsg msg : msgs) {
					EbCache.getInstance()
							.getEbServiceCache()
							.getEBChatManager(cm_server)
							.send(EbCache.getInstance().getSysDataCache().getUser().getUid(), null, 0, cm_id,
									msg.getFormatSend(), msg);
				}
				msgs.clear();
			}
		}
	}
	
	
	/**
	 * 进入群组对话
	 * @param um_server
	 * @param callid
	 * @param um_key
	 * @param dep_code
	 */
	private void enterGroupChat(String um_server,Long callid,String um_key, final Long dep_code)
	{
		// Enters the group call in two steps: eb_c_enter on the user manager server returns the
		// chat server, id and key, then eb_cm_enter joins that chat, and only its success flushes
		// the group queue.
		final AccountInfo user = EbCache.getInstance().getSysDataCache().getUser();
		// The call id is stored first so removeCallByCallid in the failure callbacks can find this
		// call.
		EbCache.getInstance().getChatCache().setCallId(dep_code, callid);
		EbCache.getInstance()
				.getEbServiceCache().getEBUserManager(um_server).eb_c_enter(user.getUid(), callid, dep_code, um_key, new EBCallBack() {
					@Override
					public void success(Response res) {
						final String cm_server = (String) CallBackUtils.getPvValue(res, "cm-server");
						final Long cm_id = (Long) CallBackUtils.getPvValue(res, "cm-id");
						final String cm_key = (String) CallBackUtils.getPvValue(res, "cm-key");
						ChatInfo chat = new ChatInfo();
						chat.setChatId(cm_id);
						chat.setCm_server(cm_server);
						chat.setChatkey(cm_key);
						// Once this ChatInfo is cached, sendMsg to the group sends directly
						// instead of queuing, even before eb_cm_enter replies.
						EbCache.getInstance().getChatCache().addChatInfo(dep_code, chat);
						EbCache.getInstance()
								.getEbServiceCache().getEBChatManager(cm_server).eb_cm_enter(user.getLogon_type(), user.getUid(), dep_code, null, callid, cm_id, cm_key, new EBCallBack() {
									@Override
									public void success(Response res) {
										sendGroupMsgs(dep_code, cm_server, cm_id);
									}
								});
						
						// Handler message 10 is posted once the chat is cached, without waiting
						// for eb_cm_enter; obj stays unset here, unlike in enterChat.
						Message m = new Message();
						m.what = 10;
						EbCache.getInstance().getHandler().sendMessage(m);
					}

					// Without a chat the group call is dropped, so the next callGroup places it
					// again. Queued group messages stay and go out once a chat is entered.
					@Override
					public void failure(Response res) {
						EbCache.getInstance().getChatCache().removeCallByCallid(callid);
					}

					@Override
					public void overTime() {
						EbCache.getInstance().getChatCache().removeCallByCallid(callid);
					}

					@Override
					public void sendFailure() {
						EbCache.getInstance().getChatCache().removeCallByCallid(callid);
					}
				});
	}
	
	/**
	 * Places a group call unless one is already cached. The listener must be non-null: the checks
	 * and onCalling call it directly.
	 */
	public void callGroup(final Long groupid,final CallUserListener listener)
	{
		final AccountInfo user = UserCenter.getInstance().getUser();
		if (groupid == null)
		{
			listener.onFailure("呼叫用户时，呼叫群组号码不能为空！");
			return;
		}
		
		if (user == null)
		{
			listener.onFailure("呼叫群组时，必须先登录！");
			return;
		}
		
		GroupInfo groupInfo = EbCache.getInstance().getSysDataCache().getGroupInfo(groupid);
		// Only ownType 0 lets the call go ahead; any other value fails with the not-a-member
		// message.
		if(groupInfo.getOwnType()==0)
		{
			final ChatCache chatCache = getChatCache();
			CallInfo callinfo = chatCache.getCallInfo(groupid);
			// An existing CallInfo, pending or active, makes this a no-op with no listener
			// callback.
			if(callinfo==null)
			{
				listener.onCalling();
				
				// Looks up the group's user manager server and key, calls with the group id as
				// target and no user id, then records the call and enters the group chat.
				l_query_depUMServer(groupid, new EBCallBack() {
					
					@Override
					public void success(Response res) {
						final String umServer = (String) CallBackUtils.getPvValue(res, "um-server");
						final String um_key = (String) CallBackUtils.getPvValue(res, "um-key");
						getEBServiceCache().getEBUserManager(umServer).eb_c_call(user.getUid(), null, groupid, null, null, 0, new EBCallBack() {
							@Override
							public void success(Response res) {
								Long callid = (Long) CallBackUtils.getPvValue(res, "call-id");
								// Recording the call makes a repeated callGroup find it and stop,
								// and keeps the server it was placed on.
								chatCache.addGroupCall(groupid);
								chatCache.setCallUmServer(groupid, umServer);
								enterGroupChat(umServer, callid, um_key, groupid);
							}

							@Override
							public void failure(Response res) {
								if(listener!=null)
								{
									listener.onFailure(EB_STATE_CODE.getMessage(res.getCode()));
								}
							}

							@Override
							public void overTime() {
								if(listener!=null)
								{
									listener.onFailure(EB_STATE_CODE.EB_STATE_OVERTIME.getMessage());
								}
							}
						});
						
					}
					
					@Override
					public void failure(Response res) {
						if(listener!=null)
						{
							listener.onFailure(EB_STATE_CODE.getMessage(res.getCode()));
						}
					}
					
					@Override
					public void overTime() {
						if(listener!=null)
						{
							listener.onFailure(EB_STATE_CODE.EB_STATE_OVERTIME.getMessage());
						}
					}
				});
			}
		}else{
			listener.onFailure("不是该群组成员，不能发起会话！");
		}
	}
	
	
	
	/**
	 * Checks in order that uid is set, the user is logged in and uid is not the user's own, then
	 * records a CallInfo with the target's user manager server, taken from the member cache or
	 * from a server lookup, and hands over to the private callUser.
	 */
	public void callUser(Long uid,final CallUserListener listener)
	{

		final AccountInfo user = UserCenter.getInstance().getUser();
		if (uid == null) {

			if(listener!=null)
			{
				listener.onFailure("呼叫用户时，呼叫用户编号不能为空！");
			}
			return;
		}
		
		if (user == null) {

			if(listener!=null)
			{
				listener.onFailure("呼叫用户时，必须先登录！");
			}
			return;
		}
		
		// Subtracting unboxes both values, so equal ids compare numerically, not by reference; uid
		// 42 against own uid 42 gives 0 and is refused.
		if (uid-user.getUid()==0) {

			if(listener!=null)
			{
				listener.onFailure("不能呼叫用户自己！");
			}
			return;
		}
		
		String umServer = null;
		CallInfo call = getChatCache().getCallInfo(uid);
		// Any existing CallInfo, even one still without a call id, ends the request with no
		// listener callback.
		if (call != null) {
			return;
		}

		MemberInfo member = EbCache.getInstance().getSysDataCache().getMember(uid);
		if (member != null) {
			umServer = member.getUm_server();
			// A CallInfo is added only when the member has a server; otherwise umServer stays null
			// and the lookup below runs.
			if (uid != null && umServer != null) {
				CallInfo callinfo = new CallInfo();
				callinfo.setCallTo(uid);
				callinfo.setUmServer(umServer);
				getChatCache().addUserCall(callinfo);
			}
		}

		if (uid != null && umServer != null) {
			callUser(uid, umServer, listener);
		} else {

			// The uid goes to the same lookup used for accounts, as its decimal string.
			l_query_userUMServer(String.valueOf(uid), new EBCallBack() {

				@Override
				public void success(Response res) {
					Long uid = (Long) CallBackUtils.getPvValue(res, "uid");
					String umServer = (String) CallBackUtils.getPvValue(res, "um-server");
					// The online flag recorded here is read by enterChat, which passes an offline
					// peer to eb_cm_enter.
					getChatCache().chatUserOnLine(uid);
					CallInfo callinfo = new CallInfo();
					callinfo.setCallTo(uid);
					callinfo.setUmServer(umServer);
					getChatCache().addUserCall(callinfo);
					callUser(uid, umServer, listener);
				}

				@Override
				public void failure(Response res) {
					// An offline user is still called, using the uid and server from the failure
					// response, and is marked offline.
					if (res.getCode() == EB_STATE_CODE.EB_STATE_USER_OFFLINE.getValue()) {
						Long uid = (Long) CallBackUtils.getPvValue(res, "uid");
						String umServer = (String) CallBackUtils.getPvValue(res, "um-server");
						getChatCache().chatUserOffLine(uid);
						CallInfo callinfo = new CallInfo();
						callinfo.setCallTo(uid);
						callinfo.setUmServer(umServer);
						getChatCache().addUserCall(callinfo);
						callUser(uid, umServer, listener);
					} else {
						if (listener != null) {
							listener.onFailure(EB_STATE_CODE.getMessage(res.getCode()));
						}
					}
				}

				@Override
				public void overTime() {
					if (listener != null) {
						listener.onFailure(EB_STATE_CODE.EB_STATE_OVERTIME.getMessage());
					}
				}

				@Override
				public void sendFailure() {
					if (listener != null) {
						listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
					}
				}

			});
		}
	}
	
	
	/**
	 * Obtains a call id for a CallInfo already in the cache; with none cached it does nothing and
	 * reports nothing, so callers must add one first. A CallInfo that already has a call id
	 * reports alerting at once.
	 */
	private void callUser(final Long uid, String umServer, final CallUserListener listener) {

		final AccountInfo user = UserCenter.getInstance().getUser();
		
		final CallInfo call = getChatCache().getCallInfo(uid);
		if (call != null) {
			if (call.getCallid() != null) {
				if (listener != null) {
					listener.onCallAlerting(uid, call.getCallid());
				}
			} else {
				getEBServiceCache().getEBUserManager(umServer).eb_c_call(user.getUid(), uid, null, null, null, 0, new EBCallBack() {

					@Override
					public void success(Response res) {
						Long callid = (Long) CallBackUtils.getPvValue(res, "call-id");
						// Looked up again because the CallInfo may have been removed while the
						// request was pending; if it is gone the listener gets the overtime
						// message.
						CallInfo call = getChatCache().getCallInfo(uid);
						if (call == null) {
							if (listener != null) {
								listener.onFailure(EB_STATE_CODE.EB_STATE_OVERTIME.getMessage());
							}
							return;
						}
						call.setCallid(callid);
						if (listener != null) {
							listener.onCallAlerting(uid, callid);
						}
					}

					@Override
					public void failure(Response res) {
						// Every failure removes the CallInfo, so a later callUser starts over
						// instead of stopping at the existing-call check.
						getChatCache().removeCall(uid);
						if (listener != null) {
							listener.onFailure(EB_STATE_CODE.getMessage(res.getCode()));
						}
					}

					@Override
					public void overTime() {
						getChatCache().removeCall(uid);
						if (listener != null) {
							listener.onFailure(EB_STATE_CODE.EB_STATE_OVERTIME.getMessage());
						}
					}

					@Override
					public void sendFailure() {
						getChatCache().removeCall(uid);
						if (listener != null) {
							listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
						}
					}
				});
			}
		}
	}
	
	/**
	 * Same checks and flow as the uid version, keyed by account; each CallInfo it records also
	 * stores the account beside the uid.
	 */
	public void callUser(String account,final CallUserListener listener)
	{

		final AccountInfo user = UserCenter.getInstance().getUser();
		if (account == null) {

			if(listener!=null)
			{
				listener.onFailure("呼叫用户时，呼叫用户帐号不能为空！");
			}
			return;
		}
		
		if (user == null) {

			if(listener!=null)
			{
				listener.onFailure("呼叫用户时，必须先登录！");
			}
			return;
		}
		
		// StringUtils.equals treats two nulls as equal and one null as unequal, so no null check
		// is needed on the logged-in account.
		if (StringUtils.equals(account, user.getAccount())) {

			if(listener!=null)
			{
				listener.onFailure("不能呼叫用户自己！");
			}
			return;
		}
		
		Long uid = null;
		String umServer = null;
		CallInfo call = getChatCache().getCallInfo(account);
		if (call != null) {
			return;
		}

		MemberInfo member = EbCache.getInstance().getSysDataCache().getMemberByAccount(account);
		if (member != null) {
			uid = member.getEmp_uid();
			umServer = member.getUm_server();
			if (uid != null && umServer != null) {
				CallInfo callinfo = new CallInfo();
				callinfo.setCallTo_account(account);
				callinfo.setCallTo(uid);
				callinfo.setUmServer(umServer);
				// onCalling is reported before the call proceeds on both the member-cache path and
				// the lookup path, so the listener must be non-null here.
				listener.onCalling();
				getChatCache().addUserCall(callinfo);
			}
		}

		if (uid != null && umServer != null) {
			callUser(uid, umServer, listener);
		} else {
			listener.onCalling();
			l_query_userUMServer(account, new EBCallBack() {

				@Override
				public void success(Response res) {
					Long uid = (Long) CallBackUtils.getPvValue(res, "uid");
					String umServer = (String) CallBackUtils.getPvValue(res, "um-server");
					getChatCache().chatUserOnLine(uid);
					CallInfo callinfo = new CallInfo();
					callinfo.setCallTo_account(account);
					callinfo.setCallTo(uid);
					callinfo.setUmServer(umServer);
					getChatCache().addUserCall(callinfo);
					callUser(uid, umServer, listener);
				}

				@Override
				public void failure(Response res) {
					if (res.getCode() == EB_STATE_CODE.EB_STATE_USER_OFFLINE.getValue()) {
						Long uid = (Long) CallBackUtils.getPvValue(res, "uid");
						String umServer = (String) CallBackUtils.getPvValue(res, "um-server");
						getChatCache().chatUserOffLine(uid);
						CallInfo callinfo = new CallInfo();
						callinfo.setCallTo_account(account);
						callinfo.setCallTo(uid);
						callinfo.setUmServer(umServer);
						getChatCache().addUserCall(callinfo);
						callUser(uid, umServer, listener);
					} else {
						if (listener != null) {
							listener.onFailure(EB_STATE_CODE.getMessage(res.getCode()));
						}
					}
				}

				@Override
				public void overTime() {
					if (listener != null) {
						listener.onFailure(EB_STATE_CODE.EB_STATE_OVERTIME.getMessage());
					}
				}

				@Override
				public void sendFailure() {
					if (listener != null) {
						listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
					}
				}

			});
		}
	}
	
	public void acceptFile(Long sCallId,Long sMsgId)
	{
		// The chat is found by its chat id; with no cached chat, nothing is sent. acceptFile sends
		// ack code 3 and rejectFile code 2.
		ChatInfo chat = getChatCache().getChatInfoFromChatId(sCallId);
		if (chat!=null) {
			getEBServiceCache().getEBChatManager(chat.getCm_server()).eb_cm_mack(UserCenter.getInstance().getUserid(), sCallId, null, sMsgId, 3, null);
		}
	}

	public void rejectFile(Long sCallId,Long sMsgId)
	{
		ChatInfo chat = getChatCache().getChatInfoFromChatId(sCallId);
		if (chat!=null) {
			getEBServiceCache().getEBChatManager(chat.getCm_server()).eb_cm_mack(UserCenter.getInstance().getUserid(), sCallId, null, sMsgId, 2, null);
		}
		
	}

	public void call2Group(String sCallId,String sToAccount,String sMemberCode)
	{
		
	}

	/**
	 * Hangs up only a call that has a call id; a CallInfo still waiting for one stays in the
	 * cache. Hang-up type 1 is used here, against 0 in callExit, and the CallInfo is removed right
	 * after the request without waiting for a reply.
	 */
	public void callHangup(Long to)
	{

		AccountInfo user = UserCenter.getInstance().getUser();
		if(to==null)
		{
			Log.err("挂断会话时，呼叫编号不能为空！");
			return;
		}
		
		if (user==null) {
			Log.err("挂断会话时，必须先登录！");
			return ;
		}
		ChatCache chatCache = getChatCache();
		CallInfo call = chatCache.getCallInfo(to);
		if (call!=null&&call.getCallid()!=null) {
			getEBServiceCache().getEBUserManager(call.getUmServer()).eb_c_hangup(user.getUid(), 1, call.getCallid(), null);
			chatCache.removeCall(to);
		}
	}
	

	public void callHangup(String account)
	{

		AccountInfo user = UserCenter.getInstance().getUser();
		if(account==null)
		{
			Log.err("挂断会话时，呼叫帐号不能为空！");
			return;
		}
		
		if (user==null) {
			Log.err("挂断会话时，必须先登录！");
			return ;
		}
		ChatCache chatCache = getChatCache();
		CallInfo call = chatCache.getCallInfo(account);
		if (call!=null&&call.getCallid()!=null) {
			getEBServiceCache().getEBUserManager(call.getUmServer()).eb_c_hangup(user.getUid(), 1, call.getCallid(), null);
			// The call cache is keyed by id, so removal uses the call's target uid, not the
			// account.
			chatCache.removeCall(call.getCallTo());
		}
	}

	public void callExit(Long to)
	{
		AccountInfo user = UserCenter.getInstance().getUser();
		if(to==null)
		{
			Log.err("退出会话时，呼叫编号不能为空！");
			return;
		}
		
		if (user==null) {
			Log.err("退出会话时，必须先登录！");
			return ;
		}
		ChatCache chatCache = getChatCache();
		CallInfo call = chatCache.getCallInfo(to);
		// Unlike callHangup, this also requires a stored user manager server before sending.
		if (call!=null&&call.getCallid()!=null&&call.getUmServer()!=null) {
			getEBServiceCache().getEBUserManager(call.getUmServer()).eb_c_hangup(user.getUid(), 0, call.getCallid(), null);
			chatCache.removeCall(to);
		}
	}
	
	public void sendFile(String sCallId,String sFilePath,String sTo,boolean bPrivate)
	{
		
	}

	
	/**
	 * The file is named by the start time in milliseconds plus .wav, so a start at millisecond
	 * 123456 writes 123456.wav in the chat voice directory; the caller stops the returned
	 * recorder.
	 */
	public ExtAudioRecorder startRecording()
	{
		ExtAudioRecorder ar = ExtAudioRecorder.getInstanse(false);
        ar.recordChat(FileCacheUtils.getChatVoicePath(), System.currentTimeMillis()+".wav");
        return ar;
	}
	
	@SuppressLint("Wakelock")
	public RecordHelper startRecording(Context context)
	{
		// Returns the started helper; its screen-dim wake lock is released only when the helper
		// reports a state other than playing or recording.
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		//获得一个私有的全唯一的LOCK_TAG的wake lock
		//参数解释:电源锁级别; lock标签名
        final PowerManager.WakeLock mWakeLock =pm.newWakeLock(
        		PowerManager.SCREEN_DIM_WAKE_LOCK,//级别--保持CPU运转，屏幕可能变暗但不关闭
        		"SoundRecorder");
		RecordHelper mRecorder = new RecordHelper();
		//录音或播放期间持有唤醒锁，其余状态释放
		mRecorder.setOnStateChangedListener(new RecordHelper.OnStateChangedListener() {
            public void onStateChanged(int state) {
                // The wake lock is held while recording or playing and released in every other state.
                if (state == RecordHelper.PLAYING_STATE || state == RecordHelper.RECORDING_STATE) {
                    mWakeLock.acquire();
                } else {
                    // Releasing a reference-counted wake lock that is not held throws, so the
                    // isHeld check keeps repeated idle states safe.
                    if (mWakeLock.isHeld()) mWakeLock.release();
                }
            }
            public void onError(int error) {
            };
        });
		
		mRecorder.startRecording(context);
		return mRecorder;
	}

	/**
	 * Enters the call and then its chat, storing the ChatInfo under the group code or the peer id
	 * and flushing the matching send queue once the chat enter succeeds.
	 */
	public void enterChat(final String um_server,final Long callid,final String um_key, final Long toId, final Long dep_code)
	{
		final AccountInfo user = EbCache.getInstance().getSysDataCache().getUser();
		EbCache.getInstance()
		.getEbServiceCache().getEBUserManager(um_server).eb_c_enter(user.getUid(), callid, dep_code, um_key, new EBCallBack() {
			@Override
			public void success(Response res) {
				final String cm_server = (String) CallBackUtils.getPvValue(res, "cm-server");
				final Long cm_id = (Long) CallBackUtils.getPvValue(res, "cm-id");
				final String cm_key = (String) CallBackUtils.getPvValue(res, "cm-key");
				ChatInfo chat = new ChatInfo();
				chat.setChatId(cm_id);
				chat.setCm_server(cm_server);
				chat.setChatkey(cm_key);
				Long offuser = null;
				// A positive dep_code wins: dep_code 12 stores under 12 whatever toId is, while
				// dep_code 0 or null with toId 7 stores under 7.
				if (dep_code!=null&&dep_code>0) {
					EbCache.getInstance().getChatCache().addChatInfo(dep_code, chat);
				}else if(toId!=null){
					EbCache.getInstance().getChatCache().addChatInfo(toId, chat);
					// An offline peer is passed to eb_cm_enter; for an online peer or a group
					// offuser stays null.
					if(!EbCache.getInstance().getChatCache().getChatUserState(toId))
					{
						offuser = toId;
					}
				}

				EbCache.getInstance()
						.getEbServiceCache().getEBChatManager(cm_server).eb_cm_enter(user.getLogon_type(), user.getUid(), dep_code, offuser, callid, cm_id, cm_key, new EBCallBack() {
							@Override
							public void success(Response res) {
								//群聊
								if (dep_code!=null&&dep_code>0) {
									sendMsgs(dep_code, cm_server, cm_id);
								}else if(toId!=null){//单聊
									sendMsgs(toId, cm_server, cm_id);
								}
							}
						});
				
				// Handler message 10 carries toId, which is null when only a group code was given.
				Message m = new Message();
				m.what = 10;
				m.obj = toId;
				EbCache.getInstance().getHandler().sendMessage(m);
			}
		});
	}
	
	/**
	 * Flushes the queued messages for to_uid with to_uid as receiver, then empties the queue; the
	 * list lock works as in sendGroupMsgs.
	 */
	private void sendMsgs(Long to_uid,String cm_server, Long cm_id)
	{

		// 发送缓存里的记录
		List<ChatRoomRichMsg> msgs = EbCache.getInstance().getChatCache().getSendChatMsgsCache(to_uid);
		if(msgs!=null)
		{
			synchronized(msgs)
			{
				for (ChatRoomRichMsg msg : msgs) {
					EbCache.getInstance().getEbServiceCache().getEBChatManager(cm_server).send(EbCache.getInstance().getSysDataCache().getUser().getUid(), to_uid, 0, cm_id, msg.getFormatSend(), msg);
				}
				msgs.clear();
			}
		}
	
	}
	
	public void callAnswer(final Long sCallId, boolean bAccept, final Long to, final Long groupid)
	{
		// Ack type 1 accepts and 2 declines.
		int ack_type = 2;
		if (bAccept) {
			ack_type = 1;
		}
		final AccountInfo user = EbCache.getInstance().getSysDataCache().getUser();
		EbCache.getInstance()
				.getEbServiceCache().getEBUserManager(user.getAddress()).eb_c_ack(user.getUid(), sCallId, ack_type, new EBCallBack() {
					@Override
					public void success(Response res) {

						final String um_server = (String) CallBackUtils.getPvValue(res, "um-server");
						final String um_key = (String) CallBackUtils.getPvValue(res, "um-key");
						// The server is recorded under the group id when one is given, otherwise
						// under the peer id.
						if(groupid!=null)
						{
							EbCache.getInstance().getChatCache().setCallUmServer(groupid, um_server);
						}else if(to!=null){
							EbCache.getInstance().getChatCache().setCallUmServer(to, um_server);
						}
						// A blank server in the response falls back to the user's own address for
						// entering the chat.
						if (StringUtils.isBlank(um_server)) 
						{
							enterChat(user.getAddress(),sCallId, um_key, to, groupid);
						}
						else
						{
							enterChat(um_server,sCallId, um_key, to, groupid);
						}
						
					}
				});
	}
	
}
