/*
 * Holds one set of phone audio parameters as a plain String bean, so values such as sample rates
 * and send speed are kept as text. Every field is public and also has a getter and setter that
 * pass the value straight through with no checking or conversion. Two constructors build it, and
 * toString lists every field in declaration order.
 */
package com.fenreria.android.remote.db;

/**
 * @ClassName: DBParameter
 * @Description: 手机参数表
 */
public class DBParameter
{
	
	// 机型
	public String modelnumber;
	// OS版本号
	public String OSname;
	// 发送速率
	public String sendspeed;
	// 是否用音量
	public String isSoundeffect;
	// 接口输入采样率
	public String inSampleF;
	// 接口输出采样率
	public String outSampleF;
	// 设置数据开始:数据头部长度
	public String headlength;
	// 设置数据开始:有无暂停
	public String pausestype;
	// 最后一次读取的是座变
	public String lastreading;

	/**
	 * This field and the two after it are not constructor arguments, so they stay null until set
	 * through a setter or by direct field assignment.
	 */
	public String oldInSampleF;

	public String oldOutSampleF;

	public String oldSendspeed;
	
	//声音大小
	public String streamVolume;
	
	//解码数据参数
	public String decodeprm;
	
	//播放时间
	public String playtime;
	
	/**
	 * Also outside the constructor, like streamVolume, decodeprm and playtime above, so it starts
	 * null.
	 */
	public String streamVolumeflags;
	
	
	
	
	public String getStreamVolumeflags() {
		return streamVolumeflags;
	}

	public void setStreamVolumeflags(String streamVolumeflags) {
		this.streamVolumeflags = streamVolumeflags;
	}

	public String getPlaytime() {
		return playtime;
	}

	public void setPlaytime(String playtime) {
		this.playtime = playtime;
	}

	public String getDecodeprm() {
		return decodeprm;
	}

	public void setDecodeprm(String decodeprm) {
		this.decodeprm = decodeprm;
	}

	public String getStreamVolume() {
		return streamVolume;
	}

	public void setStreamVolume(String streamVolume) {
		this.streamVolume = streamVolume;
	}

	public String getOldInSampleF() {
		return oldInSampleF;
	}

	public void setOldInSampleF(String oldInSampleF) {
		this.oldInSampleF = oldInSampleF;
	}

	public String getOldOutSampleF() {
		return oldOutSampleF;
	}

	public void setOldOutSampleF(String oldOutSampleF) {
		this.oldOutSampleF = oldOutSampleF;
	}

	public String getOldSendspeed() {
		return oldSendspeed;
	}

	public void setOldSendspeed(String oldSendspeed) {
		this.oldSendspeed = oldSendspeed;
	}

	public String getPausestype() {
		return pausestype;
	}

	public void setPausestype(String pausestype) {
		this.pausestype = pausestype;
	}

	/**
	 * 创建一个新的实例 DBParameter.
	 * @param modelnumber
	 * @param oSname
	 * @param sendspeed
	 * @param isSoundeffect
	 * @param inSampleF
	 * @param outSampleF
	 * @param headlength
	 * @param pausestype
	 * @param lastreading
	 */
	public DBParameter(String modelnumber, String oSname, String sendspeed,
			String isSoundeffect, String inSampleF, String outSampleF,
			String headlength, String pausestype, String lastreading)
	{
		// Fills the first nine fields in declaration order from the arguments, and leaves every
		// later field null.
		super();
		this.modelnumber = modelnumber;
		this.OSname = oSname;
		this.sendspeed = sendspeed;
		this.isSoundeffect = isSoundeffect;
		this.inSampleF = inSampleF;
		this.outSampleF = outSampleF;
		this.headlength = headlength;
		this.pausestype = pausestype;
		this.lastreading = lastreading;
	}

	/**
	 * Leaves all sixteen fields null, so toString then prints null for each one.
	 */
	public DBParameter()
	{
		super();
	}

	public String getModelnumber()
	{
		return modelnumber;
	}

	public void setModelnumber(String modelnumber)
	{
		this.modelnumber = modelnumber;
	}

	public String getOSname()
	{
		return OSname;
	}

	public void setOSname(String oSname)
	{
		// No this is needed here because the parameter oSname differs in case from the field
		// OSname, so it does not shadow the field.
		OSname = oSname;
	}

	public String getSendspeed()
	{
		return sendspeed;
	}

	public void setSendspeed(String sendspeed)
	{
		this.sendspeed = sendspeed;
	}

	public String getIsSoundeffect()
	{
		return isSoundeffect;
	}

	public void setIsSoundeffect(String isSoundeffect)
	{
		this.isSoundeffect = isSoundeffect;
	}

	public String getInSampleF()
	{
		return inSampleF;
	}

	public void setInSampleF(String inSampleF)
	{
		this.inSampleF = inSampleF;
	}

	public String getOutSampleF()
	{
		return outSampleF;
	}

	public void setOutSampleF(String outSampleF)
	{
		this.outSampleF = outSampleF;
	}

	public String getHeadlength()
	{
		return headlength;
	}

	public void setHeadlength(String headlength)
	{
		this.headlength = headlength;
	}

	public String getLastreading()
	{
		return lastreading;
	}

	public void setLastreading(String lastreading)
	{
		this.lastreading = lastreading;
	}

	@Override
	public String toString()
	{
		// Each label is appended with its value and no separator, so entries run together, for
		// example modelnumber:M1OSname:4.0sendspeed:..., and null fields print as the text null.
		StringBuffer paramBuffer = new StringBuffer();
		paramBuffer.append("modelnumber:" + modelnumber);
		paramBuffer.append("OSname:" + OSname);
		paramBuffer.append("sendspeed:" + sendspeed);
		paramBuffer.append("isSoundeffect:" + isSoundeffect);
		paramBuffer.append("inSampleF:" + inSampleF);
		// This label has no colon, so its value follows directly, as in outSampleF44100.
		paramBuffer.append("outSampleF" + outSampleF);
		paramBuffer.append("headlength :" + headlength);
		paramBuffer.append("pausestype :" + pausestype);
		paramBuffer.append("lastreading :" + lastreading);
		paramBuffer.append("oldInSampleF:" + oldInSampleF);
		paramBuffer.append("oldOutSampleF :" + oldOutSampleF);
		paramBuffer.append("oldSendspeed :" + oldSendspeed);
		paramBuffer.append("streamVolume :" + streamVolume);
		paramBuffer.append("decodeprm:"+ decodeprm);
		paramBuffer.append("playtime: "+playtime);
		// streamVolumeflags is the last entry, so the string ends with its value and no trailing
		// separator.
		paramBuffer.append("streamVolumeflags:"+streamVolumeflags);
		
		return paramBuffer.toString();
	}
}
