/*
 * Plain holder of device settings, each kept as a public string, with a toString that joins every
 * labelled field into one line.
 */
package unnamed;

public final class DeviceInfo
{
    public String modelNumber;

    public String osName;     //系统名。
    public String sendSpeed;           //  发送速率。

    public String soundEffect; //  是否开启声音效果。
    public String inSampleFrequency;           //  录音采样频率。
    public String outSampleFrequency;   //  播放采样频率。
    public String headLength; //  帧头长度。
    public String pauseType; //  暂停符类型。
    public String lastReading;
    
    public String decodeParam;
    public String playTime;
    public String streamVolumeFlags;

    @Override
    public final String toString()
    {
        // Labels are appended with no separator between fields, and a null field shows as its
        // label followed by "null", e.g. "modelnumber:nullOSname:...".
        StringBuffer sb = new StringBuffer();
        sb.append("modelnumber:" + modelNumber);

        sb.append("OSname:" + osName);

        sb.append("sendspeed:" + sendSpeed);
         
        sb.append("isSoundeffect:" + soundEffect);

        sb.append("inSampleF:" + inSampleFrequency);
        sb.append("outSampleF" + outSampleFrequency);
        sb.append("headlength :" + headLength);
        sb.append("pausestype :" + pauseType);
        sb.append("lastreading :" + lastReading);
         sb.append("playtime:" + playTime);
         sb.append("streamVolumeflags:" + streamVolumeFlags);
        return sb.toString();
    }
}
