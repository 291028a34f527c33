/*
 * An Android Handler that turns msg.what codes into callbacks on the thread the handler was built
 * on. Codes 0, 3, 21 and 4 finish one pending request: the EBCallBack is found in TempCache by
 * CallBackUtils.getCallBackKey applied to the Response or SendData in msg.obj. The other handled
 * codes are broadcast to every listener in ListenerCache.getImlistener. Callback entries are not
 * removed here. Codes 0, 3 and 21 refresh the entry's time in callBackTimes, and code 4 does not.
 */
package net.galvelix.service.cache;

import android.os.Handler;
import android.os.Message;

import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.eb.signlistener.EntboostIMListenerInterface;
import net.galvelix.service.constants.EB_STATE_CODE;
import net.galvelix.service.entity.CardInfo;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;
import net.galvelix.utils.CallBackUtils;
import net.galvelix.utils.Log;

public class UIHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		// For code 0, the time is refreshed only when params are present. The response code alone
		// decides between success and failure.
		if (msg.what == 0) {
			Response res = (Response) msg.obj;
			if (res.getParams()!=null)
			{
				EbCache.getInstance().getTempCache().getCallBackTimes().put(CallBackUtils.getCallBackKey(res),System.currentTimeMillis());// 重置
				// If no callback is stored under the key, the response is dropped without a log.
				EBCallBack callBack = EbCache.getInstance().getTempCache().getCallBacks().get(CallBackUtils.getCallBackKey(res));
				if (callBack!=null)
				{
					if (res.getCode()==EB_STATE_CODE.EB_STATE_OK.getValue())
					{
						callBack.success(res);
					}else {
						Log.err(CallBackUtils.getSignName(res)+"调用失败："
								+EB_STATE_CODE.getMessage(res.getCode()));
						callBack.failure(res);
					}
				}
			}
		} else if (msg.what == 3) {
			// For code 3, the time is refreshed before the params check, and closeService runs
			// whether or not a callback was found.
			Response res = (Response) msg.obj;
			EbCache.getInstance().getTempCache().getCallBackTimes().put(CallBackUtils.getCallBackKey(res),System.currentTimeMillis());// 重置
			if (res.getParams()!=null)
			{
				EBCallBack callBack = EbCache.getInstance().getTempCache().getCallBacks().get(CallBackUtils.getCallBackKey(res));
				if (callBack!=null)
				{
					Log.err(CallBackUtils.getSignName(res)+"调用出现错误");
					callBack.failure(res);
				}
			}
			closeService(res);
			
		} else if (msg.what == 21) {
			// Code 21 carries a SendData, not a Response. The callback gets sendFailure with no
			// argument.
			SendData res = (SendData) msg.obj;
			EbCache.getInstance().getTempCache().getCallBackTimes().put(CallBackUtils.getCallBackKey(res),System.currentTimeMillis());// 重置
			if (res.getParams()!=null)
			{
				EBCallBack callBack = EbCache.getInstance().getTempCache().getCallBacks().get(CallBackUtils.getCallBackKey(res));
				if (callBack!=null)
				{
					Log.err(CallBackUtils.getSignName(res)+"调用出现网络错误");
					callBack.sendFailure();
				}
			}
		} else if (msg.what == 4) {//请求超时的回调
		    // There is no params check and no time refresh before the lookup.
		    SendData res = (SendData) msg.obj;
            EBCallBack callBack = EbCache.getInstance().getTempCache().getCallBacks().get(CallBackUtils.getCallBackKey(res));
            if (callBack!=null)
            {
                Log.err(CallBackUtils.getSignName(res)+"调用出现超时");
                callBack.overTime();
            }
        } else if (msg.what == 1) {//服务无网络
		    for (EntboostIMListenerInterface listener : EbCache.getInstance().getListenerCache().getImlistener()) {
                listener.serviceNoNetwork();
            }
        } else if (msg.what == 16) {//网络已连接
            // Codes 16 and 18 both end in network(). EbCache's checker posts 18 on every pass
            // while connected, so listeners get it repeatedly.
            for (EntboostIMListenerInterface listener : EbCache.getInstance().getListenerCache().getImlistener()) {
                listener.network();
            }
        } else if (msg.what == 2) {//掉线监听
            for (EntboostIMListenerInterface listener : EbCache.getInstance().getListenerCache().getImlistener()) {
                listener.disConnect();
            }
        } else if (msg.what == 6) {//收到用户消息
            for (EntboostIMListenerInterface listener : EbCache.getInstance().getListenerCache().getImlistener()) {
                // msg.obj must match the code: ChatRoomRichMsg here, CardInfo for 7 to 9, Long for
                // 10 and MemberInfo for 14. Any other type throws ClassCastException.
                listener.onReceiveUserMessage((ChatRoomRichMsg)msg.obj);
            }
        } else if (msg.what == 7) {//通知来话
            for (EntboostIMListenerInterface listener : EbCache.getInstance().getListenerCache().getImlistener()) {
                listener.onCallIncoming((CardInfo)msg.obj);
            }
        } else if (msg.what == 8) {//通知拒绝
            for (EntboostIMListenerInterface listener : EbCache.getInstance().getListenerCache().getImlistener()) {
                listener.onCallReject((CardInfo)msg.obj);
            }
        } else if (msg.what == 9) {//通知无应答
            for (EntboostIMListenerInterface listener : EbCache.getInstance().getListenerCache().getImlistener()) {
                listener.onCallTimeout((CardInfo)msg.obj);
            }
        } else if (msg.what == 10) {//通知应答
            for (EntboostIMListenerInterface listener : EbCache.getInstance().getListenerCache().getImlistener()) {
                listener.onCallConnected((Long)msg.obj);
            }
        } else if (msg.what == 13) {//组织加载完毕
            for (EntboostIMListenerInterface listener : EbCache.getInstance().getListenerCache().getImlistener()) {
                listener.onLoadAllMemberInfo();
            }
        } else if (msg.what == 14) {//人员状态变更
            for (EntboostIMListenerInterface listener : EbCache.getInstance().getListenerCache().getImlistener()) {
                listener.onUserStateChange((MemberInfo)msg.obj);
            }
        } else if (msg.what == 22) {//联系人加载完毕
            for (EntboostIMListenerInterface listener : EbCache.getInstance().getListenerCache().getImlistener()) {
                listener.onLoadAllContactInfo();
            }
        } else if (msg.what == 17) {//发现执行网络不存在
            for (EntboostIMListenerInterface listener : EbCache.getInstance().getListenerCache().getImlistener()) {
                listener.localNoNetwork();
            }
        } else if (msg.what == 18) {//发现执行网络正常
            for (EntboostIMListenerInterface listener : EbCache.getInstance().getListenerCache().getImlistener()) {
                listener.network();
            }
        }
		
		// This runs for every code, including codes not matched above.
		super.handleMessage(msg);
	}

	private void closeService(Response res) {
		// Only the service-stop code stops the service. It is reached only through code 3.
		if (res.getCode()==EB_STATE_CODE.EB_STATE_SERVICE_STOP.getValue()){
			for (EntboostIMListenerInterface listener : EbCache.getInstance().getListenerCache().getImlistener()) {
                listener.serviceStop();
            }
		}
	}
}
