/*
 * A process-wide singleton holding the sub-caches, the UIHandler and the Android Context. init
 * must run first, or every getter returns null. init builds everything and starts a background
 * checker, and reStart rebuilds the caches and queues only while reStartFlag is set. Every 5 s the
 * checker posts connectivity codes 17 and 18 to the handler and calls ChatCenter.callExit for
 * chats whose ChatCache time is more than 5 minutes old. A checker keeps looping only while it is
 * the current checkNetworkRunnable, so assigning a new one makes the old one exit at its next loop
 * test.
 */
package net.galvelix.service.cache;

import android.content.Context;

import com.entboost.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.galvelix.eb.api.DownLoadQueue;
import net.galvelix.eb.api.PicSendQueue;
import net.galvelix.service.api.ChatCenter;
import net.galvelix.service.exception.CrashHandler;

public class EbCache {
	private static EbCache mInstance;
	
	/**
	 * Set only by init; the checker uses it for connectivity tests.
	 */
	private Context context;
	private ChatCache chatCache;
	private EBServiceCache ebServiceCache;
	private ListenerCache listenerCache;//工程实际运行中的所有监听
	private TempCache tempCache;//网络请求回调
	private SysDataCache sysDataCache;
	private UIHandler handler;

    /**
     * 检查网络的线程标识
     */
    private volatile boolean checkNetworkThreadFlag = true;
    /**
     * 当前的检查网络线程；之前启动的线程醒来后见到不是自己便退出
     */
    private volatile CheckNetworkRunnable checkNetworkRunnable;

	public Context getContext() {
		return context;
	}
	
	
	
	private EbCache() {
		super();
	}
	
	/**
	 * Setting this to false stops the current checker at its next loop test, which may come up to
	 * 5 s later. reStart sets it back to true.
	 */
	public void setCheckNetworkThreadFlag(boolean checkNetworkThreadFlag) {
        this.checkNetworkThreadFlag = checkNetworkThreadFlag;
    }

    private boolean reStartFlag;
    public void setReStartFlag(boolean f){
    	this.reStartFlag=f;
    }
    /**
     * Acts only when the restart flag is set. It discards all cached state, restarts both queues
     * and starts a new network-check thread, which replaces the old one. The handler is kept.
     */
    public void reStart(){
    	if(this.reStartFlag){
			// These are new instances, so references obtained earlier from the getters still point
			// at the old caches.
			this.sysDataCache=new SysDataCache();
			this.listenerCache=new ListenerCache();
			this.chatCache = new ChatCache();
			this.tempCache=new TempCache();
			this.ebServiceCache=new EBServiceCache();
			DownLoadQueue.getInstance().start();
			PicSendQueue.getInstance().start();
			
            this.checkNetworkThreadFlag = true;
            // Each call creates a new pool, and the checker's thread lives until the loop ends.
            ExecutorService executor = Executors.newCachedThreadPool();
    		executor.execute(checkNetworkRunnable = new CheckNetworkRunnable());
    	}
    }
	
	public void init(Context c){
		this.context=c;
		CrashHandler crashHandler=CrashHandler.getInstance();
		crashHandler.init(c);

		// The no-argument Android Handler constructor binds to the calling thread's Looper, so the
		// thread that calls init decides where UIHandler runs.
		this.handler = new UIHandler();
		this.sysDataCache=new SysDataCache();
		this.listenerCache=new ListenerCache();
		this.chatCache = new ChatCache();
		this.tempCache=new TempCache();
		this.ebServiceCache=new EBServiceCache();
		ExecutorService executor = Executors.newCachedThreadPool();
		executor.execute(checkNetworkRunnable = new CheckNetworkRunnable());
	}

    /**
     * 每5秒检查本地网络状态，并退出超过5分钟没有新消息的会话
     */
    private class CheckNetworkRunnable implements Runnable {

        /**
         * This is per runnable, so code 17 goes out once per loss of connectivity, while code 18
         * goes out on every pass while connected.
         */
        private boolean flag = true;

        @Override
        public void run() {

            while (checkNetworkThreadFlag && checkNetworkRunnable == this) {
                if (!NetworkUtils.isNetworkConnected(context)) {
                    if (flag) {
                        handler.sendEmptyMessage(17);
                        flag = false;
                    }
                } else {
                    flag = true;
                    handler.sendEmptyMessage(18);
                }

                // The cache is fetched through the singleton on each pass, so after reStart the
                // new ChatCache is used.
                Map<Long, Long> chatMsgsTime = EbCache.getInstance().getChatCache().getChatMsgsTime();
                Long curTime = System.currentTimeMillis();
                List<Long> delChat = new ArrayList<Long>();
                for (Long to : chatMsgsTime.keySet()) {
                    // Example: the last message came at 1,000,000 ms. At 1,300,001 the gap of
                    // 300,001 exceeds 300,000, so the chat is exited. A gap of exactly 300,000 is
                    // not.
                    if (curTime - chatMsgsTime.get(to) > 300000) {
                        ChatCenter.getInstance().callExit(to);
                        delChat.add(to);
                    }
                }
                if (delChat.size() > 0) {
                    for (Long to : delChat) {
                        // Only the time entry is dropped; the messages in chatMsgs stay.
                        chatMsgsTime.remove(to);
                    }
                }

                try {
                    // An interrupt is printed and the loop continues. Only the flag or a
                    // replacement checker stops it.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	public static EbCache getInstance() {
		if (mInstance == null) {
			mInstance = new EbCache();
		}
		return mInstance;
	}

	public UIHandler getHandler() {
		return handler;
	}

	public SysDataCache getSysDataCache() {
		return sysDataCache;
	}

	public ListenerCache getListenerCache() {
		return listenerCache;
	}

	public ChatCache getChatCache() {
		return chatCache;
	}

	public TempCache getTempCache() {
		return tempCache;
	}

	public EBServiceCache getEbServiceCache() {
		return ebServiceCache;
	}

}
