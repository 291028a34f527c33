/*
 * Holds per-session chat and call state in memory, in concurrent maps keyed by a Long id. For user
 * calls the id is the callTo user, and for group calls it is the dep_code. The CallInfo entries in
 * calls are the hub: chat info, umServer and callid are attached only to an entry that already
 * exists, so addUserCall or addGroupCall must run first, or those setters do nothing. Each id also
 * has two message lists, sendChatMsgsCache and chatMsgs, and chatMsgsTime records the time of the
 * last message added to chatMsgs. Check-then-put steps lock on the map object itself, because
 * ConcurrentHashMap alone does not make the check and the put one atomic step.
 */
package net.galvelix.service.cache;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import net.galvelix.service.entity.CallInfo;
import net.galvelix.service.entity.CardInfo;
import net.galvelix.service.entity.ChatInfo;
import net.galvelix.service.entity.ChatRoomRichMsg;

import org.apache.commons.lang.StringUtils;

public class ChatCache {
	private Map<Long, Vector<ChatRoomRichMsg>> sendChatMsgsCache;
	private Map<Long,Vector<ChatRoomRichMsg>> chatMsgs;
	private Map<Long,Long> chatMsgsTime;
	private Map<Long,Boolean> chatUserStates;
	private Map<Long,CallInfo> calls;
	/**
	 * This is a plain Vector guarded by locking on itself in addCallCard. getCallCards returns the
	 * live list, not a copy.
	 */
	private Vector<CardInfo> callCards=new Vector<CardInfo>();
	
	public ChatCache() {
		sendChatMsgsCache=new ConcurrentHashMap<Long,Vector<ChatRoomRichMsg>>();
		chatMsgs=new ConcurrentHashMap<Long,Vector<ChatRoomRichMsg>>();
		chatMsgsTime=new ConcurrentHashMap<Long,Long>();
		chatUserStates=new ConcurrentHashMap<Long,Boolean>();
		calls=new ConcurrentHashMap<Long, CallInfo>();
	}
	
	
	public Vector<CardInfo> getCallCards() {
		return callCards;
	}
	/**
	 * A card that matches an existing one on either to or call_id only updates that card's type,
	 * and the new card is dropped. Example: an existing card has to=5 and call_id=9, and the new
	 * card has to=7 and call_id=9; the existing type is replaced and nothing is added.
	 */
	public void addCallCard(CardInfo card) {
		synchronized(callCards){
		for(CardInfo c:callCards){
			if(c.getTo()-card.getTo()==0||c.getCall_id()-card.getCall_id()==0){
				c.setType(card.getType());
				return;
			}
		}
		callCards.add(card);
		}
	}


	/**
	 * Check-then-put under the calls lock, so an existing entry, with whatever is attached to it,
	 * is never replaced. Repeating the call for the same id does nothing, even with a different
	 * callid.
	 */
	public void addUserCall(Long id, Long callid) {
		synchronized(calls){
			if(!calls.containsKey(id)){
				CallInfo call = new CallInfo();
				call.setCallTo(id);
				call.setCallid(callid);
				calls.put(id,call);
			}
		}
	}
	public void addUserCall(Long id) {
		synchronized(calls){
			if(!calls.containsKey(id)){
				CallInfo call = new CallInfo();
				call.setCallTo(id);
				calls.put(id,call);
			}
		}
	}


	/**
	 * Unlike the other add methods, this one overwrites any entry for the same callTo, and it
	 * takes no lock.
	 */
	public void addUserCall(CallInfo callinfo) {
		calls.put(callinfo.getCallTo(), callinfo);
	}
	/**
	 * Group entries share the calls map with user entries and keep the key in dep_code, so a group
	 * id and a user id of equal value share one slot.
	 */
	public void addGroupCall(Long id,Long callid) {
		synchronized(calls){
			if(!calls.containsKey(id)){
				CallInfo call = new CallInfo();
				call.setDep_code(id);
				call.setCallid(callid);
				calls.put(id,call);
			}
		}
	}
	public void addGroupCall(Long id) {
		synchronized(calls){
			if(!calls.containsKey(id)){
				CallInfo call = new CallInfo();
				call.setDep_code(id);
				calls.put(id,call);
			}
		}
	}


	/**
	 * If no entry exists for the id, the call is silently ignored.
	 */
	public void setCallUmServer(Long id, String umServer) {
		CallInfo call=calls.get(id);
		if(call!=null){
			call.setUmServer(umServer);
		}
	}
	public void setCallId(Long id, Long callid) {
		CallInfo call=calls.get(id);
		if(call!=null){
			call.setCallid(callid);
		}
	}
	/**
	 * This scans every call. If several carry the chat id, the last one visited decides which key
	 * is removed.
	 */
	public void removeCallByChatid(Long id) {
		Long callTo=null;
		for(CallInfo call:calls.values()){
			ChatInfo info=call.getChatInfo();
			if(info!=null){
				if(info.getChatId()-id==0){
					callTo=call.getCallTo();
				}
			}
		}
		if(callTo!=null){
			calls.remove(callTo);
		}
	}
	/**
	 * callTo gives the key, but a positive dep_code overrides it. Example: an entry with callid
	 * 42, callTo null and dep_code 7 is removed under key 7.
	 */
	public void removeCallByCallid(Long id) {
		Long callTo=null;
		for(CallInfo call:calls.values()){
			if(call.getCallid()!=null&&id-call.getCallid()==0){
				if(call.getCallTo()!=null){
				callTo=call.getCallTo();
				}
				if(call.getDep_code()!=null&&call.getDep_code()>0){
				callTo=call.getDep_code();
				}
			}
		}
		if(callTo!=null){
			calls.remove(callTo);
		}
	}
	
	/**
	 * This also drops the id's send list, but its chatMsgs, chatMsgsTime and user state stay.
	 */
	public void removeCall(Long id) {
		this.calls.remove(id);
        this.sendChatMsgsCache.remove(id);
	}
	

	public void addChatInfo(Long id, ChatInfo chatInfo) {
		CallInfo call=calls.get(id);
		if(call!=null){
			call.setChatInfo(chatInfo);
		}
	}


	public CallInfo getCallInfo(Long id) {
		return calls.get(id);
	}
	
	/**
	 * This is a linear scan that returns the first match. StringUtils.equals treats two nulls as
	 * equal, so a null account matches a call whose callTo_account is null.
	 */
	public CallInfo getCallInfo(String account) {
		for(CallInfo call:calls.values()){
			if(StringUtils.equals(account, call.getCallTo_account())){
				return call;
			}
		}
		return null;
	}

	/**
	 * It matches on callid, not on a chat id.
	 */
	public CallInfo getCallFromChatId(Long callId) {
		for(CallInfo call:calls.values()){
			if(call.getCallid()!=null&&call.getCallid()-callId==0){
				return call;
			}
		}
		return null;
	}


	public ChatInfo getChatInfo(Long id) {
		CallInfo call=calls.get(id);
		if(call!=null){
			return call.getChatInfo();
		}
		return null;
	}

	
	/**
	 * The list holds null for every call that has no ChatInfo attached yet.
	 */
	public Vector<ChatInfo> getAllChatInfos(){
		Vector<ChatInfo> chats=new Vector<ChatInfo>();
		for(CallInfo call:calls.values()){
			chats.add(call.getChatInfo());
		}
		return chats;
	}
	
	public ChatInfo getChatInfoFromChatId(Long chatId){
		for(CallInfo call:calls.values()){
			ChatInfo info=call.getChatInfo();
			if(info!=null&&info.getChatId()-chatId==0){
				return info;
			}
		}
		return null;
	}

	/**
	 * An id with no recorded state reads as false.
	 */
	public boolean getChatUserState(Long id) {
		Boolean state=chatUserStates.get(id);
		if(state==null){
			return false;
		}
		return state;
	}
	public void chatUserOnLine(Long id) {
		chatUserStates.put(id, true);
	}


	public void chatUserOffLine(Long id) {
		chatUserStates.put(id, false);
	}
	public void addSendChatMsgsCache(Long to, ChatRoomRichMsg pRichMsg) {
		synchronized (sendChatMsgsCache)
		{
			if (sendChatMsgsCache.get(to)==null)
			{
                sendChatMsgsCache.put(to, new Vector<ChatRoomRichMsg>());
			}
            sendChatMsgsCache.get(to).add(pRichMsg);
		}
	}
	

	public Map<Long, Vector<ChatRoomRichMsg>> getChatMsgs() {
		return chatMsgs;
	}
	/**
	 * Each message overwrites the id's time, whatever its value. EbCache's checker reads
	 * chatMsgsTime to expire chats that have gone quiet.
	 */
	public void addChatMsgs(Long to, ChatRoomRichMsg pRichMsg) {
		synchronized (chatMsgs)
		{
			if (chatMsgs.get(to)==null)
			{
				chatMsgs.put(to, new Vector<ChatRoomRichMsg>());
			}
			chatMsgsTime.put(to, pRichMsg.getMsgTime());
			chatMsgs.get(to).add(pRichMsg);
		}
	}
	

	public Map<Long, Long> getChatMsgsTime() {
		return chatMsgsTime;
	}
	
	/**
	 * A null id gets a fresh, unshared empty list. Any other id gets the live stored list, created
	 * empty if missing, so later additions show up in the returned list.
	 */
	public Vector<ChatRoomRichMsg> getChatMsgs(Long to) {
		if (to==null)
		{
			return new Vector<ChatRoomRichMsg>();
		}
		synchronized(chatMsgs){	
		if (chatMsgs.get(to)==null)
		{
			chatMsgs.put(to, new Vector<ChatRoomRichMsg>());
		}
		}
		return chatMsgs.get(to);
	}
	/**
	 * This returns null when nothing was stored for the id, unlike getChatMsgs.
	 */
	public Vector<ChatRoomRichMsg> getSendChatMsgsCache(Long to) {
        return sendChatMsgsCache.get(to);
	}


	public void removeSendChatMsgsCache(Long to) {
		synchronized (sendChatMsgsCache)
		{
			if (sendChatMsgsCache.get(to)!=null){
                sendChatMsgsCache.remove(to);
			}
		}
	}
}
