/*
 * Static entry points for an ad client: init registers the product id and channel with HttpCommon,
 * getAdvertInfos fetches AdvertInfo records for a placement, the logo methods decorate a
 * FrameLayout, and the submit methods report show, click, download, install and launch events.
 * Every method swaps the caller's Context for the application context before handing work to
 * AdvertRequestHandler. Show and click reports share two static id lists under one lock, so each
 * eventId goes out at most once per process. All other reports go straight to a background pool.
 * AdvertInfo moves between components as a Parcelable and can also be written with Java
 * serialization.
 */
package com.solvelia.ad;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.FrameLayout;

import com.felink.sdk.common.CommonUtil;
import com.felink.sdk.common.HttpCommon;
import com.felink.sdk.common.ThreadUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <b>广告sdk接口提供类</b> <br>
 * 
 */
public class AdvertSDKManager {
	/**
	 * 展示回调
	 */
	public interface CountdownCallBack {
		/**
		 * addAdvertLogoAndCountdownView passes this to AdvertRequestHandler; the logo-only path
		 * passes null instead.
		 */
		public void onCallback();
	}
	
	
	/**
	 * Holds the eventIds already sent by submitShowEvent. Entries are never removed, so an eventId
	 * is reported once for the life of the process even if that report failed. Lookups are linear
	 * scans.
	 */
	private static ArrayList<String> showAdIdList = new ArrayList<String>();
	/**
	 * Holds the same kind of record for submitClickEvent. It is kept apart from the show list so
	 * that a show and a click with one eventId each go out once.
	 */
	private static ArrayList<String> clickAdIdList =new ArrayList<String>();
	
	/**
	 * Guards both id lists. The contains check, the add and the queueing of the report all happen
	 * under it, so two threads cannot both pass the check for one eventId.
	 */
	private static Object idListLock = new Object();

	/**
	 * Lets init call resetDevideVersion only once per process, on the first call whose
	 * HttpCommon.init does not throw. Later init calls still re-run HttpCommon.init.
	 */
	private static boolean hasResetOnInit = false;
	
	/**
	 * 广告信息
	 * 
	 */
	public static class AdvertInfo implements Parcelable,Serializable {
		/**
		 * A fixed id keeps serialized copies readable while the field layout stays compatible.
		 */
		private static final long serialVersionUID = -7192438185887472632L;
		/**
		 * 广告标识
		 */
		public int id;
		
		/**
		 * 当前展示唯一标识
		 */
		public String showId;
		
		/**
		 * 事件标识
		 */
		public String eventId;
		
		/**
		 * 投放的位置
		 */
		public int pos;
		
		/**
		 * 名称
		 */
		public String name;
		
		/**
		 * 原始宽度
		 */
		public int width;

		/**
		 * 原始高度
		 */
		public int height;

		/**
		 * 图片地址
		 */
		public String picUrl;
		
		/**
		 * 外露广告的专辑图标
		 */
		public String albumIconUrl;
		
		/**
		 * 本地图片路径
		 */
		public String picLocalPath = null;
		
		/**
		 * h5页面广告打开的地址
		 */
		public String h5Url;
		
		/**
		 * h5页面广告需要回传的数据
		 */
		public String h5Data;
		
		/**
		 * 广告点击动作对应的Url内容
		 */
		public String linkUrl;
		
		/**
		 * 广告点击动作对应的Url或Intent内容，最终用户点击广告响应
		 */
		public String actionIntent;
		
		/**
		 * 展示时长（闪屏广告以秒为单位）,默认为0
		 */
		public long splashTime = 0l;
		
		/***
		 * 下线时间
		 */
		public String endTime;
		
		/**
		 * 可以点击的区域（打开页面的广告用到）
		 */
		public transient Rect actionArea;
		/**
		 * 广告来源标识
		 */
		public int sourceId;
		
		/**
		 * 广告描述
		 */
		public String desc;
		
		/***
		 * 广告业务下type字段，进行详细区分，如下载广告，跳转h5广告
		 */
		public int type;
		
		/***
		 *第三方展示监控地址
		 */
		public String showUrl;
		
		/***
		 * 第三方点击监控地址
		 */
		public String clickUrl;
		
		/**
		 * 安装回调地址
		 */
		public String trackUrl;
		
		/**
		 * 回传数据
		 */
		public String passBack;
		
		/***
		 * 是否展示广告标识
		 */
		public String opt;

		/**
		 * 软件任务id
		 */
		public String taskId;
		public String  rate;//评分
		public String  iconUrl;//赞助商logo
		
		/*
		 * inmobi 广告使用
		 */
		public String inmobiContextCode;
		public String inmobiShowAction;
		public String inmobiClickAction;
		/*
		 * 用户产品权益
		 */
		public String userBenefit;
		
		/*
		 * 广告资源类型
		 */
		public int adResType;
		
		/*
		 * 广告标识的文字
		 */
		public String adLogoText;
		
		/**
		 * 广告来源图标的地址
		 */
		public String adSourceIconUrl;

		/** Rect is not Serializable: the action area goes as its flattened string. */
		private void writeObject(ObjectOutputStream out) throws IOException {
			// Writes all non-transient fields first, then one extra object: the flattened area
			// string or null. readObject reads them back in the same order.
			out.defaultWriteObject();
			out.writeObject(actionArea == null ? null : actionArea.flattenToString());
		}

		/**
		 * Reverses writeObject. If a stream ends after the default fields, readObject throws
		 * OptionalDataException, which is caught and leaves area null.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			String area = null;
			try {
				area = (String) in.readObject();
			} catch (OptionalDataException e) {
				// a copy written before this form holds no area
			}
			// unflattenFromString returns null for text it cannot match, so a malformed string
			// also gives a null actionArea.
			actionArea = area == null ? null : Rect.unflattenFromString(area);
		}

		/**
		 * Leaves every field at its default value; HwAdvertSDKManager fills them from JSON.
		 */
		public AdvertInfo() {
			
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them, including height before
		 * width. A new field must go at the same place in both methods, or every later field is
		 * read shifted.
		 */
		public AdvertInfo(Parcel in) {
			id = in.readInt();
			showId = in.readString();
			eventId = in.readString();
			pos = in.readInt();
			name = in.readString();
			height = in.readInt();
			width = in.readInt();
			picUrl = in.readString();
			albumIconUrl = in.readString();
			h5Url = in.readString();
			h5Data = in.readString();
			linkUrl = in.readString();
			actionIntent = in.readString();
			splashTime = in.readLong();
			endTime = in.readString();
			// writeParcelable stores the class name or a null marker, so a null Rect survives the
			// round trip. The class loader lets the framework find Rect's creator.
			actionArea = in.readParcelable(Rect.class.getClassLoader());
			sourceId = in.readInt();
			desc = in.readString();
			type = in.readInt();
			showUrl = in.readString();
			clickUrl = in.readString();
			trackUrl = in.readString();
			passBack = in.readString();
			opt = in.readString();
			taskId = in.readString();
			inmobiContextCode = in.readString();
			inmobiShowAction = in.readString();
			inmobiClickAction = in.readString();
			userBenefit = in.readString();
			adResType = in.readInt();
			adLogoText = in.readString();
			adSourceIconUrl = in.readString();
			rate = in.readString();
			iconUrl=in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeString(showId);
			dest.writeString(eventId);
			dest.writeInt(pos);
			dest.writeString(name);
			dest.writeInt(height);
			dest.writeInt(width);
			dest.writeString(picUrl);
			dest.writeString(albumIconUrl);
			dest.writeString(h5Url);
			dest.writeString(h5Data);
			dest.writeString(linkUrl);
			dest.writeString(actionIntent);
			dest.writeLong(splashTime);
			dest.writeString(endTime);
			dest.writeParcelable(actionArea, flags);
			dest.writeInt(sourceId);
			dest.writeString(desc);
			dest.writeInt(type);
			dest.writeString(showUrl);
			dest.writeString(clickUrl);
			dest.writeString(trackUrl);
			dest.writeString(passBack);
			dest.writeString(opt);
			dest.writeString(taskId);
			dest.writeString(inmobiContextCode);
			dest.writeString(inmobiShowAction);
			dest.writeString(inmobiClickAction);
			dest.writeString(userBenefit);
			dest.writeInt(adResType);
			dest.writeString(adLogoText);
			dest.writeString(adSourceIconUrl);
			dest.writeString(rate);
			dest.writeString(iconUrl);
		}

		/**
		 * Parcelable requires this creator; the framework uses it to rebuild AdvertInfo from a
		 * Parcel and to size arrays of them.
		 */
		public final static Parcelable.Creator<AdvertInfo> CREATOR = new Parcelable.Creator<AdvertInfo>() {
			@Override
			public AdvertInfo createFromParcel(Parcel in) {
				return new AdvertInfo(in);
			}

			@Override
			public AdvertInfo[] newArray(int size) {
				return new AdvertInfo[size];
			}
		};
	}
	/**
	 * themeshop启动页广告 
	 */
	public static final String TYPE_THEMESHOP_LOADING = "0";
	/**
	 * themeshop首页banner
	 */
	public static final String TYPE_THEMESHOP_BANNER = "1";
	/**
	 * themeshop首页专题
	 */
	public static final String TYPE_THEMESHOP_TOPIC = "2";
	/**
	 * 天气首页
	 */
	public static final String TYPE_WEATHER_BANNER = "3";
	/**
	 * themeshop 详情页
	 */
	public static final String TYPE_THEMESHOP_DETAIL_BANNER = "4";
	/**
	 * 应用商店的启动页
	 */
	public static final String TYPE_APPSTORE_LOADING ="5";
	/**
	 * 游戏商店的启动页
	 */
	public static final String TYPE_GAMESTORE_LOADING ="6";
	/**
	 * 壁纸应用启动页
	 */
	public static final String TYPE_WALLPAPERAPP_LOADING ="7";
	/**
	 *   壁纸的GDT banner
	 */
	public static final String TYPE_GDT_BANNER="8";
	/**
	 * 壁纸的GDT 开屏
	 */
	public static final String TYPE_GDT_SCREEN="9";
	/**
	 * 游戏商店的 广告
	 */
	public static final String TYPE_GAMESTORE_BANNER="10";
	/*
	 * 锁屏首页启动页广告
	 */
	public static final String TYPE_LOCKEDAPP_LOADING = "11";
	/**
	 * 零屏的广告
	 */
	public static final String TYPE_ZEROSCREEN_BANNER="12";
	/**
	 * 壁纸的其它广告
	 */
	public static final String TYPE_GDT_OTHER="13";
	/**
	 * 首页广告
	 */
	public static final String TYPE_PO_MAIN_BANNER="14";
	/*
	 * 壁纸详情页广告
	 */
	public static final String TYPE_PO_WALLPAPER_BANNER="15";
	
	/*
	 *  推荐位广告
	 */
	public static final String TYPE_THEMESHOP_RECOMMEND_BANNER = "16";
	
	/*
	 *  详情页底部banner
	 */
	public static final String TYPE_THEMESHOP_DETAIL_BOTTOM_BANNER = "17";
	
	/**
	 * 详情页广告位
	 */
	public static final String TYPE_THEMESHOP_TIANTIAN_DETAIL_BANNER = "18";
	
	/**
	 * 详情页广告位
	 */
	public static final String TYPE_THEMESHOP_HUNDA_DETAIL_BANNER = "19";
	
	/**
	 * 壁纸商店
	 */
	
	public static final String TYPE_THEMESHOP_WALLPAPER_BANNER="20";
	
	/**
	 * 美图
	 */
	public static final String TYPE_THEMESHOP_MEITU_BANNER="21";
	
	
	/**
	 * 标签商店
	 */
	public static final String TYPE_TAGSHOP_BANNER = "22";
	
	/**
	 * 锁屏首页的加载页广告
	 * */
	public static final String TYPE_LOCKEDAPP_MAIN_LOADING = "23";
	
	/**
	 * 初始化广告接口参数
	 * 
	 * @param context 上下文参数(建议传入 ApplicationContext)
	 * @param pid 产品标识
	 * @param channel 产品渠道标识
	 */
	public static void init(Context context, int pid, String channel) {
		Context ctx=context.getApplicationContext();
		// Any setup exception is printed and swallowed. The caller never sees the failure, and
		// hasResetOnInit stays false, so the next init tries the reset again.
		try {
			HttpCommon.init(ctx,pid, channel);
			if(!hasResetOnInit){
				HttpCommon.resetDevideVersion(ctx);
				hasResetOnInit=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取广告数据
	 * 
	 * @param context 上下文参数
	 * @param pos 广告投放位置
	 * @return 返回广告数据信息列表
	 * @see AdvertSDKManager.AdvertInfo
	 */
	public static List<AdvertInfo> getAdvertInfos(Context context, String pos) {
		Context ctx = context.getApplicationContext();
		// Requests the full screen size in pixels, wh[0] as width and wh[1] as height. For
		// example, a 1080 by 1920 screen asks for a 1080 by 1920 image.
		int[] wh = CommonUtil.getScreenWH(ctx);
		return AdvertRequestHandler.getAdvertInfos_9004(ctx,pos,wh[0],wh[1]);
	}
	
	/**
	 * 获取广告数据
	 * 
	 * @param context 上下文参数
	 * @param pos 广告投放位置
	 * @param width 广告图片展示宽度
	 * @param height 广告图片展示高度
	 * @return 返回广告数据信息列表
	 * @see AdvertSDKManager.AdvertInfo
	 */
	public static List<AdvertInfo> getAdvertInfos(Context context, String pos,int width,int height){
		
		// The list comes back directly, so the calling thread waits for the whole request.
		return AdvertRequestHandler.getAdvertInfos_9004(context.getApplicationContext(),pos,width, height);
		
	}
	
	/**
	 * 在指定的FrameLayout中添加广告标识视图
	 * 
	 * @param context 上下文参数
	 * @param mParent 要添加广告标识等视图的容器对象
	 * @param adverInfo 广告数据内容
	 * @see AdvertSDKManager.AdvertInfo
	 */
	public static void addAdvertLogoView(Context context,FrameLayout mParent,
			AdvertInfo adverInfo){
		Context ctx=context.getApplicationContext();
		// false and null select the logo-only path, with no countdown and no callback.
		AdvertRequestHandler.addAdvertLogoAndCountdownView(ctx,mParent, adverInfo,false,null);
		
	}

	/**
	 * 在指定的FrameLayout中添加广告标识以及需要展示的倒计时页面视图, 提供倒计时的回调
	 * 
	 * @param context 上下文参数
	 * @param mParent 要添加广告标识等视图的容器对象
	 * @param adverInfo 广告数据内容
	 * @param mCallback 倒计时的监听对象
	 */
	public static void addAdvertLogoAndCountdownView(Context context,FrameLayout mParent,
			AdvertInfo adverInfo,CountdownCallBack mCallback){
		Context ctx=context.getApplicationContext();
		AdvertRequestHandler.addAdvertLogoAndCountdownView(ctx,mParent, adverInfo,true,mCallback);		
	}

	/**
	 * 提交广告显示展示事件，同一事件只提交一次
	 * @param context 上下文参数
	 * @param mHandler 应用层数据可以显示的话通知数据的Handler
	 * @param adverInfo 广告的信息
	 */
	public static void submitShowEvent(final Context context,final Handler mHandler,final AdvertInfo adverInfo){
		// A null ad is ignored, but a null context would throw on the next line.
		if(adverInfo==null){
			return;
		}
		final Context ctx=context.getApplicationContext();
		
		synchronized ( idListLock)
		{
			// An eventId seen before returns without sending. This includes null: ArrayList
			// accepts null, so the first null eventId goes out and later ones do not.
			if (showAdIdList.contains(adverInfo.eventId))
				return;
			showAdIdList.add(adverInfo.eventId);
			// The task is queued while the lock is still held, so the list entry and the task are
			// added together. The task runs later on the single-thread pool, sending the host
			// report first and then the charge report.
			ThreadUtil.executeOnSingleThreadPool(new Runnable(){

				@Override
				public void run() {
					AdvertRequestHandler.submitShowEventForAdHost(ctx,mHandler, adverInfo);			
					AdvertRequestHandler.submitChargeShowEvent(ctx, adverInfo);		
				}
				
			});
		}
	}
	
	/**
	 * 提交广告点击事件，同一事件只提交一次
	 * 
	 * @param context 上下文参数
	 * @param mHandler 应用层数据可以显示的话通知数据的Handler
	 * @param adverInfo 广告的信息
	 */
	public static void submitClickEvent(final Context context,final Handler mHandler,final AdvertInfo adverInfo){
		if(adverInfo==null){
			return;
		}
		final Context ctx=context.getApplicationContext();
		synchronized ( idListLock)
		{
			if (clickAdIdList.contains(adverInfo.eventId))
				return;
			// Like shows, the id is recorded before the task runs, so a click report that later
			// fails is never retried through this method.
			clickAdIdList.add(adverInfo.eventId);
			ThreadUtil.executeOnSingleThreadPool(new Runnable(){

				@Override
				public void run() {
					AdvertRequestHandler.submitClickEventForAdHost(ctx,mHandler, adverInfo);						
					AdvertRequestHandler.submitChargeClickEvent(ctx, adverInfo);					
				}
				
			});
		}
	}

	/**
	 * 提交广告下载开始事件
	 * @param context
	 * @param adverInfo
	 * @param pkgName
	 */
	public static void submitStartDownloadEvent(Context context,AdvertInfo adverInfo,String pkgName){
		// Unlike show and click, download, install and launch reports have no duplicate check;
		// each call sends again.
		if(adverInfo==null){
			return;
		}
		final Context ctx = context.getApplicationContext();
		// The task keeps a reference to adverInfo, so changes the caller makes before the task
		// runs are seen by it.
		ThreadUtil.executeOnSingleThreadPool(new Runnable(){

			@Override
			public void run() {
				AdvertRequestHandler.submitAppDownloadStartEvent(ctx,adverInfo,pkgName);
			}
			
		});
	}
	
	/**
	 * 提交广告下载完成事件
	 * @param context
	 * @param adverInfo
	 * @param pkgName
	 */
	public static void submitFinishDownloadEvent(Context context,AdvertInfo adverInfo,String pkgName){
		if(adverInfo==null){
			return;
		}
		final Context ctx = context.getApplicationContext();
		
		
		ThreadUtil.executeOnSingleThreadPool(new Runnable(){

			@Override
			public void run() {
				// Sends the charge report first, then the download-finish report, both in one task
				// on the pool thread.
				AdvertRequestHandler.submitChargeDownloadFinishEvent(ctx, adverInfo);
				AdvertRequestHandler.submitAppDownloadFinishEvent(ctx,adverInfo,pkgName);
			}
			
		});
	}
	
	/**
	 * 提交应用安装完成事件
	 * @param context
	 * @param adverInfo
	 * @param pkgName
	 */
	public static void submitInstallAppEvent(Context context,AdvertInfo adverInfo,String pkgName){
		if(adverInfo==null){
			return;
		}
		final Context ctx = context.getApplicationContext();
		ThreadUtil.executeOnSingleThreadPool(new Runnable(){

			@Override
			public void run() {
				AdvertRequestHandler.submitAppInstallEvent(ctx,adverInfo,pkgName);
			}
			
		});
	}
	
	/**
	 * 提交广告启动打开事件
	 * @param context
	 * @param adverInfo
	 * @param pkgName
	 */
	public static void submitInvokeAppEvent(Context context,AdvertInfo adverInfo,String pkgName){
		if(adverInfo==null){
			return;
		}
		final Context ctx = context.getApplicationContext();
		
		ThreadUtil.executeOnSingleThreadPool(new Runnable(){
			@Override
			public void run() {
				// Sends the charge report first, then the launch report, in the same task.
				AdvertRequestHandler.submitChargeAppInvokeEvent(ctx,adverInfo);
				AdvertRequestHandler.submitAppInvokeEvent(ctx,adverInfo,pkgName);
			}
			
		});
	}

	/**
	 * 提交电商广告展示监控URL
	 * @param context	：上下文
	 * @param uniqueID	:展示广告的模块对应的标识Id
	 * @param position	：展示广告的模块下的子模块标识
	 */
	public static void submitECShowURL(Context context,int uniqueID,int position){
		// A null context or negative uniqueID sends nothing; position is passed on unchecked.
		if(context==null || uniqueID<0){
			return;
		}
		final Context ctx=context.getApplicationContext();
		// Runs through executeMore rather than the single-thread pool the other reports use, so it
		// is not ordered with them.
		ThreadUtil.executeMore(new Runnable()
		{
			@Override
			public void run()
			{
				AdvertRequestHandler.submitECShowURL(ctx,uniqueID,position);
			}
		});
	}
	
	/**
	 * 提交广告展示事件到中央计费，不触发回调
	 * @param context
	 * @param adverInfo 广告的信息
	 */	
	public static void submitExposureEvent(Context context,final AdvertInfo adverInfo){
		if(adverInfo == null){
			return;
		}
		final Context ctx = context.getApplicationContext();
		ThreadUtil.executeOnSingleThreadPool(new Runnable()
		{
			@Override
			public void run() {
				// Makes the same charge call as submitShowEvent, but skips the once-per-eventId
				// check and the host report, so each call charges again.
				AdvertRequestHandler.submitChargeShowEvent(ctx, adverInfo);
			}
		});
	}
}
