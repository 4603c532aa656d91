package com.pelrolio.app;

/**
 * 记录播放器状态
 */
public class PlayState {
    //idle空闲; prepare准备完毕; play播放中; stop; complete播放完毕; pause暂停;  error发生错误
    public static final int IDLE = 0;
    /**
     * Compared as plain ints, so each state needs its own distinct code.
     */
    public static final int PREPARE = 1;
    public static final int PLAY = 2;
    public static final int PAUSE = 3;
    public static final int STOP = 4;
    public static final int COMPLETE = 5;
    public static final int ERROR = 6;
}
