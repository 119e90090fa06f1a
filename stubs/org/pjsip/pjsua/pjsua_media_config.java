// Stand-in for the pjsua SIP stack (org.pjsip.pjsua, the SWIG binding of pjsip) that no registry serves.
package org.pjsip.pjsua;

/** pjsua's media configuration (no audio device is opened by the stand-in). */
public class pjsua_media_config {
    private long clock_rate, channel_count, audio_frame_ptime, quality, ec_tail_len, ec_options;
    private int snd_auto_close_time, has_ioqueue, no_vad;

    public void setClock_rate(long value) { clock_rate = value; }
    public long getClock_rate() { return clock_rate; }
    public void setChannel_count(long value) { channel_count = value; }
    public void setSnd_auto_close_time(int value) { snd_auto_close_time = value; }
    public void setAudio_frame_ptime(long value) { audio_frame_ptime = value; }
    public void setHas_ioqueue(int value) { has_ioqueue = value; }
    public void setQuality(long value) { quality = value; }
    public void setNo_vad(int value) { no_vad = value; }
    public void setEc_tail_len(long value) { ec_tail_len = value; }
    public long getEc_tail_len() { return ec_tail_len; }
    public void setEc_options(long value) { ec_options = value; }
    public long getEc_options() { return ec_options; }
}
