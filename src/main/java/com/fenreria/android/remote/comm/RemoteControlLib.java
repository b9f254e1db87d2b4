/*
 * Drives an external reader over an audio link through a singleton that, when built, loads this
 * phone's audio parameters from a database row (or falls back to defaults), saves and raises the
 * media volume, and registers a headset-plug receiver. Public calls such as open, write, read,
 * startSend and startStudy connect the link and either build a frame with the FrameBuilder or use
 * its prefix, then send or exchange it, strip the length header with frameBody and branch on
 * status bytes of the body. Learned key data is kept in the remote-data table under a view id and
 * key id, and sending reads it back from there. Progress and errors go out as broadcasts copied
 * from one shared Intent whose "state" extra carries a number, while the state field keeps
 * sessions from overlapping. deleteCSwiper disconnects, unregisters the receiver, restores the
 * ringer mode and volume and clears the singleton, so the next GetInstance builds a fresh object.
 */
package com.fenreria.android.remote.comm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.fenreria.android.remote.db.DBBean;
import com.fenreria.android.remote.db.DBOperator;
import com.fenreria.android.remote.db.DBParameter;
import com.fenreria.android.remote.db.StudyData;
import com.fenreria.android.remote.lib.LoggerUtils;
import com.fenreria.android.remote.lib.SharedPreferencesUtils;
import com.fenreria.android.remote.lib.StringUtil;
import com.fenreria.android.remote.lib.TypeConversion;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AudioLink;
import unnamed.CardData;
import unnamed.DeviceInfo;
import unnamed.FrameBuilder;
import unnamed.HeadsetReceiver;
import unnamed.ReadErrorException;
import unnamed.ReadTimeoutException;

/**
 *
 * @Description 红外解码
 */
public class RemoteControlLib{

    public LoggerUtils logger = LoggerUtils.getInstance(this.getClass());

    /**
     * Shared instance; deleteCSwiper sets it back to null, which makes the next GetInstance
     * construct, register and change the volume again.
     */
    private static RemoteControlLib m_Instance = null;
    private Context context;
    private AudioManager audioManager;
    /**
     * Link used for every connect, exchange, send and receive in this class; its busy flag and its
     * recording channel are checked before and during sessions.
     */
    private AudioLink command = AudioLink.getInstance();
    private HeadsetReceiver serviceReceiver;
    /**
     * Builds the outgoing frames: a full frame for card reading, an address frame for learning, a
     * type frame or a data frame for sending.
     */
    private FrameBuilder CMD = new FrameBuilder();

    /**
     * Set true just before a command frame goes out and cleared when a reply is parsed or an error
     * path runs; stopCSwiper reads it to decide whether to pause recording first.
     */
    private boolean needexit = false;

    /**
     * Audio settings handed to the link by startConnect; lastReading "0" makes sends pause
     * recording first, and headLength sets the SearchDevice reply wait.
     */
    private DeviceInfo phoneParameter;
    /**
     * Row matched by device name, or null when the table has none, in which case the built-in
     * defaults below are used.
     */
    private DBParameter dbParameter;
    SharedPreferencesUtils shutils;
    DBOperator dboperator;
    /**
     * Session state: set to WAITING_FOR_DEVICE when a session starts, RECORDING while a reply is
     * awaited, and back to IDLE through resetCSwiper or direct assignment; callers that find it
     * non-idle are refused.
     */
    public int state;
    public boolean devicestate = false;
    private static final int STATE_IDLE = 0;
    private static final int STATE_WAITING_FOR_DEVICE = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_DECODING = 3;

    /**
     * Results of sendcmdwithack: success means the acknowledgement matched, false means a bad or
     * short reply and gets one resend, exit and timeout come from exceptions.
     */
    private static int check_false = 2;
    private static int check_success = 1;
    private static int check_exit = 3;
    private static int check_timeout = 4;
    private static int ERROR = 1;
    private static int ERROR_FAIL_TO_START = 2;
    private static int ERROR_FAIL_TO_GET_KSN = 3;

    /**
     * Sent as the "errresult" extra with broadcast state 9 by DecodeError.
     */
    private static final int DECODE_SWIPE_FAIL = 1;
    private static final int DECODE_CRC_ERROR = 2;
    private static final int DECODE_COMM_ERROR = 3;
    private static final int DECODE_UNKNOWN_ERROR = 4;

    /**
     * instop keeps stopCSwiper from running twice at once; userstop is checked at the top of each
     * pass of the receive loops and cleared at session start.
     */
    private boolean instop = false;
    private boolean userstop = false;

    /** 错误广播 */
    Intent intent;


    /**
     * Builds the instance on the first call with the given context; later calls ignore their
     * argument and return the same object until deleteCSwiper clears it.
     */
    public static RemoteControlLib GetInstance(Context context) {
        if (m_Instance == null) {
            m_Instance = new RemoteControlLib(context);
        }
        return m_Instance;
    }

    private RemoteControlLib(Context context) {
        super();
        // Order matters: the broadcast Intent must exist before any broadcast, and the parameters
        // must be loaded before setAudioVolume reads dbParameter.
        this.state = STATE_IDLE;
        this.context = context;
        // The broadcast action is the class's fully qualified name, so listeners filter on that
        // action.
        this.intent = new Intent(RemoteControlLib.class.getName());
        registerServiceReceiver();
        this.shutils = new SharedPreferencesUtils(this.context);
        this.dboperator = DBOperator.GetInstance(this.context);
        // The lookup key is the upper-cased device name, for example manufacturer "Maker" with
        // model "X1" gives "MAKER X1", while model "Maker X1" already starts with the maker and
        // also gives "MAKER X1".
        this.dbParameter = getphoneParameter(getDeviceName());
        if (this.dbParameter != null) {
            logger.debug("检查配置文件  " + this.dbParameter.toString());
            this.phoneParameter = new DeviceInfo();
            this.phoneParameter.headLength=dbParameter.getHeadlength();
            this.phoneParameter.inSampleFrequency=dbParameter.getInSampleF();
            this.phoneParameter.soundEffect=dbParameter.getIsSoundeffect();
            this.phoneParameter.lastReading=dbParameter.getLastreading();
            this.phoneParameter.modelNumber=dbParameter.getModelnumber();
            this.phoneParameter.osName=dbParameter.getModelnumber();
            this.phoneParameter.outSampleFrequency=dbParameter.getOutSampleF();
            this.phoneParameter.pauseType=dbParameter.getPausestype();
            this.phoneParameter.sendSpeed=dbParameter.getSendspeed();
            this.phoneParameter.decodeParam=dbParameter.getDecodeprm();
            this.phoneParameter.playTime=dbParameter.getPlaytime();
            this.phoneParameter.streamVolumeFlags=dbParameter.getStreamVolumeflags();

        } else {
            // Defaults used when no row matches; they are strings because the link reads them as
            // text fields and code here parses some of them with Integer.valueOf.
            this.phoneParameter = new DeviceInfo();
            logger.debug("标准参数");
            this.phoneParameter.headLength = "300";
            this.phoneParameter.inSampleFrequency = "8000";
            this.phoneParameter.soundEffect = "0";
            this.phoneParameter.lastReading = "0";
            this.phoneParameter.modelNumber = "unknow";
            this.phoneParameter.osName = "unknow";
            this.phoneParameter.outSampleFrequency = "8000";
            this.phoneParameter.pauseType = "0";
            this.phoneParameter.sendSpeed = "1";
            this.phoneParameter.decodeParam = "1";
            this.phoneParameter.playTime = "0";
            this.phoneParameter.streamVolumeFlags="4";

        }
        // Runs last because it reads the stream volume and flags from dbParameter loaded above.
        setAudioVolume();


    }
    /**
     * 保存当前音量设置,并按配置比例设置媒体音量
     */
    private void setAudioVolume(){
        // Saves the current ringer mode and music volume into shared preferences so getAudioVolume
        // can restore them, forces normal ringer mode, then sets the music stream to a percentage
        // of its maximum.
        this.audioManager = (AudioManager)this.context
                .getSystemService(Context.AUDIO_SERVICE);
        SharedPreferencesUtils shu = new SharedPreferencesUtils(
                this.context);
        String audiomode = "";
        String audiovolume = "";
        audiomode = audioManager.getRingerMode()+"";
        shu.setConfigString(SharedPreferencesUtils.COMFIG, SharedPreferencesUtils.AUDIOMODE, audiomode);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audiovolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)+"";
        shu.setConfigString(SharedPreferencesUtils.COMFIG, SharedPreferencesUtils.AUDIOVOLUME, audiovolume);
        int maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Percentage of the maximum volume; stays 85 when there is no row or the stored text does
        // not parse.
        int valueVolume = 85;
        if (this.dbParameter != null) {
            try {
                valueVolume = Integer.valueOf(this.dbParameter.getStreamVolume());
            } catch (Exception ex) {

            }
        }
        // Only the database value is read here; the "4" in the default phoneParameter does not
        // reach this call, so without a row the flags are 0.
        int volumeflags = 0;
        if (this.dbParameter != null) {
            try {
                volumeflags = Integer.valueOf(this.dbParameter.getStreamVolumeflags());
            } catch (Exception ex) {

            }
        }
        // Integer arithmetic, for example a maximum of 15 at 85 percent gives 15 * 85 / 100 = 12.
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                maxVolume * valueVolume / 100,
                volumeflags);
        logger.debug("AudioManager.STREAM_MUSIC:"+audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * 还原音量的设置
     */
    private void getAudioVolume(){
        // Puts back the ringer mode and music volume that setAudioVolume saved during
        // construction, so it only makes sense after a constructor has run.
        SharedPreferencesUtils shu = new SharedPreferencesUtils(
                this.context);
        String audiomode = shu.getConfigString(SharedPreferencesUtils.COMFIG, SharedPreferencesUtils.AUDIOMODE);
        int mode = Integer.valueOf(audiomode);
        audioManager.setRingerMode(mode);
        String audiovol = shu.getConfigString(SharedPreferencesUtils.COMFIG, SharedPreferencesUtils.AUDIOVOLUME);
        int volume = Integer.valueOf(audiovol);
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                volume, 0);
    }

    private void startCSwiper() {
        // Starts a card read with type id 4, no keys and a 30 second timeout, but only from the
        // idle state; otherwise it just logs the state.
        if (this.state == STATE_IDLE) {
            startDetector(4, null,
                    null, 30);
        }else{
            logger.debug("this.state" + this.state);
        }
    }

    /**
     * 刷卡
     */
    private void startCSwiper(int cardtypeid,byte[] pinEncryptKey, byte[] macKey,
                              int timeout) {
        // Same idle check as the no-argument form, then passes the caller's type id, keys and
        // timeout to startDetector.
        if (this.state == STATE_IDLE) {

            startDetector(cardtypeid, pinEncryptKey, macKey,
                    timeout);

        }else{
            logger.debug("this.state" + this.state);
        }
    }

    /**
     * 建立通讯连接
     */
    private Boolean startConnect(boolean reset) {
        // Connects only when the link is not already connected, applying phoneParameter first and
        // waiting up to 5000 ms; an already open link returns true without reapplying parameters.
        // An IOException broadcasts state 6 through myInterrupt and returns false.
        if (command != null) {
            if (!command.isConnected()) {
                try {
                    command.applyParams(phoneParameter);
                    command.connect(5000,reset, phoneParameter);
                } catch (IOException e) {
                    logger.debug("通讯连接，系统异常");
                    myInterrupt();
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }

    }

    private void SstopCSwiper() {

        // Disconnects if connected, ignoring a failing disconnect, then returns the state to idle;
        // the receiver and the audio settings are left as they are.
        logger.debug("ss关闭连接 " + needexit);
        try {
            if (command.isConnected()) {
                command.disconnect();
            }

        } catch (IOException ex) {

        }
        resetCSwiper();
    }

    /**
     *
     * @return state
     */
    public int getState() {
        return this.state;
    }

    /**
     * 获取ksn
     *
     * @return ksn
     */
    public String getKSN() {
        // Goes through SearchDevice, so on a successful exchange the instance is torn down by
        // deleteCSwiper before this returns.
        logger.debug("获取KSN");
        // Stays empty when the link is busy, the exchange fails or the reply carries no serial,
        // which is how open detects a missing device.
        String ksnno = "";
        CardData cardData = SearchDevice();
        if (cardData != null) {
            if (cardData.serialNo != null) {

                logger.debug(StringUtil.BinToHex(cardData.serialNo, 0,
                        cardData.serialNo.length));
                ksnno = StringUtil.BinToHex(cardData.serialNo, 0,
                        cardData.serialNo.length);
            }
        }
        return ksnno;
    }

    /**
     * 停止签到或者刷卡
     */
    private void stopCSwiper() {

        // A second caller that arrives while the first is inside spins until instop clears instead
        // of stopping twice.
        logger.error("stopCSwiper(), needexit=" + needexit
                + "  current state is " + state);

        if (instop == false) {
            instop = true;
            if (state != STATE_IDLE) {
                // Pauses recording only when a session is active, a command is outstanding and the
                // phone is set to pause while sending; recording is then resumed just below in
                // every case.
                if (needexit == true&&this.phoneParameter.lastReading.equals("0")) {
                    pausesCSwiper(true);
                }
            }
            pausesCSwiper(false);
            resetCSwiper();
            instop = false;
        } else {
            while (instop) {

            }
        }

    }

    /**
     * 释放资源
     */
    public void deleteCSwiper() {

        // Order: disconnect and go idle, drop the headset receiver, restore the saved audio, then
        // clear the singleton; this object should not be used again afterwards.
        logger.debug("释放链接");
        SstopCSwiper();
        resetCSwiper();
        unregisterServiceReceiver();
        getAudioVolume();//还原系统参数
        m_Instance = null;
    }

    /**
     * 控制音频录制的暂停与再次录制
     *
     * @param flag
     *            (true:暂停,false:继续)
     */
    private void pausesCSwiper(boolean flag) {
        // Does nothing when the link has no recording channel yet, so it can be called before
        // connecting.
        logger.debug("设置录音数据暂停:" + flag);
        if (command != null && command.channel != null) {
            command.channel.setPaused(flag);
        }
    }

    private void resetCSwiper() {

        logger.debug("resetCSwiper()");

        // Only the state is reset; the connection and the recording pause are untouched.
        state = STATE_IDLE;
    }

    /**
     * 启动刷卡
     *
     * @param cardtypeid
     *            刷卡识别参数
     * @param pinEncryptKey
     *            密钥
     * @param macKey
     *            Mac密钥
     * @param timeout
     *            启动超时,秒为单位
     */
    private boolean startDetector(int cardtypeid, byte[] pinEncryptKey,
                                  byte[] macKey, int timeout) {
        // Returns false without broadcasting when the link is busy or a session is already
        // running.
        logger.debug("启动刷卡");
        if (command.isBusy())
            return false;

        if (this.state == STATE_IDLE) {

            state = STATE_WAITING_FOR_DEVICE;
            // State 2 marks the start of a swipe session; the later states 3, 4, 5 and 10 follow
            // as the reply arrives.
            sendBroadcast(2);
            userstop = false;
            CardData cardData = onWaitingCard(cardtypeid, pinEncryptKey,
                    macKey, timeout);
            // A non-null result also covers the empty CardData that parseEncCardNo returns for
            // short or unknown bodies, which still leads to broadcast 10 with empty fields.
            if (cardData != null) {
                // Extras are written into the shared Intent, so they also travel with every later
                // broadcast until overwritten.
                intent.putExtra("formatID", (String) null);
                intent.putExtra("ksn", cardData.ksn);
                intent.putExtra("encTracks", cardData.encTracks);
                intent.putExtra("track1Length", cardData.track1Length);
                intent.putExtra("track2Length", cardData.track2Length);
                intent.putExtra("track3Length", cardData.track3Length);
                intent.putExtra("randomNumber", cardData.randomNumber);
                intent.putExtra("maskedPAN", cardData.maskedPan);
                intent.putExtra("expiryDate", cardData.expiryDate);
                intent.putExtra("cardHolderName", (String) null);
                // The MAC is sent as a hex string, or as an empty string when the card type did
                // not ask for one.
                if (cardData.mac != null) {
                    logger.debug("MAC:"
                            + StringUtil.BinToHex(cardData.mac, 0,
                            cardData.mac.length));
                    intent.putExtra("mac",
                            StringUtil.BinToHex(cardData.mac, 0, cardData.mac.length));
                } else {
                    intent.putExtra("mac", "");
                }
                sendBroadcast(10);
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }

    }

    /**
     * 发送命令并等待应答
     */
    private int sendcmdwithack(byte[] cmd) {
        // Pauses recording before sending when lastReading is "0", then waits up to 3000 ms for
        // the acknowledgement and lets checkAck judge it.
        int sendstate = check_false;
        try {
            if (this.phoneParameter.lastReading.equals("0")) {
                pausesCSwiper(true);

            }
            sendstate = checkAck(command.exchange(cmd,
                    3000), cmd);

        } catch (ReadTimeoutException ex) {
            logger.debug("用户取消操作异常");
            sendstate = check_exit;
        } catch (ReadErrorException ex) {
            logger.debug("超时");
            sendstate = check_timeout;
        } catch (IOException ex) {
            logger.debug("系统异常");
            sendstate = check_exit;
        }
       return sendstate;
    }

    /**
     * 等待刷卡
     * @param pinEncryptKey 密钥
     * @param macKey    MAC密钥
     * @param timeout  启动超时,秒为单位
     */
    private CardData onWaitingCard(int cardtypeid, byte[] pinEncryptKey,
                                   byte[] macKey, int timeout) {
        // Connects, sends the full frame with one resend after a bad acknowledgement, then on
        // success loops on receive until a card reply, an error or a user stop ends it.
        int sendstate = check_false;
        CardData cardData = null;
        if (!startConnect(true)) {
            logger.debug("系统异常");
            myInterrupt();
            return null;
        }
        byte[] cmd = CMD.buildFullFrame(cardtypeid, pinEncryptKey,
                macKey, timeout);
        needexit = true;
        // Only check_false is retried; exit and timeout go straight to their handling below.
        if ((sendstate = sendcmdwithack(cmd)) == check_false) {
            sendstate = sendcmdwithack(cmd);
        }
        // An acknowledgement timeout broadcasts state 8 with errcode 1 but leaves the state
        // unchanged; the caller's state stays WAITING_FOR_DEVICE.
        if (sendstate == check_timeout) {
            needexit = false;
            intent.putExtra("errcode", 1);
            intent.putExtra("errormsg", "设备异常");
            pausesCSwiper(false);
            sendBroadcast(8);
            return null;
        } else if (sendstate == check_exit) {
            myInterrupt();
            return null;
        } else if (sendstate == check_success) {

            boolean waiting = true;
            while (waiting) {
                if (userstop) {
                    waiting = false;
                    myInterrupt();
                    return null;
                }

                try {
                    state = STATE_RECORDING;
                    sendBroadcast(3);
                    byte[] data = command
                            .receive(timeout * 1000);
                    if (data != null && data.length > 5) {
                        // Raw indices 3 to 5 are body bytes 1 to 3 because the two length bytes
                        // come first; 02 03 81 is reported as a failed swipe and the loop waits
                        // again.
                        if (data[3] == 0x2 && data[4] == 0x3
                                && data[5] == (byte) 0x81) {
                            DecodeError(DECODE_SWIPE_FAIL);
                            waiting = true;
                        } else {
                            waiting = false;
                            sendBroadcast(4);
                            logger.debug("get card no");
                            sendBroadcast(5);
                            cardData = parseEncCardNo(cardtypeid, data);
                            pausesCSwiper(false);
                            return cardData;
                        }

                    } else {
                        // A null reply or one of six bytes or fewer counts as a CRC error and ends
                        // the session without resetting the state.
                        waiting = false;
                        DecodeError(DECODE_CRC_ERROR);
                        pausesCSwiper(false);
                        return null;
                    }

                } catch (ReadTimeoutException ex) {
                    logger.debug("用户取消操作");
                    waiting = false;
                    myInterrupt();
                    return null;
                } catch (ReadErrorException ex) {
                    logger.debug("刷卡超时错误");
                    waiting = false;
                    Timeout();
                    return null;
                } catch (IOException ex) {
                    logger.debug("系统异常");
                    waiting = false;
                    myInterrupt();
                    return null;
                }
            }

        } else {
            intent.putExtra("errcode", 1);
            intent.putExtra("errormsg", "设备异常");
            pausesCSwiper(false);
            sendBroadcast(8);
            return null;
        }
        return null;
    }

    /**
     * 解析学习返回数据
     *
     * @return StudyData
     */
    private StudyData parseStudyData(int viewid, int keyid, byte[] in) {
        StudyData ss = null;
        if (in != null) {
            // frameBody removes the two length bytes, so buffer[0] here is the first byte after
            // the header.
            byte[] buffer = frameBody(in);
            // At least three body bytes are needed because the checks below read index 2.
            if (buffer == null || buffer.length < 3) {
                DecodeError(DECODE_COMM_ERROR);
                return ss;
            }
            logger.error("recv command ="+StringUtil.BinToHex(buffer, 0, buffer.length));
            // Only body[1] == 0x06 with body[2] equal to 0x00 or 0xF3 produces a stored StudyData;
            // 0x06 0x01 is the learn timeout, and other replies broadcast an error and return null.
            if (buffer[1] == 0x6 && buffer[2] != 0x1) {
                // With body[1] 0x06 and body[2] neither 0x00, 0x01 nor 0xF3 nothing is broadcast
                // and null is returned.
                if (buffer[2] == 0x0) {

                    // needexit is cleared before parsing because the reply to the address frame
                    // has arrived.
                    needexit = false;

                    ss = parseStudy(viewid, keyid, buffer);


                }
                if (buffer[2] == (byte) 0xf3) {
                    logger.debug("命令码正确");
                    needexit = false;
                    ss = parseStudy(viewid, keyid, buffer);

                }

            } else if (buffer[1] == 0x6 && buffer[2] == 0x1) {

                // Body bytes 06 01 are treated as the device reporting that learning timed out.
                logger.debug("刷卡器放回刷卡超时");
                Timeout();
            } else {
                DecodeError(DECODE_COMM_ERROR);
            }

        }
        return ss;
    }

    /**
     * 解析返回卡数据
     *
     * @param in
     *            返回数据
     * @return CardData
     */
    private CardData parseEncCardNo(int cardtypeid, byte[] in) {
        // A null frame returns null, but a short body or an unknown status returns an empty
        // CardData after a decode error.
        if (in == null)
            return null;
        CardData cardData = new CardData();
        byte[] buffer = frameBody(in);
        if (buffer == null || buffer.length < 4) {
            DecodeError(DECODE_COMM_ERROR);
            return cardData;
        }
        // Body 02 03 83 means the card data follows in a second frame, read here with a 20000 ms
        // wait and parsed by parseCardData.
        if (buffer[1] == 0x2 && buffer[2] == 3 && buffer[3] == (byte) 0x83) {
            try {
                byte[] inn = command.receive(20000);
                if (inn != null) {
                    needexit = false;
                    return parseCardData(cardtypeid, inn);
                }else{
                    DecodeError(DECODE_CRC_ERROR);
                    return null;
                }

            } catch (ReadTimeoutException ex) {
                logger.debug("用户取消操作");
                myInterrupt();
                return null;

            } catch (ReadErrorException ex) {
                logger.debug("刷卡超时错误");
                Timeout();
                return null;

            } catch (IOException ex) {
                myInterrupt();
                logger.debug("系统异常");
                return null;

            }
        } else if (buffer[1] == 0x2 && buffer[2] == 3 && buffer[3] == 0x1) {
            logger.debug("刷卡器放回刷卡超时");
            Timeout();
            return null;

        } else if (buffer[1] == 0x2 && buffer[2] == 3 && buffer[3] == 0) {


            needexit = false;
            return parseCardData(cardtypeid, in);
        } else {
            DecodeError(DECODE_COMM_ERROR);

        }
        return cardData;
    }

    /**
     * 返回判断
     *
     * @return 成功或失败
     */
    private boolean isSuccess(byte[] in) {
        // True only when the body holds 03 01 80 at indices 1 to 3.
        if (in == null)
            return false;
        byte[] buffer = frameBody(in);
        if (buffer == null || buffer.length < 4)
            return false;
        if (buffer[1] == 0x3 && buffer[2] == 01 && buffer[3] == (byte) 0x80) {

            return true;
        } else {
            return false;
        }

    }

    /**
     * 返回判断
     *
     * @return 成功或失败
     */
    private int checkAck(byte[] in, byte[] cmd) {
        // Both frames are logged before any check, so a null reply shows up in the log as well.
        logger.debug("send :" + TypeConversion.byte2hex(cmd));
        logger.debug("read :" + TypeConversion.byte2hex(in));
        if (in == null)
            return check_false;
        byte[] buffer = frameBody(in);
        if (buffer == null || buffer.length < 3)
            return check_false;
        int len = buffer.length;
        logger.debug("commandlen"+len);
        // body[0] is logged as the device's charge level.
        logger.debug("当前电量:"+buffer[0]);
        logger.debug("body :" + TypeConversion.byte2hex(buffer));
        // Only body bytes 06 80 at indices 1 and 2 count as an acknowledgement.
        if (buffer[1] == 0x6 && buffer[2] == (byte) 0x80) {

            return check_success;
        } else {

            return check_false;
        }

    }
    /**
     * 解析返回学习数据
     *
     * @param buffer
     *            原始数据
     * @return StudyData
     */
    private StudyData parseStudy(int viewid, int keyid, byte[] buffer) {
        // Bodies shorter than 8 bytes give null and store nothing.
        if (buffer != null && buffer.length >= 8) {
            logger.debug("parseStudy"+ StringUtil.BinToHex(buffer, 0, buffer.length));
            StudyData ss = new StudyData();
            ss.setViewid(String.valueOf(viewid));
            ss.setKeyid(String.valueOf(keyid));
            // Only logged; for example bytes 0x00 and 0x10 give 16.
            int datalen = (buffer[3] * 256 + buffer[4]);
            logger.debug("data len"+datalen);
            // The key data is everything after the 8-byte prefix, for example a 12-byte body
            // leaves 4 key bytes.
            byte[] keyd = new byte[buffer.length-8];
            System.arraycopy(buffer, 8, keyd, 0, keyd.length);
            logger.debug("keydata"+StringUtil.BinToHex(keyd, 0,
                    keyd.length));
            ss.setData(StringUtil.BinToHex(keyd, 0,
                    keyd.length));
            // Tsave "0" means the device kept the key itself, and "1" means it did not;
            // onWaitingSend then sends either the ids or the stored key bytes.
            if (buffer[2] == 0x0) {
                logger.debug("终端已保存键值");
                ss.setTsave("0");
            } else if (buffer[2] == (byte) 0xf3) {
                logger.debug("终端未保存键值");
                ss.setTsave("1");

            }
            DBOperator db = DBOperator.GetInstance(context);
            Map<String, String> where = new HashMap<String, String>();
            where.put("viewid=", String.valueOf(viewid));
            where.put("keyid=", String.valueOf(keyid));
            // Deleting the old row first keeps a single stored key per view and key id.
            db.del(DBBean.TB_REMOTEDATA, where);
            db.insert(DBBean.TB_REMOTEDATA, ss);

            return ss;
        } else {
            return null;
        }
    }

    /**
     * Body layout: indices 1 to 3 hold the status, 4 and 5 a two-byte data length, 6 to 8 the
     * three track lengths, then the lengths of the random number, the serial and the masked PAN at
     * 9 to 11; the data starts at 12, or at 15 when bit 0x08 adds three more track-length bytes.
     */
    private CardData parseCardData(int cardtypeid, byte[] in) {

        CardData cardData = new CardData();
        byte[] buffer = frameBody(in);
        if (buffer == null || buffer.length < 4) {
            DecodeError(DECODE_COMM_ERROR);
            return null;
        }
        int len = buffer.length;
        if (buffer[1] == 0x2 && buffer[2] == 3 && buffer[3] == (byte) 0x0) {
            // A body of 10 bytes or fewer gets datalen 0 and is rejected just below.
            int datalen = len > 10 ? TypeConversion.bytesToShortEx(buffer, 4) : 0;
            // Bit 0x08 of the card type adds three header bytes, giving 15 instead of 12 bytes
            // before the data.
            int headerLen = ((cardtypeid & 0x08) != 0) ? 1+14 : 1+11;
            if(datalen<=6||len<=10||len<headerLen){
                DecodeError(DECODE_UNKNOWN_ERROR);
                return null;
            }else{
                cardData.track1Length=buffer[1+5];
                cardData.track2Length=buffer[1+6];
                cardData.track3Length=buffer[1+7];
                int encTrackLen=buffer[1+5]+buffer[1+6]+buffer[1+7];
                int randomnumberLen=buffer[1+8];
                int pkeyLen=buffer[1+9];
                int encPANLen=buffer[1+10];
                // Bytes above 0x7F read as negative in Java, so any length over 127 is rejected.
                if(buffer[1+5]<0||buffer[1+6]<0||buffer[1+7]<0||randomnumberLen<0||pkeyLen<0||encPANLen<0){
                    DecodeError(DECODE_UNKNOWN_ERROR);
                    return null;
                }
                int moresrLen=0;
                // The overriding track lengths only change the reported values; encTrackLen keeps
                // the sum of bytes 6 to 8.
                if ((cardtypeid & 0x08) != 0) {
                    cardData.track1Length=buffer[1+11];
                    cardData.track2Length=buffer[1+12];
                    cardData.track3Length=buffer[1+13];
                    moresrLen+=3;
                }
                // Needed data length: all fields plus 6, plus 4 expiry bytes, or 12 when bit 0x02
                // adds an 8-byte MAC. For example tracks of 24, a random number of 8, a serial of
                // 10, a PAN of 10 and a MAC need 24 + 8 + 10 + 10 + 6 + 12 = 70.
                int notnullLen=encTrackLen+randomnumberLen+pkeyLen+encPANLen+6+moresrLen;
                if ((cardtypeid & 0x02) != 0) {
                   notnullLen+=12;
                }else{
                    notnullLen+=4;
                }
                // 数据长度不足时不解析字段,直接返回
                if(datalen>=notnullLen&&len-datalen>=6){
                    if(encTrackLen!=0){

                        byte[] encTracks = new byte[encTrackLen];
                        // With the example sizes and no extra header, the tracks sit at 12 to 35,
                        // the random number at 36 to 43, the serial at 44 to 53, the PAN at 54 to
                        // 63, the expiry at 64 to 67 and the MAC at 68 to 75.
                        System.arraycopy(buffer, 1+11+moresrLen, encTracks, 0, encTrackLen);
                        cardData.encTracks=TypeConversion.byte2hex(buffer, 1+11+moresrLen,
                                encTrackLen);
                    }
                    if(randomnumberLen!=0){

                        byte[] randomnumberBytes = new byte[randomnumberLen];
                        System.arraycopy(buffer, 1+11+encTrackLen+moresrLen, randomnumberBytes, 0, randomnumberLen);

                    }
                    if(pkeyLen!=0){
                        byte[] pkeyBytes = new byte[pkeyLen];
                        System.arraycopy(buffer, 1+11+encTrackLen+randomnumberLen+moresrLen, pkeyBytes, 0, pkeyLen);
                        // The serial is kept both as raw bytes and as hex in ksn.
                        cardData.serialNo = pkeyBytes;
                        cardData.ksn=StringUtil.BinToHex(pkeyBytes, 0, pkeyBytes.length);

                    }

                    if ((cardtypeid & 0x02) != 0) {
                        byte[] macBytes = new byte[8];
                        // The MAC starts four bytes after the PAN, right after the expiry date.
                        System.arraycopy(buffer, 1+11+pkeyLen+encTrackLen+randomnumberLen+encPANLen+moresrLen+4, macBytes, 0, 8);
                        cardData.mac = macBytes;
                    }

                    try {
                        // PAN and expiry are read as ASCII text; the random number is kept as hex.
                        cardData.maskedPan=TypeConversion.asciiToString(buffer, 1+11+encTrackLen+randomnumberLen+pkeyLen+moresrLen, encPANLen);
                        cardData.expiryDate=TypeConversion.asciiToString(buffer,1+11+encTrackLen+randomnumberLen+pkeyLen+encPANLen+moresrLen,4);
                        cardData.randomNumber=TypeConversion.byte2hex(buffer,1+11+encTrackLen+moresrLen,randomnumberLen);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                return cardData ;
            }

        } else if (buffer[1] == 0x2 && buffer[2] == 3 && buffer[3] == 0x1) {
            // Status 02 03 01 is handled as a swipe timeout with broadcast 7.
            Timeout();
            return null;
        } else {
            DecodeError(DECODE_COMM_ERROR);
            return null;
        }

    }

    /**
     *  搜索读卡器
     */
    private CardData SearchDevice() {
        // Returns null with no broadcast when the link is busy.
        if (command.isBusy())
            return null;

            userstop = false;
            byte[] in = null;
        int len = 3000;
            try {

                if (!startConnect(true)) {
                    logger.debug("创建链接异常");
                    myInterrupt();
                    return null;
                }
                try {
                    // The reply wait is 1500 ms plus headLength, so the default "300" gives 1800
                    // ms; unparseable text keeps 3000.
                    len = 1500+Integer.valueOf(this.phoneParameter.headLength);
                } catch (Exception ex) {

                }
                if (this.phoneParameter.lastReading.equals("0")) {
                    pausesCSwiper(true);

                }
                in = command
                        .exchange(FrameBuilder.HEX_PREFIX, len);
                logger.debug("search device is " + in);
            }catch (ReadTimeoutException ex) {
                logger.debug("用户取消操作异常");
                myInterrupt();
                return null;

            } catch (ReadErrorException ex) {
                logger.debug("超时操作异常");
                pausesCSwiper(false);
                sendBroadcast(7);
                return null;
            } catch (IOException ex) {
                logger.debug("系统异常");
                myInterrupt();
                return null;
            }
            pausesCSwiper(false);
            CardData cardData = parseKsn(in);
            // The whole instance is torn down after a successful exchange, whatever parseKsn
            // found.
            deleteCSwiper();
            return cardData;

    }

    /**
     * 解析读卡器序列号返回
     *
     * @param in
     *            原始字节数据
     * @return CardData
     */
    private CardData parseKsn(byte[] in) {
        // A CardData object is returned in every case, empty when the reply is missing or
        // malformed.
        logger.debug(TypeConversion.byte2hex(in));

        CardData cardData = new CardData();
        if (in != null) {
            byte[] buffer = frameBody(in);
            if (buffer == null || buffer.length < 5) {
                DecodeError(DECODE_COMM_ERROR);
                return cardData;
            }
            logger.debug(TypeConversion.byte2hex(buffer));
            logger.debug("当前电量:"+buffer[0]);
            // Body 01 00 00 at indices 1 to 3 marks a serial reply; body[4] gives its length and
            // the serial starts at index 5.
            if (buffer[1] == 0x1 && buffer[2] == 0x0 && buffer[3] == 0x0) {
                int datalen = buffer[4];
                logger.debug("datalen :"+datalen);
                // For example a length of 10 needs a body of at least 15 bytes; a negative or
                // larger value is a decode error.
                if (datalen < 0 || datalen > buffer.length - 5) {
                    DecodeError(DECODE_COMM_ERROR);
                    return cardData;
                }
                byte[] serialBytes = new byte[datalen];
                System.arraycopy(buffer, 5, serialBytes, 0,
                        serialBytes.length);
                cardData.serialNo = serialBytes;
                logger.debug("serial no: "
                        + StringUtil.BinToHex(cardData.serialNo, 0,
                        cardData.serialNo.length));
                try {
                    // ksn holds the serial as ASCII text, while getKSN reports the same bytes as
                    // hex.
                    cardData.ksn=TypeConversion.asciiToString(serialBytes, 0, serialBytes.length);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            } else {
                // Any other status is broadcast as state 8 with errcode 3.
                intent.putExtra("errcode", 3);
                intent.putExtra("errormsg", "读取KSN命令错误");
                sendBroadcast(8);
            }
        } else {
            DecodeError(DECODE_CRC_ERROR);
        }
        return cardData;
    }

    /**
     * 注册耳机插拔广播接收器
     */
    private void registerServiceReceiver() {
        // The first call creates a receiver that is given this object; a later call registers the
        // existing receiver again for headset plug events.
        if (serviceReceiver == null) {
            logger.debug("serviceReceiver create");
            serviceReceiver = new HeadsetReceiver(this, (byte) 0);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            context.registerReceiver(serviceReceiver, filter);
            logger.debug("register ServiceReceiver");
        } else {
            logger.debug("serviceReceivera");
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            context.registerReceiver(serviceReceiver, filter);
            logger.debug("register ServiceReceiver");
        }
    }

    /**
     * 注销广播接收器
     */
    private void unregisterServiceReceiver() {
        // After this, serviceReceiver is null, so a later registerServiceReceiver creates a new
        // receiver.
        if (serviceReceiver != null) {
            context.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
            logger.debug("unregister ServiceReceiver");
        } else {
            logger.debug("serviceReceiver 为空");
        }
    }

    private void sendBroadcast(int i) {
        // States used in this class: 2 start, 3 waiting for a reply, 4 and 5 reply received, 6
        // stopped, 7 timeout, 8 device error with errcode and errormsg, 9 decode error with
        // errresult, 10 card data ready.
        intent.putExtra("state", i);
        // A copy, so that each broadcast keeps its own state when a later one changes the intent.
        context.sendBroadcast(new Intent(intent));
    }

    /**
     * 解码失败
     *
     * @param decode_swipe_fail
     */
    private void DecodeError(int decode_swipe_fail) {
        // Leaves the pause and the state alone; each caller resumes recording or resets as it
        // needs.
        needexit = false;
        intent.putExtra("errresult", decode_swipe_fail);
        sendBroadcast(9);
    }
    /**
     * 超时
     */
    private void Timeout() {
        // Resumes recording and broadcasts 7 but does not reset the state; callers set idle
        // themselves when they need it.
        needexit = false;
        logger.debug("interrupt by TIMEOUT");
        pausesCSwiper(false);
        sendBroadcast(7);

    }

    /**
     * 用户停止
     */
    private void myInterrupt() {
        // Unlike Timeout this also returns to idle and clears userstop before broadcasting 6.
        logger.debug("interrupt by user");
        pausesCSwiper(false);
        resetCSwiper();
        userstop = false;
        sendBroadcast(6);
    }

    /**
     * 获取当前手机设备的配置参数
     */
    private DBParameter getphoneParameter(String modelnumber) {
        // Takes the first matching row of the phone-parameter table, or null when the query gives
        // nothing.
        Map<String, String> where = new HashMap<String, String>();
        where.put("modelnumber=", modelnumber);
        logger.debug("手机型号:"+modelnumber);
        dboperator = DBOperator.GetInstance(context);
        List db = dboperator.queryBeanList(
                DBBean.TB_PHONE_PARAMETER, where);
        if (db != null && db.size() > 0) {
            return (DBParameter) db.get(0);
        } else {
            return null;
        }

    }

    /**
     * 获取发送采样率
     */
    private int getsample() {
        // Parses sendSpeed, whose default text is "1"; returns 0 when there are no parameters.
        int sample = 0;
        if (this.phoneParameter != null) {
            sample = Integer.valueOf(this.phoneParameter.sendSpeed);
            return sample;
        } else {
            return sample;
        }

    }

    /**
     * 学习
     */
    public StudyData startStudy(int keyid) {
        // Uses view id 1 for the given key.
        return startStudy(1, keyid);
    }

    /**
     * 发送学习命令,不等待返回数据
     */
    private void ETstartStudy() {
        // Sends the learn command for view 1 and key 1 without waiting for the learned data; read
        // collects that reply later.
        if (this.state == STATE_IDLE) {
            logger.debug("启动学习");
            if (!command.isBusy())
                if (this.state == STATE_IDLE) {
                    state = STATE_WAITING_FOR_DEVICE;
                    userstop = false;
                    onETStudy(1,
                            1);
                    state = STATE_IDLE;

                }

        }else {
            logger.debug("this.state"+ this.state);
        }

    }

    /**
     * 学习
     */
    private StudyData startStudy(int viewid, int keyid) {
        // Returns null when another session is running or the link is busy, and resets to idle
        // after the learn session either way.
        StudyData studyData = null;
        if (this.state == STATE_IDLE) {
            logger.debug("启动学习");
            if (!command.isBusy())
                if (this.state == STATE_IDLE) {
                    state = STATE_WAITING_FOR_DEVICE;
                    userstop = false;
                    studyData = onWaitingStudy(viewid,
                            keyid);
                    state = STATE_IDLE;

                }

            return studyData;
        } else {
            logger.debug("this.state"+ this.state);
            return null;
        }

    }

    /**
     * 发送学习命令
     */
    private void onETStudy(int viewid, int keyid) {
        // Same send-and-retry as onWaitingStudy, but no reply data is awaited; on success
        // recording keeps whatever pause sendcmdwithack set.
        int sendstate = check_false;
        if (!startConnect(true)) {
            logger.debug("系统异常");
            myInterrupt();
            return;
        }
        byte[] cmd = CMD.buildAddressFrame(viewid, keyid);
        needexit = true;
        if ((sendstate = sendcmdwithack(cmd)) == check_false) {
            logger.debug("第一次发送失败");
            sendstate = sendcmdwithack(cmd);
        }
        if (sendstate == check_timeout) {
            logger.debug("未收到应答");
            needexit = false;
            intent.putExtra("errcode", 1);
            intent.putExtra("errormsg", "设备异常");
            pausesCSwiper(false);
            state = STATE_IDLE;
        }
        // An exit broadcasts state 6 here and then state 8 through the else branch below, because
        // both paths reach that branch.
        if (sendstate == check_exit) {
            myInterrupt();
            state = STATE_IDLE;
        }
        if (sendstate == check_success) {
            logger.error("学习码发送成功");
        } else {
            intent.putExtra("errcode", 1);
            intent.putExtra("errormsg", "设备异常");
            pausesCSwiper(false);
            sendBroadcast(8);
        }
        state = STATE_IDLE;
    }

    /**
     * 等待学习接收数据
     */
    private StudyData onWaitingStudy(int viewid, int keyid
    ) {
        // Connects, sends the address frame with one resend, then waits up to 40000 ms per pass
        // for the learned key; every ending path returns the state to idle.
        int sendstate = check_false;
        StudyData studyData = null;
        if (!startConnect(true)) {
            logger.debug("系统异常");
            myInterrupt();
            return null;
        }
        byte[] cmd = CMD.buildAddressFrame(viewid, keyid);
        needexit = true;
        if ((sendstate = sendcmdwithack(cmd)) == check_false) {
            logger.debug("第一次发送失败");
            sendstate = sendcmdwithack(cmd);
        }
        if (sendstate == check_timeout) {
            logger.debug("未收到应答");
            needexit = false;
            intent.putExtra("errcode", 1);
            intent.putExtra("errormsg", "设备异常");
            pausesCSwiper(false);
            sendBroadcast(8);
            state = STATE_IDLE;
            return null;
        } else if (sendstate == check_exit) {
            myInterrupt();
            state = STATE_IDLE;
            return null;
        } else if (sendstate == check_success) {
            logger.error("继续等待");
            logger.debug("=============");

            boolean waiting = true;
            while (waiting) {
                if (userstop) {
                    waiting = false;
                    myInterrupt();
                    state = STATE_IDLE;
                    return null;
                }

                try {
                    state = STATE_RECORDING;
                    sendBroadcast(3);
                    byte[] data = command
                            .receive(40000);
                    logger.error("received card data is "
                            + TypeConversion.byte2hex(data));
                    if (data != null && data.length > 3) {
                        if (data[3] == 0x6 && data[3] == (byte) 0xf4) {
                            waiting = false;
                            return null;
                        } else if (data[3] == 0x6 && data.length > 4 && data[4] == 0x1) {

                            waiting = false;
                            logger.debug("用户学习超时");
                            Timeout();
                            return null;
                        } else {
                            waiting = false;
                            sendBroadcast(4);
                            logger.debug("get key no");
                            sendBroadcast(5);
                            // parseStudyData stores the key in the table when the status allows
                            // it.
                            studyData = parseStudyData(viewid, keyid, data);
                            pausesCSwiper(false);
                            state = STATE_IDLE;
                            return studyData;
                        }

                    } else {
                        waiting = false;
                        DecodeError(DECODE_CRC_ERROR);
                        pausesCSwiper(false);
                        state = STATE_IDLE;
                        return null;
                    }

                } catch (ReadTimeoutException ex) {
                    logger.debug("用户取消操作");
                    waiting = false;
                    myInterrupt();
                    state = STATE_IDLE;
                } catch (ReadErrorException ex) {
                    logger.debug("刷卡超时错误");
                    waiting = false;
                    Timeout();
                    state = STATE_IDLE;

                } catch (IOException ex) {
                    logger.debug("系统异常");
                    waiting = false;
                    myInterrupt();
                    state = STATE_IDLE;

                }
            }
        } else {
            intent.putExtra("errcode", 1);
            intent.putExtra("errormsg", "设备异常");
            pausesCSwiper(false);
            sendBroadcast(8);
            state = STATE_IDLE;
            return null;
        }
        state = STATE_IDLE;
        return null;

    }

    /**
     * 发送
     */
    private boolean startSend(int keyid) {
        // Uses view id 1 for the given key.
        return startSend(1, keyid);
    }

    /**
     * 发送
     */
    public boolean startSend(int viewid, int keyid) {
        // Returns false when a session is running or the link is busy; otherwise it returns
        // whether onWaitingSend found a stored key and sent it.
        boolean sent = false;
        if (this.state == STATE_IDLE) {
            logger.debug("启动发送");
            if (!command.isBusy())
                if (this.state == STATE_IDLE) {
                    state = STATE_WAITING_FOR_DEVICE;
                    userstop = false;

                    sent = onWaitingSend(viewid, keyid);
                    state = STATE_IDLE;

                }

            return sent;
        } else {
            logger.debug("this.state" + this.state);
            return false;
        }

    }

    /**
     * Sends the caller's bytes wrapped in a data frame without waiting for a reply, then tears the
     * whole instance down.
     */
    public void ETstartSend(byte[] data) {

        if (!startConnect(true)) {
            logger.debug("系统异常");
            myInterrupt();
            state = STATE_IDLE;
            return;
        }
        byte[] cmd = CMD.buildDataFrame(data);
        command.send(cmd);
        logger.debug("发送完成");
        pausesCSwiper(false);
        deleteCSwiper();

    }

    /**
     * 等待发送数据
     *
     * @return boolean
     */
    private boolean onWaitingSend(int viewid, int keyid) {
        // A key that was never learned, or one with empty stored data, returns false before
        // anything is sent.
        int sendstate = check_false;
        if (!startConnect(true)) {
            logger.debug("系统异常");
            myInterrupt();
            state = STATE_IDLE;
            return false;
        }
        Map<String, String> where = new HashMap<String, String>();
        where.put("viewid=", String.valueOf(viewid));
        where.put("keyid=", String.valueOf(keyid));
        List db = dboperator.queryBeanList(
                DBBean.TB_REMOTEDATA, where);
        StudyData studyData = null;
        if (db.size() > 0) {
            studyData = (StudyData) db.get(0);
        }
        if (studyData == null || studyData.getData().length() == 0) {
            logger.debug("键值不存在,请先学习");
            return false;
        } else {

            byte[] cmd = null;
            byte[] b = null;
            // Tsave "0" sends only the view and key ids because the device holds the key;
            // otherwise the stored hex is decoded and sent as data.
            if (studyData.getTsave().equals("0")) {
                logger.debug("终端已经保存键值直接发送keyid");
                cmd = CMD.buildTypeFrame(viewid, keyid);
            } else {
                logger.debug("终端未保存键值直接发送keydata");
                b = StringUtil.HexToBin(studyData
                        .getData());
                logger.debug("keydata len :" + b.length);
                cmd = CMD.buildDataFrame(b);
            }
            logger.debug("发送数据:"
                    + StringUtil.BinToHex(cmd, 0, cmd.length));
            needexit = true;
            if (this.phoneParameter.lastReading.equals("0")) {
                pausesCSwiper(true);
            }
            logger.debug("command.write");
            // Success means the frame was handed to the link; no reply is read.
            command.send(cmd);
            logger.debug("search device is " + null);
            pausesCSwiper(false);
            state = STATE_IDLE;
            return true;
        }

    }

    /**
     * 解析发送返回数据
     *
     * @return boolean
     */
    private boolean parseSend(byte[] in) {
        logger.debug("parseSend:"
                + StringUtil.BinToHex(in, 0, in.length));
        // Raw indices 2 and 3 are body bytes 0 and 1: 08 or 09 followed by 00 counts as success.
        if (in.length > 3 && (in[0 + 2] == 0x8 || in[0 + 2] == 0x9) && in[1 + 2] == 0) {
            return true;
        }
        return false;

    }

    /**
     * 取出帧中由前两个字节长度标明的数据部分
     */
    private static byte[] frameBody(byte[] in) {
        // The first two bytes give the body length; for example when they decode to 5 the body is
        // bytes 2 to 6 and any trailing bytes are dropped, while a length past the end returns
        // null.
        if (in == null || in.length < 2) {
            return null;
        }
        int len = TypeConversion.bytesToShortEx(in, 0);
        if (len < 0 || len > in.length - 2) {
            return null;
        }
        byte[] buffer = new byte[len];
        System.arraycopy(in, 2, buffer, 0, len);
        return buffer;
    }

    /**
     * The result is the key for the phone-parameter lookup, so it has to match the stored
     * modelnumber text.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model.toUpperCase();
        } else {
            return manufacturer.toUpperCase() + " " + model.toUpperCase();
        }
    }

    private static String getDeviceOS() {
        return Build.VERSION.RELEASE.toUpperCase();
    }
    /**
     * 打开设备
     */
    public int open() {
        // Returns 0 when a KSN of more than one hex character came back, else -1; a successful
        // query also ran deleteCSwiper, so the singleton is cleared afterwards.
        String ksn=getKSN();
        logger.debug("ksn"+ksn);
        if (ksn.length()>1) {
            return 0;
        }
        return -1;
    }

    /**
     * 关闭设备
     */
    public int close() {
        // Always reports 0 after the teardown.
        deleteCSwiper();
        return 0;
    }

    /**
     * 写入数据
     * @param data
     * @param size
     */
    public int write(byte[] data, int size) {
        // Only the first size bytes are compared as hex; a match starts learning, anything else is
        // sent as a data frame built from the whole array.
        String head = StringUtil.BinToHex(data, 0, size);
        if (head.equals("301040")) {
            logger.debug("学习命令");
            ETstartStudy();
        } else {
            logger.debug("其他命令");
            ETstartSend(data);
        }
        return 0;
    }

    /**
     * 读取数据
     * @param data
     * @param size
     * @throws IOException
     */
    public int read(byte[] data, int size) throws IOException {
        // Waits up to 40000 ms for the learned key that write started; exceptions from receive go
        // to the caller.
        byte[] cardBytes = command
                .receive(40000);
        logger.error("received card data is "
                + TypeConversion.byte2hex(cardBytes));
        if (cardBytes != null && cardBytes.length > 4) {
            // The learn-timeout test reads raw bytes 3 and 4, which are body bytes 1 and 2.
            if (cardBytes[2] == 0x6 && cardBytes[2] == (byte) 0xf4) {
                return -1;
            } else if (cardBytes[3] == 0x6 && cardBytes[4] == 0x1) {
                logger.debug("用户学习超时");
                Timeout();
                deleteCSwiper();
                return -1;
            } else {
                sendBroadcast(4);
                logger.debug("get key no");
                sendBroadcast(5);
                StudyData result = parseStudyData(1, 1, cardBytes);
                pausesCSwiper(false);
                state = STATE_IDLE;
                // A null result means the status did not allow storing, so the instance is torn
                // down and -1 returned.
                if (result == null) {
                    deleteCSwiper();
                    return -1;
                }
                byte[] resultByte = StringUtil.HexToBin(result.getData());
                // For example a 40-byte key and a 32-byte buffer copy 32 bytes and return 32.
                int len = Math.min(resultByte.length, data.length);
                System.arraycopy(resultByte, 0, data, 0, len);
                logger.debug("返回数据:"+StringUtil.BinToHex(data, 0, len));
                logger.debug("返回数据长度:"+len);
                deleteCSwiper();//返回全部数据后自动清空缓存
                return len;
            }

        } else {
            // A short or missing reply returns 0 instead of -1 and, unlike the other outcomes,
            // leaves the instance in place.
            DecodeError(DECODE_CRC_ERROR);
            pausesCSwiper(false);
            state = STATE_IDLE;
        }
        return 0;
    }

    public int ioctl(int request) {
        return 0;
    }
}
