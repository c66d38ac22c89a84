/*
 * Holds the ports, hosts and base server URLs the app connects to, then derives each HTTP endpoint
 * as base URL plus service prefix plus action path. The static block assigns one set of values and
 * then overwrites most of them, so the later assignments are what the app sees. Because static
 * initialization runs in text order, the block runs before the endpoint constants are built, and
 * those constants stay fixed even if the public port and host fields are changed later.
 */
package com.evletix.fwatch.util;

import android.util.Log;

/**
 * Endpoints group by service: login, device, account, location, app management, a second prefix on
 * the management server, offline talk, course schedule and habit reward, most built from a base
 * string.
 */
public final class ServerConfig {
    
    /**
     * Overwritten to 6001 in the static block; AppState copies the value when it loads, so later
     * writes here do not reach AppState.serverPort.
     */
    public static int primaryPort = 6003;
    /**
     * Not reassigned in the static block, so it stays 6006.
     */
    public static int backupPort = 6006;
    
    /**
     * This initializer and those of apptalkHost and smartcmdHost run before the static block,
     * which then replaces them, so these literals never survive class initialization.
     */
    public static int cmdPort = 1258;
    
    /**
     * A host-only value, unlike the full URLs below; no endpoint string in this class uses it.
     */
    public static String apptalkHost = "203.0.113.10"; //音视频
	
	/**
	 * The static block assigns 9800 again, leaving it unchanged.
	 */
	public static int smartPort = 9800;
    
    public static String smartcmdHost = "203.0.113.10"; //指令服务
	
    static{
        // These eight URL assignments are replaced further down in this block before any endpoint
        // is built, so only the second set reaches the endpoint strings.
        loginServerUrl = "http://203.0.113.10:9001";
        devServerUrl = "http://203.0.113.10:9039";
        accountServerUrl = "http://203.0.113.10:9033";
        lbsServerUrl = "http://203.0.113.10:9101";
        manageServerUrl = "http://203.0.113.10:9000";
        offlineServerUrl = "http://203.0.113.10:9040";
        courseServerUrl = "http://203.0.113.10:9100";
        habitServerUrl = "http://203.0.113.10:9240"; //习惯奖励
        
        // Logs "release" under the tag "version" at error level when the class initializes.
        Log.e("version", "release");
        
        // 正式服务器地址；
        primaryPort = 6001;
        
        // After the block, cmdPort is 9028 while smartPort and backupPort keep their original
        // numbers.
        cmdPort = 9028;
        
        apptalkHost = "talk.server.example"; //音视频
		
		smartPort = 9800;
		
		smartcmdHost = "cmd.server.example"; //指令服务
        
        // This second set of base URLs is what the endpoint constants below are built from.
        loginServerUrl = "http://login.server.example:9700";
        devServerUrl = "http://dev.server.example:9029";
        accountServerUrl = "http://account.server.example:9031";
        lbsServerUrl = "http://lbs.server.example:9101";
        manageServerUrl = "http://manage.server.example:9032";
        offlineServerUrl = "http://offline.server.example:9030";
        courseServerUrl = "http://course.server.example:9100";
		habitServerUrl = "http://habit.server.example:9300"; //习惯奖励
    }

    /**
     * Declared without initializers, so placing them after the static block does not reset the
     * values it assigned; an initializer here would overwrite them.
     */
    private static String loginServerUrl;
    private static String devServerUrl;
    private static String accountServerUrl;
    private static String lbsServerUrl;
    private static String manageServerUrl;
    private static String offlineServerUrl;
    private static String courseServerUrl;
	private static String habitServerUrl; //习惯奖励
    
    /**
     * Must stay below the static block: moved above it, the base would read null and give
     * "null/login_manage/second".
     */
    private static final String loginApiBase = loginServerUrl + "/login_manage/second";
    
    // 登录
    public static final String loginUrl = loginApiBase + "/login";
    
    // 注册
    public static final String registerUrl = loginApiBase + "/register";
    
    // 获取校验码
    public static final String getVerifyCodeUrl = loginApiBase + "/get_verify_code";
    
    // 修改密码
    public static final String modifyPasswordUrl = loginApiBase + "/modify_password";
    
    // 版本检测
    public static final String newVersionUrl = loginApiBase + "/new_version";
    
    /**
     * Device binding and watch settings endpoints share this prefix on the device server.
     */
    private static final String devApiBase = devServerUrl + "/dev_manage/second";
    
    // 绑定手表
    public static final String bindUrl = devApiBase + "/bind";
    
    // 快速绑定手表
    public static final String quickBindUrl = devApiBase + "/quick_bind";
    
    // 解绑手表
    public static final String unbindWatchUrl = devApiBase + "/unbind_watch";
    
    // 查询绑定关系
    public static final String queryBindUrl = devApiBase + "/query_bind";
    
    // 获取绑定手表列表
    public static final String getBindWatchListUrl = devApiBase + "/get_bind_watch_list";
    
    // 获取手表设备信息
    public static final String getWatchDevInfoUrl = devApiBase + "/get_watch_dev_info";
    
    // 设置手表设备信息
    public static final String setWatchDevInfoUrl = devApiBase + "/set_watch_dev_info";
    
    // 设置头像
    public static final String setHeadUrl = devApiBase + "/set_head";
    
    // 手表绑定APP list
    public static final String getWatchBindAppListUrl = devApiBase + "/get_watch_bind_app_list";
    
    // 更新APP昵称
    public static final String updateAppNicknameUrl = devApiBase + "/update_app_nickname";
    
    // 获取手表号码
    public static final String getWatchPhoneUrl = devApiBase + "/get_watch_phone";
    
    // 查询确认结果
    public static final String queryConfirmUrl = devApiBase + "/query_confirm";
    
    // 处理确认
    public static final String dealConfirmUrl = devApiBase + "/deal_confirm";
    
    // 修改手表Wi-Fi信息
    public static final String setWifiUrl = devApiBase + "/set_wifi";
    
    // 获取手表Wi-Fi信息
    public static final String getWifiUrl = devApiBase + "/get_wifi";
    
    /**
     * Balance, consumption, recharge and payment endpoints on the account server.
     */
    private static final String acctApiBase = accountServerUrl + "/acct/second"; 
    
    // 获取余额
    public static final String getBalanceUrl = acctApiBase + "/get_balance";
    
    // 获取消费记录
    public static final String getConsumeUrl = acctApiBase + "/get_consume";
    
    // 获取充值记录
    public static final String getRechargeUrl = acctApiBase + "/get_recharge";
    
    // 话费充值
    public static final String cmccPayUrl = acctApiBase + "/cmccpay";
    
    /**
     * Location, trail and location-mode endpoints on the location server.
     */
    private static final String lbsApiBase = lbsServerUrl + "/lbs/second"; 
    
    // 获取位置
    public static final String getLocUrl = lbsApiBase + "/get_loc";
    
    // 获取轨迹
    public static final String getTrailUrl = lbsApiBase + "/get_trail";
    
    // 获取返航轨迹
    public static final String getBackTrailUrl = lbsApiBase + "/get_back_trail";
    
    // 获取定位模式
    public static final String getLocationModeUrl = lbsApiBase + "/get_location_mode";
    
    // 设置定位模式
    public static final String setLocationModeUrl = lbsApiBase + "/set_location_mode";
    
    // 获取刷新时间间隔
    public static final String getRefreshTimeUrl = lbsApiBase + "/get_refresh_time";
    
    /**
     * App list, purchase, firewall and bulletin endpoints on the management server.
     */
    private static final String appManageApiBase = manageServerUrl + "/app_manage/second";
    
    // 获取常用应用
    public static final String getCommonListUrl = appManageApiBase + "/get_common_list";
    
    // 获取应用列表
    public static final String getItemListUrl = appManageApiBase + "/get_item_list";
    
    // 获取推荐应用
    public static final String getRecommendListUrl = appManageApiBase + "/get_recommend_list";
	
	// 获取手表本地应用列表
	public static final String getWatchLocalListUrl = appManageApiBase + "/get_watch_local_list";
	
	// 搜索应用
	public static final String searchAppUrl = appManageApiBase + "/search_app";
	
	// 应用数据上报
	public static final String reportAppStatUrl = appManageApiBase + "/rep_appstat";
    
    // 获取应用详情
    public static final String getAppInfoUrl = appManageApiBase + "/get_app_info";
	
	// 同步手表应用
	public static final String syncWatchAppUrl = appManageApiBase + "/sync_watchapp";
    
    // 购买应用
    public static final String buyWatchAppUrl = appManageApiBase + "/buy_watch_app";
    
    // 查询应用状态
    public static final String queryAppStatusUrl = appManageApiBase + "/query_appstatus";
    
    // 获取手表计费点
    public static final String getWatchFeePointUrl = appManageApiBase + "/get_watch_feepoint";
    
    // 查询过期应用
    public static final String queryExpireAppUrl = appManageApiBase + "/query_expire_app";
	
	// 查询可用空间
	public static final String getFsPaceUrl = appManageApiBase + "/get_fspacep";
	
	// 查询关键字
	public static final String getKeywordUrl = appManageApiBase + "/getkeyword";
	
	// 查询防火墙
	public static final String getFirewallUrl = appManageApiBase + "/getfirewall";
	
	// 修改防火墙
	public static final String setFirewallUrl = appManageApiBase + "/setfirewall";
    
    // 查询公告
    public static final String queryBulletinUrl = appManageApiBase + "/query_bulletin";
    
    /**
     * Uses the same management server with a different second-level path; the talk endpoint after
     * these instead uses the offline server.
     */
    private static final String miguApiBase = manageServerUrl + "/app_manage/migu_second";
    
    // 查询咪咕音乐是否可上传
    public static final String miguQueryUploadUrl = miguApiBase + "/migu_query_upload";
    
    // 咪咕音乐上传开始
    public static final String miguUploadUrl = miguApiBase + "/migu_upload";
    
    // 咪咕音乐上传结束
    public static final String miguUploadEndUrl = miguApiBase + "/migu_upload_end";
    
    // 音视频
    public static final String talkAskRecvUrl = offlineServerUrl + "/time/sptalk/talk_ask_recv";
    
    /**
     * Course, forbidden-period, alarm and volume endpoints on the course server; the habit
     * endpoints that follow build on habitServerUrl the same way.
     */
    private static final String courseApiBase = courseServerUrl + "/course_list/second";
    
    // 获取课程表
    public static final String getCourseListUrl = courseApiBase + "/get_course_list";
    
    // 设置课程表
    public static final String setCourseListUrl = courseApiBase + "/set_course_list";
    
    // 获取禁用时段
    public static final String getForbiddenUrl = courseApiBase + "/get_forbidden";
    
    // 获取多时段禁用设置
    public static final String getForbiddenNewUrl = courseApiBase + "/get_forbidden_new";
    
    // 设置禁用时段
    public static final String setForbiddenUrl = courseApiBase + "/set_forbidden";
    
    // 设置多时段禁用设置
    public static final String setForbiddenNewUrl = courseApiBase + "/set_forbidden_new";
    
    // 获取闹钟列表
    public static final String getAlarmUrl = courseApiBase + "/get_alarm";
    
    // 设置闹钟
    public static final String doAlarmUrl = courseApiBase + "/do_alarm";
    
    // 设置手表音量
    public static final String doVoiceUrl = courseApiBase + "/do_voice";
	
	// 习惯奖励
	public static final String habitApiBase = habitServerUrl + "/habit_reward/second";
	
	// 设置任务
	public static final String setTaskUrl = habitApiBase + "/set_task";
	
	// 查询任务历史
	public static final String queryTaskHisUrl = habitApiBase + "/query_task_his";
	
	// 查询任务
	public static final String queryTaskUrl = habitApiBase + "/query_task";
	
	// 添加习惯
	public static final String addHabitUrl = habitApiBase + "/add_habit";
	
	// 删除习惯
	public static final String delHabitUrl = habitApiBase + "/del_habit";
	
	// 习惯点赞
	public static final String likeUrl = habitApiBase + "/like";
}
