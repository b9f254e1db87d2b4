package com.fenreria.android.remote.db;

/**
 * @ClassName: StudyData
 * @Description: 学习数据表
 */
public class StudyData {

	// 模块ID
	public String viewid;
	// 键值ID
	public String keyid;
	// 数据
	public String data;
	// 时间
	public String tsave;
	/**
	 * tsave.
	 * 
	 * @return tsave
	 */
	public String getTsave() {
		return tsave;
	}
	/**
	 * tsave.
	 * 
	 * @param tsave
	 */
	public void setTsave(String tsave) {
		this.tsave = tsave;
	}
	/**
	 * Every column is a String, tsave included. Nothing here parses or validates it, and a new
	 * instance has all fields null.
	 */
	public String getViewid() {
		return viewid;
	}
	public void setViewid(String viewid) {
		this.viewid = viewid;
	}
	public String getKeyid() {
		return keyid;
	}
	public void setKeyid(String keyid) {
		this.keyid = keyid;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
}
