/**
 * The bytes of one sound resource and its type (1 MIDI, 2 WAV, 3 AMR), which also tells
 * SoundManager a player can be built for it.
 */
public final class SoundData
{
    public byte[] data;
    public int type;

    public SoundData(int pType, byte[] pData)
    {
	type = pType;
	data = pData;
    }

    /**
     * Any type other than 2 or 3, MIDI included, is reported as MIDI.
     */
    public String getMimeType()
    {
	switch(type)
	{
	    case 2:
		return "audio/x-wav";
	    case 3:
		return "audio/amr";
	    default:
		return "audio/midi";
	}
    }
}
