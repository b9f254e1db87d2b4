package com.fenreria.android.remote.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * @ClassName: SharedPreferencesUtils
 * @Description: 配置存储工具类
 */
public class SharedPreferencesUtils {
    /**
     * The Context is held for this object's lifetime. Passing an Activity keeps that Activity
     * reachable as long as this object is.
     */
    private Context context; 
	// 音频模式
     public final static String AUDIOMODE = "AudioMode";
     // 音量
   	 public final static String AUDIOVOLUME = "AudioVolume";
     // 设备自定义参数配置
	 public final static String COMFIG = "Config";
	 // 发送速率
	public final static String SENDSPEED = "SendSpeed";
	// 采样率
    public final static String SAMPLEF = "sampleF";
    // 耳机码长度
    public final static String HEADLENGTH = "HeadLength";
	// 上一个版本
    public final static String AISHUAVER = "AISHUAVER";
    

	public SharedPreferencesUtils(Context context) {
        this.context = context;
    }
     /**
      * 根据key取其配置值,未配置时返回"0"
      * @param KEY 配置文件名
      * @param key 键
      * @return 配置的值
      */
    public String getConfigString(String KEY,String key) {
        // KEY names the preferences file and key names the entry. A missing entry reads as "0",
        // the same as a stored "0".
        SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return (preferences.getString(key, "0"));
    }
    /**
     * 保存配置属性
     * @param KEY 配置文件名
     * @param key 键
     * @param value 值
     */
	public void setConfigString(String KEY,String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit() writes synchronously on the calling thread. Its boolean result is not checked.
        editor.commit();
    }
	
}
