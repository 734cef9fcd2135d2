/*
 * Stand-in for the Nokia Sound API, which no registry serves. A phone's sound device is not
 * rebuilt: this keeps the sound's data and state and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int type;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        this.data = data;
        this.type = type;
        state = SOUND_STOPPED;
    }

    public void play(int loop)
    {
        state = SOUND_PLAYING;
    }

    public void stop()
    {
        state = SOUND_STOPPED;
    }

    public int getState()
    {
        return state;
    }
}
