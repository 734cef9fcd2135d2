/*
 * Loads each named resource into a byte array keyed by its name at construction, then plays clips
 * by name through one Nokia Sound object that is created on the first play and reused afterwards.
 * A resource that fails to load is left out of the table, and playSound returns silently for an
 * unknown name; errors while playing are swallowed.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class SoundPlayer
{
  public Sound player;
  public Hashtable soundData;
  public int soundType;

  public SoundPlayer(String[] resourceNames, int type)
  {
    this.soundType = type;
    this.soundData = loadSounds(resourceNames);
  }

  private Hashtable loadSounds(String[] resourceNames)
  {
    Hashtable table = new Hashtable();
    if (resourceNames != null) {
      for (int i = 0; i < resourceNames.length; i++) {
        InputStream input = null;
        try {
          input = getClass().getResourceAsStream(resourceNames[i]);
          ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
          int value;
          // Copies one byte at a time until read returns -1.
          while ((value = input.read()) >= 0)
            buffer.write(value);
          table.put(resourceNames[i], buffer.toByteArray());
        } catch (Exception e) {
        } finally {
          try {
            input.close();
          } catch (Exception e) {
          }
        }
      }
    }
    return table;
  }

  public void stopSound() {
    if (this.player != null)
      this.player.stop();
  }

  public void playSound(String name, int loops)
  {
    try {
      byte[] data = (byte[])this.soundData.get(name);
      if (data == null) {
        return;
      }
      // Only one clip plays at once: a later call stops the current one and reloads the shared
      // player.
      if (this.player == null)
        this.player = new Sound(data, this.soundType);
      else {
        this.player.stop();
      }
      this.player.init(data, this.soundType);
      this.player.play(loops);
    }
    catch (Exception e)
    {
    }
  }
}
