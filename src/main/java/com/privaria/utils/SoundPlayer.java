/*
 * Plays short camera sounds through one static SoundPool shared by all callers. getInstance loads
 * four raw clips each time it is called. The play helpers address the clips by fixed sound IDs 1
 * to 4, which match only while these are the pool's first four loads, in this order. A second call
 * to getInstance loads the clips again under new IDs that the helpers never use.
 */
package com.privaria.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.pelvevan.veyes.R;

public class SoundPlayer {

    public static SoundPool soundPool=new SoundPool(10,AudioManager.STREAM_SYSTEM,5);//第一个参数：一次同时播放的最大音频流的数量；第二个参数：音频流类型；第三个参数：声音品质 最小值为0

    public static SoundPlayer instance;
    static Context context;

    public static SoundPlayer getInstance(Context context) {
        SoundPlayer.context = context;
        if(instance==null)
            instance=new SoundPlayer();

        soundPool.load(context, R.raw.camera_burst,1);
        soundPool.load(context, R.raw.camera_ding,1);
        soundPool.load(context, R.raw.camera_stop,1);
        soundPool.load(context, R.raw.dido,1);
        return instance;
    }

    /**
     * Plays at full volume on both channels with priority 0, no loop and normal rate.
     */
    public static void play(int id) {
        final float volume=1.0f;
        soundPool.play(id, volume, volume, 0, 0, 1.0f);
    }
    public static void playBurst(){
        play(1);
    }
    public static void playDing(){play(2);}
    public static void playStop(){play(3);}
    /**
     * Unlike the other helpers, this returns the stream ID, which is the value stop expects.
     */
    public static int playDido(){
        return soundPool.play(4, 1, 1, 0, 0, 1);
    }

    public static void stop(int steamId){
        soundPool.stop(steamId);
    }

}
