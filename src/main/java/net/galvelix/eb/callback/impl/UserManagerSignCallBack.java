/*
 * Turns server responses for a signed-in user into EbCache updates and numbered handler messages,
 * covering call signalling, enterprise, department and member data, pushed system messages and
 * address-book loading. A call offer is auto-accepted, auto-rejected or queued as a call card,
 * based on the caller's account type and the user's setting bits. Later acks and hangups then
 * update or remove the cached call, and an accepted ack enters the chat. Department and member
 * callbacks share three counter fields: counts arrive first, and once every announced department
 * has a matching member list, message 13 delivers all member lists. Contact loading follows the
 * same count-then-items pattern using TempCache and message 22.
 */
package net.galvelix.eb.callback.impl;

import android.os.Message;

import com.lidroid.xutils.util.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galvelix.eb.callback.EBUserManagerSignCallBack;
import net.galvelix.service.api.ChatCenter;
import net.galvelix.service.api.UserCenter;
import net.galvelix.service.cache.ChatCache;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.TempCache;
import net.galvelix.service.constants.EB_ACCOUNT_TYPE;
import net.galvelix.service.constants.EB_MSG_TYPE;
import net.galvelix.service.constants.EB_SETTING_VALUE;
import net.galvelix.service.constants.EB_USER_LINE_STATE;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.CallInfo;
import net.galvelix.service.entity.CardInfo;
import net.galvelix.service.entity.ContactInfo;
import net.galvelix.service.entity.DynamicNews;
import net.galvelix.service.entity.EnterpriseInfo;
import net.galvelix.service.entity.GroupInfo;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.service.entity.Resource;
import net.galvelix.service.entity.SysMessage;
import net.galvelix.sotp.entity.EntityUtils;
import net.galvelix.sotp.entity.Response;
import net.galvelix.utils.CallBackUtils;
import net.galvelix.utils.Log;

/**
 * The counter fields below live across callbacks, so one instance must receive a whole department
 * and member load sequence for the completion check to work.
 */
public class UserManagerSignCallBack implements EBUserManagerSignCallBack {

  @Override
  public void eb_sign_fc_call(Response res) {
    // The offering user's uid from from_uid is kept as to, because every answer and cache entry
    // for this call is keyed by that peer.
    Long call_id = (Long) CallBackUtils.getPvValue(res, "call-id");
    Long to = (Long) CallBackUtils.getPvValue(res, "from_uid");
    Long groupid = (Long) CallBackUtils.getPvValue(res, "dep-code");
    String finfo = (String) CallBackUtils.getPvValue(res, "f-info");
    String account = (String) CallBackUtils.getPvValue(res, "from_account");

    // A non-zero dep-code marks a group call, which is recorded and accepted at once without
    // consulting any setting. A null or 0 code falls through to one-to-one handling.
    if (groupid != null && groupid != 0) {
      EbCache.getInstance().getChatCache().addGroupCall(groupid, call_id);
      ChatCenter.getInstance().callAnswer(call_id, true, to, groupid); // 群会话全部通过
    } else {
      // When from_uid is null or 0, the offer is dropped with no answer and no cache entry.
      if (to != null && to != 0) {
        EbCache.getInstance().getChatCache().addUserCall(to, call_id);

        AccountInfo user = EbCache.getInstance().getSysDataCache().getUser();
        CardInfo cardInfo = new CardInfo(finfo);
        if (cardInfo != null) {
          // In-enterprise callers are always accepted. Out-enterprise, user and visitor callers
          // need both their enable bit and their auto-accept bit in user.getSetting().
          // AUTO_CONTACT_ACCEPT alone accepts a caller of any type. Example: a visitor with
          // ENABLE_VISITOR_CALL set but AUTO_VISITOR_ACCEPT clear fails this test and moves on to
          // the else branch.
          if ((cardInfo.getT() == EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_IN_ENT.ordinal())
              || (cardInfo.getT() == EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_OUT_ENT.ordinal()
                  && (user.getSetting() & EB_SETTING_VALUE.EB_SETTING_ENABLE_OUTENT_CALL.getValue()) == EB_SETTING_VALUE.EB_SETTING_ENABLE_OUTENT_CALL.getValue() && (user
                  .getSetting() & EB_SETTING_VALUE.EB_SETTING_AUTO_OUTENT_ACCEPT.getValue()) == EB_SETTING_VALUE.EB_SETTING_AUTO_OUTENT_ACCEPT.getValue())
              || (cardInfo.getT() == EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_USER.ordinal()
                  && (user.getSetting() & EB_SETTING_VALUE.EB_SETTING_ENABLE_USER_CALL.getValue()) == EB_SETTING_VALUE.EB_SETTING_ENABLE_USER_CALL.getValue() && (user
                  .getSetting() & EB_SETTING_VALUE.EB_SETTING_AUTO_USER_ACCEPT.getValue()) == EB_SETTING_VALUE.EB_SETTING_AUTO_USER_ACCEPT.getValue())
              || (cardInfo.getT() == EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_VISITOR.ordinal()
                  && (user.getSetting() & EB_SETTING_VALUE.EB_SETTING_ENABLE_VISITOR_CALL.getValue()) == EB_SETTING_VALUE.EB_SETTING_ENABLE_VISITOR_CALL.getValue() && (user
                  .getSetting() & EB_SETTING_VALUE.EB_SETTING_AUTO_VISITOR_ACCEPT.getValue()) == EB_SETTING_VALUE.EB_SETTING_AUTO_VISITOR_ACCEPT.getValue())
              || (user.getSetting() & EB_SETTING_VALUE.EB_SETTING_AUTO_CONTACT_ACCEPT.getValue()) == EB_SETTING_VALUE.EB_SETTING_AUTO_CONTACT_ACCEPT
                  .getValue()) {
            ChatCenter.getInstance().callAnswer(call_id, true, to, null);
          } else {
            // A caller is rejected only when its type's enable bit is clear; for example, a
            // user-type caller with ENABLE_USER_CALL clear gets callAnswer false. An enabled
            // caller without auto-accept, and any type not listed, goes to the manual path.
            if ((cardInfo.getT() == EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_OUT_ENT.ordinal() && (user.getSetting() & EB_SETTING_VALUE.EB_SETTING_ENABLE_OUTENT_CALL
                .getValue()) == 0)
                ||
                (cardInfo.getT() == EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_USER.ordinal() && (user.getSetting() & EB_SETTING_VALUE.EB_SETTING_ENABLE_USER_CALL
                    .getValue()) == 0)
                ||
                (cardInfo.getT() == EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_VISITOR.ordinal() && (user.getSetting() & EB_SETTING_VALUE.EB_SETTING_ENABLE_VISITOR_CALL
                    .getValue()) == 0)) {
              ChatCenter.getInstance().callAnswer(call_id, false, to, null);
            } else {
              // On the manual path the offer becomes an unread news item and a stored call card,
              // and message 7 hands the card to the handler so the user can answer later.
              DynamicNews news = new DynamicNews(DynamicNews.SENDERKEY_CALL);
              news.init("会话请求", cardInfo.getNa() + "发来会话请求", System.currentTimeMillis(),
                  2);
              news.noRead();
              EbCache.getInstance().getSysDataCache().addDynamicNews(news);

              // 会话请求列表操作
              cardInfo.setCall_id(call_id);
              // The card keeps the call id, the caller uid, the account and the receive time,
              // which lets a later answer be matched to this exact call.
              cardInfo.setTo(to);
              cardInfo.setAccount(account);
              cardInfo.setTime(System.currentTimeMillis());
              EbCache.getInstance().getChatCache().addCallCard(cardInfo);
              Message m = new Message();
              m.what = 7;
              m.obj = cardInfo;
              EbCache.getInstance().getHandler().sendMessage(m);
            }
          }
        }
      }
    }
  }

  @Override
  public void eb_sign_fc_ack(Response res) {
    // ack-type must be present as an Integer, because unboxing into the int throws
    // NullPointerException when the value is null.
    Long call_id = (Long) CallBackUtils.getPvValue(res, "call-id");
    Long to_uid = (Long) CallBackUtils.getPvValue(res, "from_uid");
    int ack_type = (Integer) CallBackUtils.getPvValue(res, "ack-type");
    String um_key = (String) CallBackUtils.getPvValue(res, "um-key");
    String finfo = (String) CallBackUtils.getPvValue(res, "f-info");
    String account = (String) CallBackUtils.getPvValue(res, "from_account");

    // One card is built before branching so that the reject, timeout and accept cases share it.
    // setCallId always runs first, so for ack types 0, 2 and 4 it is immediately followed by
    // removeCall.
    CardInfo card = new CardInfo(finfo);
    card.setCall_id(call_id);
    card.setTo(to_uid);
    card.setAccount(account);
    EbCache.getInstance().getChatCache().setCallId(to_uid, call_id);

    // Ack codes map as follows: 0 removes the call; 2 removes it and sends reject message 8; 4
    // removes it and sends timeout message 9; 1 and 3 accept. Any other value only records the
    // call id.
    if (ack_type == 0) {// 通知中心已经收到消息, 需要主动取消对面
      EbCache.getInstance().getChatCache().removeCall(to_uid);
    } else if (ack_type == 2) {// 此处应该通知对方被拒绝
      EbCache.getInstance().getChatCache().removeCall(to_uid);
      card.setType(CardInfo.TYPE_REJECT);
      EbCache.getInstance().getChatCache().addCallCard(card);
      Message m = new Message();
      m.what = 8;
      m.obj = card;
      EbCache.getInstance().getHandler().sendMessage(m);
    } else if (ack_type == 4) {
      EbCache.getInstance().getChatCache().removeCall(to_uid);
      card.setType(CardInfo.TYPE_TIMEOUT);
      EbCache.getInstance().getChatCache().addCallCard(card);
      Message m = new Message();
      m.what = 9;
      m.obj = card;
      EbCache.getInstance().getHandler().sendMessage(m);
    } else if (ack_type == 1 || ack_type == 3) {
      card.setType(CardInfo.TYPE_ACCEPT);
      EbCache.getInstance().getChatCache().addCallCard(card);
      // Ack 3 additionally marks the peer offline, but the accept path continues as for 1.
      if (ack_type == 3) {
        EbCache.getInstance().getChatCache().chatUserOffLine(to_uid);
      }
      // 3可能是对方已经离线，仍然需要进行enterchat

      CallInfo call = EbCache.getInstance().getChatCache().getCallInfo(to_uid);
      // The chat is entered only when a CallInfo is cached for the peer, and it uses that entry's
      // UM server. A missing call id on the entry is filled in from this ack before entering.
      if (call != null) {
        if (call.getCallid() == null) {
          EbCache.getInstance().getChatCache().setCallId(to_uid, call_id);
        }
        String um_server = call.getUmServer();
        ChatCenter.getInstance().enterChat(um_server, call_id, um_key, to_uid, null);
      }
    }
  }

  @Override
  public void eb_sign_fc_hangup(Response res) {
    // Hangup drops the cached call for the peer, and message 11 carries only the peer uid.
    Long to_uid = (Long) CallBackUtils.getPvValue(res, "from_uid");
    EbCache.getInstance().getChatCache().removeCall(to_uid);
    Message m = new Message();
    m.what = 11;
    m.obj = to_uid;
    EbCache.getInstance().getHandler().sendMessage(m);
  }

  /**
   * These hold the enterprise department count and own group count announced by eb_sign_fdep_info.
   * They are set to null after member loading completes, which stops further completion checks
   * until new counts arrive.
   */
  private Integer ent_dep_count = 0;
  private Integer my_dep_count = 0;
  /**
   * Maps department code to its announced member count. Only put touches it here, so a repeated
   * code overwrites its entry and size() counts distinct departments.
   */
  private Map<Long, Integer> emp_count = new HashMap<Long, Integer>();

  @Override
  public void eb_sign_fent_info(Response res) {
    // The parsed enterprise info replaces whatever the system data cache holds.
    EbCache.getInstance().getSysDataCache().setEnterpriseInfo((EnterpriseInfo) EntityUtils.getObject(res, EnterpriseInfo.class));
  }

  @Override
  public synchronized void eb_sign_fdep_info(Response res) {
    // Each response carries either one count or one group. Count responses return without touching
    // the cache.
    if (CallBackUtils.pvParamExist(res, "ent-dep-count")) {
      ent_dep_count = (Integer) CallBackUtils.getPvValue(res, "ent-dep-count");
      return;
    } else if (CallBackUtils.pvParamExist(res, "my-dep-count")) {
      my_dep_count = (Integer) CallBackUtils.getPvValue(res, "my-dep-count");
      return;
    } else {
      GroupInfo groupInfo = (GroupInfo) EntityUtils.getObject(res, GroupInfo.class);
      // A non-zero enterprise code files the group as a department; a zero code files it as a
      // personal group.
      if (groupInfo.getEnt_code() != 0)
        EbCache.getInstance().getSysDataCache().addDepartmentInfo(groupInfo);
      else
        EbCache.getInstance().getSysDataCache().addPersonGroupInfo(groupInfo);
    }
  }

  @Override
  public synchronized void eb_sign_femp_info(Response res) {
    // Starts true and becomes false only when some department has fewer or more cached members
    // than announced.
    boolean empDone = true;
    if (CallBackUtils.pvParamExist(res, "emp-count")) { // 返回字段包含emp-count说明为获取人员数量
      Long depCode = (Long) CallBackUtils.getPvValue(res, "dep-code");
      Integer empCount = (Integer) CallBackUtils.getPvValue(res, "emp-count");
      // Count responses store the expected total and then fall through to the completion check,
      // like member responses do.
      emp_count.put(depCode, empCount);

    } else {
      MemberInfo memberInfo = (MemberInfo) EntityUtils.getObject(res, MemberInfo.class);
      // The member is cached under its department before the online state is applied, so the
      // completion check below already counts it.
      EbCache.getInstance().getSysDataCache().addGroupMemberInfo(memberInfo.getDep_code(), memberInfo);

      // 在线状态操作
      if (memberInfo.getState() == EB_USER_LINE_STATE.EB_LINE_STATE_ONLINE.getValue()) {
        EbCache.getInstance().getChatCache().chatUserOnLine(memberInfo.getEmp_uid());
      } else if (memberInfo.getState() == EB_USER_LINE_STATE.EB_LINE_STATE_OFFLINE.getValue()) {
        EbCache.getInstance().getChatCache().chatUserOffLine(memberInfo.getEmp_uid());
      }

      // When the member is the signed-in user (the uid difference is zero), the department, if
      // cached, is marked ownType 0.
      GroupInfo groupInfo = EbCache.getInstance().getSysDataCache().getDepartmentInfo(memberInfo.getDep_code());
      // 找到我加入的群
      if (EbCache.getInstance().getSysDataCache().getUser().getUid() - memberInfo.getEmp_uid() == 0) {
        if (groupInfo != null) {
          groupInfo.setOwnType(0);
        }
      }
    }
    // The check runs after every response and needs both counts set and one emp-count entry per
    // announced department. Example: ent_dep_count 3 and my_dep_count 2 require 5 distinct
    // department codes in emp_count.
    if (ent_dep_count != null && my_dep_count != null) {
      // 如果收到的人员数量条数等于两种部门数量之和
      if (ent_dep_count + my_dep_count - emp_count.size() == 0) {
        // 检查各组已收到的成员数是否达到人员数量
        for (Long groupCode : emp_count.keySet()) {
          List<MemberInfo> mems = EbCache.getInstance().getSysDataCache()
              .getGroupMemberInfos(groupCode);
          // A department with no cached member list is skipped, so it does not block completion.
          if (mems != null) {
            // Example: emp_count says 10 but 9 members are cached, so empDone turns false and the
            // load waits for the next member.
            if (emp_count.get(groupCode) - mems.size() != 0) {
              empDone = false;
            }
          }
        }
        if (empDone) {
          Map<Long, List<MemberInfo>> groupMemberInfos = EbCache.getInstance()
                  .getSysDataCache().getGroupMemberInfos();
          Message m = EbCache.getInstance().getHandler()
                  .obtainMessage();
          m.what = 13;
          m.obj = groupMemberInfos;
          EbCache.getInstance().getHandler()
                  .sendMessage(m);
          // Clearing both counts makes the null guard fail on later responses, so message 13 is
          // sent once per load.
          ent_dep_count = null;
          my_dep_count = null;
        }
      }
    }

  }

  @Override
  public void eb_sign_fu_msg(Response res) {
    // When emo-count is present it updates the emotion total in TempCache, whatever the message
    // type.
    SysMessage message = (SysMessage) EntityUtils.getObject(res, SysMessage.class);
    Integer emo_count = (Integer) CallBackUtils.getPvValue(res, "emo-count"); // 表情数量
    if (emo_count != null) {
      EbCache.getInstance().getTempCache().setEmotionsNum(emo_count);
    }
    Map<String, String> msg_contentMap = message.getMsg_content();
    // Group changes, call-to-group conversion, online-in-call, login elsewhere and head changes
    // are only logged here.
    if (EB_MSG_TYPE.EB_MSG_DELETE_GROUP.getValue() == message.getMsg_type()) {
      Log.err("收到解散群消息");
    } else if (EB_MSG_TYPE.EB_MSG_EXIT_GROUP.getValue() == message.getMsg_type()) {
      Log.err("收到主动退出群消息");
    } else if (EB_MSG_TYPE.EB_MSG_UPDATE_GROUP.getValue() == message.getMsg_type()) {
      Log.err("群资料已经修改，需要重新加载群资料");
    } else if (EB_MSG_TYPE.EB_MSG_REMOVE_GROUP.getValue() == message.getMsg_type()) {
      Log.err("被管理员移出群");
    } else if (EB_MSG_TYPE.EB_MSG_CALL_2_GROUP.getValue() == message.getMsg_type()) {
      Log.err("一对一会话转换多人讨论组");
    } else if (EB_MSG_TYPE.EB_MSG_USER_ONLINE_INCALL.getValue() == message.getMsg_type()) {
      Log.err("用户上线，邀请用户进现有会话");
    } else if (EB_MSG_TYPE.EB_MSG_ONLINE_ANOTHER.getValue() == message.getMsg_type()) {
      Log.err("通知自己，已经在其他地方登录，退出前一个连接");
    } else if (EB_MSG_TYPE.EB_MSG_USER_HEAD_CHANGE.getValue() == message.getMsg_type()) {
      Log.err("用户修改头像资源");
    } else if (EB_MSG_TYPE.EB_MSG_EMOTION_INFO.getValue() == message.getMsg_type()) {
      // 收到表情推送消息
      Resource emotions = new Resource();
      // The emotion resource is filled from the content map, and numeric fields are parsed only
      // when present. A non-numeric value throws NumberFormatException. The resource is cached
      // before UserCenter loads it.
      emotions.setCmAppname(msg_contentMap.get("CMAppName"));
      emotions.setCmServer(msg_contentMap.get("CMServer"));
      if (msg_contentMap.get("ent_code") != null) {
        emotions.setEnt_code(Long.valueOf(msg_contentMap.get("ent_code")));
      }
      if (msg_contentMap.get("index") != null) {
        emotions.setIndex(Integer.valueOf(msg_contentMap.get("index")));
      }
      emotions.setPhrase(msg_contentMap.get("phrase"));
      if (msg_contentMap.get("res_id") != null) {
        emotions.setRes_id(Long.valueOf(msg_contentMap.get("res_id")));
      }
      if (msg_contentMap.get("res_type") != null) {
        emotions.setRes_type(Integer.valueOf(msg_contentMap.get("res_type")));
      }

      if (msg_contentMap.get("type") != null) {
        emotions.setType(Integer.valueOf(msg_contentMap.get("type")));
      }
      EbCache.getInstance().getSysDataCache().addResource(emotions);
      UserCenter.getInstance().loadResource(emotions);
    } else if (EB_MSG_TYPE.EB_MSG_USER_LINE_STATE.getValue() == message.getMsg_type()) {
      MemberInfo pMemberInfo =
          EbCache.getInstance().getSysDataCache().getMemberInfo(message.getDep_code(), message.getFrom_uid());
      if (pMemberInfo != null) {
        // The cached state is the member's previous state, so the change flips it, and the cached
        // state follows. A member cached online is taken offline and loses its pending call, and one
        // cached offline goes online. Any other state only sends message 14.
        if (pMemberInfo.getState() == EB_USER_LINE_STATE.EB_LINE_STATE_ONLINE.getValue()) {
          EbCache.getInstance().getChatCache().chatUserOffLine(pMemberInfo.getEmp_uid());
          EbCache.getInstance().getChatCache().removeCall(pMemberInfo.getEmp_uid());
          pMemberInfo.setState(EB_USER_LINE_STATE.EB_LINE_STATE_OFFLINE.getValue());
        } else if (pMemberInfo.getState() == EB_USER_LINE_STATE.EB_LINE_STATE_OFFLINE.getValue()) {
          EbCache.getInstance().getChatCache().chatUserOnLine(pMemberInfo.getEmp_uid());
          pMemberInfo.setState(EB_USER_LINE_STATE.EB_LINE_STATE_ONLINE.getValue());
        }
        Message m = EbCache.getInstance().getHandler().obtainMessage();
        m.what = 14;
        m.obj = pMemberInfo;
        EbCache.getInstance().getHandler().sendMessage(m);
      }

    } else if (EB_MSG_TYPE.EB_MSG_FILE.getValue() == message.getMsg_type()) {
      // 链接到服务器
      ChatCenter.getInstance().enterChat(msg_contentMap.get("UMServer"),
          Long.valueOf(msg_contentMap.get("callid")), msg_contentMap.get("UMKey"),
          message.getFrom_uid(), null);
    } else if (EB_MSG_TYPE.EB_MSG_RICH.getValue() == message.getMsg_type()) {
      // 离线消息
      LogUtils.d("接收到离线消息" + msg_contentMap);
      // A rich offline message without a dep code is a one-to-one chat keyed by the sender uid.
      // With a dep code it is a group chat keyed by that code. In both cases the call and UM
      // server are cached before the chat is entered.
      ChatCache chatCache = EbCache.getInstance().getChatCache();
      if (msg_contentMap != null) {
        if (message.getDep_code() == null) {
          // 会话
          chatCache.addUserCall(message.getFrom_uid(),
              Long.valueOf(msg_contentMap.get("callid")));
          chatCache.setCallUmServer(message.getFrom_uid(),
              msg_contentMap.get("UMServer"));
          // 链接到服务器
          ChatCenter.getInstance().enterChat(msg_contentMap.get("UMServer"),
              Long.valueOf(msg_contentMap.get("callid")), msg_contentMap.get("UMKey"),
              message.getFrom_uid(), null);
        } else {

          // 群聊
          chatCache.addGroupCall(message.getDep_code(),
              Long.valueOf(msg_contentMap.get("callid")));
          chatCache.setCallUmServer(message.getDep_code(),
              msg_contentMap.get("UMServer"));
          // 链接到服务器
          ChatCenter.getInstance().enterChat(msg_contentMap.get("UMServer"),
              Long.valueOf(msg_contentMap.get("callid")), msg_contentMap.get("UMKey"),
              null, message.getDep_code());
        }
      }
    } else { // 默认情况，通知用户信息管理回调
      // Any unlisted message type is forwarded unchanged as message 15.
      Message m = EbCache.getInstance().getHandler().obtainMessage();
      m.what = 15;
      m.obj = message;
      EbCache.getInstance().getHandler().sendMessage(m);
    }
  }

  @Override
  public void eb_ab_load(Response res) {
    // A response carries either the expected contact total (ab-count) or a single contact.
    TempCache temp = EbCache.getInstance().getTempCache();
    if (CallBackUtils.pvParamExist(res, "ab-count")) {
      temp.setContactsCount((Integer) CallBackUtils.getPvValue(res, "ab-count"));
    } else {
      EbCache.getInstance().getSysDataCache()
          .addContactInfo((ContactInfo) EntityUtils.getObject(res, ContactInfo.class));
    }
    // Completion is checked after every response. Example: with a count of 5, the fifth cached
    // contact makes the sizes equal, message 22 delivers the list, and the count becomes -1 so
    // later responses never match again.
    if (temp.getContactsCount() == EbCache.getInstance().getSysDataCache().getContactInfos()
        .size()) {
      temp.setContactsCount(-1);
      Message m =
          EbCache.getInstance().getHandler().obtainMessage();
      m.what = 22;
      m.obj = EbCache.getInstance().getSysDataCache().getContactInfos();
      EbCache.getInstance().getHandler().sendMessage(m);
    }
  }
}
