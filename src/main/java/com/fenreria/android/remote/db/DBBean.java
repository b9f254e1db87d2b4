/*
 * Names six database tables and, when the class is first loaded, fills needInitTables with each
 * table name as key and a fully qualified class name string as value. The stored names are the
 * constant values, so the study-key and like-key tables are registered as RMTSTUDYKEY and
 * RMTLIKEKEY, without the TB_ prefix the other four carry. Both maps are raw, static and mutable,
 * so any code can change them after loading.
 */
package com.fenreria.android.remote.db;

import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: DBBean
 * @Description: 数据库表
 */
public final class DBBean {
	/** 表名:手机参数 */
	public static final String TB_PHONE_PARAMETER = "TB_PHONE_PARAMETER";
	
	/** 表名:遥控器数据库 */
    public static final String TB_RMTCONTROL="TB_RMTCONTROL";
    
	/** 表名:遥控器/学习数据库 */
    public static final String TB_REMOTEDATA="TB_REMOTEDATA";
    
	/** 表名:空调/健身器材学习数据库 */
    public static final String TB_RMTSTUDYKEY="RMTSTUDYKEY";
    
	/** 表名:房间数据库 */
    public static final String TB_ROOM="TB_ROOM";
    
	/** 表名:空调/健身器材红外数据库 */
    public static final String TB_RMTLIKEKEY="RMTLIKEKEY";
    
	/**
	 * 程序需要初始化的数据库表
	 * map构成: <=>key:表名      <=> value:表的beanName
	 *HashMap<String, String>
	 */
	public static Map needInitTables = new HashMap(1);
	
	/**
	 * The static initializer below puts nothing here, so this map starts empty.
	 */
	public static Map primaryKey=new HashMap(1);

	static{
		//手机参数
		needInitTables.put(TB_PHONE_PARAMETER, "com.fenreria.android.remote.db.DBParameter");
		
		//遥控器/学习数据库
		needInitTables.put(TB_REMOTEDATA, "com.fenreria.android.remote.db.StudyData");
		
		//房间数据库
		needInitTables.put(TB_ROOM, "com.fenreria.android.remote.bean.RoomBean");
		
		//遙控器數據庫.
		needInitTables.put(TB_RMTCONTROL,"com.fenreria.android.remote.bean.RMTControlBean");
		
		//空調/健身器材學習數據庫
		needInitTables.put(TB_RMTSTUDYKEY,"com.fenreria.android.remote.bean.RMTStudyKey");
		
		//空调/健身器材红外数据库.
		needInitTables.put(TB_RMTLIKEKEY,"com.fenreria.android.remote.bean.RMTLIKEKey");
		
	}
}
